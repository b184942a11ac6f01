/*
 * Contract pairing a numeric code with a message resolved through Context.
 */
package ua.zalvovik.control_core;

import android.content.Context;

public interface StatusCode {
    int getCode();

    String getMessage(Context context);
}

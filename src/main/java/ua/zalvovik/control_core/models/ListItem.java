/*
 * Minimal contract of an integer id, plus title and subtitle text built with an Android Context.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

public interface ListItem {

    int getId();

    String getTitle(Context ctx);

    String getSubtitle(Context ctx);
}

/*
 * Reads the socket server and login endpoint URLs from the app's string resources. The class has
 * only static helpers and cannot be instantiated.
 */
package ua.garsaza.control8plus.auth;

import android.content.Context;

import ua.garsaza.control8plus.R;

public final class NovaAuthUtils {

    private static final String USER_DEVICES_KEY = "user_devices";

    private NovaAuthUtils() {

    }

    public static String getSocketIoUrl(Context context) {
        return context.getString(R.string.socket_io_url);
    }

    public static String getAuthUrl(Context context) {
        return context.getString(R.string.auth_url);
    }
}

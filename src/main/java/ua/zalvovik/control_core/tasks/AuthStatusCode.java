/*
 * Maps numeric status codes from responses to enum constants, each paired with a string resource
 * shown to the user. getStatus finds the constant whose code matches and falls back to UNKNOWN,
 * and getMessage resolves that constant's resource through a Context.
 */
package ua.zalvovik.control_core.tasks;

import android.content.Context;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.StatusCode;

public enum AuthStatusCode implements StatusCode {
    OK(0, android.R.string.ok),
    /**
     * Both token errors, and likewise the two request errors, share one message, so the user
     * cannot tell them apart.
     */
    JWT_TOKEN_EXPIRED(50, R.string.error_session_id),
    JWT_TOKEN_CORRUPTED(51, R.string.error_session_id),
    WRONG_REQUEST(131, R.string.error_wrong_request),
    REQUEST_STACK_OVERFLOW(132, R.string.error_wrong_request),
    AUTHORIZE_ERROR(401, R.string.error_failed_to_login),
    STATUS_FAILED_DEVICE_CONFIG_ACCESSES(-13, R.string.bad_config_13),
    STATUS_FAILED_DEVICE_CONFIG_ZONES (-14, R.string.bad_config_14),
    UNKNOWN(-1, R.string.error_connection);

    private final int code;
    private final int errorMessage;

    AuthStatusCode(int code, int errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    /**
     * Linear scan over values(). For example, 401 returns AUTHORIZE_ERROR, while 999 matches
     * nothing and returns UNKNOWN, the same constant that code -1 matches directly.
     */
    public static StatusCode getStatus(int code) {
        for (StatusCode authStatusCode : AuthStatusCode.values()) {
            if (code == authStatusCode.getCode()) {
                return authStatusCode;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage(Context context) {
        // Needs a Context because only the resource id is stored, and the text is resolved at call
        // time.
        return context.getString(errorMessage);
    }
}

/*
 * Maps the integer result of an auth server reply to a status that gives a localized message.
 * getStatus scans this enum first and hands only unmatched codes to the enum of the same name in
 * the tasks package.
 */
package ua.zalvovik.control_core.auth;

import android.content.Context;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.StatusCode;

/**
 * {@code result} codes of the auth server (see {@link ua.zalvovik.control_core.tasks.AuthTask}).
 * With {@link #COMMON_AUTH_ERROR} the server also sends {@code error{code, message}}.
 */
public enum AuthStatusCode implements StatusCode {
    OK(0, android.R.string.ok),
    COMMON_AUTH_ERROR(1, R.string.error_failed_to_login),
    UNKNOWN(-1, R.string.error_connection);

    private final int code;
    private final int errorMessage;

    AuthStatusCode(int code, int errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    /**
     * Linear scan: a code of 1 returns COMMON_AUTH_ERROR, while a code such as 5 falls through to
     * the delegate.
     */
    public static StatusCode getStatus(int code) {
        for (AuthStatusCode status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return ua.zalvovik.control_core.tasks.AuthStatusCode.getStatus(code);
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMessage(Context context) {
        return context.getString(errorMessage);
    }
}

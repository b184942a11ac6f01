package ua.zalvovik.control_core.auth;

import androidx.annotation.NonNull;

/**
 * Error reported by the auth server: {@code {"result":<COMMON_AUTH_ERROR>, "error":{"code":int, "message":string}}}.
 */
public class AuthError {

    /** The account e-mail is not verified yet. */
    public static final int EMAIL_NOT_VERIFIED = 272;

    private final int code;
    private final String message;

    public AuthError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @NonNull
    @Override
    public String toString() {
        return "AuthError{code=" + code + ", message='" + message + "'}";
    }
}

/*
 * Checked exception carrying a numeric status and its StatusCode. The two-argument constructor
 * stores the status separately, while the one-argument one copies code.getCode(). getMessage and
 * getCode report the stored status.
 */
package ua.zalvovik.control_core;

import androidx.annotation.NonNull;

import java.util.Locale;

public class StatusException extends Exception {

    private static final long serialVersionUID = -8223028774343696446L;
    private final int status;
    @NonNull
    private final StatusCode code;

    public StatusException(int status, @NonNull StatusCode code) {
        this.status = status;
        this.code = code;
    }

    public StatusException(@NonNull StatusCode code) {
        this.status = code.getCode();
        this.code = code;
    }

    @NonNull
    @Override
    public String getMessage() {
        // Locale.US keeps the number formatted the same on every device locale.
        return String.format(Locale.US,"Server response contains status not equal 0 (status==%d). Can not continue.", status);
    }

    public int getCode() {
        return status;
    }

    @NonNull
    public StatusCode getStatusCode() {
        return code;
    }
}

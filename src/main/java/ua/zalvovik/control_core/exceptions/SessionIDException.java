/*
 * Checked exception that carries a server session id; getMessage embeds that id in its text,
 * formatted with the default locale.
 */
package ua.zalvovik.control_core.exceptions;

import java.util.Locale;

public class SessionIDException extends Exception {
    private static final long serialVersionUID = -6153465640808958340L;

    private String sessionID;

    public SessionIDException(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public String getMessage() {
        return String.format(Locale.getDefault(),
                "Session id(%s) from server equals '0', absent or just obsolete", sessionID);
    }
}

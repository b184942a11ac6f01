/*
 * Exchanges the token held in the given credentials for a new token and uid by sending it as an
 * idToken form body to a configurable endpoint. The response's result code is checked first:
 * anything other than OK becomes a StatusException, and for a common auth error the server's error
 * code and message are saved for getError. On success the jwt and data.uid fields are written back
 * into the same credentials object, which is returned.
 */
package ua.zalvovik.control_core.tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.MalformedURLException;
import java.net.URL;

import ua.zalvovik.control_core.StatusCode;
import ua.zalvovik.control_core.StatusException;
import ua.zalvovik.control_core.auth.AuthError;
import ua.zalvovik.control_core.models.UserCredentials;

public class AuthTask extends AbstractTaskV2<AuthTask, UserCredentials> {

    /**
     * The request token is read from this object, and the response then overwrites its token and
     * uid, so the caller's own instance is what gets returned.
     */
    private final UserCredentials mCredentials;

    /**
     * Default endpoint, which setUrl replaces; the URL is only built in getUrl, so a malformed
     * string fails there rather than in setUrl.
     */
    private String mUrl = "https://auth.example/fireauth";

    /**
     * Stays null unless a COMMON_AUTH_ERROR response carried both error.code and error.message.
     */
    private AuthError mError;

    public AuthTask(int requestCode, UserCredentials credentials) {
        super(requestCode);
        mCredentials = credentials;
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(mUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    protected String createBody() {
        // The token is appended as-is, without URL encoding.
        return "idToken=" + mCredentials.getToken();
    }

    @Override
    void onResultCodeProcessing(JsonObject mainJson) throws StatusException {
        JsonElement result = mainJson.get("result");
        // A missing result field is reported with code -1 and UNKNOWN rather than with any
        // server-sent code.
        if (result == null) {
            throw new StatusException(-1, ua.zalvovik.control_core.auth.AuthStatusCode.UNKNOWN);
        } else {
            StatusCode statusCode = ua.zalvovik.control_core.auth.AuthStatusCode.getStatus(result.getAsInt());
            if (statusCode != ua.zalvovik.control_core.auth.AuthStatusCode.OK) {
                // Only this status reads error details; other non-OK statuses throw with mError
                // left unchanged.
                if (statusCode == ua.zalvovik.control_core.auth.AuthStatusCode.COMMON_AUTH_ERROR) {
                    JsonObject error = mainJson.getAsJsonObject("error");
                    if (error != null) {
                        JsonElement code = error.get("code");
                        JsonElement message = error.get("message");
                        if (code != null && message != null) {
                            mError = new AuthError(code.getAsInt(), message.getAsString());
                        }
                    }
                }
                // mError is already set when this is thrown, so getError holds the details once
                // the exception propagates.
                throw new StatusException(result.getAsInt(), statusCode);
            }
        }
    }

    public AuthError getError() {
        return mError;
    }

    @Override
    public UserCredentials onParsingResponse(JsonObject mainJson) {

        JsonElement dataJson = mainJson.get("data");
        JsonElement jwtJson = mainJson.get("jwt");

        // Both fields must be present, and data is expected to be an object holding uid.
        if (dataJson == null || jwtJson == null) {
            throw new JsonParseException("There are no fields DATA and/or JWT");
        }

        mCredentials.setTokenInternal(jwtJson.getAsString());
        dataJson = dataJson.getAsJsonObject().get("uid");
        mCredentials.setUidInternal(dataJson.getAsString());

        return mCredentials;
    }

    @Override
    protected AuthTask getTask() {
        return this;
    }

}

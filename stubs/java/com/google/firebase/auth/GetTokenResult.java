/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    /** The ID token: "standin." + base64url(JSON {uid, email, name, email_verified}) + ".unsigned". */
    public String getToken() {
        return token;
    }
}

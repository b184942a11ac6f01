/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

/** Wrong password, malformed e-mail or phone number, wrong or expired code. */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}

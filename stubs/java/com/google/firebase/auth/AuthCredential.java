/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

/** Proof of identity: an e-mail and password (EmailAuthCredential) or a phone verification (PhoneAuthCredential). */
public abstract class AuthCredential {
    AuthCredential() {
    }

    public abstract String getProvider();
}

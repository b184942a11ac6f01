/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}

/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

public class EmailAuthCredential extends AuthCredential {
    private final String email;
    private final String password;

    EmailAuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }

    @Override
    public String getProvider() {
        return EmailAuthProvider.PROVIDER_ID;
    }

    String getEmail() {
        return email;
    }

    String getPassword() {
        return password;
    }
}

/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. See FirebaseAuth for what the stand-in sign-in service does.
 */
package com.google.firebase.auth;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

public final class PhoneAuthOptions {
    final FirebaseAuth auth;
    final String phoneNumber;
    final long timeoutMillis;
    final Activity activity;
    final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private PhoneAuthOptions(Builder b) {
        this.auth = b.auth;
        this.phoneNumber = b.phoneNumber;
        this.timeoutMillis = b.timeoutMillis;
        this.activity = b.activity;
        this.callbacks = b.callbacks;
    }

    public static Builder newBuilder() {
        return new Builder(FirebaseAuth.getInstance());
    }

    public static Builder newBuilder(FirebaseAuth auth) {
        return new Builder(auth);
    }

    public static final class Builder {
        private final FirebaseAuth auth;
        private String phoneNumber;
        private long timeoutMillis = -1;
        private Activity activity;
        private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

        public Builder(FirebaseAuth auth) {
            if (auth == null) {
                throw new NullPointerException("FirebaseAuth instance cannot be null");
            }
            this.auth = auth;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setTimeout(Long timeout, TimeUnit unit) {
            long millis = unit.toMillis(timeout);
            if (millis < 0 || millis > TimeUnit.SECONDS.toMillis(120)) {
                throw new IllegalArgumentException("We only support 0-120 seconds for sms-auto-retrieval timeout");
            }
            this.timeoutMillis = millis;
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public PhoneAuthOptions build() {
            if (phoneNumber == null) {
                throw new NullPointerException("You must specify a phone number.");
            }
            if (callbacks == null) {
                throw new NullPointerException("You must specify callbacks on your PhoneAuthOptions.");
            }
            if (timeoutMillis < 0) {
                throw new NullPointerException("You must specify an auto-retrieval timeout.");
            }
            if (activity == null) {
                throw new NullPointerException("You must specify an Activity on your PhoneAuthOptions.");
            }
            return new PhoneAuthOptions(this);
        }
    }
}

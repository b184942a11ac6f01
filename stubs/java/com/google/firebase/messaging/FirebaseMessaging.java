/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which cannot run here: no Google
 * services, no Firebase project. The registration token is made once ("<installation id>:" + random text, the
 * shape of real FCM tokens) and kept in the app's SharedPreferences. Messages reach the app's
 * FirebaseMessagingService when a host delivers them (see FirebaseMessagingService).
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import standin.firebase.FirebaseContext;

public class FirebaseMessaging {
    private static final String KEY = "messaging.token";
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            FirebaseContext.get();
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = FirebaseContext.prefs().getString(KEY, null);
            if (token == null) {
                token = FirebaseInstallations.id() + ":APA91b" + FirebaseContext.randomId(134);
                FirebaseContext.prefs().edit().putString(KEY, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}

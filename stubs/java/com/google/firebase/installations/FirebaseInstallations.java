/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), which cannot run here: no
 * Google services, no Firebase project. The installation id (FID) is made once, at random (22 characters of
 * URL-safe Base64, as real FIDs are), and kept in the app's SharedPreferences.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

import standin.firebase.FirebaseContext;

public class FirebaseInstallations {
    private static final String KEY = "installations.fid";
    private static FirebaseInstallations instance;

    private FirebaseInstallations() {
    }

    public static synchronized FirebaseInstallations getInstance() {
        if (instance == null) {
            FirebaseContext.get();
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id());
    }

    /** Stand-in helper shared with FirebaseMessaging: the id, made on first use. */
    public static synchronized String id() {
        String fid = FirebaseContext.prefs().getString(KEY, null);
        if (fid == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            bytes[0] = (byte) (0x70 | (bytes[0] & 0x0F)); // FIDs start with 0111
            fid = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes).substring(0, 22);
            FirebaseContext.prefs().edit().putString(KEY, fid).apply();
        }
        return fid;
    }
}

/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which cannot run here: no
 * Google services, no Firebase project. getDynamicLink(intent) gives the intent's data Uri as the deep link (or,
 * for a long dynamic link "https://<domain>/?link=<deep link>&...", its "link" parameter); no data -> a successful
 * task with a null result, as the real API does. A link with a "code" parameter is first handed to the sign-in
 * stand-in (FirebaseAuth.applyActionCode), as following a verification mail's link applies its code; other codes
 * (a password reset's) are refused there and stay for the app.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import standin.firebase.FirebaseContext;

public class FirebaseDynamicLinks {
    private static FirebaseDynamicLinks instance;

    private FirebaseDynamicLinks() {
    }

    public static synchronized FirebaseDynamicLinks getInstance() {
        if (instance == null) {
            FirebaseContext.get();
            instance = new FirebaseDynamicLinks();
        }
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) {
            return Tasks.forResult(null);
        }
        Uri link = data;
        if (data.isHierarchical()) {
            String inner = data.getQueryParameter("link");
            if (inner != null && !inner.isEmpty()) {
                link = Uri.parse(inner);
            }
        }
        if (link.isHierarchical() && link.getQueryParameter("code") != null) {
            FirebaseAuth.getInstance().applyActionCode(link.getQueryParameter("code"));
        }
        return Tasks.forResult(new PendingDynamicLinkData(link));
    }
}

/*
 * Stand-in for Firebase Dynamic Links (com.google.firebase:firebase-dynamic-links), which cannot run here: no
 * Google services, no Firebase project.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {
    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    /** The deep link the app opened with. */
    public Uri getLink() {
        return link;
    }
}

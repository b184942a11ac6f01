/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. Objects are kept as files in a folder on this machine: the System property
 * "firebase.storage.dir" if set, else <java.io.tmpdir>/firebase-storage; then a sub-folder per bucket (from
 * getReferenceFromUrl("gs://bucket/...")), then the object's path. Transfers run on a background thread; the
 * tasks' listeners run on the main thread as with the real service.
 */
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.firebase.FirebaseContext;

public class FirebaseStorage {
    public static final String DIR_PROPERTY = "firebase.storage.dir";

    static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-firebase-storage");
        t.setDaemon(true);
        return t;
    });

    private static FirebaseStorage instance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            FirebaseContext.get(); // fails like the real one when Firebase was not initialized
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** A reference from a "gs://bucket/path" URL. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null) {
            throw new IllegalArgumentException("fullUrl cannot be null");
        }
        Uri uri = Uri.parse(fullUrl.trim());
        if (!"gs".equalsIgnoreCase(uri.getScheme()) || uri.getAuthority() == null || uri.getAuthority().isEmpty()) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        return new StorageReference(uri.getAuthority(), StorageReference.normalize(path));
    }

    /** The folder holding the objects of a bucket. */
    static File bucketDir(String bucket) {
        String dir = System.getProperty(DIR_PROPERTY);
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        return new File(root, bucket);
    }
}

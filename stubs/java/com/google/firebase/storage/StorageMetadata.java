/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. See FirebaseStorage for where the objects are kept.
 */
package com.google.firebase.storage;

/** What the service knows of a stored object. */
public class StorageMetadata {
    private final String bucket;
    private final String path;
    private final long sizeBytes;
    private final String md5Hash;
    private final long updatedTimeMillis;

    StorageMetadata(String bucket, String path, long sizeBytes, String md5Hash, long updatedTimeMillis) {
        this.bucket = bucket;
        this.path = path;
        this.sizeBytes = sizeBytes;
        this.md5Hash = md5Hash;
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        int i = path.lastIndexOf('/');
        return i < 0 ? path : path.substring(i + 1);
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    /** The MD5 of the content, Base64 (standard alphabet, padded), as the service reports it. */
    public String getMd5Hash() {
        return md5Hash;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}

/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. See FirebaseStorage for where the objects are kept.
 */
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;
    public static final int ERROR_BUCKET_NOT_FOUND = -13011;
    public static final int ERROR_NOT_AUTHORIZED = -13021;
    public static final int ERROR_CANCELED = -13040;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location.", null);
    }

    static StorageException unknown(Throwable cause) {
        return new StorageException(ERROR_UNKNOWN, 0, "An unknown error occurred, please check the HTTP result code and inner exception for server response.", cause);
    }
}

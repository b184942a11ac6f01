/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage), which cannot run here: no Google
 * services, no Firebase project. See FirebaseStorage for where the objects are kept.
 */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

/** An upload (StorageReference.putStream): a Task of UploadTask.TaskSnapshot. */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(Task<TaskSnapshot> work) {
        super(work);
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final StorageMetadata metadata;

        TaskSnapshot(long bytesTransferred, StorageMetadata metadata) {
            this.bytesTransferred = bytesTransferred;
            this.metadata = metadata;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            // Always bytes transferred here; Firebase gives the total to upload.
            return bytesTransferred;
        }

        /** The stored object's metadata. */
        public StorageMetadata getMetadata() {
            return metadata;
        }
    }
}

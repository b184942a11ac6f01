/*
 * Copies a temporary file to a destination file on a background thread, deleting the source only
 * after the copy completes. Back on the main thread it uploads the destination to Firebase Storage
 * under images/devicesV2, using the file's own name, and then reports the result through
 * callbacks. Execute it with the source as the first file and the destination as the second. The
 * activity and both callbacks are held only by weak references, so the caller must keep them
 * strongly reachable, or the upload or the notice is silently skipped.
 */
package ua.zalvovik.control_core.tasks;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.callbacks.FailureCallback;
import ua.zalvovik.control_core.callbacks.SuccessCallback;

public class CommitTmpFileTask extends AsyncTask<File, Void, File> {

    /**
     * Empty references rather than null, so get() simply returns null when no callback was
     * registered.
     */
    private WeakReference<SuccessCallback> successCallbackRef = new WeakReference<>(null);
    private WeakReference<FailureCallback> failureCallbackRef = new WeakReference<>(null);
    private WeakReference<FragmentActivity> activityRef;
    /**
     * Set only by copyFiles after both streams close without error; doInBackground reads it to
     * decide whether the copy failed.
     */
    private boolean copied = false;

    public CommitTmpFileTask(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void onSuccess(SuccessCallback successCallback) {
        successCallbackRef = new WeakReference<>(successCallback);
    }

    public void onFailure(FailureCallback failureCallback) {
        failureCallbackRef = new WeakReference<>(failureCallback);
    }

    @Override
    protected File doInBackground(File... files) {
        // Copy errors do not throw; they just leave copied false.
        copyFiles(files[0], files[1]);
        if (!copied) {
            return null;
        }
        // The delete result only changes the local array slot; if the delete fails, the
        // destination is still returned and the upload goes ahead.
        boolean delete = files[0].delete();
        if (delete) {
            files[0] = null;
        }
        return files[1];
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);

        // A null result means the copy failed.
        if (file == null) {
            FailureCallback failureCallback = failureCallbackRef.get();
            if (failureCallback != null)
                failureCallback.onFailure();
            return;
        }

        FragmentActivity activity = activityRef.get();
        // If the activity has been collected, neither callback fires.
        if (activity != null) {
            FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
            // The bucket comes from the storage_url string resource, and the object path is
            // images/devicesV2 plus the copied file's name.
            StorageReference storageReference = firebaseStorage.getReferenceFromUrl(activity.getString(R.string.storage_url));
            StorageReference file_ref = storageReference.child("images").child("devicesV2").child(file.getName());

            FileInputStream stream;
            try {
                stream = new FileInputStream(file);
                // The listeners run later, after onPostExecute has returned.
                UploadTask uploadTask = file_ref.putStream(stream);
                uploadTask.addOnFailureListener(e -> {
                    e.printStackTrace();
                    FailureCallback failureCallback = failureCallbackRef.get();
                    if (failureCallback != null)
                        failureCallback.onFailure();
                }).addOnSuccessListener(taskSnapshot -> {
                    SuccessCallback successCallback = successCallbackRef.get();
                    if (successCallback != null)
                        successCallback.onSuccess();
                });
            } catch (FileNotFoundException e) {
                // Opening the copied file can fail if it was removed after the copy; this is
                // reported like an upload failure.
                e.printStackTrace();
                FailureCallback failureCallback = failureCallbackRef.get();
                if (failureCallback != null)
                    failureCallback.onFailure();
            }
        }

    }

    private void copyFiles(File srcFile, File dstFile) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at the end of the file.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The streams are closed inside the try, so a failed close counts as a failed copy,
            // because copied is set only afterwards.
            in.close();
            out.close();
            copied = true;

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including after the normal closes above; closing these file
            // streams a second time has no effect.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

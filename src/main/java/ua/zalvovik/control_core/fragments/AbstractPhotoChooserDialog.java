/*
 * Shows a bottom sheet that lets the user pick a JPEG from the gallery, take a camera photo, or
 * delete the current photo. Chosen images are written to a local file supplied by the subclass and
 * then decoded by PreviewBitmapTask. The decoded bitmap comes back through onTaskFinished, which
 * may upload the file to Firebase Storage before notifying the finished listeners. Deletion
 * removes the remote object first and then the local file, and notifies the deleted listeners.
 * Camera and gallery actions first check runtime permissions and resume through
 * onRequestPermissionsResult when the user has to be asked.
 */
package ua.zalvovik.control_core.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthProcessingActivity;
import ua.zalvovik.control_core.tasks.PreviewBitmapTask;

/**
 * Subclasses decide where the photo lives locally (getFileName) and remotely
 * (getStorageReference). Both delete and upload pass the local file's name as the remote name, so
 * each photo has one name for both copies.
 */
public abstract class AbstractPhotoChooserDialog
        extends BottomSheetDialogFragment
        implements View.OnClickListener, PreviewBitmapTask.TaskListener {
    /**
     * Four distinct codes let onActivityResult and onRequestPermissionsResult tell apart which
     * request is returning.
     */
    private static final int REQUEST_CODE_CAMERA = 1122;
    private static final int REQUEST_CODE_GALLERY = 1133;
    private static final int REQUEST_CODE_PERMISSION_STORAGE = 1144;
    private static final int REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE = 1155;

    /**
     * Listeners are kept in insertion order with no duplicate check, so a listener added twice is
     * notified twice.
     */
    private final List<OnPhotoFinishedListener> photoFinishedListeners = new ArrayList<>();
    private final List<OnPhotoDeletedListener> photoDeletedListeners = new ArrayList<>();
    /**
     * Starts false, so by default onTaskFinished notifies listeners directly without uploading.
     */
    private boolean shouldTransferToStorage;

    private TableRow gallery;
    private TableRow takePhoto;
    private TableRow delete;

    public AbstractPhotoChooserDialog() {
        shouldTransferToStorage = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the style has to be in place before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.Theme_Design_BottomSheetDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features can only be requested before content is set, so this has to run before
        // the inflated view becomes the dialog's content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View v = inflater.inflate(R.layout.dialog_photo_chooser, container, false);

        gallery = v.findViewById(R.id.dialog_photo_gallery);
        takePhoto = v.findViewById(R.id.dialog_photo_take_photo);
        delete = v.findViewById(R.id.dialog_photo_delete);

        gallery.setOnClickListener(this);
        delete.setOnClickListener(this);
        takePhoto.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is never removed, so it runs on every layout pass and pushes the sheet back
        // to expanded each time.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            FrameLayout bottomSheet = ((BottomSheetDialog) getDialog())
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // Returns quietly if the sheet container is not present yet; a later layout pass will
            // try again.
            if (bottomSheet == null) {
                return;
            }

            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    @Override
    public void onClick(final View v) {
        final Context context = v.getContext();
        final int id = v.getId();
        // Picked per API level, so the same check and request code serve old and new devices.
        final String readFilesPermission = getReadFilesPermission();
        if (id == R.id.dialog_photo_gallery) {
            if (ContextCompat.checkSelfPermission(v.getContext(), readFilesPermission)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the permission is granted, onRequestPermissionsResult opens the gallery, so
                // the user does not have to tap again.
                requestPermissions(new String[]{readFilesPermission}, REQUEST_CODE_PERMISSION_STORAGE);
            } else {
                pickPictureFromGallery();
            }
        } else if (id == R.id.dialog_photo_take_photo) {
            // The camera path needs both permissions because onActivityResult rechecks the read
            // permission before saving the photo.
            boolean gotPermissions = (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(v.getContext(), readFilesPermission)
                            == PackageManager.PERMISSION_GRANTED);

            if (!gotPermissions) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, readFilesPermission},
                        REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE);
            } else {
                takePhoto();
            }
        } else if (id == R.id.dialog_photo_delete) {
            // The dialog is dismissed before the delete starts; the callback only uses the
            // captured context and file, not the fragment.
            dismiss();
            final File file = getFileName(context);

            // The remote object is looked up by the local file's name, so the subclass's two
            // locations must agree on it.
            final StorageReference reference = getStorageReference(context, file.getName());
            reference.delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // The local copy is removed only after the remote delete succeeds, or
                        // fails with one of the codes handled below.
                        deleteFile();
                    } else {
                        Exception exception = task.getException();
                        if (exception != null) {
                            StorageException storageException = (StorageException) exception;
                            int code = storageException.getErrorCode();

                            // A missing remote object still lets the local file be removed
                            if ((-13010 == code) || (-13021 == code)) {
                                deleteFile();
                            } else {
                                Toast.makeText(context, R.string.error_delete, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                }

                private void deleteFile() {
                    // Listeners and the toast fire only when a local file existed and File.delete
                    // returned true; otherwise nothing is shown.
                    if (file.exists()) {
                        if (file.delete()) {
                            for (OnPhotoDeletedListener listener : photoDeletedListeners) {
                                listener.onDeleted();
                            }

                            Toast.makeText(context, R.string.deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    private String getReadFilesPermission() {
        // TIRAMISU is API 33, where the narrower media permission replaces the general storage
        // read permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    private void pickPictureFromGallery() {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Only the JPEG MIME type is requested, which matches the JPEG the camera path writes.
        getIntent.setType("image/jpeg");

        startActivityForResult(Intent.createChooser(getIntent, "Choose a picture"),
                REQUEST_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Activity activity = getActivity();
        final String readFilesPermission = getReadFilesPermission();

        // Runs before the result code is checked, so the host intent gets this flag even when the
        // user cancels.
        activity.getIntent().putExtra(AuthProcessingActivity.SKIP_PASSWORD_CHECK_KEY, true);

        // A cancelled or failed result does nothing else and leaves the dialog open.
        if (Activity.RESULT_OK == resultCode) {
            // Both paths write to the same subclass file, replacing any earlier photo.
            File file = getFileName(activity);

            switch (requestCode) {
                case REQUEST_CODE_CAMERA: {
                    try {
                        if (ContextCompat.checkSelfPermission(activity, readFilesPermission)
                                == PackageManager.PERMISSION_GRANTED) {
                            Bundle extras = data.getExtras();
                            if (extras != null) {
                                // With no output URI in the capture intent, the camera returns a
                                // small bitmap under the "data" extra.
                                Bitmap imageBitmap = (Bitmap) extras.get("data");
                                if (imageBitmap != null) {
                                    FileOutputStream os = new FileOutputStream(file);
                                    // Quality 95 on the 0 to 100 scale keeps the file close to the
                                    // captured bitmap.
                                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);

                                    // The task decodes the saved file and reports back through
                                    // onTaskFinished, which dismisses the dialog.
                                    final PreviewBitmapTask task = new PreviewBitmapTask();
                                    task.setListener(this);
                                    task.execute(file);
                                }
                            }
                        } else {
                            dismiss();
                            Toast.makeText(activity, R.string.no_ext_storage_permission, Toast.LENGTH_SHORT).show();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    break;
                }

                case REQUEST_CODE_GALLERY: {
                    try {
                        if (ContextCompat.checkSelfPermission(activity, readFilesPermission)
                                == PackageManager.PERMISSION_GRANTED) {
                            // The picker returns a content URI, which is read through the content
                            // resolver and copied into the local file.
                            InputStream inputStream = activity.getContentResolver().openInputStream(data.getData());

                            copyInputStreamToFile(inputStream, file);

                            final PreviewBitmapTask task = new PreviewBitmapTask();
                            task.setListener(this);
                            task.execute(file);
                        } else {
                            dismiss();
                            Toast.makeText(activity, R.string.no_ext_storage_permission, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.photo_not_added, Toast.LENGTH_SHORT).show();
                        dismiss();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_STORAGE: {
                // An empty results array, for example after an interrupted request, is treated as
                // a denial.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    pickPictureFromGallery();
                } else {
                    Toast.makeText(getActivity(), R.string.no_ext_storage_permission, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }

            case REQUEST_CODE_PERMISSION_CAMERA_AND_STORAGE: {
                // Indexes follow the order of the requested array: 0 is the camera, 1 is the read
                // permission.
                if ((grantResults.length > 1)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    takePhoto();
                } else {
                    Toast.makeText(getActivity(), R.string.no_camera_permission, Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            }
        }
    }

    /**
     * Callers set this flag before the photo is processed, because it is read only when
     * onTaskFinished runs.
     */
    public boolean shouldTransferToStorage() {
        return shouldTransferToStorage;
    }

    public void setTransferToStorage(boolean shouldTransferToStorage) {
        this.shouldTransferToStorage = shouldTransferToStorage;
    }

    /**
     * A null listener is ignored instead of being stored.
     */
    public void addFinishedListener(OnPhotoFinishedListener photoFinishedListener) {
        if (photoFinishedListener != null) {
            this.photoFinishedListeners.add(photoFinishedListener);
        }
    }

    public void addDeletedListener(OnPhotoDeletedListener photoDeletedListener) {
        if (photoDeletedListener != null) {
            this.photoDeletedListeners.add(photoDeletedListener);
        }
    }

    @Override
    public void onTaskFinished(final File file, final Bitmap bitmap) {
        // Captured before dismiss; it is null if the fragment is already detached, and every later
        // use checks for that.
        final Context activity = getActivity();
        // The dialog closes whatever the outcome, including when decoding produced no file or
        // bitmap.
        dismiss();

        if ((file == null) || (bitmap == null)) {
            return;
        }

        // On the upload path, listeners hear about the photo only after the upload succeeds and
        // only while an activity is still available.
        if (shouldTransferToStorage) {
            try {
                StorageReference childRef = getStorageReference(activity, file.getName());

                // The stream reads the local file that was just written; only a missing file is
                // caught here.
                InputStream stream = new FileInputStream(file);
                UploadTask uploadTask = childRef.putStream(stream);
                uploadTask.addOnFailureListener(e -> {
                    e.printStackTrace();
                    if (activity != null) {
                        Toast.makeText(activity, R.string.data_not_saved, Toast.LENGTH_LONG).show();
                    }
                }).addOnSuccessListener(taskSnapshot -> {
                    if (activity != null) {
                        Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_LONG).show();

                        // The drawable wraps the preview bitmap from the task, not the uploaded
                        // file, so listeners get what was decoded.
                        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                        for (OnPhotoFinishedListener listener : photoFinishedListeners) {
                            listener.onFinished(drawable);
                        }
                    }
                });
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // Without an upload, listeners are notified at once, but only if an activity is
            // available to supply resources.
            if (activity != null) {
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
                for (OnPhotoFinishedListener listener : photoFinishedListeners) {
                    listener.onFinished(drawable);
                }
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns zero or less, then closes both streams. Any
     * failure is rethrown as a RuntimeException for the caller's catch.
     */
    private void copyInputStreamToFile(@NonNull final InputStream in, @NonNull final File file) {
        try {
            OutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * @return File name including path
     */
    protected abstract File getFileName(Context context);

    /**
     * Get storage reference at which photo will be stored
     */
    protected abstract StorageReference getStorageReference(Context context, String fileName);

    /**
     * Receives a drawable built from the preview bitmap once a photo has been saved, and uploaded
     * if that was requested.
     */
    public interface OnPhotoFinishedListener {
        void onFinished(Drawable drawable);
    }

    /**
     * Called only after the local file has been deleted, following remote deletion or a tolerated
     * remote error.
     */
    public interface OnPhotoDeletedListener {
        void onDeleted();
    }
}

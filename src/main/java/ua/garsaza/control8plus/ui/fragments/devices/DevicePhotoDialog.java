/*
 * Gives the photo chooser base dialog a local temporary file for the picked image and a Firebase
 * Storage location where device images go.
 */
package ua.garsaza.control8plus.ui.fragments.devices;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

import ua.zalvovik.control_core.fragments.AbstractPhotoChooserDialog;
import ua.zalvovik.nova.R;

public class DevicePhotoDialog extends AbstractPhotoChooserDialog {

    @NonNull
    @Override
    protected File getFileName(@NonNull Context context) {
        File directory = new File(context.getFilesDir(), "images");
        // The result of mkdir is ignored; it returns false when the folder already exists. The
        // fixed name means every call points at the same temporary file.
        directory.mkdir();
        return new File(directory, "device_temp.jpg");
    }

    @Override
    protected StorageReference getStorageReference(Context context, String imgName) {
        // Resolves images/devicesV2/<imgName> under the bucket URL held in the storage_url string.
        return FirebaseStorage.getInstance().getReferenceFromUrl(context.getString(R.string.storage_url)).
                child("images").child("devicesV2").child(imgName);
    }
}

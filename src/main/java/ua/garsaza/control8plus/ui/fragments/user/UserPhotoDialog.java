/*
 * Photo chooser for the user's avatar. The local image file comes from the current credentials,
 * and the upload goes to images/usersV2/ followed by the file name, under the storage URL held in
 * the storage_url string.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

import ua.garsaza.control8plus.NovaApp;
import ua.zalvovik.control_core.fragments.AbstractPhotoChooserDialog;
import ua.zalvovik.nova.R;

public class UserPhotoDialog extends AbstractPhotoChooserDialog {

    public UserPhotoDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turned on after super.onCreate, so chosen photos are sent to Firebase Storage as well as
        // being picked.
        setTransferToStorage(true);
    }

    @Override
    protected File getFileName(Context context) {
        return NovaApp.getInstance().getCredentials().getImageFile(context);
    }

    @Override
    protected StorageReference getStorageReference(@NonNull Context context, String fileName) {
        return FirebaseStorage.getInstance().getReferenceFromUrl(context.getString(R.string.storage_url))
                .child("images")
                .child("usersV2")
                .child(fileName);
    }
}

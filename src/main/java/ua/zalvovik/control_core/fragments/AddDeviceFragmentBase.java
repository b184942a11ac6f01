/*
 * Base screen for registering a device: it inflates the add-device form, checks serial, title and
 * access code when the add button is pressed, and runs AddDeviceTask. On success it clears stored
 * entries for the serial and saves new preferences through subclass hooks. When a photo was
 * chosen, it commits the temp photo file before closing the screen. The photo lives in a temp file
 * set by DevicePhotoDialog, and its path survives recreation through the saved-state bundle. A QR
 * scanner path, gated by the camera permission, extracts a nine-digit serial and hands it to the
 * subclass.
 */
package ua.zalvovik.control_core.fragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;

import kotlin.text.StringsKt;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AddDeviceTask;
import ua.zalvovik.control_core.tasks.CommitTmpFileTask;
import ua.zalvovik.control_core.tasks.PreviewBitmapTask;

public abstract class AddDeviceFragmentBase extends Fragment implements View.OnClickListener, Progressable {
    protected static final String PHOTO_FILE_PATH_KEY = "photo_file_path";
    protected static final int MIN_TITLE_LENGTH = 3;
    /**
     * The serial must have exactly this many characters; extractSerialNumber also yields nine
     * digits.
     */
    protected static final int UID_LENGTH = 9;
    protected static final int MIN_ACCESS_CODE_LENGTH = 1;
    private static final int CAMERA_PERMISSION_RC = 12;
    /**
     * Fetched once in the constructor from the subclass hook; its email later names the committed
     * photo file.
     */
    protected final UserCredentials userCredentials;

    protected EditText mSerial;
    protected ImageView mPhoto;
    protected EditText mAccessCode;
    protected EditText mTitle;
    protected SwitchCompat mUseFingerprint;
    protected Spinner mUserModeSpinner;
    protected TextView mUserModeSpinnerExp;
    protected TextView mUseFingerprintText;

    /**
     * Temp photo chosen in the dialog or restored from saved state; null means no photo is
     * committed after adding.
     */
    protected File tmpPhoto;

    /**
     * Set by the spinner listener, or fixed to INSTALLER when the layout has no spinner; passed
     * unchanged to AddDeviceTask.
     */
    protected AddDeviceTask.UserType mUserTypeSelected;

    public AddDeviceFragmentBase() {
        userCredentials = getUserCredentials();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayoutResource(), container, false);

        mSerial = view.findViewById(R.id.add_device_serial);
        mPhoto = view.findViewById(R.id.add_device_photo);
        mAccessCode = view.findViewById(R.id.add_device_access_code);
        mTitle = view.findViewById(R.id.add_device_title);
        mUseFingerprint = view.findViewById(R.id.add_device_finger);
        mUseFingerprintText = view.findViewById(R.id.add_device_finger_text);
        mUserModeSpinner = view.findViewById(R.id.spinner_mode);
        mUserModeSpinnerExp = view.findViewById(R.id.user_mode_explanation);
        Button mAddDevice = view.findViewById(R.id.add_device_button);

        mAddDevice.setOnClickListener(this);
        mPhoto.setOnClickListener(this);

        return view;
    }

    /**
     * Subclasses may supply another layout, but it needs the view ids looked up in onCreateView;
     * only the mode spinner is checked for absence.
     */
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_add_device;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores a photo chosen before recreation by decoding the path saved in
        // onSaveInstanceState with PreviewBitmapTask.
        if (savedInstanceState != null) {
            String photoFilePath = savedInstanceState.getString(PHOTO_FILE_PATH_KEY, "");
            if (!photoFilePath.isEmpty()) {
                File photoFile = new File(photoFilePath);
                PreviewBitmapTask task = new PreviewBitmapTask();
                task.setListener((file, bitmap) -> {
                    // tmpPhoto is restored only when the task delivers both the file and a bitmap,
                    // so an unreadable or deleted file leaves the form without a photo.
                    if (file != null && bitmap != null) {
                        tmpPhoto = file;
                        mPhoto.setImageBitmap(bitmap);
                    }
                });
                //noinspection RedundantCast
                task.execute((File) photoFile);
            }
        }

        BiometricManager biometricManager = BiometricManager.from(requireContext());

        // The fingerprint switch and its label are shown only when weak biometric authentication
        // is available; a hidden switch is later treated as off.
        boolean canUseFingerprint = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
        mUseFingerprint.setVisibility(canUseFingerprint ? View.VISIBLE : View.GONE);
        mUseFingerprintText.setVisibility(canUseFingerprint ? View.VISIBLE : View.GONE);

        // Layouts without a mode spinner register the user as installer, and the spinner setup
        // below is skipped.
        if (mUserModeSpinner == null) {
            mUserTypeSelected = AddDeviceTask.UserType.INSTALLER;
            return;
        }

        // The Adapter for the spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                getUserModesArray()
        );
        mUserModeSpinner.setAdapter(adapter);

        mUserModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Indexed by spinner position, so this array needs at least as many entries as
            // getUserModesArray.
            final String[] explanations = getUserModeExplanationsArray();

            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                mUserModeSpinnerExp.setText(explanations[position]);
                // Position 0 maps to ADMIN; every other position maps to INSTALLER.
                mUserTypeSelected = (position == 0)
                        ? AddDeviceTask.UserType.ADMIN
                        : AddDeviceTask.UserType.INSTALLER;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Starts on the first entry, the admin mode.
        mUserModeSpinner.setSelection(0);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.add_device_button) {
            // Adding proceeds only if the serial has exactly 9 characters, the title has at least
            // 3 or is optional for this subclass, and the access code is not empty; for example,
            // serial "12345678" fails whatever the other fields hold.
            if ((mSerial.length() == UID_LENGTH)
                    && ((mTitle.length() >= MIN_TITLE_LENGTH) || isObjectNameOptional())
                    && (mAccessCode.length() >= MIN_ACCESS_CODE_LENGTH)) {
                final String serial = mSerial.getText().toString();
                final String title =  mTitle.getText().toString();
                final String accessCode = mAccessCode.getText().toString();

                // Progress stays on until one of the listeners below calls onProgressFinish.
                onProgressBegin();
                new AddDeviceTask(serial, title, accessCode, mUserTypeSelected)
                        .setSuccessfulListener((task, status) -> {
                            // Stored entries for this serial are cleared and its preferences
                            // removed before the new access code is saved, so a re-added device
                            // does not keep old values.
                            CryptUtils.removeEntry(serial);
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                removeDevicePreferences(serial);
                                saveDevicePreferences(
                                        accessCode,
                                        (mUseFingerprint.getVisibility() == View.VISIBLE) && mUseFingerprint.isChecked(),
                                        serial
                                );

                                // With a photo, the screen closes only after the temp file is
                                // committed to its per-user, per-device path; a commit failure
                                // shows an error toast and leaves the screen open.
                                if (tmpPhoto != null) {
                                    File photoDest = getObjectPhoto(activity, userCredentials.getEmail(), serial);

                                    CommitTmpFileTask commitTmp = new CommitTmpFileTask(activity);
                                    commitTmp.onFailure(() -> {
                                        onProgressFinish();
                                        Toast.makeText(activity, R.string.data_not_saved, Toast.LENGTH_LONG).show();
                                    });
                                    commitTmp.onSuccess(() -> {
                                        onProgressFinish();
                                        onDeviceAdded();
                                    });

                                    commitTmp.execute(tmpPhoto, photoDest);
                                } else {
                                    onProgressFinish();
                                    onDeviceAdded();
                                }
                            }
                        })
                        .setFailedListener((task) -> {
                            onProgressFinish();
                            Context context = v.getContext();
                            Toast.makeText(context, task.getStatusCodeString(context), Toast.LENGTH_LONG).show();
                        })
                        .execute();
            } else {
                // Collects every failed check into one toast; each reason after the serial one is
                // prefixed with a newline.
                String message = "";
                if (mSerial.length() != UID_LENGTH) {
                    message += getString(R.string.uid_length_not_corrected);
                }
                if (mTitle.length() < MIN_TITLE_LENGTH && !isObjectNameOptional()) {
                    message += "\n";
                    message += getString(R.string.device_name_too_short);
                }
                if (mAccessCode.length() < MIN_ACCESS_CODE_LENGTH) {
                    message += "\n";
                    message += getString(R.string.access_code_empty);
                }

                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        // A chosen image sets tmpPhoto to the dialog's temp file; deleting restores the default
        // icon and clears tmpPhoto so nothing is committed.
        if (v.getId() == mPhoto.getId()) {
            DevicePhotoDialog chooserDialog = new DevicePhotoDialog();
            // The chooser is told not to transfer to storage here, so the photo is handled through
            // tmpPhoto and committed only after the device is added.
            chooserDialog.setTransferToStorage(false);
            chooserDialog.addFinishedListener(drawable -> {
                mPhoto.setImageDrawable(drawable);
                tmpPhoto = chooserDialog.getFileName(v.getContext());
            });
            chooserDialog.addDeletedListener(() -> {
                mPhoto.setImageResource(R.drawable.ic_object);
                tmpPhoto = null;
            });
            chooserDialog.show(getActivity().getSupportFragmentManager(), "device_photo_dialog");
        }
    }

    /**
     * Opens the QR scanner directly when camera access is granted or the platform predates runtime
     * permissions; otherwise it requests the permission and onRequestPermissionsResult continues.
     */
    protected void onSerialScannerIntent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                showSerialScanner();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_RC);
            }
        } else {
            showSerialScanner();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted camera request with this fragment's request code opens the scanner; a
        // denial does nothing.
        if ((requestCode == CAMERA_PERMISSION_RC) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            showSerialScanner();
        }
    }

    protected void showSerialScanner() {
        QrCodeScannerDialog qrCodeScannerDialog = new QrCodeScannerDialog();
        // The dialog is dismissed first, then the extracted serial, possibly null, goes to the
        // subclass; the callback's return value is null.
        qrCodeScannerDialog.onQrCodeScanned((dialogFragment, qrCodeResult) -> {
            dialogFragment.dismiss();

            String serialNumber = extractSerialNumber(qrCodeResult);
            onSerialScannerResult(serialNumber);

            return null;
        });
        qrCodeScannerDialog.show(getParentFragmentManager(), "QrCodeScannerDialog");
    }

    @Nullable
    private String extractSerialNumber(String extractedText) {
        if (extractedText == null || extractedText.length() < 12) {
            return null;
        }

        String serialNumber;
        serialNumber = extractedText.substring(3, 12);
        if (StringsKt.all(serialNumber, java.lang.Character::isDigit)) {
            return serialNumber;
        } else {
            return null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the temp photo path is saved; onViewCreated reloads the preview from it.
        if (tmpPhoto != null) {
            outState.putString(PHOTO_FILE_PATH_KEY, tmpPhoto.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns to the previous back-stack entry and confirms the save; does nothing if the fragment
     * is no longer attached.
     */
    protected void onDeviceAdded() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.getSupportFragmentManager().popBackStack();
        Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds images/devicesV2/{email}_{serial}.jpg under the app files directory, creating both
     * directories if needed; for serial 123456789 the name ends in _123456789.jpg.
     */
    protected static File getObjectPhoto(final Context context, final String email, final String serial) {
        File appSubDir;

        final File imagesDir = new File(context.getFilesDir(), "images");
        appSubDir = new File(imagesDir.getPath(), "devicesV2");

        appSubDir.mkdirs();

        return new File(appSubDir, String.format("%s_%s.jpg", email, serial));
    }

    protected abstract UserCredentials getUserCredentials();

    protected abstract String[] getUserModesArray();

    protected abstract String[] getUserModeExplanationsArray();

    protected abstract void onSerialScannerResult(String serial);

    protected abstract boolean isObjectNameOptional();

    protected abstract void saveDevicePreferences(String accessCode, boolean useFingerprint, String serial);

    protected abstract void removeDevicePreferences(String serial);

    /**
     * Photo chooser whose local temp file is always images/device_temp.jpg, so each new choice
     * overwrites the last.
     */
    public static class DevicePhotoDialog extends AbstractPhotoChooserDialog {
        @Override
        public File getFileName(Context context) {
            File appSubDir = new File(context.getFilesDir(), "images");
            // A single mkdir suffices because getFilesDir already exists and only one level is
            // added.
            appSubDir.mkdir();

            return new File(appSubDir, "device_temp.jpg");
        }

        @Override
        protected StorageReference getStorageReference(Context context, String fileName) {
            return FirebaseStorage.getInstance().getReferenceFromUrl(context.getString(R.string.storage_url))
                    .child("images").child("devicesV2").child(fileName);
        }
    }
}

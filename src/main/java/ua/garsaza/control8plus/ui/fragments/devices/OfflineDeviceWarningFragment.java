/*
 * Shows a full-screen warning about an offline device over a blurred activity window. onCreate
 * reads the Device from the arguments, finds its local photo and applies the blur. onViewCreated
 * fills in the name, the last-online time and the photo. One button dismisses the dialog. The
 * other stores the device in DataManager and asks StartMenuActivity to open the menu. Dismissing
 * removes the blur again.
 */
package ua.garsaza.control8plus.ui.fragments.devices;

import android.content.DialogInterface;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.fragments.UserProfileFragmentBase;
import ua.zalvovik.control_core.models.Device;

public class OfflineDeviceWarningFragment extends DialogFragment {

    public static String DEVICE_KEY = "device_key";
    private Device device;
    private File objectLogoFile;
    private SimpleDateFormat simpleDateFormat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        // The translucent, titleless theme lets the blurred activity show through behind the
        // dialog content.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        Bundle args = getArguments();
        if (args != null) {
            // Android 13 and later use the typed getSerializable. Older versions fall back to the
            // deprecated form with a cast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                device = args.getSerializable(DEVICE_KEY, Device.class);
            } else {
                //noinspection deprecation
                device = (Device) args.getSerializable(DEVICE_KEY);
            }

            if (device != null) {
                // The photo path is built from the user's external uid and the device id. It is
                // shown later only if that file exists.
                objectLogoFile = Device.getPhoto(requireActivity(), NovaApp.getInstance().getCredentials().getUidExternal(), String.valueOf(device.getId()));
            }
        }
        // Blurs the whole activity window on Android 12 and later; onDismiss removes it. On older
        // versions both calls do nothing.
        setBlurBackground();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.offline_device_warning_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View closeButton = view.findViewById(R.id.proceed);
        View reloadButton = view.findViewById(R.id.close);
        ImageView photoView = view.findViewById(R.id.object_photo);
        TextView titleView = view.findViewById(R.id.object_name);
        TextView lastUpdatedView = view.findViewById(R.id.last_updated);

        // Falls back to the current time when there is no device or no state, so the text always
        // contains a formatted date.
        Date date = device != null && device.getState() != null ? device.getState().getLastUpdatedDate() : new Date();
        lastUpdatedView.setText(getString(R.string.offline_device_last_online, simpleDateFormat.format(date)));

        titleView.setText(device != null ? device.getTitle(view.getContext()) : "");
        // The view with id close only dismisses the dialog.
        reloadButton.setOnClickListener(view1 -> dismiss());
        if (objectLogoFile != null && objectLogoFile.exists()) {
            setImageFile(photoView, objectLogoFile);
        }
        // The view with id proceed shows a loading dialog, makes this device current in
        // DataManager and opens the menu activity. Without a device it does nothing.
        closeButton.setOnClickListener(view1 -> {
            if (device != null) {
                LoadingDialog dialog = new LoadingDialog(requireActivity());
                dialog.show();
                DataManager.INSTANCE.setDevice(device);
                ((StartMenuActivity) requireActivity()).openMenuActivity();
            }
        });
    }

    private void setImageFile(ImageView imageView, File imageFile) {
        // BitmapAsyncTask decodes the file in the background and then sets it on the view.
        new UserProfileFragmentBase.BitmapAsyncTask(imageView).execute(imageFile);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        removeBlurBackground();
    }

    private void setBlurBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur radius is 20 px on both axes. CLAMP repeats the edge pixels beyond the
            // bounds.
            requireActivity().getWindow().getDecorView().setRenderEffect(RenderEffect.createBlurEffect(20f, 20f, Shader.TileMode.CLAMP));
        }
    }

    private void removeBlurBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requireActivity().getWindow().getDecorView().setRenderEffect(null);
        }
    }
}

/*
 * Adapts the shared add-device screen to this app. It takes the logged-in credentials from NovaApp
 * and restores the toolbar and drawer on resume. It stores and clears per-device fingerprint data
 * in shared preferences, keeps one loading dialog open during progress, and checks the device
 * cache for duplicates. After a device is added, it sends a local broadcast to any receivers
 * registered for that action.
 */
package ua.garsaza.control8plus.ui.fragments.devices;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.FcmListenerService;
import ua.zalvovik.control_core.fragments.add_device.AddDeviceBaseFragment;
import ua.zalvovik.control_core.models.UserCredentials;

public class AddDeviceFragment extends AddDeviceBaseFragment {
    private LoadingDialog dialog;

    @Override
    protected UserCredentials getUserCredentials() {
        return NovaApp.getInstance().getCredentials();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is StartMenuActivity; any other host throws ClassCastException
        // here.
        StartMenuActivity activity = (StartMenuActivity) getActivity();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ((TextView) toolbar.findViewById(R.id.toolbar_subtitle)).setText(R.string.add_object);
        activity.unlockDrawer();
    }

    @Override
    protected void saveDevicePreferences(String serialNumber, boolean useFingerprint, String deviceId) {
        FragmentActivity activity = getActivity();
        // Nothing is stored while the fragment is detached. With fingerprint on,
        // DeviceListFragment first encrypts and saves the code. The flag itself is then written as
        // true or false under a key built by obtainPrefsKey from "use_fingerprint_" plus the
        // device id.
        if (activity != null) {
            if (useFingerprint) {
                DeviceListFragment.encryptCodeAndSave(activity, deviceId, serialNumber);
            }
            String useFingerPrintKey = NovaApp.getInstance().obtainPrefsKey("use_fingerprint_" + deviceId);
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(useFingerPrintKey, useFingerprint).apply();
        }
    }

    @Override
    protected void removeDevicePreferences(String deviceId) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Deletes the entry keyed by obtainPrefsKey(deviceId) from the private "encr_dev"
            // preferences file; apply() commits the change asynchronously.
            activity.getSharedPreferences("encr_dev", Context.MODE_PRIVATE).edit().remove(NovaApp.getInstance().obtainPrefsKey(deviceId)).apply();
        }
    }

    @Override
    protected void onDeviceAdded() {
        super.onDeviceAdded();
        // After the base handling, sends ACTION_FCM_RECEIVED through LocalBroadcastManager, which
        // reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(NovaApp.getContext()).sendBroadcast(new Intent(FcmListenerService.ACTION_FCM_RECEIVED));
    }

    @Override
    public void onProgressBegin() {
        // An open dialog is reused, so repeated begin calls show a single dialog. Finish clears
        // the field, so the next begin creates a fresh one.
        if (dialog == null)
            dialog = LoadingDialog.show(getActivity());
    }

    @Override
    public void onProgressFinish() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected boolean isDeviceAlreadyAdded(String deviceId) {
        // requireActivity throws if the fragment is detached. A non-null cached device means this
        // id is already known.
        return DataManager.INSTANCE.getCachedDevice(requireActivity(), deviceId) != null;
    }

    @Override
    protected boolean isSerialAlreadyAdded(String serialNumber) {
        // Never reports a serial number as already added.
        return false;
    }
}

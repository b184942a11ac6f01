/*
 * Builds a settings screen for one device's access options: changing the access code, whether the
 * code must always be entered, fingerprint unlock and auto-connect. On resume it loads the
 * server-side values with two socket tasks and keeps them in fields, and updateUi redraws the
 * switches from those fields. Switch clicks send save tasks whose listeners update the fields or
 * redraw to roll the switch back. Code changes go through a three-step dialog listener that sends
 * ChangeAccessCodeTaskV2 and re-encrypts the stored code when biometrics are available.
 */
package ua.zalvovik.control_core.fragments.preferences;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.fragments.EnterCodeDialog;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ChangeAccessCodeTaskV2;

/**
 * Subclasses decide what happens on a wrong current code through onAccessCodeMismatched and supply
 * the progress callbacks used during loading and code changes.
 */
public abstract class AccessCodePreferenceFragment extends AbstractPreferencesFragment implements Progressable {

    public static final String CHANGE_PASS_DIALOG_TAG = "change_pass_dialog";
    public static final String AUTO_CONNECT = "auto_connect";

    private static final String KEY_ENTER_PASS_ALWAYS = "enter_pass_always";
    /**
     * Equals 2, the number of tasks onResume starts, so it sizes both the thread pool and the
     * progress countdown.
     */
    private static final int TASKS_COUNT = 0b00000000_00000000_00000000_00000010;
    /**
     * A single pool shared by the load tasks, the pass-always save task and the code-change task.
     */
    private final Executor executor = Executors.newFixedThreadPool(TASKS_COUNT);
    /**
     * Null until the server value arrives, which keeps the switch disabled; a Boolean is used so
     * that "not loaded" differs from false.
     */
    private Boolean enterPassAlways;
    /**
     * Null until loaded, then either a device id string or empty when auto-connect is off for all
     * devices.
     */
    private String mAutoConnectDeviceId;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_access_code);
        addPreferencesFromResource(R.xml.prefs_connectivity);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDivider(null);
    }

    @Override
    protected String createActionBarSubtitleText() {
        return getString(R.string.access);
    }

    @Override
    public void onNegativeResult(String key, String currentValue) {
        //do nothing
    }

    @Override
    public void onPositiveResult(String key, String newValue) {
        //do nothing
    }

    /**
     * Handles four preference keys; each works only when a device is present, otherwise the click
     * is left unhandled.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Device device = getDevice();
        if (device == null) return false;

        if (preference.getKey().equals("access_code_change")) {
            AccessCodeChangeDialogListener listener = new AccessCodeChangeDialogListener();
            new EnterCodeDialog.Builder()
                    .setCallback(listener)
                    .setTitle(getString(R.string.actual_code))
                    .setMaxLength(device.getMaxAccessCodeLength())
                    .setCancelable(true)
                    .build()
                    .show(getParentFragmentManager(), CHANGE_PASS_DIALOG_TAG);
            return true;
        } else if (preference.getKey().equals(KEY_ENTER_PASS_ALWAYS)) {
            // The switch already shows its toggled state here, so this is the value the user wants
            // to save.
            final boolean value = ((SwitchPreference) preference).isChecked();
            new SaveEnterPassAlwaysTask(value, device)
                    .setSuccessfulListener((es, data) -> {
                        enterPassAlways = value;
                        device.setEnterPassAlways(value);
                    }).setFailedListener(es -> updateUi())
                    .executeOnExecutor(executor);
            return true;
        } else if (preference.getKey().equals(KEY_ENABLE_FINGERPRINT)) {
            Application app = (Application) getContext().getApplicationContext();
            final boolean value = ((SwitchPreference) preference).isChecked();
            Preference prefFinger = preference;
            // The fingerprint flag is stored locally per device, for example under the key built
            // from the fingerprint key plus "_42" for device 42.
            prefFinger.getSharedPreferences()
                    .edit()
                    .putBoolean(app.obtainPrefsKey(KEY_ENABLE_FINGERPRINT + "_" + device.getId()), value)
                    .apply();
            // Turning fingerprint off also deletes the encrypted code kept for this device in the
            // "encr_dev" store, under the same key the code-change flow writes.
            if (!value) {
                int deviceId = device.getId();
                prefFinger.getContext()
                        .getSharedPreferences("encr_dev", MODE_PRIVATE)
                        .edit()
                        .remove(app.obtainPrefsKey(String.valueOf(deviceId)))
                        .apply();
            }
            return true;
        } else if (preference.getKey().equals(AUTO_CONNECT)) {
            final boolean value = ((SwitchPreference) preference).isChecked();
            final int deviceId = device.getId();
            // The local id string is what updateUi compares against the device id, so off is
            // recorded as empty rather than null, which would disable the switch.
            final String id = value ? String.valueOf(deviceId) : "";
            // The server receives 0 when auto-connect is turned off, otherwise this device's id.
            new SaveAutoConnectTask(device, value ? deviceId : 0)
                    .setSuccessfulListener((es, data) -> {
                        updateAutoConnectId(id);
                        updateUi();
                    })
                    .setFailedListener(es -> updateUi())
                    .execute();
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws the switches from the cached fields first, so they show old state until the loads
        // finish.
        updateUi();

        final FragmentActivity activity = getActivity();

        onProgressBegin();
        // Each of the two tasks decrements once on success or failure; whichever finishes second
        // brings it to 0 and ends progress, for example 2, then 1, then 0.
        final AtomicInteger progressController = new AtomicInteger(TASKS_COUNT);

        new ObtainEnterPassAlwaysTask(getDevice())
                .setSuccessfulListener((es, data) -> {
                    if (progressController.decrementAndGet() == 0) onProgressFinish();
                    enterPassAlways = data;
                    updateUi();
                })
                .setFailedListener(es -> {
                    if (progressController.decrementAndGet() == 0) onProgressFinish();
                    updateUi();
                }).executeOnExecutor(executor);

        new ObtainAutoConnectTask(getDevice())
                .setSuccessfulListener((es, data) -> {
                    if (progressController.decrementAndGet() == 0) onProgressFinish();
                    updateAutoConnectId(data);
                    updateUi();
                })
                .setFailedListener(es -> {
                    if (progressController.decrementAndGet() == 0) onProgressFinish();
                    // The auto-connect field stays null on failure, so its switch remains
                    // disabled.
                    Toast.makeText(activity, R.string.error_sax_parser, Toast.LENGTH_LONG).show();
                })
                .executeOnExecutor(executor);
    }

    protected void updateAutoConnectId(String id) {
        mAutoConnectDeviceId = id;
    }

    /**
     * Rebuilds the three switches from the fields and the local preferences; it is called after
     * each load or save result, so it must not send requests itself.
     */
    private void updateUi() {
        Application app = (Application) getContext().getApplicationContext();

        SwitchPreference prefEnterPassAlways = (SwitchPreference) getPreferenceScreen().findPreference(KEY_ENTER_PASS_ALWAYS);
        if (prefEnterPassAlways != null) {
            prefEnterPassAlways.setEnabled(enterPassAlways != null);
            // A null value, meaning not loaded, shows as unchecked.
            prefEnterPassAlways.setChecked(enterPassAlways == Boolean.TRUE);
        }

        SwitchPreference prefFinger = (SwitchPreference) getPreferenceScreen().findPreference(KEY_ENABLE_FINGERPRINT);
        Device device = getDevice();
        if (device != null && prefFinger != null) {
            boolean usePrefs = prefFinger.getSharedPreferences().getBoolean(app.obtainPrefsKey(KEY_ENABLE_FINGERPRINT + "_" + device.getId()), false);
            prefFinger.setChecked(usePrefs);

            // On devices without biometrics the fingerprint switch is hidden, but its stored flag
            // is still read.
            if (!app.isBiometricAvailable()) {
                prefFinger.setVisible(false);
            }
        }

        SwitchPreference prefAutoConnect = (SwitchPreference) getPreferenceScreen().findPreference(AUTO_CONNECT);
        if (device != null && prefAutoConnect != null) {
            prefAutoConnect.setEnabled(mAutoConnectDeviceId != null);
            // Checked only when the stored id matches this device; for device 17, "17" checks it
            // while "" or "5" leaves it off.
            prefAutoConnect.setChecked(String.valueOf(device.getId()).equals(mAutoConnectDeviceId));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        //do nothing
    }

    /**
     * Called when the current code typed in the first dialog step differs from the user's
     * password; the dialog stays at that step.
     */
    public abstract void onAccessCodeMismatched();

    /**
     * Sends the must-enter-code flag as "ev" 1 or 0 and treats any successful reply as true.
     */
    private static class SaveEnterPassAlwaysTask extends AbstractSocketTask<Boolean> {

        private final boolean value;
        private final Device device;

        public SaveEnterPassAlwaysTask(boolean value, Device device) {
            this.device = device;
            this.value = value;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject rootJson = new JSONObject();
            rootJson.put("action", "rprops");
            rootJson.put("do", "setentrance");
            rootJson.put("sid", device.getSessionId());
            rootJson.put("did", device.getId());
            JSONObject dataObject = new JSONObject();
            dataObject.put("ev", value ? 1 : 0);
            rootJson.put("data", dataObject);
            return rootJson;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject dataJson) throws JSONException {
            return true;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Sends the device id chosen for auto-connect, or 0 to switch it off.
     */
    private static class SaveAutoConnectTask extends AbstractSocketTask<Boolean> {

        private final int value;
        private final Device device;

        public SaveAutoConnectTask(Device device, int value) {
            this.device = device;
            this.value = value;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject rootJson = new JSONObject();
            rootJson.put("action", "rprops");
            rootJson.put("do", "setgentrance");
            rootJson.put("sid", device.getSessionId());
            rootJson.put("did", device.getId());
            JSONObject dataObject = new JSONObject();
            dataObject.put("did", value);
            rootJson.put("data", dataObject);
            return rootJson;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject dataJson) throws JSONException {
            return true;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Reads the auto-connect device id from the reply's data object.
     */
    private static class ObtainAutoConnectTask extends AbstractSocketTask<String> {

        private final Device device;

        public ObtainAutoConnectTask(Device device) {
            this.device = device;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject rootJson = new JSONObject();
            rootJson.put("action", "rprops");
            rootJson.put("do", "getgentrance");
            rootJson.put("sid", device.getSessionId());
            return rootJson;
        }

        @Override
        public String onParseSuccessfulResult(JSONObject dataJson) throws JSONException {
            // A reply without a data object, or a data object without "did", gives an empty
            // string, which updateUi treats as auto-connect off.
            final JSONObject data = dataJson.optJSONObject("data");
            if (data != null) {
                return data.optString("did");
            } else {
                return "";
            }
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Reads the must-enter-code flag for this device.
     */
    private static class ObtainEnterPassAlwaysTask extends AbstractSocketTask<Boolean> {

        private final Device device;

        public ObtainEnterPassAlwaysTask(Device device) {
            this.device = device;
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject rootJson = new JSONObject();
            rootJson.put("action", "rprops");
            rootJson.put("do", "getentrance");
            rootJson.put("sid", device.getSessionId());
            rootJson.put("did", device.getId());
            return rootJson;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject dataJson) throws JSONException {
            JSONObject dataObject = dataJson.optJSONObject("data");
            if (dataObject != null) {
                // A missing "ev" reads as 0, so only an explicit 1 turns the flag on.
                int enterCode = dataObject.optInt("ev");
                return enterCode == 1;
            }
            return false;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * Walks one dialog through three steps held in stageN: verify the current code, take the new
     * code, then confirm it.
     */
    private class AccessCodeChangeDialogListener implements EnterCodeDialog.DialogCallback {

        private int stageN = 0;
        private String newPassword;

        @Override
        public void onConfirmPressed(EnterCodeDialog enterCodeDialog, String inputString, boolean isFingerCancelled) {
            final User user = DataManager.INSTANCE.getCurrentUser();
            final FragmentActivity activity = getActivity();
            // Stage 0 verifies, stage 1 stores the candidate and stage 2 compares and submits;
            // only a matching current code moves past stage 0.
            switch (stageN) {
                case 0:
                    //check old password
                    if (user == null)
                        return;

                    if (inputString.equals(user.getPassword())) {
                        enterCodeDialog.clearText();
                        enterCodeDialog.setTitle(getString(R.string.enter_new_code));
                        stageN++;
                    } else {
                        onAccessCodeMismatched();
                    }
                    break;

                case 1:
                    // Kept until stage 2 so the repeated entry can be compared with it.
                    newPassword = inputString;
                    enterCodeDialog.clearText();
                    enterCodeDialog.setTitle(getString(R.string.enter_new_code_again));
                    stageN++;
                    break;

                case 2:
                    //check confirm password
                    enterCodeDialog.dismiss();
                    if (newPassword.equals(inputString)) {
                        // Two matching empty entries are rejected here before any request is made.
                        if (newPassword.isEmpty()) {
                            Toast.makeText(activity, R.string.access_code_too_short, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Sends the user's current password and the new code; the user object is
                        // changed only after the server replies.
                        ChangeAccessCodeTaskV2 changeAccessCodeTask = new ChangeAccessCodeTaskV2(getDevice(), String.valueOf(user.getPassword()), newPassword);
                        changeAccessCodeTask.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Void>>() {
                            @Override
                            public void onTaskPrepare(AbstractSocketTask<Void> task) {
                                onProgressBegin();
                            }

                            @Override
                            public void onTaskFinished(AbstractSocketTask<Void> task) {
                                onProgressFinish();
                                // On OK the new password is set and confirmed on the user; any
                                // other status shows the server's message and clears the pending
                                // new password.
                                if (task.getStatusCode() == NovaStatusCode.OK) {
                                    user.setNewPassword(newPassword);
                                    user.confirmNewPassword();
                                    Toast.makeText(activity, R.string.data_saved, Toast.LENGTH_LONG).show();

                                    // also change stored code
                                    if (activity != null) {
                                        Application app = (Application) activity.getApplicationContext();
                                        if (app.isBiometricAvailable()) {
                                            // The device id string keys both the crypto entry and
                                            // the "encr_dev" preference, the same key the
                                            // fingerprint-off branch removes.
                                            int deviceId = getDevice().getId();
                                            final String strKey = String.valueOf(deviceId);

                                            // drop the old encrypted entry before storing the new code
                                            CryptUtils.removeEntry(strKey);

                                            // Encryption runs on its own thread, and inputString
                                            // equals newPassword here because stage 2 matched
                                            // them.
                                            new Thread(() -> {
                                                String encrypted = CryptUtils.encrypt(activity, strKey, inputString);
                                                SharedPreferences sp = activity.getSharedPreferences("encr_dev", MODE_PRIVATE);
                                                sp.edit()
                                                        .putString(app.obtainPrefsKey(strKey), encrypted)
                                                        .apply();
                                            }).start();
                                        }
                                    }
                                } else {
                                    Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();
                                    user.setNewPassword(null);
                                }
                            }
                        });
                        changeAccessCodeTask.executeOnExecutor(executor);
                    } else {
                        Toast.makeText(activity, R.string.access_code_not_match, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }

        @Override
        public void onClosed() {
            // Resets the steps so the next dialog shown with this listener starts by verifying the
            // current code.
            stageN = 0;
        }

        @Override
        public boolean onBackPressed() {
            return true;
        }
    }
}

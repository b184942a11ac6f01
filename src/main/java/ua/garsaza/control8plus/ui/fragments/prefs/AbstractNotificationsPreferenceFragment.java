/*
 * Builds a preferences screen of five on/off notification categories plus a looped-alert switch,
 * loads the current settings from the device and writes changes back. onResume runs the subclass's
 * obtain task; its result is stored in prefs, and updateUI maps the bits of its mask onto the
 * switches. Each click on a switch calls savePrefs, which rebuilds the mask from the switch
 * states, wraps it with createNotifyPrefs and sends it with the subclass's save task. The prefs
 * field holds the last settings the device confirmed, and both task listeners update it.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.NotifyPrefs;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public abstract class AbstractNotificationsPreferenceFragment<P extends NotifyPrefs> extends PreferencesFragment {

    /**
     * Array order defines the bit layout: switch i is bit i of the mask, and both updateUI and
     * savePrefs depend on this order.
     */
    private TwoStatePreference[] preferencesList;
    private TwoStatePreference loopedPrefs;
    /**
     * Null until the first successful load; afterwards it holds the settings last confirmed by the
     * device.
     */
    private P prefs;

    /**
     * Sends notification settings on the "manage" channel; the parsed result is always true, so
     * success is read from the task's status code.
     */
    public abstract static class SaveNotificationPrefs<P extends NotifyPrefs> extends AbstractSocketTask<Boolean> {
        private final P prefs;

        public SaveNotificationPrefs(P prefs) {
            this.prefs = prefs;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            // The request has the shape {"action":"rprops","do":<subclass
            // value>,"data":{"mask":<bits>,"ah":<1 or 0>}}.
            JSONObject root = new JSONObject();
            root.put("action", "rprops");
            root.put("do", getDo());

            JSONObject data = new JSONObject();
            data.put("mask", prefs.getMask());
            // The looped flag travels as the integer 1 or 0, not as a JSON boolean.
            data.put("ah", prefs.isLooped() ? 1 : 0);
            root.put("data", data);
            return root;
        }

        /**
         * Each subclass supplies the command name; the global settings screen returns
         * "setgnotify".
         */
        abstract String getDo();

        @Override
        public Boolean onParseSuccessfulResult(JSONObject data) throws JSONException {
            return true;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The five keys must match the ones in the preferences XML, and their order here fixes
        // which bit each switch controls.
        preferencesList = new TwoStatePreference[]{
                getPreferenceScreen().findPreference("notifications_alarms"),
                getPreferenceScreen().findPreference("notifications_faults"),
                getPreferenceScreen().findPreference("notifications_arm_disarm"),
                getPreferenceScreen().findPreference("notifications_automatics"),
                getPreferenceScreen().findPreference("notifications_system"),
        };
        loopedPrefs = getPreferenceScreen().findPreference("notifications_is_looped");
    }

    @Override
    public void onPositiveResult(String title, String tag) {

    }

    @Override
    public void onNegativeResult(String title, String description) {

    }

    @Override
    protected String createActionBarSubtitleText() {
        return getString(R.string.notifications);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The settings are reloaded from the device on every resume, so changes made elsewhere
        // show up when the user returns.
        updatePrefs();
    }

    @Override
    protected TextView getToolbarSubtitleView() {
        return getActivity().findViewById(R.id.toolbar_subtitle);
    }

    P getPrefs() {
        return prefs;
    }

    private void updatePrefs() {
        // getObtainTask builds a new task on each call, so every resume runs its own request and
        // has its own listener.
        getObtainTask().setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<P>>() {
            LoadingDialog dialog = null;

            @Override
            public void onTaskPrepare(AbstractSocketTask<P> task) {
                dialog = LoadingDialog.show(getActivity());
                // The switches are disabled only until the first load, so they can't be toggled
                // before a mask is known; later reloads leave them enabled.
                if (prefs == null) {
                    for (TwoStatePreference selectPref : preferencesList) {
                        selectPref.setEnabled(false);
                    }
                    loopedPrefs.setEnabled(false);
                }
            }

            @Override
            public void onTaskFinished(AbstractSocketTask<P> task) {
                // The dialog is closed whatever the outcome, but on a non-OK status prefs and the
                // switches keep their previous state.
                dialog.dismiss();
                if (task.getStatusCode() == NovaStatusCode.OK) {
                    final boolean wasNull = prefs == null;
                    prefs = task.getResult();
                    if (wasNull) {
                        for (TwoStatePreference selectPref : preferencesList) {
                            selectPref.setEnabled(true);
                        }
                        loopedPrefs.setEnabled(true);
                    }
                    // The activity may be gone by the time the reply arrives, and then the UI is
                    // not touched.
                    if (getActivity() != null) {
                        updateUI();
                    }
                }
            }

        }).execute();
    }

    void updateUI() {
        for (int i = 0; i < preferencesList.length; i++) {
            TwoStatePreference selectPref = preferencesList[i];
            // Worked example: mask 5 (binary 00101) checks alarms (bit 0) and arm/disarm (bit 2)
            // and unchecks the other three.
            selectPref.setChecked(((prefs.getMask() >> i) & 0x0001) == 1);
        }
        loopedPrefs.setChecked(prefs.isLooped());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_notifications);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * The clicked switch has already flipped when this runs, so isChecked gives the new state the
     * user asked for.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "notifications_alarms":
                final TwoStatePreference preferenceAlarms = (TwoStatePreference) preference;
                // Turning alarms off needs confirmation. Confirming also clears the looped switch
                // before saving, while cancelling turns alarms back on and saves that. The dialog
                // can't be dismissed without a button, so one of the two branches always runs.
                if (!preferenceAlarms.isChecked()) {
                    DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                preferenceAlarms.setChecked(false);
                                loopedPrefs.setChecked(false);
                                savePrefs();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                preferenceAlarms.setChecked(true);
                                savePrefs();
                                break;
                        }
                    };
                    new AlertDialog.Builder(getContext(), R.style.NovaAlertDialogStyleMaterial)
                            .setCancelable(false)
                            .setMessage(R.string.you_sure_alarms_off)
                            .setPositiveButton(R.string.yes_sure, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .show();
                } else {
                    // Turning alarms on needs no confirmation and is saved straight away.
                    savePrefs();
                }
                return true;
            case "notifications_faults":
            case "notifications_arm_disarm":
            case "notifications_automatics":
            case "notifications_system":
            case "notifications_is_looped":
                savePrefs();

                return true;
            // Unknown keys return false so subclasses can handle their own entries, such as
            // "exclusions".
            default:
                return false;
        }
    }

    private void savePrefs() {
        int mask = 0;
        for (int i = 0; i < preferencesList.length; i++) {
            TwoStatePreference selectPref = preferencesList[i];
            // Worked example: with only alarms and system checked, the mask is 1<<0 | 1<<4 = 17.
            mask |= selectPref.isChecked() ? 1 << i : 0;
        }
        // This local shadows the field and is copied into it only when the device answers OK.
        final P prefs = createNotifyPrefs(mask, loopedPrefs.isChecked());
        getSaveTask(prefs).setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
            @Override
            public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
            }

            @Override
            public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                if (task.getStatusCode() == NovaStatusCode.OK) {
                    AbstractNotificationsPreferenceFragment.this.prefs = prefs;
                }
                // updateUI runs on failure too, so the switches snap back to the last confirmed
                // settings instead of showing the unsaved ones.
                if (getActivity() != null) {
                    updateUI();
                }
            }
        }).execute();
    }

    /**
     * The generic return type lets subclasses declare the concrete task class as their return
     * type.
     */
    abstract <T extends AbstractSocketTask<P>> T getObtainTask();

    abstract P createNotifyPrefs(int mask, boolean loopedPrefs);

    abstract SaveNotificationPrefs<P> getSaveTask(P prefs);

}

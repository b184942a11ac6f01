/*
 * Global notification settings screen. It reuses the base class's switches and save flow and adds
 * an "exclusions" entry that opens the exclusions list. Settings are loaded with
 * ObtainGlobalNotificationPrefsTask and saved with the "setgnotify" command. The exclusions count
 * can't be edited here and is copied from the last loaded settings into every save.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.prefs.exclusions.ExclusionsListFragment;
import ua.zalvovik.control_core.models.NotifyGlobalPrefs;
import ua.zalvovik.control_core.tasks.ObtainGlobalNotificationPrefsTask;

public class NotificationsGlobalPreferenceFragment extends AbstractNotificationsPreferenceFragment<NotifyGlobalPrefs> {
    private Preference exclusionsPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        exclusionsPrefs = getPreferenceScreen().findPreference("exclusions");
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The base notification switches are added first, and the exclusions entry is appended
        // after them.
        addPreferencesFromResource(R.xml.prefs_notifications_exclusions);
    }

    @Override
    protected String createActionBarSubtitleText() {
        return getString(R.string.global_notification_prefs);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.USER_INFO;
    }

    @Override
    void updateUI() {
        super.updateUI();
        // The entry is disabled when there are no exclusions. The summary uses the plural form for
        // the count and inserts the number, so a count of 3 picks the plural for 3.
        exclusionsPrefs.setEnabled(getPrefs().getExclusions() != 0);
        exclusionsPrefs.setSummary(getResources().getQuantityString(R.plurals.exclusions, getPrefs().getExclusions(), getPrefs().getExclusions()));
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        boolean result = super.onPreferenceTreeClick(preference);
        // The base class returns false for keys it doesn't know, so only then is the exclusions
        // key handled here.
        if (!result && "exclusions".equals(preference.getKey())) {
            FragmentManager fragmentManager = getParentFragmentManager();
            // The tag check keeps repeated taps from stacking a second copy of the list.
            if (fragmentManager.findFragmentByTag("ExclusionsListFragment") == null) {
                fragmentManager.beginTransaction()
                        .addToBackStack("ExclusionsListFragment")
                        .replace(R.id.main_fragment, new ExclusionsListFragment(), "ExclusionsListFragment")
                        .commit();
                // If the list is already shown, the method falls through and returns the base
                // result, false.
                return true;
            }
        }
        return result;
    }

    @Override
    NotifyGlobalPrefs createNotifyPrefs(int mask, boolean loopedPrefs) {
        // The switches stay disabled until the first load succeeds, so getPrefs is set by the time
        // a click leads here, and its exclusions count is carried over unchanged.
        return new NotifyGlobalPrefs(mask, loopedPrefs, getPrefs().getExclusions());
    }

    @Override
    ObtainGlobalNotificationPrefsTask getObtainTask() {
        return new ObtainGlobalNotificationPrefsTask();
    }

    @Override
    AbstractNotificationsPreferenceFragment.SaveNotificationPrefs<NotifyGlobalPrefs> getSaveTask(NotifyGlobalPrefs prefs) {
        return new SaveNotificationPrefs(prefs);
    }

    /**
     * This nested class has the same name as the base class's nested class and shadows it here, so
     * the unqualified new in getSaveTask creates this one.
     */
    private static class SaveNotificationPrefs extends AbstractNotificationsPreferenceFragment.SaveNotificationPrefs<NotifyGlobalPrefs> {
        public SaveNotificationPrefs(NotifyGlobalPrefs prefs) {
            super(prefs);
        }

        @Override
        String getDo() {
            // Command sent in the request's "do" field to store global notification settings.
            return "setgnotify";
        }
    }

}

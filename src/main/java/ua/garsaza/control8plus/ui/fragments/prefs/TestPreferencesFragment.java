/*
 * Test-only preference screen, loaded from prefs_test, where two server URLs can be edited and
 * each stored URL is shown as its preference's summary. onResume fills both summaries, falling
 * back to string-resource defaults when nothing is stored. onSharedPreferenceChanged then
 * refreshes a summary after its value changes.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.preference.Preference;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;

public class TestPreferencesFragment extends PreferencesFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The lookup can miss if the XML has no such key, so the summary is set only when the
        // preference exists. The default URL is shown until a value is saved.
        Preference preference = getPreferenceScreen().findPreference("auth_url");
        if (preference != null) {
            final String defaultUrl = getString(R.string.auth_url);
            preference.setSummary(getPreferenceManager().getSharedPreferences().getString("auth_url", defaultUrl));
        }
        preference = getPreferenceScreen().findPreference("socket_url");
        if (preference != null) {
            final String defaultUrl = getString(R.string.socket_io_url);
            preference.setSummary(getPreferenceManager().getSharedPreferences().getString("socket_url", defaultUrl));
        }
    }

    @Override
    protected TextView getToolbarSubtitleView() {
        // Points the subtitle hook at the toolbar's title view.
        return getActivity().findViewById(R.id.toolbar_title);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.TEST_SETTINGS;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two URL keys are handled, each with the same default as in onResume; a change
        // to any other key leaves the summaries untouched.
        if ("auth_url".equals(key)) {
            Preference preference = getPreferenceScreen().findPreference(key);
            preference.setSummary(sharedPreferences.getString(key, getString(R.string.auth_url)));
        }
        if ("socket_url".equals(key)) {
            Preference preference = getPreferenceScreen().findPreference(key);
            preference.setSummary(sharedPreferences.getString(key, getString(R.string.socket_io_url)));
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_test);
    }

    @Override
    protected String createActionBarSubtitleText() {
        return "Test settings";
    }

    @Override
    public void onNegativeResult(@NonNull String requestKey, String sessionId) {
    }

    @Override
    public void onPositiveResult(@NonNull String requestKey, String sessionId) {
    }
}

/*
 * A base settings screen that subclasses extend. In onCreate it takes the current device from
 * DataManager.INSTANCE. It listens for shared-preference changes only between onStart and onStop.
 * On each resume it fills a toolbar subtitle supplied by the subclass. It declares the edit-dialog
 * close callbacks but leaves them, and change handling, to subclasses.
 */
package ua.zalvovik.control_core.fragments.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceFragmentCompat;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;

public abstract class AbstractPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, AbstractEditTextPreferenceDialog.OnDialogClosedListener {

    public static final String KEY_TIMEOUT_OFFLINE = "prefs_offline_timeout";
    public static final String KEY_NOTIFICATION_LOOPED = "notifications_is_looped";
    public static final String KEY_ENABLE_FINGERPRINT = "use_fingerprint";
    public static final String KEY_SKIP_FINGERPRINT_PROMPT = "skip_fingerprint_prompt";

    private Device device;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per onCreate, so getDevice keeps returning this reference even if DataManager
        // later holds another device.
        device = DataManager.INSTANCE.getDevice();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps change callbacks limited to when the
        // screen is started; the null check skips screens with no backing preferences.
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        final SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A subclass may return null, for example when there is no toolbar, and the subtitle is
        // then skipped.
        TextView tvSubtitle = getToolbarSubtitleView();
        if (tvSubtitle != null)
            tvSubtitle.setText(createActionBarSubtitleText());
    }

    @Nullable
    public final Device getDevice() {
        // Null before onCreate, or when DataManager had no device.
        return device;
    }

    /**
     * Called on every resume, so the text can reflect the current state.
     */
    protected abstract String createActionBarSubtitleText();

    protected abstract TextView getToolbarSubtitleView();
}

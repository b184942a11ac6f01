/*
 * Drives the notification settings screen for one device and adds the screen's offline-timeout
 * setting for admins and installers. The device comes from an optional Exclusion argument read in
 * onCreate, falling back to the current device; getDeviceId feeds that id into both the obtain and
 * save tasks. The offline timeout is edited in a seek-bar dialog, posted with PostDeviceSettings,
 * and stored locally only once the post succeeds. updateOfflineTimeout either strips the admin
 * settings or refreshes the timeout summary, and it runs on create, on every UI update and after a
 * successful post.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.prefs.exclusions.Exclusion;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.NotifyPrefs;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.tasks.ObtainNotificationPrefsTask;
import ua.zalvovik.control_core.tasks.PostDeviceSettings;

public class NotificationsPreferenceFragment
		extends AbstractNotificationsPreferenceFragment<NotifyPrefs> {

	public static final String EXCLUSION_ARGS = "exclusion";

	private Exclusion exclusion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Once set, the exclusion's device id replaces the current device's id in every
			// request this fragment builds.
			this.exclusion = (Exclusion) args.getSerializable(EXCLUSION_ARGS);
		}
		updateOfflineTimeout();
	}

	@Override
	protected MenuDrawerController.Group getDrawerGroup() {
		return MenuDrawerController.Group.SETTINGS;
	}

	@Override
	void updateUI() {
		super.updateUI();
		updateOfflineTimeout();
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (!super.onPreferenceTreeClick(preference)) {
			String prefKey = preference.getKey();
			if ("prefs_offline_timeout".equals(prefKey)) {
				// Kept so the OK handler can skip the network call when the value is unchanged.
				int activeTime = getDevice().getOfflineTimeout();
				View view = LayoutInflater.from(preference.getContext())
						.inflate(R.layout.seekbar_layout, null, false);
				final SeekBar bar = view.findViewById(R.id.seek_bar);
				// Progress is zero-based, the timeout starts at 1
				bar.setMax(9);
				// Timeout 5 becomes progress 4, and the maximum progress of 9 maps back to a
				// timeout of 10, so the range offered is 1 to 10.
				bar.setProgress(getDevice().getOfflineTimeout() - 1);
				new AlertDialog.Builder(preference.getContext(), R.style.NovaAlertDialogStyleMaterial)
						.setTitle(R.string.timeout_offline_dialog_title)
						.setView(view)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> {
							int newActiveTime = bar.getProgress() + 1;
							// Choosing the same value closes the dialog without posting anything.
							if (newActiveTime != activeTime) {
								PostDeviceSettings task = new PostDeviceSettings(getDevice());
								task.setOfflineTimeout(newActiveTime);
								// The local device and the summary change only after the server
								// accepts the value, so a failed post leaves the old timeout
								// showing.
								task.setSuccessfulListener((t, result) -> {
									getDevice().setOfflineTimeout(newActiveTime);
									updateOfflineTimeout();
								});
								task.execute();
							}
						})
						.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
						})
						.show();
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	NotifyPrefs createNotifyPrefs(int option, boolean enabled) {
		return new NotifyPrefs(option, enabled);
	}

	@Override
	ObtainNotificationPrefsTask getObtainTask() {
		// With no device the session id is an empty string, but getDeviceId would still call
		// getDevice() when no exclusion is set.
		return new ObtainNotificationPrefsTask(getDeviceId(), getDevice() != null ? getDevice().getSessionId() : "");
	}

	@Override
	SaveNotificationPrefs<NotifyPrefs> getSaveTask(NotifyPrefs notifyPrefs) {
		return new SaveNotificationPrefsTask(notifyPrefs, getDeviceId(), getDevice() != null ? getDevice().getSessionId() : "");
	}

	private int getDeviceId() {
		return this.exclusion == null ? getDevice().getId() : this.exclusion.getDeviceId();
	}

	private void updateOfflineTimeout() {
		if (getActivity() != null) {
			User currentUser = DataManager.INSTANCE.getCurrentUser();
			// Users without the admin or installer role lose the admin_settings entry, and the
			// method returns before it looks up the timeout preference.
			if (currentUser == null || !currentUser.isAdminOrInstaller()) {
				Preference adminPreference = getPreferenceScreen().findPreference("admin_settings");
				if (adminPreference != null) {
					getPreferenceScreen().removePreference(adminPreference);
				}
				return;
			}

			Preference preference = getPreferenceScreen().findPreference("prefs_offline_timeout");
			// The leading newline puts the number on its own line under the summary text, and the
			// span colours only that line.
			SpannableString timeString = new SpannableString("\n" + getDevice().getOfflineTimeout());
			timeString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.green_light)), 0, timeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableStringBuilder summary = SpannableStringBuilder.valueOf(getString(R.string.timeout_offline_summary))
					.append(timeString);
			preference.setSummary(summary);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		super.onCreatePreferences(savedInstanceState, rootKey);
		// The lost-connection preferences go after whatever the superclass has already built.
		addPreferencesFromResource(R.xml.prefs_notifications_lost_connection);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Sends the saved notification settings with action "setnotify" and adds the target device as
	 * "did" to the request the base class builds.
	 */
	private static class SaveNotificationPrefsTask extends SaveNotificationPrefs<NotifyPrefs> {
		private final int deviceId;
		private final String sessionId;

		public SaveNotificationPrefsTask(NotifyPrefs settings, int deviceId, String
				sessionId) {
			super(settings);
			this.deviceId = deviceId;
			this.sessionId = sessionId;
		}

		@Override
		public JSONObject onCreateRequest() throws JSONException {
			JSONObject jsonObject = super.onCreateRequest();
			jsonObject.put("did", deviceId);
			return jsonObject;
		}

		@Override
		String getDo() {
			return "setnotify";
		}
	}
}

/*
 * Adapts the shared access-code settings screen to this app. It shows the safety subtitle, marks
 * the settings group in the drawer on resume and sends the user back to the device list when the
 * access code does not match. A single loading dialog is shown between progress begin and finish.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.MainMenuActivity;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.zalvovik.control_core.fragments.preferences.AccessCodePreferenceFragment;

public class NovaAccessCodePreferenceFragment extends AccessCodePreferenceFragment {

	private LoadingDialog loadingDialog;

	@Override
	protected String createActionBarSubtitleText() {
		return getString(R.string.safety);
	}

	@Override
	protected TextView getToolbarSubtitleView() {
		// Assumes the fragment is attached, so getActivity() is not null here.
		return getActivity().findViewById(R.id.toolbar_subtitle);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hosting activity must implement MenuDrawerUpdater or this cast throws.
		MenuDrawerUpdater activity = (MenuDrawerUpdater) getActivity();
		if (activity != null) {
			activity.updateSelectedItem(MenuDrawerController.Group.SETTINGS);
		}
	}

	@Override
	public void onAccessCodeMismatched() {
		FragmentActivity activity = getActivity();
		if (activity instanceof MainMenuActivity) {
			((MainMenuActivity) activity).returnToDeviceList();
		}
	}

	@Override
	public void onPositiveResult(String prefKey, String value) {
	}

	@Override
	public void onNegativeResult(String key, String oldValue) {

	}

	@Override
	public void onProgressBegin() {
		// The guard stops repeated begin calls from stacking several dialogs.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.show(getActivity());
		}
	}

	@Override
	public void onProgressFinish() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the field lets the next onProgressBegin show a new dialog.
			loadingDialog = null;
		}
	}
}

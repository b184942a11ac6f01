/*
 * Base for settings fragments that highlight their own drawer group whenever they resume. Each
 * subclass names that group through getDrawerGroup.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.zalvovik.control_core.fragments.preferences.AbstractPreferencesFragment;

abstract class PreferencesFragment extends AbstractPreferencesFragment {

	@Override
	public void onResume() {
		super.onResume();
		// The activity must implement MenuDrawerUpdater or this cast throws.
		MenuDrawerUpdater activity = (MenuDrawerUpdater) getActivity();
		if (activity != null) {
			activity.updateSelectedItem(getDrawerGroup());
		}
	}

	protected abstract MenuDrawerController.Group getDrawerGroup();
}

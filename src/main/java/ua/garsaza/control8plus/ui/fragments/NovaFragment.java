/*
 * Base fragment that, on every resume, tells the host activity to highlight the drawer group from
 * getDrawerGroup. A host that does not implement MenuDrawerUpdater causes a ClassCastException.
 */
package ua.garsaza.control8plus.ui.fragments;

import androidx.fragment.app.Fragment;

import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;

public abstract class NovaFragment extends Fragment{

	protected abstract MenuDrawerController.Group getDrawerGroup();

	@Override
	public void onResume(){
		super.onResume();
		MenuDrawerUpdater activity = (MenuDrawerUpdater) getActivity();
		if(activity != null){
			activity.updateSelectedItem(getDrawerGroup());
		}
	}

}

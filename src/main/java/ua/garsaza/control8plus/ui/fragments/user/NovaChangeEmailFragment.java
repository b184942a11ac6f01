/*
 * Adapts the base change-email fragment to this app. A successful change stores the new
 * credentials in NovaApp and pops the fragment, and the progress callbacks show and hide a loading
 * dialog.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.zalvovik.control_core.fragments.ChangeEmailFragment;
import ua.zalvovik.control_core.models.UserCredentials;

public class NovaChangeEmailFragment extends ChangeEmailFragment {

    private LoadingDialog mDialog;

    @Override
    public void onEmailSuccessfullyChanged(UserCredentials newCredentials) {
        NovaApp.getInstance().setCredentials(newCredentials);
        if(getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
    }

    private void recreateActivity() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = activity.getIntent();
            startActivity(intent);
        }
    }

    @Override
    public void onDetach() {
        // This runs on every detach, not only after a change, and starts the host activity again
        // with the intent that launched it.
        super.onDetach();
        recreateActivity();
    }

    @Override
    public void onProgressBegin() {
        mDialog = LoadingDialog.show(getActivity());
    }

    @Override
    public void onProgressFinish() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The field is cleared so that a finish without a matching begin does nothing.
        mDialog = null;
    }
}

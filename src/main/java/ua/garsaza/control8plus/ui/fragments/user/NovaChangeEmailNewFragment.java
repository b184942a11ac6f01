/*
 * Fills in the hooks of the base two-step change-email fragment. The layout and the views it needs
 * are found by id, and credentials are read from and written to NovaApp, after which the
 * navigation drawer is refreshed. Wrong password entries are counted in the default
 * SharedPreferences under WRONG_PASSWORD_ATTEMPTS, the same key NovaChangePhoneFragment uses, so
 * misses on either screen add up. An unconfirmed mail sends the user back to StartMenuActivity.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.zalvovik.control_core.fragments.ChangeEmailNewFragment;
import ua.zalvovik.control_core.models.UserCredentials;

public class NovaChangeEmailNewFragment extends ChangeEmailNewFragment {

    private LoadingDialog loadingDialog;

    @Override
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_change_email_new;
    }

    @Override
    protected void onMailNotConfirmed() {
        // The current activity is finished before StartMenuActivity is started, so it is no longer
        // on the back stack to return to.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
            startActivity(new Intent(activity, StartMenuActivity.class));
        }
    }

    @Override
    protected View createStep1View(View root) {
        return root.findViewById(R.id.change_email_1_step);
    }

    @Override
    protected View createStep2View(View root) {
        return root.findViewById(R.id.change_email_2_step);
    }

    @Override
    protected View createCommitButton(View root) {
        return root.findViewById(R.id.change_email_commit_btn);
    }

    @Override
    protected EditText createPasswordEditText(View root) {
        return root.findViewById(R.id.password);
    }

    @Override
    protected EditText createEmailEditText(View root) {
        return root.findViewById(R.id.new_email);
    }

    @Override
    protected TextView createOldEmailView(View root) {
        return root.findViewById(R.id.profile_user_email_current_value);
    }

    @Override
    protected UserCredentials getCredentials() {
        return NovaApp.getInstance().getCredentials();
    }


    @Override
    protected void onCredentialsUpdated(UserCredentials userCredentials) {
        // Credentials are saved before the drawer is updated; the host activity must implement
        // MenuDrawerUpdater or the cast fails.
        NovaApp.getInstance().setCredentials(userCredentials);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((MenuDrawerUpdater) activity).updateDrawer(userCredentials);
        }
    }

    @Override
    protected void onPasswordEntered(boolean passwordCorrect) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!passwordCorrect) {
                // Trace with no earlier misses: the first wrong entry stores 1 and shows the plain
                // error, the second stores 2, the third stores 3 and adds the warning title, and
                // the fourth, reading 3, logs out. Tapping OK in either dialog pops this fragment.
                int numberOfWrongPassEntered = prefs.getInt("WRONG_PASSWORD_ATTEMPTS", 0);
                if (numberOfWrongPassEntered < 2) {
                    prefs.edit().putInt("WRONG_PASSWORD_ATTEMPTS", ++numberOfWrongPassEntered).apply();
                    new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                            .setMessage(R.string.error_password)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                getParentFragmentManager().popBackStack();
                            })
                            .show();
                } else if (numberOfWrongPassEntered == 2) {
                    prefs.edit().putInt("WRONG_PASSWORD_ATTEMPTS", ++numberOfWrongPassEntered).apply();
                    new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                            .setTitle(R.string.error_password)
                            .setMessage(R.string.wrong_password_warning)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                getParentFragmentManager().popBackStack();
                            })
                            .show();
                } else {
                    NovaApp.getInstance().doLogout(activity);
                }

            } else prefs.edit().remove("WRONG_PASSWORD_ATTEMPTS").apply();
        }
    }

    @Override
    public void onProgressBegin() {
        // Any dialog still showing is dismissed before the field is replaced, so overlapping
        // begins do not leave an earlier dialog on screen.
        onProgressFinish();
        loadingDialog = LoadingDialog.show(getActivity());
    }

    @Override
    public void onProgressFinish() {
        // The field is kept after dismissal; the isShowing check makes a repeated finish harmless.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

}

/*
 * Fills in the hooks of the base two-step change-phone fragment. Its views are found by id in
 * fragment_change_phone, and credentials come from NovaApp and are written back after a change,
 * followed by a success dialog the user cannot cancel. Password checks share the
 * WRONG_PASSWORD_ATTEMPTS counter in the default SharedPreferences with
 * NovaChangeEmailNewFragment. Across either screen, the third consecutive miss therefore brings a
 * warning and the fourth logs the user out.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.fragments.ChangePhoneNewFragment;
import ua.zalvovik.control_core.models.UserCredentials;

public class NovaChangePhoneFragment extends ChangePhoneNewFragment {

    private LoadingDialog loadingDialog;

    @Override
    protected View createStep1View(View root) {
        return root.findViewById(R.id.change_phone_1_step);
    }

    @Override
    protected View createStep2View(View root) {
        return root.findViewById(R.id.change_phone_2_step);
    }

    @Override
    protected View createCommitButton(View root) {
        return root.findViewById(R.id.change_phone_commit_btn);
    }

    @Override
    protected EditText createPasswordEditText(View root) {
        return root.findViewById(R.id.password);
    }

    @Override
    protected EditText createPhoneEditText(View root) {
        return root.findViewById(R.id.new_phone_number);
    }

    @Override
    protected TextView createOldPhoneView(View root) {
        return root.findViewById(R.id.profile_user_phone_current_value);
    }

    @Override
    protected UserCredentials getCredentials() {
        return NovaApp.getInstance().getCredentials();
    }

    @Override
    protected void onCredentialsUpdated(UserCredentials userCredentials) {
        // The new credentials are stored before the dialog appears, so they are kept even if OK is
        // never tapped; OK dismisses the dialog and pops this fragment.
        NovaApp.getInstance().setCredentials(userCredentials);
        FragmentActivity activity = getActivity();
        if (activity != null) {
           new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                    .setMessage(R.string.phone_changed_successfully)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        getParentFragmentManager().popBackStack();
                    })
                    .show();
        }
    }

    @Override
    protected void onPasswordEntered(boolean passwordCorrect) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            if (!passwordCorrect) {
                // Counts 0 and 1 become 1 and 2 with a plain error, count 2 becomes 3 with the
                // warning title, and any count of 3 or more logs the user out. Each dialog pops
                // this fragment when OK is tapped.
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
        // A dialog left over from an earlier begin is closed before a new one is shown.
        onProgressFinish();
        loadingDialog = LoadingDialog.show(getActivity());
    }

    @Override
    public void onProgressFinish() {
        // The field stays set; a repeated finish is harmless because of the isShowing check.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_change_phone;
    }
}

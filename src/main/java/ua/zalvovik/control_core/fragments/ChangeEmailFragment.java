package ua.zalvovik.control_core.fragments;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.models.UserCredentials;

/**
 * Changes the e-mail of an account that is not verified yet (shown from the e-mail verification dialog at sign-in,
 * before the user is signed in to the server). Same two steps as {@link ChangeEmailNewFragment}, on the core layout
 * {@code fragment_change_email_new}; the credentials come from the stored account.
 */
public abstract class ChangeEmailFragment extends ChangeEmailNewFragment {

    public abstract void onEmailSuccessfullyChanged(UserCredentials newCredentials);

    @Override
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_change_email_new;
    }

    @Override
    protected void onMailNotConfirmed() {
        // the sign-in activity asks for the confirmation of the new e-mail once this screen is closed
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
        Context context = getContext();
        return context != null ? AuthUtils.getCredentials(context, AuthUtils.getAccount(context)) : null;
    }

    @Override
    protected void onCredentialsUpdated(UserCredentials credentials) {
        onEmailSuccessfullyChanged(credentials);
    }

    @Override
    protected void onPasswordEntered(boolean passwordCorrect) {
        Context context = getContext();
        if (!passwordCorrect && context != null) {
            Toast.makeText(context, R.string.error_password, Toast.LENGTH_LONG).show();
        }
    }
}

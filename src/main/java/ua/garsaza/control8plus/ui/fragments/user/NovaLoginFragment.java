/*
 * Login screen that fills in the hooks of the base LoginFragment: it returns the login and
 * password fields and the buttons, shows field errors when the base reports readiness, and opens
 * the register or password-recovery screens. During sign-in it points the AuthTask at the URL from
 * NovaAuthUtils and shows a loading dialog. On success it stores the credentials and connects
 * Socket.IO on a background thread. The dialog stays up until the socket reports authentication,
 * and then the host either finishes (account-adding mode) or shows the device list. The host
 * activity must be a StartMenuActivity, since several methods cast to it.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.garsaza.control8plus.auth.NovaAuthUtils;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.fragments.LoginFragment;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AuthTask;

public class NovaLoginFragment extends LoginFragment {

    /**
     * Wrapper around the login field, looked up in onViewCreated; onLoginReady shows or clears its
     * error text.
     */
    private TextInputLayout mLoginEditTextLayout;
    /**
     * Wrapper around the password field; onPasswordReady writes its error, and onAuthFailed clears
     * it through that method.
     */
    private TextInputLayout mPasswordEditTextLayout;
    /**
     * Created in onAuthStarted and dismissed either in the socket authentication callback or in
     * onAuthFailed, so it lives across the whole sign-in attempt.
     */
    private LoadingDialog dialog;

    public NovaLoginFragment() {
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // In account-adding mode only signing in to an existing account is offered, so register
        // and recovery are disabled.
        if (isAddingAccountOnly()) {
            getRegisterButton().setEnabled(false);
            getRecoveryPasswordButton().setEnabled(false);
        }
            
        mPasswordEditTextLayout = view.findViewById(R.id.start_password_layout);
        mLoginEditTextLayout = view.findViewById(R.id.start_login_layout);
        TextView termsTextView = view.findViewById(R.id.login_terms_conditions);
        String rawText = getString(R.string.you_agree_terms_of_use);

        // Without a terms link the sentence is plain text; with one, the quoted part becomes
        // tappable.
        if (NovaApp.getInstance().getTermsOfServiceLink() != null) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(NovaApp.getInstance().getTermsOfServiceLink()));
                    startActivity(intent);
                }
            };
            // The quoted part of the text opens the terms of service link
            SpannableString string = new SpannableString(rawText);
            int start = rawText.indexOf("\"");
            int end = rawText.lastIndexOf("\"") + 1;
            string.setSpan(clickableSpan, start == -1 ? 0 : start, end, 0);
            termsTextView.setText(string);
            // ClickableSpan only gets taps when the TextView uses LinkMovementMethod.
            termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            termsTextView.setText(rawText);
        }
    }

    @Nullable
    @Override
    protected EditText onInitLoginEditText(@NonNull View root) {
        EditText editText = root.findViewById(R.id.login_email);
        // setAutofillHints exists only from API 26, so older devices skip the hints.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            editText.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS, View.AUTOFILL_HINT_USERNAME);
        }
        return editText;
    }

    @Nullable
    @Override
    protected EditText onInitPasswordEditText(@NonNull View root) {
        EditText editText = root.findViewById(R.id.login_password);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            editText.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        }
        return editText;
    }

    @Nullable
    @Override
    protected View onInitLoginButton(@NonNull View view) {
        return view.findViewById(R.id.login_btn);
    }

    @Nullable
    @Override
    protected View onInitRegisterButton(@NonNull View view) {
        return view.findViewById(R.id.register_btn);
    }

    @Nullable
    @Override
    protected View onInitRecoveryPasswordButton(@NonNull View view) {
        return view.findViewById(R.id.forgot_password_btn);
    }

    @Override
    protected void onPasswordReady(boolean readyPassword) {
        // A ready password clears the message and collapses the error area; otherwise the
        // minimum-length message is shown.
        mPasswordEditTextLayout.setError(readyPassword ? null : getString(R.string.password_field_min_6_chars));
        mPasswordEditTextLayout.setErrorEnabled(!readyPassword);
    }

    @Override
    protected void onLoginReady(boolean readyLogin) {
        // Same pattern as onPasswordReady, but with the email-format message.
        mLoginEditTextLayout.setError(readyLogin ? null : getString(R.string.email_field_not_correct));
        mLoginEditTextLayout.setErrorEnabled(!readyLogin);

    }

    @Override
    protected void onRecoverPasswordClicked() {
        // The recovery screen replaces this one in main_fragment and is put on the back stack, so
        // Back returns to login.
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, ForgottenPasswordFragment.createFragment(), "forgotten_password_fragment")
                .addToBackStack("forgot_password")
                .commit();
    }

    @Override
    protected void onRegisterClicked() {
        // Same replace-and-back-stack pattern as recovery, opening NovaRegisterFragment.
        getParentFragmentManager()
                .beginTransaction()
                .replace(R.id.main_fragment, new NovaRegisterFragment(), "register_fragment")
                .addToBackStack("register")
                .commit();

    }

    @Override
    public void onAuthTaskCreated(AuthTask task) {
        // Each auth task gets its endpoint from NovaAuthUtils, which resolves it from the
        // activity.
        task.setUrl(NovaAuthUtils.getAuthUrl(getActivity()));
    }

    @Override
    public void onAuthStarted() {
        // Any device held in DataManager is dropped before the new sign-in begins, and the loading
        // dialog blocks the screen until the outcome is known.
        DataManager.INSTANCE.setDevice(null);
        dialog = LoadingDialog.show(getActivity());
    }

    @Override
    public void onAuthSucceeded(UserCredentials result) {
        super.onAuthSucceeded(result);

        // Stored on the app singleton, where other screens read them back, such as the
        // self-exclusion screen when it re-authenticates.
        NovaApp.getInstance().setCredentials(result);

        // The socket connect runs on a new thread, using the token from the result and the
        // Socket.IO URL from NovaAuthUtils.
        new Thread(() -> {
            SocketIOHandler.INSTANCE.addListener(new SocketIOHandler.SimpleOnSocketListener() {
                @Override
                public void onAuthenticated(JSONObject object) {
                    super.onAuthenticated(object);
                    // The listener removes itself on its first authentication, so later
                    // re-authentications do not repeat the navigation below.
                    SocketIOHandler.INSTANCE.removeListener(this);
                    // The fragment may have been detached by the time the socket answers; then
                    // nothing is done. The UI work is posted with runOnUiThread.
                    StartMenuActivity activity = (StartMenuActivity) getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            dialog.dismiss();
                            // Account-adding mode just closes the activity; otherwise the drawer
                            // is refreshed for the new user and the device list opens.
                            if (isAddingAccountOnly()) {
                                activity.finish();
                            } else {
                                activity.updateDrawer(result);
                                activity.launchDeviceListFragment();
                            }
                        });
                    }
                }
            }).connect(result.getTokenInternal(), NovaAuthUtils.getSocketIoUrl(getContext()));
        }).start();
    }

    @Override
    public void onAuthFailed(int resultCode) {
        super.onAuthFailed(resultCode);
        // Passing true clears any leftover password error.
        onPasswordReady(true);
        dialog.dismiss();
        FragmentActivity activity = getActivity();
        // Result code 1 skips the alert; every other code shows the generic login failure, as long
        // as the activity is still attached.
        if (resultCode != 1 && activity != null) {
            new AlertDialog.Builder(activity, ua.zalvovik.nova.R.style.MyAlertDialogStyle)
                    .setMessage(R.string.error_failed_to_login)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    })
                    .show();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the login screen is visible, the main toolbar is hidden and the drawer is locked.
        Toolbar bar = getActivity().findViewById(R.id.main_toolbar);
        bar.setVisibility(View.GONE);
        ((StartMenuActivity) getActivity()).lockDrawer();
    }

    private boolean isAddingAccountOnly() {
        // Reads the mode from the host; this fails unless the host is a StartMenuActivity.
        return ((StartMenuActivity) getActivity()).isAddingAccountMode();
    }
}

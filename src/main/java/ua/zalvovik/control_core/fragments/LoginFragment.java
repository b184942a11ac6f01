/*
 * Base login screen that reads an email and password, runs Firebase email sign-in and then an
 * AuthTask, and reports progress through overridable hooks. Subclasses supply the views through
 * the onInit hooks, which onViewCreated calls before wiring listeners. Text watchers on both
 * fields keep the login button enabled only while both inputs pass their DefaultTextWatcher
 * predicates, and Done on the password field clicks that button. A login runs sign-in, a check
 * that the email is verified, a forced token refresh and then the AuthTask. Each outcome ends in
 * onAuthFailed with an error code or in onAuthSucceeded, which saves the email to shared
 * preferences.
 */
package ua.zalvovik.control_core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AuthTask;

/**
 * Abstract because the layout is not fixed here: each onInit hook must return a non-null view from
 * the inflated root, since listeners are set on the results at once.
 */
public abstract class LoginFragment extends Fragment implements View.OnClickListener {
    public static final int ERROR_EMAIL_NOT_VERIFIED = 1;
    public static final int ERROR_WRONG_CREDENTIALS = 2;
    public static final int ERROR_FAILED_GET_TOKEN = 2;
    public static final String TAG = "LoginFragment";
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    private View mLoginButton;
    private View mRegisterButton;
    private View mRecoveryPasswordButton;

    /**
     * The order matters: every view must be fetched before any listener uses it, and the saved
     * login is set last so the watchers are already attached when it arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoginButton = onInitLoginButton(view);
        mLoginButton.setOnClickListener(this);
        mRegisterButton = onInitRegisterButton(view);
        mRegisterButton.setOnClickListener(this);
        mRecoveryPasswordButton = onInitRecoveryPasswordButton(view);
        mRecoveryPasswordButton.setOnClickListener(this);
        mLoginEditText = onInitLoginEditText(view);
        mPasswordEditText = onInitPasswordEditText(view);
        mPasswordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // A disabled button means the inputs are incomplete, so the keyboard stays open
                // and no click is simulated.
                if (mLoginButton.isEnabled() && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    mLoginButton.performClick();
                }
                // Done is reported as handled even when nothing happens, so the IME does not apply
                // its own default action.
                return true;
            }
            return false;
        });
        // Each password edit reports the predicate result to the hook and then rechecks both
        // fields together.
        mPasswordEditText.addTextChangedListener(new DefaultTextWatcher(DefaultTextWatcher.PASSWORD_PREDICATE) {
            @Override
            public void onPredicatePassed(CharSequence text) {
                LoginFragment.this.onPasswordReady(true);
                updateLoginButton();
            }

            @Override
            public void onPredicateFailed(CharSequence text) {
                LoginFragment.this.onPasswordReady(false);
                updateLoginButton();
            }
        });
        // This watcher accepts any text, so the first change to the login field passes and swaps
        // in the real LOGIN_PREDICATE watcher below.
        mLoginEditText.addTextChangedListener(new DefaultTextWatcher(text -> true) {
            @Override
            public void onPredicateFailed(CharSequence text) {
            }

            @Override
            public void onPredicatePassed(CharSequence text) {
                // Removing this watcher first means the swap happens only once, and the login
                // field never holds both watchers.
                mLoginEditText.removeTextChangedListener(this);
                mLoginEditText.addTextChangedListener(new DefaultTextWatcher(DefaultTextWatcher.LOGIN_PREDICATE) {
                    @Override
                    public void onPredicatePassed(CharSequence text) {
                        LoginFragment.this.onLoginReady(true);
                        updateLoginButton();
                    }

                    @Override
                    public void onPredicateFailed(CharSequence text) {
                        LoginFragment.this.onLoginReady(false);
                        updateLoginButton();
                    }
                });
            }
        });
        // Prefills the last saved login, or "" when none is stored or the fragment has no
        // activity.
        mLoginEditText.setText(getLastLogin());
    }

    protected abstract View onInitLoginButton(@NonNull View view);

    protected abstract View onInitRegisterButton(@NonNull View view);

    protected abstract View onInitRecoveryPasswordButton(@NonNull View view);

    protected abstract EditText onInitLoginEditText(@NonNull View view);

    protected abstract EditText onInitPasswordEditText(@NonNull View view);

    protected abstract void onRegisterClicked();

    protected abstract void onRecoverPasswordClicked();

    public EditText getLoginEditText() {
        return mLoginEditText;
    }

    public EditText getPasswordEditText() {
        return mPasswordEditText;
    }

    public View getLoginButton() {
        return mLoginButton;
    }

    public View getRecoveryPasswordButton() {
        return mRecoveryPasswordButton;
    }

    public View getRegisterButton() {
        return mRegisterButton;
    }

    public void updateLastEmail(String email) {
        setLastLogin(email);
        mLoginEditText.setText(email);
    }

    /**
     * Hook with no default behaviour, called on every password change with the predicate result;
     * the button state is updated right after it.
     */
    protected void onPasswordReady(boolean passed) {

    }

    /**
     * Hook called on every login change once the real login watcher is attached.
     */
    protected void onLoginReady(boolean passed) {

    }

    /**
     * Reads both fields again instead of keeping per-field flags, so the state stays correct even
     * when only one field changed.
     */
    protected void updateLoginButton() {
        mLoginButton.setEnabled(DefaultTextWatcher.PASSWORD_PREDICATE.test(mPasswordEditText.getText())
                && DefaultTextWatcher.LOGIN_PREDICATE.test(mLoginEditText.getText()));
    }

    private String getLastLogin() {
        // Stored in the private "Auth" preferences under "last_login"; a detached fragment gets
        // "".
        return getActivity() != null ? getActivity().getSharedPreferences("Auth", Context.MODE_PRIVATE).getString("last_login", "") : "";
    }

    private void setLastLogin(String login) {
        if (getActivity() != null) {
            // apply() writes in the background; with no activity the value is dropped.
            getActivity().getSharedPreferences("Auth", Context.MODE_PRIVATE).edit().putString("last_login", login).apply();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Branches are checked in login, register, recovery order, so if two views share an id the
        // first match wins.
        if (id == mLoginButton.getId()) {
            String email = mLoginEditText.getText().toString();
            // Firebase receives a value derived from the email and the typed password, not the
            // typed password, and the same value goes into the credentials.
            String password = UserCredentials.hash(email, mPasswordEditText.getText().toString());
            onAuthStarted();
            // onAuthStarted runs before the activity check, so a detached fragment still gets a
            // matching onAuthFailed.
            FirebaseAuth instance = FirebaseAuth.getInstance();
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Listeners tied to the activity are dropped when it stops, so no callback reaches
                // a stopped screen.
                instance.signInWithEmailAndPassword(email, password).addOnSuccessListener(activity, authResult -> {
                    FirebaseUser user = instance.getCurrentUser();
                    // A missing user is handled the same way as an unverified email.
                    if (user != null && user.isEmailVerified()) {
                        // Passing true forces a fresh ID token instead of a cached one, and that
                        // token is sent with the credentials.
                        user.getIdToken(true).addOnSuccessListener(activity, getTokenResult -> {
                            Application app = (Application) activity.getApplicationContext();
                            AuthTask task = new AuthTask(app.getAppVersion(), new UserCredentials.Builder(email, password)
                                    .setPhone(user.getPhoneNumber()).setUid(user.getUid()).setUsername(user.getDisplayName())
                                    .setToken(getTokenResult.getToken()).build())
                                    .setSuccessfullyListener((authTask, credentials) -> LoginFragment.this.onAuthSucceeded(authTask.getResult()))
                                    .setFailedListener(authTask -> LoginFragment.this.onAuthFailed(ERROR_FAILED_GET_TOKEN));
                            // Subclasses get the task before execute, so they can keep or track
                            // it.
                            onAuthTaskCreated(task);
                            task.execute();
                        }).addOnFailureListener(activity, e -> onAuthFailed(ERROR_FAILED_GET_TOKEN));
                    } else {
                        // The failure hook runs first, then the dialog; dismissing the dialog by
                        // either button signs the user out.
                        onAuthFailed(ERROR_EMAIL_NOT_VERIFIED);
                        new AlertDialog.Builder(v.getContext())
                                .setCancelable(false)
                                .setMessage(R.string.email_not_confirmed)
                                .setTitle(R.string.attention)
                                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {

                                }).setPositiveButton(R.string.resend_email, (dialog, which) -> {
                            // The resend result is ignored, and the dialog closes right after the
                            // request is made.
                            AuthUtils.sendConfirmationEmail(v.getContext(), user, aBoolean -> {
                            });
                            dialog.dismiss();
                        }).setOnDismissListener(dialog -> instance.signOut()).show();
                    }
                }).addOnFailureListener(activity, e -> onAuthFailed(ERROR_WRONG_CREDENTIALS));
            } else {
                // No activity is reported as wrong credentials.
                onAuthFailed(ERROR_WRONG_CREDENTIALS);
            }
        } else if (id == mRegisterButton.getId()) {
            onRegisterClicked();
        } else if (id == mRecoveryPasswordButton.getId()) {
            onRecoverPasswordClicked();
        }
    }

    public void onAuthFailed(int error) {
        // Clearing the password also runs its watcher, which updates the login button.
        mPasswordEditText.setText("");
    }

    public void onAuthSucceeded(UserCredentials credentials) {
        // Subclasses that override this should call super, or the email is not saved and no
        // account is added.
        setLastLogin(credentials.getEmail());
        if (getActivity() != null) {
            AuthUtils.addAccount(getActivity(), credentials);
        }
    }

    /**
     * Hook with no default behaviour, called once per login attempt before any network call.
     */
    public void onAuthStarted() {
    }

    /**
     * Hook with no default behaviour, called just before execute with the AuthTask built from the
     * refreshed token.
     */
    public void onAuthTaskCreated(AuthTask task) {
    }
}

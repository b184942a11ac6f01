/*
 * Drives a two-step form in which one commit button serves both steps, and the visible step group
 * decides what the button does. onViewCreated takes every view from the subclass's factory methods
 * and wires them to the inner watchers, the editor listener and the click listener, so none of
 * these fields may be used before it runs. The watchers enable the button only for the visible
 * step, the keyboard's Done action forwards to the button, and CommitListener runs either the
 * password check or the e-mail change. The checked password is the only state carried from step 1
 * to step 2, and the outcome reaches the subclass through the abstract hooks.
 */
package ua.zalvovik.control_core.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.models.UserCredentials;

/**
 * Changes the account e-mail in two steps: 1) the password is checked (Firebase re-authentication),
 * 2) the new e-mail is set. As the Firebase password is {@link UserCredentials#hash(String, String)} of the e-mail,
 * the password is re-hashed with the new e-mail. A verification letter is sent to the new address and the
 * stored account is replaced; the new e-mail is not verified yet, see {@link #onMailNotConfirmed()}.
 */
public abstract class ChangeEmailNewFragment extends Fragment implements Progressable {

    public static final String TAG = "change_email_new_fragment";
    private EditText passwordEditText;
    private EditText emailEditText;
    private View commitButton;
    private View viewGroup1;
    private View viewGroup2;
    private TextView oldEmail;
    /** the password entered (and checked) at step 1 */
    private String password;

    /**
     * Inflates the subclass's layout without attaching it; the fragment framework adds the
     * returned view to the container.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getFragmentLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Autofill exclusion exists from API 26; this call excludes the whole form, password and
        // e-mail fields included, from autofill.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        viewGroup1 = createStep1View(view);
        viewGroup2 = createStep2View(view);
        commitButton = createCommitButton(view);
        // The button starts disabled; only the text watchers or a successful password check enable
        // it.
        commitButton.setOnClickListener(new CommitListener());
        commitButton.setEnabled(false);

        passwordEditText = createPasswordEditText(view);
        // Done on either field is routed through EditorActionListener to the commit button.
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.addTextChangedListener(new PasswordTextWatcher());
        passwordEditText.setOnEditorActionListener(new EditorActionListener());

        emailEditText = createEmailEditText(view);
        emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        emailEditText.setOnEditorActionListener(new EditorActionListener());
        emailEditText.addTextChangedListener(new EmailTextWatcher());

        oldEmail = createOldEmailView(view);
        // May be null, for example when there is no stored account; the old e-mail view then keeps
        // its layout text.
        UserCredentials credentials = getCredentials();
        if (credentials != null) {
            oldEmail.setText(credentials.getEmail());
        }

        // the password is not kept across re-creation, so always start with step 1
        viewGroup1.setVisibility(View.VISIBLE);
        viewGroup2.setVisibility(View.GONE);
    }

    /**
     * The layout must contain every view that the create* methods below look up.
     */
    protected abstract int getFragmentLayoutResource();

    /**
     * Called after the e-mail was changed: the new e-mail still has to be confirmed.
     */
    protected abstract void onMailNotConfirmed();

    /**
     * Each create* method is called once from onViewCreated and must return a non-null view, since
     * its result is used right away.
     */
    protected abstract View createStep1View(View root);

    protected abstract View createStep2View(View root);

    protected abstract View createCommitButton(View root);

    protected abstract EditText createPasswordEditText(View root);

    protected abstract EditText createEmailEditText(View root);

    protected abstract TextView createOldEmailView(View root);

    /**
     * Read again on every e-mail keystroke and every click, so it should reflect the stored
     * account at that moment; null makes a click do nothing.
     */
    protected abstract UserCredentials getCredentials();

    /**
     * Receives the new credentials after the account is stored and the letter is sent, just before
     * onMailNotConfirmed().
     */
    protected abstract void onCredentialsUpdated(UserCredentials credentials);

    /**
     * Gets true after a successful step 1 and false only for a wrong password; other failures show
     * an error dialog instead.
     */
    protected abstract void onPasswordEntered(boolean passwordCorrect);

    private boolean isNewEmailValid(CharSequence s) {
        UserCredentials credentials = getCredentials();
        String email = s.toString().trim();
        return DefaultTextWatcher.LOGIN_PREDICATE.test(email)
                && (credentials == null || !email.equalsIgnoreCase(credentials.getEmail()));
    }

    private class PasswordTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The guard matters because setText("") at step changes fires this watcher; it keeps
            // the password field from changing the button's state while step 2 owns it.
            if (viewGroup1.getVisibility() == View.VISIBLE) {
                commitButton.setEnabled(DefaultTextWatcher.PASSWORD_PREDICATE.test(s));
            }
        }
    }

    private class EmailTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Same guard for step 2, so typing an e-mail early doesn't enable the button during
            // the password step.
            if (viewGroup2.getVisibility() == View.VISIBLE) {
                commitButton.setEnabled(isNewEmailValid(s));
            }
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done is consumed even when the button is disabled, which skips TextView's default
            // Done handling; other actions return false and pass through.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (commitButton.isEnabled() && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    commitButton.performClick();
                }
                return true;
            }
            return false;
        }
    }

    private class CommitListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            UserCredentials credentials = getCredentials();
            if (activity == null || credentials == null) {
                return;
            }
            // The visible group decides the action: step 1 checks the password, and anything else
            // changes the e-mail.
            if (viewGroup1.getVisibility() == View.VISIBLE) {
                checkPassword(activity, credentials);
            } else {
                changeEmail(activity, credentials);
            }
        }

        /**
         * Hashes the typed password with the current e-mail, the form the account password takes.
         * It re-authenticates a signed-in Firebase user, or signs in when there is none.
         */
        private void checkPassword(FragmentActivity activity, UserCredentials credentials) {
            final String enteredPassword = passwordEditText.getText().toString();
            final String hash = UserCredentials.hash(credentials.getEmail(), enteredPassword);
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser user = auth.getCurrentUser();
            Task<?> check = user != null
                    ? user.reauthenticate(EmailAuthProvider.getCredential(credentials.getEmail(), hash))
                    : auth.signInWithEmailAndPassword(credentials.getEmail(), hash);
            // Progress starts only once a task exists, and each of the two listeners ends it.
            onProgressBegin();
            check.addOnSuccessListener(result -> {
                        onProgressFinish();
                        // The plain password is kept only after Firebase accepts it; changeEmail
                        // needs it to compute the new hash.
                        password = enteredPassword;
                        passwordEditText.setText("");
                        oldEmail.setText(credentials.getEmail());
                        viewGroup1.setVisibility(View.GONE);
                        viewGroup2.setVisibility(View.VISIBLE);
                        // Must follow the visibility switch: the setText above ran the password
                        // watcher while step 1 was still visible, and this line recomputes the
                        // state for step 2 from any e-mail already typed.
                        commitButton.setEnabled(isNewEmailValid(emailEditText.getText()));
                        onPasswordEntered(true);
                    })
                    .addOnFailureListener(e -> {
                        onProgressFinish();
                        // The field is cleared on any failure, so the user must type the password
                        // again.
                        passwordEditText.setText("");
                        // Wrong-password detection accepts either the exception type or the error
                        // code; anything else, such as a network failure, is shown in a dialog
                        // with Firebase's message.
                        if (e instanceof FirebaseAuthInvalidCredentialsException
                                || (e instanceof FirebaseAuthException && "ERROR_WRONG_PASSWORD".equals(((FirebaseAuthException) e).getErrorCode()))) {
                            onPasswordEntered(false);
                        } else {
                            showErrorDialog(activity, e.getLocalizedMessage());
                        }
                    });
        }

        private void changeEmail(FragmentActivity activity, UserCredentials oldCredentials) {
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            // Without a signed-in user or a password from step 1, the click does nothing and no
            // progress is shown.
            if (user == null || password == null) {
                return;
            }
            final String newEmail = emailEditText.getText().toString().trim();
            // Same plain password p from step 1: the Firebase password goes from hash(old e-mail,
            // p) to hash(new e-mail, p).
            final String newHash = UserCredentials.hash(newEmail, password);
            onProgressBegin();
            // E-mail first, then password; the password update runs only after the e-mail update
            // succeeds.
            user.updateEmail(newEmail)
                    .addOnSuccessListener(aVoid -> user.updatePassword(newHash)
                            .addOnSuccessListener(aVoid1 -> {
                                // Carries name, phone, external uid and token over from the old
                                // credentials; only the e-mail and hash are new.
                                UserCredentials newCredentials = new UserCredentials.Builder(newEmail, newHash)
                                        .setUsername(oldCredentials.getName())
                                        .setPhone(oldCredentials.getPhone())
                                        .setUid(oldCredentials.getUidExternal())
                                        .setToken(oldCredentials.getToken())
                                        .build();
                                // addAccount removes the account stored under the old e-mail and
                                // keeps this one as the only account.
                                AuthUtils.addAccount(activity, newCredentials);
                                AuthUtils.sendConfirmationEmail(activity, user, null);
                                // Cleared so a later click returns early in changeEmail; a new
                                // change has to pass step 1 again.
                                password = null;
                                onProgressFinish();
                                onCredentialsUpdated(newCredentials);
                                onMailNotConfirmed();
                            })
                            .addOnFailureListener(e -> {
                                // keep e-mail and password hash consistent: go back to the old e-mail
                                user.updateEmail(oldCredentials.getEmail());
                                onProgressFinish();
                                showErrorDialog(activity, activity.getString(R.string.data_not_saved));
                            }))
                    .addOnFailureListener(e -> {
                        onProgressFinish();
                        // Maps known Firebase failures to app strings (address taken, address
                        // malformed); other errors show Firebase's own message.
                        if (e instanceof FirebaseAuthUserCollisionException) {
                            showErrorDialog(activity, activity.getString(R.string.email_already_exists));
                        } else if (e instanceof FirebaseAuthInvalidCredentialsException) {
                            showErrorDialog(activity, activity.getString(R.string.error_email_malformed));
                        } else {
                            showErrorDialog(activity, e.getLocalizedMessage());
                        }
                    });
        }

        /**
         * Shows a dialog while the activity is alive and falls back to a long Toast when it is
         * finishing, instead of attaching a dialog to a closing window.
         */
        private void showErrorDialog(FragmentActivity activity, String message) {
            if (activity == null) {
                return;
            }
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle)
                        .setTitle(R.string.attention)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        }
    }
}

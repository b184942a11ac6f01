/*
 * Walks the signed-in user through a two-step phone number change. Step one reauthenticates with
 * the account email and a hashed password, then hides the first view group and shows the second.
 * Step two starts Firebase phone verification for the typed number and shows an SMS code dialog
 * once a code is sent. When a phone credential is obtained, it updates the Firebase user's phone
 * and then the account data, and reports the outcome to the subclass. Subclasses supply the
 * layout, every view, the current credentials and the two outcome hooks. The active step is held
 * only as the visibility of the first group, which is also what gets saved across recreation.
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
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.TimeUnit;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.Progressable;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;
import ua.zalvovik.control_core.utils.PhoneUtil;

/**
 * Each create method must return a non-null view, because onViewCreated calls methods on the
 * buttons and fields right away, and the watchers and click handling read both view groups.
 */
public abstract class ChangePhoneNewFragment extends Fragment implements Progressable {

    public static final String TAG = "change_phone_new_fragment";
    /**
     * Bundle key for the flag that records whether step one was passed, so a recreated fragment
     * reopens on the phone step.
     */
    private static final String FIRST_STEP_PASSED_KEY = "first_step_passed";
    private EditText passwordEditText;
    private EditText phoneEditText;
    private View commitButton;
    /**
     * Holds the password step. Whether it is visible is the step state that the watchers, the Done
     * handler and the commit listener all branch on.
     */
    private View viewGroup1;
    /**
     * Holds the new-phone step, which is shown only after reauthentication succeeds or after a
     * restore with the saved flag set.
     */
    private View viewGroup2;
    private TextView oldPhoneNumber;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getFragmentLayoutResource(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // setImportantForAutofill exists only from API 26, so the whole tree is excluded from
            // autofill only on those versions.
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        viewGroup1 = createStep1View(view);
        viewGroup2 = createStep2View(view);
        commitButton = createCommitButton(view);
        // A single listener serves both steps and picks its action from the first group's
        // visibility at click time.
        commitButton.setOnClickListener(new CommitListener());

        passwordEditText = createPasswordEditText(view);
        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.addTextChangedListener(new PasswordTextWatcher());
        // The Done action on this field goes through EditorActionListener, which clicks the commit
        // button when it is enabled.
        passwordEditText.setOnEditorActionListener(new EditorActionListener());

        phoneEditText = createPhoneEditText(view);
        phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phoneEditText.setOnEditorActionListener(new EditorActionListener());
        phoneEditText.addTextChangedListener(new PhoneTextWatcher());
        // Setting the prefix runs PhoneTextWatcher, which changes the button only if the phone
        // step is visible at that moment.
        phoneEditText.setText(PhoneUtil.getCountryPhoneCode(view.getContext()));
        oldPhoneNumber = createOldPhoneView(view);

        // A restored fragment skips reauthentication. It shows the old number from getCredentials
        // and swaps the groups the same way the reauthentication success path does.
        if (savedInstanceState != null && savedInstanceState.getBoolean(FIRST_STEP_PASSED_KEY)) {
            UserCredentials credentials = getCredentials();
            oldPhoneNumber.setText(credentials.getPhone());
            viewGroup1.setVisibility(View.GONE);
            viewGroup2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewGroup1 != null) {
            // The flag is "step one hidden". The null check skips saving when onViewCreated has
            // not run.
            outState.putBoolean(FIRST_STEP_PASSED_KEY, viewGroup1.getVisibility() != View.VISIBLE);
        }
    }

    protected abstract int getFragmentLayoutResource();

    protected abstract View createStep1View(View rootView);

    protected abstract View createStep2View(View rootView);

    protected abstract View createCommitButton(View rootView);

    protected abstract TextView createOldPhoneView(View rootView);

    protected abstract EditText createPasswordEditText(View rootView);

    protected abstract EditText createPhoneEditText(View rootView);

    /**
     * Supplies the email and phone used for reauthentication and for the old-number label, and the
     * base record copied when the phone changes.
     */
    protected abstract UserCredentials getCredentials();

    /**
     * Called with true after reauthentication succeeds, and with false only when Firebase reports
     * ERROR_WRONG_PASSWORD. Any other failure calls neither.
     */
    protected abstract void onPasswordEntered(boolean success);

    /**
     * Receives the record returned by the account update task. It is reached only after both the
     * Firebase phone update and that task succeed.
     */
    protected abstract void onCredentialsUpdated(UserCredentials credentials);

    private class PasswordTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button is gated only while step one is showing, so edits to this field cannot
            // change the button during the phone step.
            if (viewGroup1.getVisibility() == View.VISIBLE) {
                commitButton.setEnabled(DefaultTextWatcher.PASSWORD_PREDICATE.test(s));
            }
        }
    }

    private class PhoneTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (viewGroup2.getVisibility() == View.VISIBLE) {
                // Accepts 11 to 14 characters, counting the prefix and any symbols. For example,
                // "+1" followed by 10 digits is 12 characters and enables the button, while 10 or
                // 15 characters disable it.
                commitButton.setEnabled(s.length() > 10 && s.length() <= 14);
            }
        }
    }

    private class EditorActionListener implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Done is consumed even when the button is disabled, so nothing else handles it. Any
            // other action returns false and is left to default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (commitButton.isEnabled() && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // performClick routes the keyboard action through CommitListener, so it
                    // follows exactly the same path as a tap.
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
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            FragmentActivity activity = getActivity();
            // With no signed-in user or no host activity, the click is dropped before any progress
            // starts.
            if (activity == null || user == null) {
                return;
            }
            if (viewGroup1.getVisibility() == View.VISIBLE) {
                onProgressBegin();
                UserCredentials credentials = getCredentials();
                // The Firebase password is built from UserCredentials.hash of the email and the
                // typed text, not from the raw input.
                user.reauthenticate(EmailAuthProvider.getCredential(credentials.getEmail(),
                        UserCredentials.hash(credentials.getEmail(), passwordEditText.getText().toString())))
                        .addOnSuccessListener(command -> {
                            onProgressFinish();
                            passwordEditText.setText("");
                            oldPhoneNumber.setText(credentials.getPhone());
                            viewGroup1.setVisibility(View.GONE);
                            viewGroup2.setVisibility(View.VISIBLE);
                            onPasswordEntered(true);
                        })
                        .addOnFailureListener(e -> {
                            // Only the wrong-password code is reported to the subclass. Other
                            // failures just clear the field and end progress.
                            if (e instanceof FirebaseAuthException && "ERROR_WRONG_PASSWORD".equals(((FirebaseAuthException) e).getErrorCode())) {
                                onPasswordEntered(false);
                            }
                            passwordEditText.setText("");
                            onProgressFinish();
                        });
            } else {
                onProgressBegin();
                // The manager is taken at click time, because the verification callbacks arrive
                // later and reuse it to show and find the SMS dialog.
                final FragmentManager fragmentManager = getParentFragmentManager();
                // The request times out after 60 seconds. onCodeSent opens the code dialog.
                // onVerificationCompleted can arrive without the user typing a code, and it closes
                // any open dialog before updating. onVerificationFailed closes the dialog and
                // shows an error.
                PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder()
                        .setPhoneNumber(phoneEditText.getText().toString())
                        .setTimeout(60L, TimeUnit.SECONDS)
                        .setActivity(activity)
                        .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                            @Override
                            public void onVerificationCompleted(PhoneAuthCredential credential) {
                                // The lookup uses the same tag that showSmsVerificationDialog
                                // shows the dialog under, so it finds the dialog opened by
                                // onCodeSent.
                                DialogFragment dialogFragment = findSmsVerificationDialog();
                                if (dialogFragment != null) {
                                    dialogFragment.dismissAllowingStateLoss();
                                }
                                // Progress is not ended here. It stays on until the update's
                                // success or failure listener ends it.
                                changePhoneNumber(credential);
                            }

                            @Override
                            public void onVerificationFailed(FirebaseException e) {
                                onProgressFinish();
                                DialogFragment dialogFragment = findSmsVerificationDialog();
                                if (dialogFragment != null) {
                                    dialogFragment.dismissAllowingStateLoss();
                                }
                                // An invalid-credentials failure, such as a badly formed number,
                                // gets a localized message. Any other failure shows the
                                // exception's own message.
                                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                                    showErrorDialog(activity, getString(R.string.phone_number_invalid));
                                } else {
                                    showErrorDialog(activity, e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
                                super.onCodeSent(verificationId, token);
                                onProgressFinish();
                                showSmsVerificationDialog(verificationId);
                            }

                            // Shared by automatic completion and the dialog's OK button. The old
                            // record is read before the asynchronous update, copied with the phone
                            // Firebase now holds, and only then saved through AuthUtils.
                            private void changePhoneNumber(PhoneAuthCredential credential) {
                                UserCredentials oldCredentials = getCredentials();
                                user.updatePhoneNumber(credential).addOnSuccessListener(command -> {
                                    UserCredentials newCredentials = new UserCredentials.Builder(oldCredentials)
                                            .setPhone(user.getPhoneNumber())
                                            .build();
                                    // The copy carries the old internal uid, so the saved record
                                    // keeps the same internal id.
                                    newCredentials.setUidInternal(oldCredentials.getUidInternal());

                                    AuthUtils.updateAccountUserData(activity, newCredentials, true, new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
                                        @Override
                                        public void onTaskFailed(AuthTask source) {
                                            onProgressFinish();
                                            Toast.makeText(activity, R.string.data_not_saved, Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onTaskSucceeded(AuthTask source, UserCredentials result) {
                                            onProgressFinish();
                                            onCredentialsUpdated(result);
                                        }
                                    });
                                }).addOnFailureListener(e -> {
                                    onProgressFinish();
                                    // A number already linked to another account and a wrong SMS
                                    // code each get their own message. Every other failure is
                                    // reported as data not saved.
                                    if (e instanceof FirebaseAuthUserCollisionException) {
                                        showErrorDialog(activity, activity.getString(R.string.phone_already_exists));
                                    } else if (e instanceof FirebaseAuthInvalidCredentialsException
                                            && "ERROR_INVALID_VERIFICATION_CODE".equals(((FirebaseAuthInvalidCredentialsException) e).getErrorCode())) {
                                        showErrorDialog(activity, activity.getString(R.string.invalid_verification_code));
                                    } else {
                                        showErrorDialog(activity, activity.getString(R.string.data_not_saved));
                                    }
                                });
                            }

                            private void showSmsVerificationDialog(String verificationId) {
                                // If the fragment is detached when the code arrives, no dialog is
                                // shown, and progress has already ended above.
                                if (isAdded()) {
                                    SmsVerificationDialog dialog = new SmsVerificationDialog()
                                            .setPhoneNumber(phoneEditText.getText().toString());
                                    dialog.setOnOkClickedListener(view -> {
                                                // The credential pairs this callback's
                                                // verificationId with the typed code. Progress
                                                // restarts after the call because the update's
                                                // listeners, added without an executor, run later on
                                                // the main thread and end it.
                                                changePhoneNumber(PhoneAuthProvider.getCredential(verificationId, dialog.getEnteredText()));
                                                dialog.dismissAllowingStateLoss();
                                                onProgressBegin();
                                            })
                                            .show(fragmentManager, "SmsVerificationDialog");
                                }
                            }

                            private DialogFragment findSmsVerificationDialog() {
                                // Returns null when no dialog with that tag is present. The cast
                                // relies on the tag being used only for SmsVerificationDialog.
                                return (DialogFragment) fragmentManager.findFragmentByTag("SmsVerificationDialog");
                            }

                            private void showErrorDialog(FragmentActivity activity, String message) {
                                if (activity == null) {
                                    return;
                                }
                                // An AlertDialog needs a live activity window, so a finishing
                                // activity shows the message as a Toast instead.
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
                        })
                        .build());
            }
        }
    }
}

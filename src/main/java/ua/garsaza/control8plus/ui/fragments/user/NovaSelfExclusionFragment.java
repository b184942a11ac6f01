/*
 * Account deletion guarded by password re-entry. A valid-looking password enables the commit
 * button, and the keyboard Done action presses it. Commit re-authenticates the current Firebase
 * user with the stored email and the hashed password. On success the attempt counter is reset and
 * a confirmation dialog is shown; its delete button sends a delete-account request over the
 * socket's manage channel and logs out when it succeeds. Wrong passwords are counted in the
 * default SharedPreferences, so the count survives restarts, and past the warnings the user is
 * logged out.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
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
import androidx.preference.PreferenceManager;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.views.DialogFragmentIosStyle;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class NovaSelfExclusionFragment extends Fragment {

    private EditText passwordEditText;
    /**
     * Enabled only while the text passes PASSWORD_PREDICATE; the Done handler also checks this
     * state before submitting.
     */
    private View commitBtn;
    /**
     * Shared by the re-authentication request and the delete task; each shows a new dialog and
     * dismisses it when it finishes.
     */
    private LoadingDialog loadingDialog;

    public NovaSelfExclusionFragment() {
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_self_exclusion, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        passwordEditText = view.findViewById(R.id.password);
        commitBtn = view.findViewById(R.id.commit_btn);

        passwordEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordEditText.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(final Editable editable) {
                commitBtn.setEnabled(ua.zalvovik.control_core.fragments.DefaultTextWatcher.PASSWORD_PREDICATE.test(editable));
            }
        });
        passwordEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done submits only when the button is enabled and the fragment is attached. Done
                // is consumed either way, and other actions return false so default handling still
                // applies.
                if (commitBtn.isEnabled() && getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    commitBtn.performClick();
                }
                return true;
            }
            return false;
        });

        commitBtn.setOnClickListener(v -> {
            // With no signed-in Firebase user or no activity, the tap does nothing.
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            final FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity != null && user != null) {
                loadingDialog = LoadingDialog.show(fragmentActivity);
                final UserCredentials credentials = NovaApp.getInstance().getCredentials();
                // Firebase gets the hash of the email and the typed password, not the raw text, as
                // the email credential's password.
                final AuthCredential authCredential =
                        EmailAuthProvider.getCredential(credentials.getEmail(),
                                UserCredentials.hash(credentials.getEmail(), passwordEditText.getText().toString()));
                user.reauthenticate(authCredential)
                        .addOnSuccessListener(ignored -> {
                            loadingDialog.dismiss();
                            passwordEditText.setText("");
                            onPasswordEntered(true);
                        })
                        .addOnFailureListener(e -> {
                            // Only Firebase's wrong-password code counts as a failed attempt;
                            // other failures just clear the field and close the dialog.
                            if (e instanceof FirebaseAuthException &&
                                    "ERROR_WRONG_PASSWORD".equals(((FirebaseAuthException) e).getErrorCode())) {
                                onPasswordEntered(false);
                            }
                            passwordEditText.setText("");
                            loadingDialog.dismiss();
                        });
            }
        });
    }

    /**
     * Trace of the counter: 0 is stored as 1 with a short error, 1 becomes 2 with the same error,
     * 2 becomes 3 with the stronger warning, and a stored 3 logs out. The error dialogs cannot be
     * cancelled, and pressing OK also pops this screen.
     */
    protected void onPasswordEntered(boolean isCorrect) {
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
            if (!isCorrect) {
                // Two warnings are shown; the next wrong password logs the user out
                int attemptsCount = sharedPreferences.getInt("WRONG_PASSWORD_ATTEMPTS", 0);
                if (attemptsCount < 2) {
                    sharedPreferences.edit().putInt("WRONG_PASSWORD_ATTEMPTS", ++attemptsCount).apply();
                    new AlertDialog.Builder(fragmentActivity, R.style.NovaAlertDialogStyleMaterial)
                            .setMessage(R.string.error_password)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                getParentFragmentManager().popBackStack();
                            })
                            .show();
                } else if (attemptsCount == 2) {
                    sharedPreferences.edit().putInt("WRONG_PASSWORD_ATTEMPTS", ++attemptsCount).apply();
                    new AlertDialog.Builder(fragmentActivity, R.style.NovaAlertDialogStyleMaterial)
                            .setTitle(R.string.error_password)
                            .setMessage(R.string.wrong_password_warning)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                dialog.dismiss();
                                getParentFragmentManager().popBackStack();
                            })
                            .show();
                } else {
                    NovaApp.getInstance().doLogout(fragmentActivity);
                }
            } else {
                // A correct password clears the wrong-password count before deletion is offered.
                sharedPreferences.edit().remove("WRONG_PASSWORD_ATTEMPTS").apply();
                DeleteUserLastDialog deleteUserLastDialog = new DeleteUserLastDialog();
                // The delete button runs a new DeleteUserTask. Prepare shows the loading dialog,
                // and finish shows the outcome and closes it.
                deleteUserLastDialog.setListener(() -> new DeleteUserTask().setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                    @Override
                    public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                        loadingDialog = LoadingDialog.show(fragmentActivity);
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                        // The parsed true autoboxes to the cached Boolean.TRUE, so this reference
                        // check matches a success. Any other result, null included, shows the
                        // task's status text instead.
                        if (task.getResult() == Boolean.TRUE) {
                            Toast.makeText(fragmentActivity, R.string.successfully_done, Toast.LENGTH_LONG).show();
                            NovaApp.getInstance().doLogout(fragmentActivity);
                        } else {
                            Toast.makeText(fragmentActivity, task.getStatusCodeString(getContext()), Toast.LENGTH_LONG).show();
                        }
                        loadingDialog.dismiss();
                    }
                }).execute());
                deleteUserLastDialog.show(getParentFragmentManager(), "DeleteUserLastDialog");
            }
        }
    }

    /**
     * Sends action delaccount on the manage channel. Any successful response parses to true
     * whatever its content.
     */
    private static class DeleteUserTask extends AbstractSocketTask<Boolean> {
        @Nullable
        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject request = new JSONObject();
            request.put("action", "delaccount");
            return request;
        }

        @Override
        public Boolean onParseSuccessfulResult(JSONObject result) throws JSONException {
            return true;
        }

        @Override
        public String getChannelName() {
            return "manage";
        }
    }

    /**
     * iOS-style confirmation: button 1 and its divider are hidden, button 2 deletes and button 3
     * cancels in bold.
     */
    public static class DeleteUserLastDialog extends DialogFragmentIosStyle {

        /**
         * Must be set through setListener before the delete button is tapped, because the click
         * runs it without a null check.
         */
        private Runnable deleteRunnable;

        public void setListener(Runnable deleteRunnable) {
            this.deleteRunnable = deleteRunnable;
        }

        @Override
        protected void onButtonCreated(int buttonIndex, TextView button) {
            switch (buttonIndex) {
                case 1:
                    getView().findViewById(R.id.divider1).setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    break;
                case 2:
                    View dividerView = getView().findViewById(R.id.divider2);
                    dividerView.setVisibility(View.VISIBLE);

                    button.setVisibility(View.VISIBLE);
                    button.setText(R.string.delete);
                    button.setOnClickListener(v -> {
                        // The dialog closes first, then the deletion starts.
                        dismiss();
                        deleteRunnable.run();
                    });
                    break;
                case 3:
                    dividerView = getView().findViewById(R.id.divider3);
                    dividerView.setVisibility(View.VISIBLE);
                    button.setTypeface(button.getTypeface(), Typeface.BOLD);
                    button.setVisibility(View.VISIBLE);
                    button.setText(android.R.string.cancel);
                    button.setOnClickListener(v -> {
                        // Cancelling also pops the self-exclusion screen, returning the user to
                        // where they came from.
                        getParentFragmentManager().popBackStack();
                        dismiss();
                    });
                    break;
            }
        }

        @Override
        protected void onTitleCreated(TextView titleView) {
            titleView.setText(R.string.delete_account_are_you_sure);
        }

        @Override
        protected void onDescriptionCreated(TextView descrView) {
            descrView.setText(R.string.delete_account_are_you_sure_descr);
        }
    }
}

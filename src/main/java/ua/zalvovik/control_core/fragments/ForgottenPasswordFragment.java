/*
 * Runs a password reset over up to three pages that share one next button. The button's Integer
 * tag (1, 2 or 3) tells the click listener which stage is showing. Without a confirmation code,
 * the user enters an email on page 1 and Firebase sends a reset email. On success, page 2 appears
 * and its OK button pops the back stack. With a code in the arguments only page 3 is shown, where
 * two matching new passwords of at least six characters enable the button and confirmPasswordReset
 * is called. Watchers attached in onViewCreated keep field errors and the button's enabled state
 * in step with the input.
 */
package ua.zalvovik.control_core.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.models.UserCredentials;

public class ForgottenPasswordFragment extends Fragment {

    public static final String TAG = "forgotten_password_fragment";
    protected static final String CONFIRM_CODE_KEY = "confirm_code";
    protected static final String EMAIL_KEY = "email_key";

    private EditText enterEmail;
    private TextInputLayout enterEmailLayout;
    private EditText enterNewPass1;
    private EditText enterNewPass2;
    private TextInputLayout enterNewPass1Layout;
    private TextInputLayout enterNewPass2Layout;
    private Button nextButton;
    private ViewGroup container1;
    private ViewGroup container2;
    private ViewGroup container3;

    /**
     * Both are read from the arguments in onCreate. A non-null confirmCode selects page 3 in
     * onCreateView, and email is combined with the new password in stage 3.
     */
    private String confirmCode;
    private String email;

    public static ForgottenPasswordFragment createFragment() {
        return createFragment(null, null);
    }

    public static ForgottenPasswordFragment createFragment(String confirmCode, String email) {
        ForgottenPasswordFragment fragment = new ForgottenPasswordFragment();
        Bundle args = new Bundle();
        // An empty code is dropped, so it behaves like no code and the fragment opens on page 1.
        if (confirmCode != null && !confirmCode.isEmpty()) {
            args.putString(CONFIRM_CODE_KEY, confirmCode);
        }
        if (email != null) {
            args.putString(EMAIL_KEY, email);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            confirmCode = getArguments().getString(CONFIRM_CODE_KEY, null);
            // A missing email becomes the empty string, while a missing code stays null so that
            // the page 3 branch in onCreateView is not taken.
            email = getArguments().getString(EMAIL_KEY, "");
        }
    }

    /**
     * Overridable so a subclass can inflate another layout, which must still contain every id
     * looked up in onCreateView.
     */
    protected int getFragmentLayoutResource() {
        return R.layout.fragment_restore_pass;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getFragmentLayoutResource(), container, false);

        enterEmailLayout = rootView.findViewById(R.id.forgotten_enter_email_layout);
        enterEmail = enterEmailLayout.findViewById(R.id.forgotten_enter_email);
        enterNewPass1 = rootView.findViewById(R.id.forgotten_enter_new_pass1);
        enterNewPass2 = rootView.findViewById(R.id.forgotten_enter_new_pass2);
        enterNewPass1Layout = rootView.findViewById(R.id.forgotten_enter_new_pass1_layout);
        enterNewPass2Layout = rootView.findViewById(R.id.forgotten_enter_new_pass2_layout);
        nextButton = rootView.findViewById(R.id.forgotten_next_button);
        nextButton.setOnClickListener(new OnNextButtonListener());
        // Starts disabled; only the watchers set up in onViewCreated enable it, once the input on
        // the visible page is valid.
        nextButton.setEnabled(false);
        container1 = rootView.findViewById(R.id.forgotten_page_1);
        container2 = rootView.findViewById(R.id.forgotten_page_2);
        container3 = rootView.findViewById(R.id.forgotten_page_3);

        // With a reset code the email pages are skipped: pages 1 and 2 are hidden, and tag 3
        // routes clicks to the password confirmation.
        if (confirmCode != null) {
            container1.setVisibility(View.GONE);
            container2.setVisibility(View.GONE);
            container3.setVisibility(View.VISIBLE);
            nextButton.setTag(3);
        } else {
            nextButton.setTag(1);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Enables the button only while the whole field matches the email pattern; an empty field
        // or "abc" shows the error and disables it.
        enterEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s) || !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    enterEmailLayout.setError(getString(R.string.email_field_not_correct));
                    nextButton.setEnabled(false);
                } else {
                    enterEmailLayout.setError(null);
                    // Turning error mode off after clearing the text also removes the space the
                    // layout keeps for the error.
                    enterEmailLayout.setErrorEnabled(false);
                    nextButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // This is the private nested no-op watcher, so this override of onTextChanged does all the
        // checking itself.
        enterNewPass1.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() >= 6) {
                    enterNewPass1Layout.setError(null);
                    enterNewPass1Layout.setErrorEnabled(false);
                    // Pass2 is rechecked because matching depends on pass1. With both "abcdef",
                    // changing pass1 to "abcdefg" sets the mismatch error on pass2 and disables
                    // the button.
                    updatePass2(enterNewPass2.getText().toString());
                } else {
                    enterNewPass1Layout.setError(getString(R.string.password_field_min_6_chars));
                }
                // Also runs when pass1 is too short, so shortening it disables the button.
                updateNextButton();
            }
        });

        enterNewPass2.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePass2(s.toString());
            }
        });
    }

    private void updateNextButton() {
        String pass1 = enterNewPass1.getText().toString();
        String pass2 = enterNewPass2.getText().toString();

        // Both rules must hold; pass2's length follows from its equality with pass1.
        if (pass1.length() < 6 || !pass1.equals(pass2)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    private void updatePass2(String s) {
        // Shows the mismatch error whenever pass2 is shorter than six characters or differs from
        // pass1, including after it is cleared.
        if (s.length() >= 6 && s.equals(enterNewPass1.getText().toString())) {
            enterNewPass2Layout.setError(null);
            enterNewPass2Layout.setErrorEnabled(false);
        } else {
            enterNewPass2Layout.setError(getString(R.string.passwords_not_match));
        }
        updateNextButton();
    }

    /**
     * The local email shadows the field, which keeps the value read in onCreate. The continue URL
     * carries the typed email, URI-encoded, as a query parameter, and the settings ask Android to
     * install this app if it is missing. The Task listeners then move to page 2 or toast the
     * failure message.
     */
    private void doActionOnEmailEntered() {
        String email = enterEmail.getText().toString();
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setUrl("https://v2.cloud.example/reset_password?email=" + Uri.encode(email))
                        .setAndroidPackageName(
                                enterEmail.getContext().getPackageName(),
                                true /* installIfNotAvailable */,
                                null    /* minimumVersion */)
                        .build();

        FirebaseAuth.getInstance().sendPasswordResetEmail(email, actionCodeSettings)
                .addOnSuccessListener(command -> {
                    container1.setVisibility(View.GONE);
                    container2.setVisibility(View.VISIBLE);
                    nextButton.setText(android.R.string.ok);
                    nextButton.setTag(2);
                    Toast.makeText(enterEmail.getContext(), R.string.proceed_to_email_restore_pass, Toast.LENGTH_SHORT).show();
                })
                .addOnFailureListener(e -> Toast.makeText(enterEmail.getContext(),
                        e.getMessage(),
                        Toast.LENGTH_SHORT).show());
    }

    /**
     * Takes precedence over the top-level DefaultTextWatcher inside this class, so the anonymous
     * password watchers extend this no-argument version.
     */
    private static class DefaultTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Dispatches on the Integer tag set in onCreateView or after the email is sent; any other tag
     * does nothing.
     */
    private class OnNextButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag was boxed by setTag, and this cast unboxes it.
            int tag = (int) v.getTag();
            FragmentActivity activity = getActivity();
            switch (tag) {
                case 1:
                    doActionOnEmailEntered();
                    break;
                case 2:
                    // Stage 2 only leaves the flow by popping the activity's back stack.
                    activity.getSupportFragmentManager().popBackStack();
                    break;
                case 3:
                    final String password = enterNewPass1.getText().toString();
                    // The new password is passed through UserCredentials.hash together with the
                    // email from the arguments. The listeners are tied to the activity, so they
                    // are removed when it stops; success pops the back stack and failure toasts
                    // the message.
                    FirebaseAuth.getInstance().confirmPasswordReset(confirmCode, UserCredentials.hash(email, password))
                            .addOnSuccessListener(activity, command -> {
                                Toast.makeText(activity, R.string.password_changed, Toast.LENGTH_LONG).show();
                                activity.getSupportFragmentManager().popBackStack();
                            })
                            .addOnFailureListener(activity, e -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
                    break;
            }
        }
    }
}

/*
 * Walks the user through a three-page password reset. Page 1 takes an email and asks Firebase Auth
 * to send a reset mail, page 2 confirms it was sent, and page 3 takes a new password and confirms
 * the reset with a code passed in by the caller. The Next button's tag holds the current page and
 * OnNextButtonListener dispatches on it, while the text watchers set in onViewCreated enable or
 * disable that same button as the fields become valid. Which page shows first depends only on
 * whether createFragment got a non-empty confirm code.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.UserCredentials;

public class ForgottenPasswordFragment extends Fragment {

    public static final String TAG = "forgotten_password_fragment";
    private static final String CONFIRM_CODE_KEY = "confirm_code";
    private static final String EMAIL_KEY = "email_key";

    /**
     * Each containerN holds page N; the code moves between pages by switching visibility rather
     * than by replacing the fragment.
     */
    private ViewGroup container1, container2, container3;

    private TextInputLayout enterEmailLayout, enterNewPass1Layout, enterNewPass2Layout;
    private EditText enterEmail, enterNewPass1, enterNewPass2;
    private Button nextButton;

    /**
     * confirmCode stays null unless a non-empty code was passed to createFragment, and it selects
     * page 3; email is combined with the new password on page 3.
     */
    private String confirmCode, email;

    public static ForgottenPasswordFragment createFragment(String confirmCode, String email) {
        ForgottenPasswordFragment fragment = new ForgottenPasswordFragment();
        Bundle bundle = new Bundle();
        // An empty code is dropped here, so createFragment("", x) behaves like createFragment()
        // and opens on page 1 rather than page 3.
        if (confirmCode != null && !confirmCode.isEmpty())
            bundle.putString(CONFIRM_CODE_KEY, confirmCode);
        if (email != null)
            bundle.putString(EMAIL_KEY, email);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ForgottenPasswordFragment createFragment() {
        return createFragment(null, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Because createFragment always sets arguments, email becomes the passed value, or an
            // empty string when none was given; it is not null on this path.
            confirmCode = getArguments().getString(CONFIRM_CODE_KEY, null);
            email = getArguments().getString(EMAIL_KEY, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_restore_pass, container, false);
        enterEmailLayout = rootView.findViewById(R.id.forgotten_enter_email_layout);
        enterEmail = enterEmailLayout.findViewById(R.id.forgotten_enter_email);

        enterNewPass1 = rootView.findViewById(R.id.forgotten_enter_new_pass1);
        enterNewPass2 = rootView.findViewById(R.id.forgotten_enter_new_pass2);

        enterNewPass1Layout = rootView.findViewById(R.id.forgotten_enter_new_pass1_layout);
        enterNewPass2Layout = rootView.findViewById(R.id.forgotten_enter_new_pass2_layout);


        nextButton = rootView.findViewById(R.id.forgotten_next_button);
        nextButton.setOnClickListener(new OnNextButtonListener());
        // The button stays disabled until a watcher finds valid input on the visible page.
        nextButton.setEnabled(false);

        container1 = rootView.findViewById(R.id.forgotten_page_1);
        container2 = rootView.findViewById(R.id.forgotten_page_2);
        container3 = rootView.findViewById(R.id.forgotten_page_3);
        // With a code, the first two pages are skipped and the tag is set to 3, so the first click
        // confirms the reset; without one, the flow starts at the email page.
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

        enterEmail.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This check runs on every keystroke. An empty or malformed address keeps the
                // button disabled, and a well-formed one enables it and clears the error.
                if (TextUtils.isEmpty(s) || !Patterns.EMAIL_ADDRESS.matcher(s).matches()) {
                    enterEmailLayout.setError(getString(R.string.email_field_not_correct));
                    nextButton.setEnabled(false);
                } else {
                    enterEmailLayout.setError(null);
                    enterEmailLayout.setErrorEnabled(false);
                    nextButton.setEnabled(true);
                }
            }
        });

        enterNewPass1.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ua.zalvovik.control_core.fragments.DefaultTextWatcher.PASSWORD_PREDICATE.test(s)) {
                    enterNewPass1Layout.setError(null);
                    enterNewPass1Layout.setErrorEnabled(false);
                    // Once the first password passes, the second field is re-checked against it,
                    // because editing the first can make or break a match without the second being
                    // touched.
                    updatePass2(enterNewPass2.getText().toString());
                } else {
                    enterNewPass1Layout.setError(getString(R.string.password_field_min_6_chars));
                }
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

    /**
     * The button rule for page 3 is that both fields are equal and at least six characters long.
     * For example, "abcdef" twice enables it, while "abcde" twice or "abcdef" with "abcdeg" does
     * not.
     */
    private void updateNextButton() {
        String password1 = enterNewPass1.getText().toString();
        String password2 = enterNewPass2.getText().toString();
        if (password1.length() < 6 || !password1.equals(password2)) {
            nextButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
        }
    }

    /**
     * Checks the confirmation text s against the first password, showing the mismatch error also
     * when s is shorter than six characters, then refreshes the button.
     */
    private void updatePass2(String s) {
        if (s.length() < 6 || !s.equals(enterNewPass1.getText().toString())) {
            enterNewPass2Layout.setError(getString(R.string.passwords_not_match));
        } else {
            enterNewPass2Layout.setError(null);
            enterNewPass2Layout.setErrorEnabled(false);
        }
        updateNextButton();
    }

    private void doActionOnEmailEntered() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;

        String userEmail = enterEmail.getText().toString();
        // The reset mail links back to a continue URL carrying the encoded email, with this app's
        // package as the Android handler; true asks for the app to be installed if it is absent,
        // and null sets no minimum version.
        ActionCodeSettings actionCodeSettings =
                ActionCodeSettings.newBuilder()
                        .setUrl("https://cloud.example/reset_password?email=" + Uri.encode(userEmail))
                        .setIOSBundleId("com.example.ios_app")
                        .setAndroidPackageName(
                                activity.getPackageName(),
                                true,
                                null)
                        .build();

        LoadingDialog loadingDialog = LoadingDialog.show(activity);

        // These listeners are not tied to the activity. The page switch, the button text change to
        // OK and tag 2 happen only on success; a failure shows the exception message and leaves
        // page 1 in place.
        FirebaseAuth.getInstance().sendPasswordResetEmail(userEmail, actionCodeSettings)
                .addOnSuccessListener(o -> {
                    loadingDialog.dismiss();
                    container1.setVisibility(View.GONE);
                    container2.setVisibility(View.VISIBLE);
                    nextButton.setText(android.R.string.ok);
                    nextButton.setTag(2);
                    Toast.makeText(activity, R.string.proceed_to_email_restore_pass, Toast.LENGTH_LONG).show();
                })
                .addOnFailureListener(e -> {
                    loadingDialog.dismiss();
                    Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                });

    }


    private class OnNextButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The button tag holds the current page: 1 - enter email, 2 - email sent, 3 - enter new password
            int stage = (int) view.getTag();
            FragmentActivity activity = getActivity();
            if (activity == null) return;

            // Only tags 1 to 3 are ever set; any other value falls through and does nothing.
            switch (stage) {
                case 1:
                    doActionOnEmailEntered();
                    break;
                case 2:
                    // Page 2 leaves the screen only by popping the back stack.
                    activity.getSupportFragmentManager().popBackStack();
                    break;
                case 3: {
                    String newPass = enterNewPass1.getText().toString();
                    LoadingDialog loadingDialog = LoadingDialog.show(activity);
                    // Firebase receives UserCredentials.hash of the stored email and the typed
                    // password, not the typed text itself. Its listeners are scoped to the
                    // activity, so they are removed if the activity stops before the task
                    // completes.
                    FirebaseAuth.getInstance().confirmPasswordReset(confirmCode, UserCredentials.hash(email, newPass))
                            .addOnSuccessListener(activity, task -> {
                                loadingDialog.dismiss();
                                Toast.makeText(activity, R.string.password_changed, Toast.LENGTH_LONG).show();
                                activity.getSupportFragmentManager().popBackStack();
                            })
                            .addOnFailureListener(activity, e -> {
                                loadingDialog.dismiss();
                                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                            });
                    break;
                }
            }
        }
    }
}

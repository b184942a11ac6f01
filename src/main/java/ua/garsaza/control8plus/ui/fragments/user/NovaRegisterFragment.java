/*
 * Registration screen for the base RegisterFragment. Each onInit hook looks up an input's
 * TextInputLayout, stores it in a field and returns the EditText inside it, so that onFieldReady
 * can later show or clear that field's error by code. Whether phone validation is used comes from
 * a remote config boolean. The terms checkbox gets the same tappable quoted link as the login
 * screen. The base's progress callbacks show and dismiss one loading dialog, and when registration
 * finishes the host activity is started again with its own intent.
 */
package ua.garsaza.control8plus.ui.fragments.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.textfield.TextInputLayout;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.StartMenuActivity;
import ua.zalvovik.control_core.fragments.RegisterFragment;

public class NovaRegisterFragment extends RegisterFragment implements View.OnClickListener {

    /**
     * Config key read by shouldUsePhoneNumberAuth through NovaApp.getConfigBooleanValue.
     */
    public static final String USE_PHONE_VALIDATION_ON_REGISTRATION = "use_phone_validation_on_registration_android";

    /**
     * Set in onInitNameEditTextField; case 1 of onFieldReady uses it.
     */
    private TextInputLayout mLoginLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mRepeatPasswordLayout;
    /**
     * Set in onInitEmailEditTextField; case 2 of onFieldReady uses it.
     */
    private TextInputLayout mEmailLayout;
    /**
     * Set in onInitPhoneEditTextField; case 16 of onFieldReady uses it.
     */
    private TextInputLayout mPhoneLayout;
    /**
     * At most one loading dialog at a time; null means none is showing.
     */
    private LoadingDialog loadingDialog;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register_user, container, false);
    }

    @Override
    protected void onFieldReady(int fieldCode, boolean isReady) {
        // Field codes: 1 login, 2 email, 4 password, 8 repeated password, 16 phone number
        switch (fieldCode) {
            // A failing field only gets its message set, which makes a TextInputLayout show the
            // error. A passing field also has its error area disabled so the layout shrinks back.
            // Codes not listed in the switch are ignored.
            case 1:
                if (isReady) {
                    mLoginLayout.setError(null);
                    mLoginLayout.setErrorEnabled(false);
                } else {
                    mLoginLayout.setError(getString(R.string.login_field_empty));
                }
                break;
            case 2:
                if (isReady) {
                    mEmailLayout.setError(null);
                    mEmailLayout.setErrorEnabled(false);
                } else {
                    mEmailLayout.setError(getString(R.string.email_field_not_correct));
                }
                break;
            case 4:
                if (isReady) {
                    mPasswordLayout.setError(null);
                    mPasswordLayout.setErrorEnabled(false);
                } else {
                    mPasswordLayout.setError(getString(R.string.password_field_min_6_chars));
                }
                break;
            // The repeat-password code reports a mismatch with the first password, not a length
            // problem.
            case 8:
                if (isReady) {
                    mRepeatPasswordLayout.setError(null);
                    mRepeatPasswordLayout.setErrorEnabled(false);
                } else {
                    mRepeatPasswordLayout.setError(getString(R.string.passwords_not_match));
                }
                break;
            case 16:
                if (isReady) {
                    mPhoneLayout.setError(null);
                    mPhoneLayout.setErrorEnabled(false);
                } else {
                    mPhoneLayout.setError(getString(R.string.phone_number_not_correct));
                }
                break;
        }
    }

    @Override
    public boolean shouldUsePhoneNumberAuth() {
        NovaApp novaApp = NovaApp.getInstance();
        // Phone-number registration is on only when the remote config value for this key is true.
        return novaApp.getConfigBooleanValue(USE_PHONE_VALIDATION_ON_REGISTRATION);
    }

    @Override
    protected void onRegistrationFinished() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Relaunches the host activity with the same intent it was started with; if the
            // fragment is already detached, nothing happens.
            startActivity(activity.getIntent());
        }
    }

    @Nullable
    @Override
    protected EditText onInitEmailEditTextField(@NonNull View root) {
        // The layout is found in the root and the EditText inside that layout, so the stored
        // wrapper and the returned field belong together. The other onInit field hooks follow the
        // same pattern.
        mEmailLayout = root.findViewById(R.id.registration_email_layout);
        return mEmailLayout.findViewById(R.id.registration_email);
    }

    @Nullable
    @Override
    protected CheckBox onInitUsingTermsCheckbox(@NonNull View root) {
        CheckBox checkBox = root.findViewById(R.id.terms_checkbox);
        String rawText = getString(R.string.terms_and_conditions);

        // When a terms link exists, the checkbox background is made transparent and its text gets
        // a clickable span; otherwise the text is plain.
        if (NovaApp.getInstance().getTermsOfServiceLink() != null) {
            checkBox.setBackgroundResource(android.R.color.transparent);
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
            // Same quote-based span as the login screen: for Accept "Terms" the span covers 7 to
            // 14, and with no quotes it is the empty range 0 to 0.
            int start = rawText.indexOf("\"");
            int end = rawText.lastIndexOf("\"") + 1;
            string.setSpan(clickableSpan, start == -1 ? 0 : start, end, 0);
            checkBox.setText(string);
            // The movement method lets the span in the checkbox label receive taps.
            checkBox.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            checkBox.setText(rawText);
        }

        return checkBox;
    }

    @Nullable
    @Override
    protected EditText onInitPhoneEditTextField(@NonNull View root) {
        mPhoneLayout = root.findViewById(R.id.registration_phone_layout);
        return mPhoneLayout.findViewById(R.id.registration_phone);
    }

    @Nullable
    @Override
    protected EditText onInitNameEditTextField(@NonNull View root) {
        mLoginLayout = root.findViewById(R.id.registration_name_layout);
        return mLoginLayout.findViewById(R.id.registration_name);
    }

    @Nullable
    @Override
    protected EditText onInitPasswordEditTextField(@NonNull View root) {
        mPasswordLayout = root.findViewById(R.id.registration_password_layout);
        return mPasswordLayout.findViewById(R.id.registration_password);
    }

    @Nullable
    @Override
    protected EditText onInitConfirmPasswordEditTextField(@NonNull View root) {
        mRepeatPasswordLayout = root.findViewById(R.id.registration_password_repeat_layout);
        return mRepeatPasswordLayout.findViewById(R.id.registration_password_repeat);
    }

    @Nullable
    @Override
    protected ImageView onInitUserPhotoView(@NonNull View root) {
        return root.findViewById(R.id.registration_user_photo);
    }

    @Nullable
    @Override
    protected Button onInitRegisterButton(@NonNull View root) {
        return root.findViewById(R.id.registration_button);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StartMenuActivity) getActivity()).lockDrawer();
    }

    @Override
    public void onProgressBegin() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // If progress begins again while a dialog is still showing, no second dialog is
            // stacked on it.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = LoadingDialog.show(activity);
            }
        }
    }

    @Override
    public void onProgressFinish() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Clearing the field lets the next onProgressBegin create a new dialog; a finish with
            // no dialog does nothing.
            loadingDialog = null;
        }
    }
}

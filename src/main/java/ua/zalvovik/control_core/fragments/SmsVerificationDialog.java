/*
 * Shows a dialog that cannot be cancelled, asking for the SMS code sent to a given phone number,
 * with the number shown in bold. The OK button stays disabled until the code field passes
 * getPredicate. OK and Cancel each dismiss the dialog and then run the listener set through the
 * fluent setters, which default to doing nothing. The caller reads the trimmed code through
 * getEnteredText.
 */
package ua.zalvovik.control_core.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ua.zalvovik.control_core.R;

public class SmsVerificationDialog extends DialogFragment {

    public static final String TAG = "SmsVerificationDialog";

    /**
     * No-op defaults let the buttons work even when no listener was set.
     */
    private View.OnClickListener mOkListener = v -> {
    };
    private View.OnClickListener mCancelListener = v -> {
    };
    private EditText mEditText;
    private String mPhoneNumber = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Blocks the back press and outside touches, so only the two buttons close the dialog.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View root = inflater.inflate(R.layout.dialog_sms, null, false);
        mEditText = root.findViewById(R.id.enter_code_edittext);
        TextView textView = root.findViewById(R.id.enter_code_msg);
        String text = getString(R.string.enter_sms_code, mPhoneNumber);
        // With a number set, the span covers the first place indexOf finds it in the formatted
        // message; with an empty number the plain text is shown.
        if (!TextUtils.isEmpty(mPhoneNumber)) {
            SpannableString spannableString = new SpannableString(text);
            int startIndex = text.indexOf(mPhoneNumber);
            int endIndex = startIndex + mPhoneNumber.length();
            spannableString.setSpan(new StyleSpan(Typeface.BOLD)
                    , startIndex
                    , endIndex
                    , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
        } else {
            textView.setText(text);
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setView(root)
                .create();
        View cancelBtn = root.findViewById(R.id.enter_code_cancel);
        cancelBtn.setOnClickListener(v -> {
            dialog.dismiss();
            mCancelListener.onClick(v);
        });
        final Button okBtn = root.findViewById(R.id.enter_code_confirm);
        // Dismiss runs before the listener, yet the EditText reference remains, so getEnteredText
        // still returns the code inside the listener.
        okBtn.setOnClickListener(v -> {
            dialog.dismiss();
            mOkListener.onClick(v);
        });

        // The watcher is attached on show, after the button is disabled, so OK starts disabled and
        // turns on only when the predicate first passes.
        dialog.setOnShowListener(dialog1 -> {
            okBtn.setEnabled(false);
            mEditText.addTextChangedListener(new DefaultTextWatcher(getPredicate()) {
                @Override
                public void onPredicatePassed(CharSequence charSequence) {
                    okBtn.setEnabled(true);
                }

                @Override
                public void onPredicateFailed(CharSequence charSequence) {
                    okBtn.setEnabled(false);
                }
            });
        });

        return dialog;
    }

    /**
     * A non-empty code passes; the method is public and overridable, so a subclass can impose a
     * stricter rule.
     */
    public DefaultTextWatcher.Predicate<CharSequence> getPredicate() {
        return seq -> !TextUtils.isEmpty(seq);
    }

    public SmsVerificationDialog setOnOkClickedListener(View.OnClickListener okListener) {
        this.mOkListener = okListener;
        return this;
    }


    public SmsVerificationDialog setOnCancelClickedListener(View.OnClickListener cancelListener) {
        this.mCancelListener = cancelListener;
        return this;
    }

    /**
     * Returns an empty string before the dialog's view has been created.
     */
    public String getEnteredText() {
        return mEditText != null ? mEditText.getText().toString().trim() : "";
    }

    public SmsVerificationDialog setPhoneNumber(String phone) {
        mPhoneNumber = phone;
        return this;
    }

}

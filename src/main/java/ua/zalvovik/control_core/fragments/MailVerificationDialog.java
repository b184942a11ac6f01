/*
 * Shows a non-cancelable dialog asking the user to confirm their email, with the address
 * highlighted in the message. The caller sets the address and a listener before showing it. The
 * three buttons pass the fragment to that listener so it can decide what to do next.
 */
package ua.zalvovik.control_core.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import ua.zalvovik.control_core.R;

public class MailVerificationDialog extends DialogFragment {
    public static final String TAG = "MailVerificationDialog";
    /**
     * A no-op default, so button clicks before a listener is set do nothing instead of failing.
     */
    private ClickListener mMailListener = new ClickListener.Simple();
    private String mMail = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with setCancelable(false) on the AlertDialog, so back and outside taps do not
        // close it.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_email_confirm, null, false);
        TextView description = root.findViewById(R.id.mail_confirm_msg);
        // The message is built from a string resource with the address as its format argument; an
        // empty address skips styling.
        String pattern = getString(R.string.email_confirmation_msg, mMail);
        if (!TextUtils.isEmpty(mMail)) {
            SpannableString spannableString = new SpannableString(pattern);
            int start = pattern.indexOf(mMail);
            int end = start + mMail.length();
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(root.getContext(), R.color.green_light)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            description.setText(spannableString);
        } else {
            description.setText(pattern);
        }
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setView(root).create();
        Button changeMail = root.findViewById(R.id.change_email);
        Button sendAgain = root.findViewById(R.id.send_mail_again);
        Button confirmMail = root.findViewById(R.id.refresh);
        // Only change-mail closes the dialog, and it closes before the listener runs.
        changeMail.setOnClickListener(v -> {
            dialog.dismiss();
            mMailListener.onChangeMailClicked(this);
        });
        // Send-again and refresh leave the dialog open, so the listener must dismiss it through
        // the fragment passed in.
        sendAgain.setOnClickListener(v -> mMailListener.onSendAgainClicked(this));
        confirmMail.setOnClickListener(v -> mMailListener.onRefreshClicked(this));
        return dialog;
    }

    /**
     * Must be called before the dialog is created, since the address is only read in
     * onCreateDialog.
     */
    public MailVerificationDialog setEmail(String email) {
        mMail = email;
        return this;
    }

    /**
     * Despite the name, this listener receives the events of all three buttons and replaces any
     * earlier one.
     */
    public MailVerificationDialog onChangeEmailClicked(ClickListener listener) {
        mMailListener = listener;
        return this;
    }

    public interface ClickListener {
        void onChangeMailClicked(MailVerificationDialog self);

        void onSendAgainClicked(MailVerificationDialog self);

        void onRefreshClicked(MailVerificationDialog self);

        /**
         * Empty implementation of every callback, used as the default listener.
         */
        class Simple implements ClickListener {
            @Override
            public void onChangeMailClicked(MailVerificationDialog self) {

            }

            @Override
            public void onSendAgainClicked(MailVerificationDialog self) {

            }

            @Override
            public void onRefreshClicked(MailVerificationDialog self) {

            }
        }
    }
}

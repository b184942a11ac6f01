/*
 * Builds a one-field text input dialog in code, shows it, and reports every edit, confirm and
 * cancel through a caller-supplied callback. The field sits in a frame padded on the left and
 * right. Input type, length limit, text watcher and initial text are applied only after the dialog
 * is shown. The OK button starts disabled; onTextChanged receives the dialog so the caller can
 * enable OK once the input is acceptable.
 */
package ua.garsaza.control8plus.ui;

import android.content.Context;
import android.text.InputFilter;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.user.DefaultTextWatcher;

public final class DialogUtils {

    private DialogUtils() {

    }

    public static void showEditTextDialog(Context context, String title, String initText, int inputType, int maxLength, EditTextDialogCallback callback) {
        FrameLayout frameLayout = new FrameLayout(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.dp_20);
        frameLayout.setPadding(padding, 0, padding, 0);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextInputLayout textInputLayout = new TextInputLayout(context);
        textInputLayout.setBoxBackgroundColor(ContextCompat.getColor(context, R.color.gray_bg));
        textInputLayout.setHintEnabled(false);
        textInputLayout.setErrorEnabled(false);
        TextInputEditText text = new TextInputEditText(textInputLayout.getContext());
        textInputLayout.addView(text);
        frameLayout.addView(textInputLayout);
        textInputLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // show() must come before getButton below, because AlertDialog creates its buttons only
        // when shown; before that, getButton returns null.
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.NovaAlertDialogStyleMaterial)
                .setTitle(title)
                .setView(frameLayout)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    dialog1.dismiss();
                    callback.onPositiveClicked(text.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, (dialog12, which) -> callback.onNegativeClicked(text.getText().toString()))
                .show();
        text.setInputType(inputType);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        // OK is disabled before the watcher is attached and the initial text is set. The setText
        // call below then fires onTextChanged, so the callback decides from the initial text
        // whether OK becomes enabled.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        text.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                callback.onTextChanged(dialog, s.toString());
            }
        });

        // The text is set after the LengthFilter, so an initText longer than maxLength is cut to
        // maxLength characters.
        text.setText(initText);
        text.requestFocus();
        // Selecting all lets the first keystroke replace the preset text.
        text.selectAll();
    }

    /**
     * onTextChanged fires on every edit, including the initial setText, and gets the live dialog
     * so implementations can toggle its buttons.
     */
    public interface EditTextDialogCallback {
        void onPositiveClicked(String inputText);
        void onNegativeClicked(String inputText);
        void onTextChanged(AlertDialog dialog, String newText);
    }

}

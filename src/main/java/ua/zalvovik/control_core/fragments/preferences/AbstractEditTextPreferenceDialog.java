/*
 * A base dialog for editing a text preference. It limits the text field to a single line of plain
 * text, and when the dialog closes it passes the "key" argument and the entered text to a
 * listener, with separate callbacks for confirm and dismiss. The listener field is never null,
 * because setListener swaps null for a no-op listener. onBindDialogView must run before
 * onDialogClosed, since only it captures the field.
 */
package ua.zalvovik.control_core.fragments.preferences;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

public abstract class AbstractEditTextPreferenceDialog extends EditTextPreferenceDialogFragmentCompat {

    private OnDialogClosedListener listener = new EmptyOnDialogClosedListener();
    private EditText mEditText;

    @Override
    public void onDialogClosed(boolean positiveResult) {
        String key = null;
        // If the fragment has no arguments bundle, neither callback runs; if the bundle lacks
        // "key", the callbacks receive a null key.
        if (getArguments() != null) {
            key = getArguments().getString("key");
            if (positiveResult) {
                // Both outcomes report the field's current text, so on dismiss the listener sees
                // whatever was typed, not the stored value.
                listener.onPositiveResult(key, mEditText.getText().toString());
            } else {
                listener.onNegativeResult(key, mEditText.getText().toString());
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Keeps the field so onDialogClosed and getEditText can read it after binding.
        mEditText = view.findViewById(android.R.id.edit);
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        mEditText.setMaxLines(1);
    }

    public void setListener(@Nullable OnDialogClosedListener listener) {
        if (listener == null) {
            this.listener = new EmptyOnDialogClosedListener();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the caller's listener before destruction by resetting it to the no-op one.
        setListener(null);
        super.onDestroy();
    }

    @Nullable
    public EditText getEditText() {
        // Returns null until onBindDialogView has run.
        return mEditText;
    }

    public interface OnDialogClosedListener {
        void onPositiveResult(String key, String newValue);

        void onNegativeResult(String key, String currentValue);
    }

    public static class EmptyOnDialogClosedListener implements OnDialogClosedListener {
        @Override
        public void onPositiveResult(String key, String newValue) {
            //do nothing
        }

        @Override
        public void onNegativeResult(String key, String currentValue) {
            //do nothing
        }
    }
}

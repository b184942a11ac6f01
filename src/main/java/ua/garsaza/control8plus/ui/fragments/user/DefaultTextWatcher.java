package ua.garsaza.control8plus.ui.fragments.user;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Empty {@link TextWatcher}: subclasses override only the callbacks they need.
 */
public class DefaultTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

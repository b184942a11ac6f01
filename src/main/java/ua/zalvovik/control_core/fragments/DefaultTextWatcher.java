/*
 * Adapts TextWatcher so that each text change is tested against the predicate given to the
 * constructor and routed to onPredicatePassed or onPredicateFailed. Subclasses supply only those
 * two callbacks, because the three TextWatcher methods are final.
 */
package ua.zalvovik.control_core.fragments;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;

public abstract class DefaultTextWatcher implements TextWatcher {

    /**
     * Counts characters only, so "abcdef" passes and "abcde" fails.
     */
    public static final Predicate<CharSequence> PASSWORD_PREDICATE = s -> s.length() >= 6;
    /**
     * Requires a non-empty value that fully matches the platform email pattern.
     */
    public static final Predicate<CharSequence> LOGIN_PREDICATE = s -> !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();

    private final Predicate<CharSequence> mPredicate;

    DefaultTextWatcher(Predicate<CharSequence> predicate) {
        mPredicate = predicate;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mPredicate.test(s)) {
            onPredicatePassed(s);
        } else {
            onPredicateFailed(s);
        }
    }

    public abstract void onPredicatePassed(CharSequence s);

    public abstract void onPredicateFailed(CharSequence s);

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
    }


    @FunctionalInterface
    public interface Predicate<S> {
        boolean test(S value);
    }
}

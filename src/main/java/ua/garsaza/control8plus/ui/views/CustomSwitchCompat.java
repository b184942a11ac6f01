/*
 * A SwitchCompat that tints its thumb and track green when checked and gray when unchecked, and
 * can recolour itself from a StateEnum. Each of the three constructors calls init, which sets the
 * On/Off labels, applies the default tint lists and unchecks the switch. The field initializers
 * run after the SwitchCompat constructor returns, so getContext() is already set when they resolve
 * colours. setState picks the checked state and tint lists from the state's group, alarm, armed
 * and disarmed tests, then applies the chosen lists; a state that matches no branch restores the
 * defaults and leaves the checked state unchanged.
 */
package ua.garsaza.control8plus.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.models.StateEnum;

public class CustomSwitchCompat extends SwitchCompat {

    /**
     * Checked spec comes first and unchecked second; ColorStateList uses the first matching spec,
     * so every colour array below must follow this order.
     */
    private final int[][] mStates = {
            new int[]{android.R.attr.state_checked},
            new int[]{-android.R.attr.state_checked}};
    private final ColorStateList mDefaultThumbStateList = new ColorStateList(mStates, new int[]{
            getColor(R.color.green_light),
            getColor(R.color.gray_light)});
    private final ColorStateList mDefaultTrackStateList = new ColorStateList(mStates, new int[]{
            getColor(R.color.green_light_40),
            getColor(R.color.gray_light_40)});

    public CustomSwitchCompat(@NonNull Context context) {
        super(context);
        init();
    }

    public CustomSwitchCompat(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSwitchCompat(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setTextOn("On");
        setTextOff("Off");

        setThumbTintList(mDefaultThumbStateList);
        setTrackTintList(mDefaultTrackStateList);

        setChecked(false);
    }

    public void setState(@NonNull StateEnum state) {
        ColorStateList thumbStateList = mDefaultThumbStateList, trackStateList = mDefaultTrackStateList;
        // Group states are tested before isAlarmed and isArmed, so they take this branch even if
        // those flags also hold; the checked thumb uses the state's own colour over a lighter
        // green track.
        if (state == StateEnum.GROUP_PARTLY || state == StateEnum.GROUP_I_AM_HOME) {
            setChecked(true);
            thumbStateList = new ColorStateList(mStates, new int[]{
                    getColor(state.getColor()),
                    getColor(R.color.gray_light)});
            trackStateList = new ColorStateList(mStates, new int[]{
                    getColor(R.color.green_light_20),
                    getColor(R.color.gray_light_40)});
        } else if (state.isAlarmed()) {
            setChecked(true);
            thumbStateList = new ColorStateList(mStates, new int[]{
                    getColor(R.color.red_alarm),
                    getColor(R.color.gray_light)});
            trackStateList = new ColorStateList(mStates, new int[]{
                    getColor(R.color.red_alarm_40),
                    getColor(R.color.gray_light_40)});
        } else if (state.isArmed()) {
            setChecked(true);
        } else if (state.isDisarmed()) {
            setChecked(false);
        }
        setThumbTintList(thumbStateList);
        setTrackTintList(trackStateList);
    }

    /**
     * Resolves the resource through ContextCompat against this view's context, so it works on all
     * API levels.
     */
    private int getColor(@ColorRes int resId) {
        return ContextCompat.getColor(getContext(), resId);
    }

}

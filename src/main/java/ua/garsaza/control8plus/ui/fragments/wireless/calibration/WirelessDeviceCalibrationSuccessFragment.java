/*
 * Shows the success screen after a calibration stage, with the title and hint chosen from device
 * type, stage and a numeric result code. `onViewCreated` caches the title, subtitle and button
 * views and draws the step indicators. `onResume` fills in the texts and binds the button, relying
 * on those cached views. The button posts a `calibration_result` bundle to the parent fragment
 * manager and then removes this fragment.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceCalibrationSuccessFragment extends NovaFragment {
    private static final String DEVICE_KEY = "DEVICE_KEY";
    private static final String RESULT_KEY = "RESULT_KEY";
    private static final String STAGE_KEY = "STAGE_KEY";

    private WirelessDevice mDevice;
    /**
     * Result code of the stage. Codes 1–4 get their own texts and anything else gets the default
     * ones; it is 0 when the arguments lack it.
     */
    private int mResult;
    private int mStage;

    private TextView titleView;
    private TextView subtitleView;
    private Button nextBtn;

    /**
     * Shortcut for stage 1 with result -1. With that code an X_SHIFT_PLUS gets `succeeded_title`
     * and `succeeded_hint`, and the button reads finish.
     */
    static WirelessDeviceCalibrationSuccessFragment getInstance(WirelessDevice device)  {
        return getInstance(device, 1, -1);
    }

    static WirelessDeviceCalibrationSuccessFragment getInstance(WirelessDevice device, int stage, int result)  {
        WirelessDeviceCalibrationSuccessFragment fragment = new WirelessDeviceCalibrationSuccessFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DEVICE_KEY, device);
        bundle.putInt(STAGE_KEY, stage);
        bundle.putInt(RESULT_KEY, result);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDevice = (WirelessDevice) arguments.getSerializable(DEVICE_KEY);
            mResult = arguments.getInt(RESULT_KEY);
            // Without the key the stage reads as 0, which the text choices treat like any stage
            // other than 1.
            mStage = arguments.getInt(STAGE_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_calibration_success,
                container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The success picture is tinted with the device's own colour.
        final CalibrateView image = view.findViewById(R.id.wireless_photo);
        image.setMode(CalibrateView.Mode.SUCCESS);
        image.setColor(mDevice.getColor());

        titleView = view.findViewById(R.id.calibrate_title);
        subtitleView = view.findViewById(R.id.calibrate_make_sure_details);

        nextBtn = view.findViewById(R.id.wireless_calibrate_btn);

        View stepsLayout = view.findViewById(R.id.steps_layout);
        // Same indicator rule as the instruction screen: hidden for X_SHIFT, and for X_SHIFT_PLUS
        // the second indicator is grey only at stage 1.
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            stepsLayout.setVisibility(View.GONE);
        } else if (mDevice.getType() == WirelessDevice.Type.X_SHIFT_PLUS) {
            stepsLayout.setVisibility(View.VISIBLE);
            View stepFirst = stepsLayout.findViewById(R.id.calibrate_step_1_indicator);
            stepFirst.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.green_light));
            View stepSecond = stepsLayout.findViewById(R.id.calibrate_step_2_indicator);
            int colorRes = (mStage == 1) ? R.color.grey_indicator : R.color.green_light;
            stepSecond.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
            TextView stageDescription = stepsLayout.findViewById(R.id.calibrate_step_description);
            stageDescription.setText(mStage == 1 ? R.string.stage_1_description : R.string.stage_2_description);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }
        updateUi();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    private void updateUi() {
        // Runs from `onResume`, after `onViewCreated` has cached the views it writes to.
        titleView.setText(getTitle());
        subtitleView.setText(getSubtitle());
        updateButtons();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }
    }

    private void updateToolbar(@NonNull FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView title = toolbar.findViewById(R.id.toolbar_subtitle);
        title.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

    /**
     * An X_SHIFT, or any stage other than 1, always gets `succeeded_title_2`. Otherwise results
     * 1–3 give `succeeded_title_1`, while result 4 and every other code give `succeeded_title`
     * through the shared default label.
     */
    private @StringRes int getTitle() {
        int result;
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT || mStage != 1) {
            result = R.string.wireless_calibrate_succeeded_title_2;
        } else {
            switch (mResult) {
                default:
                case 4:
                    result = R.string.wireless_calibrate_succeeded_title;
                    break;
                case 1:
                case 2:
                case 3:
                    result =  R.string.wireless_calibrate_succeeded_title_1;
                    break;
            }
        }
        return result;
    }

    private String getSubtitle() {
        @StringRes int res;
        // At stage 1 on a non-X_SHIFT, each of results 1 and 2 has its own hint and result 3 has
        // none. For example, stage 1 with result 2 shows `succeeded_hint_2`.
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT || mStage != 1) {
            res = R.string.calibration_important_disclaimer;
        } else {
            switch (mResult) {
                case 1:
                    res = R.string.wireless_calibrate_succeeded_hint_1;
                    break;
                case 2:
                    res = R.string.wireless_calibrate_succeeded_hint_2;
                    break;
                case 3:
                    // -1 marks "no hint" so that no invalid resource id is passed to `getString`;
                    // the subtitle then becomes an empty string.
                    res = -1;
                    break;
                default:
                    res = R.string.wireless_calibrate_succeeded_hint;
                    break;
            }
        }
        // Converts the chosen resource to text here because `subtitleView.setText` receives a
        // string.
        return (res == -1) ? "" : getString(res);
    }

    private void updateButtons() {
        // Builds a fresh result bundle on each resume. It always reports success and no retry, and
        // the click listener captures this exact bundle.
        final Bundle result = new Bundle();
        result.putInt("stage_key", mStage);
        result.putBoolean("successful_key", true);
        result.putBoolean("retry_key", false);
        // Only result 3 at stage 1 shows "next" with `later_key` false, which leaves the flow open
        // for stage 2. Every other combination, regardless of device type, shows "finish" with
        // `later_key` true.
        switch (mResult) {
            case 3: {
                if (mStage == 1) {
                    nextBtn.setText(R.string.next);
                    result.putBoolean("later_key", false);
                } else {
                    nextBtn.setText(R.string.finish);
                    result.putBoolean("later_key", true);
                }
                break;
            }
            default: {
                nextBtn.setText(R.string.finish);
                result.putBoolean("later_key", true);
                break;
            }
        }
        nextBtn.setOnClickListener(v -> setResultAndClose(result));
    }

    private void setResultAndClose(@NonNull Bundle result) {
        // Posts the result before removing the fragment, so a listener registered on the parent
        // manager under `calibration_result` receives it.
        getParentFragmentManager().setFragmentResult("calibration_result", result);
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }

}

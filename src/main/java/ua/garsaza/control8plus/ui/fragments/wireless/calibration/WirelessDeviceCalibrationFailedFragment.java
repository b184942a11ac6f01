/*
 * Shows the screen for a failed wireless device calibration and hands the user's choice back as a
 * fragment result. The device, stage and result code arrive in the arguments Bundle and are read
 * once in onCreate. onViewCreated binds the views and both buttons, and onResume fills in the
 * title and details text. Retry and Done each post a Bundle under the calibration fragment's
 * CALIBRATION_RESULT_KEY, with SUCCESSFUL_KEY false, and remove this fragment. The parent then
 * either reopens a calibration stage or pops its back stack.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceCalibrationFailedFragment extends NovaFragment {

    /**
     * Argument key for the serialized device. The calibration fragment defines a key with the same
     * text for its own arguments.
     */
    private static final String DEVICE_KEY = "DEVICE_KEY";

    private static final String RESULT_KEY = "RESULT_KEY";
    private WirelessDevice mDevice;

    /**
     * Failure code from the arguments. It picks the title and details text and decides which stage
     * Retry restarts. The short factory stores -1 here.
     */
    private int mResult;
    
    private TextView subtitleView;
    private TextView titleView;
    
    /**
     * Stage that failed, 1 or 2 from the callers, echoed back in the result Bundle.
     */
    private int mStage;

    private TextView retryBtn;
    private View doneBtn;

    /**
     * Uses stage 1 and result -1. Because -1 matches no case in getTitle or getSubtitle, the
     * generic failure text is shown.
     */
    static WirelessDeviceCalibrationFailedFragment getInstance(WirelessDevice device) {
        return getInstance(device, 1, -1);
    }

    /**
     * The stage goes under the calibration fragment's STAGE_KEY, so the same key name is used for
     * arguments here and in the result Bundles.
     */
    static WirelessDeviceCalibrationFailedFragment getInstance(WirelessDevice device, int stage, int result) {
        WirelessDeviceCalibrationFailedFragment fragment = new WirelessDeviceCalibrationFailedFragment();
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_KEY, device);
        args.putInt(WirelessDeviceCalibrationFragment.STAGE_KEY, stage);
        args.putInt(RESULT_KEY, result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If there are no arguments, mDevice stays null, and onViewCreated dereferences it.
        // Instances must therefore come from getInstance.
        Bundle args = getArguments();
        if (args != null) {
            mDevice = (WirelessDevice) args.getSerializable(DEVICE_KEY);
            mResult = args.getInt(RESULT_KEY);
            mStage = args.getInt(WirelessDeviceCalibrationFragment.STAGE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_calibration_failed, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        CalibrateView photo = view.findViewById(R.id.wireless_photo);
        photo.setMode(CalibrateView.Mode.FAILED);
        photo.setColor(mDevice.getColor());

        retryBtn = view.findViewById(R.id.calibrate_retry);
        // Adds the underline flag to the existing paint flags, so Retry is drawn as a link instead
        // of a button.
        retryBtn.setPaintFlags(retryBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        retryBtn.setOnClickListener(__ -> {
            Bundle result = new Bundle();
            // Result 12 always restarts from stage 1. For example, mStage 2 with mResult 12 sends
            // stage 1, and any other code resends mStage.
            result.putInt(WirelessDeviceCalibrationFragment.STAGE_KEY, mResult == 12 ? 1 : mStage);
            result.putBoolean(WirelessDeviceCalibrationFragment.SUCCESSFUL_KEY, false);
            result.putBoolean(WirelessDeviceCalibrationFragment.LATER_KEY, false);
            result.putBoolean(WirelessDeviceCalibrationFragment.RETRY_KEY, true);
            // Removing this fragment and posting RETRY_KEY true lets the parent open that stage
            // again in its place.
            getParentFragmentManager().beginTransaction().remove(this).commit();
            getParentFragmentManager().setFragmentResult(WirelessDeviceCalibrationFragment.CALIBRATION_RESULT_KEY, result);
        });

        doneBtn = view.findViewById(R.id.wireless_calibrate_btn);
        // Done reports LATER_KEY true and RETRY_KEY false. For a failure, the parent listener then
        // pops its back stack.
        doneBtn.setOnClickListener(__ -> {
            Bundle result = new Bundle();
            result.putInt(WirelessDeviceCalibrationFragment.STAGE_KEY, mStage);
            result.putBoolean(WirelessDeviceCalibrationFragment.SUCCESSFUL_KEY, false);
            result.putBoolean(WirelessDeviceCalibrationFragment.LATER_KEY, true);
            result.putBoolean(WirelessDeviceCalibrationFragment.RETRY_KEY, false);
            getParentFragmentManager().setFragmentResult(WirelessDeviceCalibrationFragment.CALIBRATION_RESULT_KEY, result);
            getParentFragmentManager().beginTransaction().remove(this).commit();
        });

        titleView = view.findViewById(R.id.calibrate_title);
        
        subtitleView = view.findViewById(R.id.calibrate_failed_details);

        // Only X_SHIFT_PLUS shows the two-step progress row. Other types that are not X_SHIFT keep
        // the layout's own visibility.
        View stepsLayout = view.findViewById(R.id.steps_layout);
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            stepsLayout.setVisibility(View.GONE);
        } else if (mDevice.getType() == WirelessDevice.Type.X_SHIFT_PLUS) {
            stepsLayout.setVisibility(View.VISIBLE);
            stepsLayout.findViewById(R.id.calibrate_step_1_indicator).setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.green_light));
            View step2 = stepsLayout.findViewById(R.id.calibrate_step_2_indicator);
            // Step 1 is always green. Step 2 is grey while stage 1 failed and green once stage 2
            // was reached.
            step2.setBackgroundColor(mStage == 1 ? ContextCompat.getColor(view.getContext(), R.color.grey_indicator)
                    : ContextCompat.getColor(view.getContext(), R.color.green_light));
            TextView description = stepsLayout.findViewById(R.id.calibrate_step_description);
            description.setText(mStage == 1 ? R.string.stage_1_description : R.string.stage_2_description);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        if (activity != null) {
            updateToolbar(activity);
        }
        // titleView and subtitleView are bound in onViewCreated, which runs before onResume, so
        // they are set by the time updateUi runs.
        updateUi();
    }
    
    private void updateUi() {
        titleView.setText(getTitle());
        subtitleView.setText(getSubtitle());
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }
    
    @Override
    public void onDestroyView() {
        // When this view is destroyed, the parent fragment's options menu is made visible again.
        super.onDestroyView();
        
        Fragment parentFragment = getParentFragment();
        
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }
    }
    
    private void updateToolbar(@NonNull FragmentActivity activity) {
        // Shows the activity's shared toolbar and sets its subtitle from the device.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView subTitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subTitle.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

    private int getTitle() {
        // X_SHIFT always gets the generic title. Other types map codes 0 and 4 to 12 to their own
        // strings, and any other code falls through to the generic title.
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            return R.string.wireless_calibrate_failed_title;
        } else {
            switch (mResult){
                case 0:
                    return R.string.wireless_calibrate_failed_title_0;
                case 4:
                    return R.string.wireless_calibrate_failed_title_4;
                case 5:
                    return R.string.wireless_calibrate_failed_title_5;
                case 6:
                    return R.string.wireless_calibrate_failed_title_6;
                case 7:
                    return R.string.wireless_calibrate_failed_title_7;
                case 8:
                    return R.string.wireless_calibrate_failed_title_8;
                case 9:
                    return R.string.wireless_calibrate_failed_title_9;
                case 10:
                    return R.string.wireless_calibrate_failed_title_10;
                case 11:
                    return R.string.wireless_calibrate_failed_title_11;
                case 12:
                    return R.string.wireless_calibrate_failed_title_12;
            }
        }
        return R.string.wireless_calibrate_failed_title;
    }

    private int getSubtitle() {
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            return R.string.wireless_calibrate_failed_hint;
        } else {
            // Codes 4 and 5 share one hint. Unlisted codes, such as 1 to 3 or -1, reach the
            // generic hint below.
            switch (mResult){
                case 0:
                    return R.string.wireless_calibrate_failed_hint_0;
                case 4:
                case 5:
                    return R.string.wireless_calibrate_failed_hint_4;
                case 6:
                    return R.string.wireless_calibrate_failed_hint_6;
                case 7:
                    return R.string.wireless_calibrate_failed_hint_7;
                case 8:
                    return R.string.wireless_calibrate_failed_hint_8;
                case 9:
                    return R.string.wireless_calibrate_failed_hint_9;
                case 10:
                    return R.string.wireless_calibrate_failed_hint_10;
                case 11:
                    return R.string.wireless_calibrate_failed_hint_11;
                case 12:
                    return R.string.wireless_calibrate_failed_hint_12;
            }
        }
        return R.string.wireless_calibrate_failed_hint;
    }
}

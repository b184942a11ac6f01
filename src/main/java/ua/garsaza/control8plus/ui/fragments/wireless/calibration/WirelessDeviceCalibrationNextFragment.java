/*
 * Shows the instruction screen for one calibration stage of a wireless device and starts the
 * measurement when the user taps the calibrate button. `getInstance` packs the device and stage
 * into the arguments, and `onCreate` reads them back. `onViewCreated` then uses them to pick the
 * step indicators, picture and hint texts, and `onResume` puts the device title in the activity
 * toolbar. The device argument must be supplied, because `onViewCreated` and `onResume`
 * dereference `mDevice` without a null check.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class WirelessDeviceCalibrationNextFragment extends NovaFragment {
    /**
     * Argument keys; they only have to match between `getInstance` and `onCreate` of this class.
     */
    private static final String DEVICE_KEY = "DEVICE_KEY";
    private static final String STAGE_KEY = "STAGE_KEY";

    private WirelessDevice mDevice;
    /**
     * Calibration stage, 1 or 2, that this screen describes; anything other than 2 is laid out
     * like stage 1.
     */
    private int mCurrentStage;

    /**
     * Builds the fragment with its device and stage in the arguments bundle, so both survive the
     * fragment being recreated by the framework.
     */
    static WirelessDeviceCalibrationNextFragment getInstance(WirelessDevice device, int currentStage)  {
        WirelessDeviceCalibrationNextFragment fragment = new WirelessDeviceCalibrationNextFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DEVICE_KEY, device);
        bundle.putInt(STAGE_KEY, currentStage);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mDevice = (WirelessDevice) arguments.getSerializable(DEVICE_KEY);
            // Falls back to stage 1 when no stage was stored.
            mCurrentStage = arguments.getInt(STAGE_KEY, 1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_calibration_next_step_1,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View stepsLayout = view.findViewById(R.id.steps_layout);

        // An X_SHIFT has a single stage, so the step indicator is hidden. An X_SHIFT_PLUS shows
        // two indicators: the first is always green, and the second stays grey at stage 1 and
        // turns green once stage 2 is reached. Other device types keep the layout as inflated.
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            stepsLayout.setVisibility(View.GONE);
        } else if (mDevice.getType() == WirelessDevice.Type.X_SHIFT_PLUS) {
            stepsLayout.setVisibility(View.VISIBLE);
            View stepFirst = stepsLayout.findViewById(R.id.calibrate_step_1_indicator);
            stepFirst.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.green_light));
            View stepSecond = stepsLayout.findViewById(R.id.calibrate_step_2_indicator);
            int colorRes = (mCurrentStage == 1) ? R.color.grey_indicator : R.color.green_light;
            stepSecond.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
            TextView stageDescription = stepsLayout.findViewById(R.id.calibrate_step_description);
            stageDescription.setText(mCurrentStage == 1 ? R.string.stage_1_description : R.string.stage_2_description);
        }

        // Adds the in-progress screen on top of this one in `calibrate_layout` rather than
        // replacing it, so this fragment stays underneath with the same device and stage.
        view.findViewById(R.id.wireless_calibrate_btn).setOnClickListener(v -> {
            WirelessDeviceCalibrationInProgressFragment fragment = WirelessDeviceCalibrationInProgressFragment.getInstance(mDevice, mCurrentStage);
            getParentFragmentManager()
                    .beginTransaction()
                    .add(R.id.calibrate_layout, fragment)
                    .commit();
        });
        TextView hintTV = view.findViewById(R.id.calibrate_hint);
        TextView hint2TV = view.findViewById(R.id.calibrate_make_sure_details);
        ImageView wirelessPhoto = view.findViewById(R.id.wireless_photo);
        TextView calibrateLater = view.findViewById(R.id.calibrate_later);
        // Stage 2 asks for the open, ventilation position and offers an underlined "calibrate
        // later" link. That link leaves the flow through the activity's back handling. Stage 1
        // asks for a closed window or door and hides the link.
        if (mCurrentStage == 2) {
            wirelessPhoto.setImageResource(R.drawable.ic_door_open);
            hintTV.setText(R.string.set_window_door_ventilation_mode);
            hint2TV.setText(R.string.wireless_calibrate_hint_2);
            calibrateLater.setVisibility(View.VISIBLE);
            calibrateLater.setPaintFlags(calibrateLater.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            calibrateLater.setOnClickListener(v -> getActivity().onBackPressed());
        } else {
            calibrateLater.setVisibility(View.GONE);
            wirelessPhoto.setImageResource(R.drawable.ic_door_closed);
            hintTV.setText(R.string.close_window_or_door);
            hint2TV.setText(R.string.wireless_calibrate_hint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The toolbar title is refreshed on every resume, not only at creation, so it is
            // restored when the screen comes back into view.
            updateToolbar(activity);
        }
        updateUi();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Makes the parent fragment's options menu visible again when this screen's view goes
        // away.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }
    }

    private void updateToolbar(@NonNull FragmentActivity activity) {
        // Assumes the activity layout holds `main_toolbar` with a `toolbar_subtitle` child; it
        // shows the toolbar and puts the device title there.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView title = toolbar.findViewById(R.id.toolbar_subtitle);
        title.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

    private void updateUi() {
    }
}

/*
 * Runs the calibration flow for one wireless device: an intro screen, then stage fragments added
 * on top as children. onViewCreated sets the texts for the device type and the info panel toggle.
 * It also registers a listener for child results under CALIBRATION_RESULT_KEY. Each result Bundle
 * carries stage, success, later and retry flags, which decide whether to open a stage fragment
 * again or pop this screen off the parent back stack. X_SHIFT devices stop after stage 1, and
 * other types go on to stage 2 after a successful stage 1.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceCalibrationFragment extends NovaFragment {

    private static final String DEVICE_KEY = "DEVICE_KEY";

    private WirelessDevice mDevice;
    
    private View moreInfo;
    private View closeMoreInfo;

    /**
     * Keys shared with the child fragments. They post a Bundle under CALIBRATION_RESULT_KEY, using
     * the other four keys for its fields.
     */
    public static final String CALIBRATION_RESULT_KEY = "calibration_result";
    public static final String STAGE_KEY = "stage_key";
    public static final String SUCCESSFUL_KEY = "successful_key";
    public static final String LATER_KEY = "later_key";
    public static final String RETRY_KEY = "retry_key";

    public static WirelessDeviceCalibrationFragment getInstance(WirelessDevice device) {
        WirelessDeviceCalibrationFragment fragment = new WirelessDeviceCalibrationFragment();
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_KEY, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDevice = (WirelessDevice) args.getSerializable(DEVICE_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_calibration, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        CalibrateView photo = view.findViewById(R.id.wireless_photo);
        photo.setColor(mDevice.getColor());

        TextView title = view.findViewById(R.id.calibrate_title);
        TextView more = view.findViewById(R.id.calibrate_more);

        more.setPaintFlags(more.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // The underlined "more" link opens the info panel, and closeMoreInfo hides it again.
        more.setOnClickListener(__ -> showMoreInfo(true));
        moreInfo = view.findViewById(R.id.more_info_layout);
        TextView moreInfoText = moreInfo.findViewById(R.id.more_info_text);
        closeMoreInfo = view.findViewById(R.id.close_more);
        closeMoreInfo.setOnClickListener(__ -> showMoreInfo(false));
        View nextBtn = view.findViewById(R.id.wireless_next_btn);
        
        // Only the two known types set a title. Any other type keeps the layout's title and gets
        // empty info text.
        switch (mDevice.getType()) {
            case X_SHIFT:
                title.setText(R.string.calibration_title);
                moreInfoText.setText(R.string.wireless_calibrate_more_x_shift);
                break;
                
            case X_SHIFT_PLUS:
                title.setText(R.string.calibration_title_x_shift_p);
                moreInfoText.setText(R.string.wireless_calibrate_more_x_shift_plus);
                break;
                
            default:
                moreInfoText.setText("");
                break;
        }
        
        // Next closes the info panel first, then starts stage 1.
        nextBtn.setOnClickListener(__ -> {
            showMoreInfo(false);
            openNextFragment(1);
        });

        // The listener is bound to this fragment's lifecycle and registered on the child manager.
        // Results posted by children to their parent manager arrive here.
        getChildFragmentManager().setFragmentResultListener(CALIBRATION_RESULT_KEY, this, (requestKey, result) -> {
            if (requestKey.equals(CALIBRATION_RESULT_KEY)) {
                // Missing fields default to stage 1, success true, later false and retry false. An
                // empty Bundle therefore counts as a successful stage 1.
                int stage = result.getInt(STAGE_KEY, 1);
                boolean successful = result.getBoolean(SUCCESSFUL_KEY, true);
                boolean later = result.getBoolean(LATER_KEY, false);
                boolean retry = result.getBoolean(RETRY_KEY, false);
                // After success, stage 1 ends the flow for X_SHIFT or when later is set, and
                // otherwise opens stage 2. Stage 2 always ends it. Other stage values do nothing.
                if (successful) {
                    if (stage == 1) {
                        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT || later) {
                            getParentFragmentManager().popBackStack();
                        } else {
                            openNextFragment(2);
                        }
                    } else if (stage == 2) {
                        getParentFragmentManager().popBackStack();
                    }
                } else {
                    // After failure, retry reopens the same stage and anything else pops this
                    // screen. For example, stage 2 with retry true opens stage 2 again.
                    if (stage == 1) {
                        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
                            if (retry) {
                                openNextFragment(1);
                            } else {
                                getParentFragmentManager().popBackStack();
                            }
                        } else {
                            if (retry) {
                                openNextFragment(stage);
                            } else {
                                getParentFragmentManager().popBackStack();
                            }
                        }
                    } else if (stage == 2) {
                        if (retry) {
                            openNextFragment(stage);
                        } else {
                            getParentFragmentManager().popBackStack();
                        }
                    }
                }
            }
        });
    }

    /**
     * The stage fragment is added, not replaced, into calibrate_layout, so it is drawn over this
     * screen's views while this fragment stays alive beneath it.
     */
    private void openNextFragment(int stage) {
        WirelessDeviceCalibrationNextFragment calibrationNextFragment =
                WirelessDeviceCalibrationNextFragment.getInstance(mDevice, stage);
        getChildFragmentManager().beginTransaction().add(R.id.calibrate_layout, calibrationNextFragment).commit();
    }

    /**
     * The panel and its close button are always shown or hidden together.
     */
    private void showMoreInfo(boolean show) {
        moreInfo.setVisibility(show ? View.VISIBLE : View.GONE);
        closeMoreInfo.setVisibility(show ? View.VISIBLE : View.GONE);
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
        // Shows the activity's shared toolbar and puts the device title from WirelessUiUtils into
        // its subtitle.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView subTitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subTitle.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }
    
    private void updateUi() {

    }
}

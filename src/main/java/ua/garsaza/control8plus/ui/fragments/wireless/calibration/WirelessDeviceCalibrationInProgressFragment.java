/*
 * Shows a wireless device's calibration while it runs. On creation it subscribes to a
 * calibration-result action and starts a calibration task, then waits for a message that matches
 * the device. The message listener stores the result code and posts updateUi to the main looper.
 * Once the fragment is resumed, updateUi replaces this fragment inside the parent's
 * calibrate_layout with a success or a failed fragment. X_SHIFT devices use a single-step task and
 * WR_CALIBRATED; other types use a staged task and WR_CALIBRATED_PLUS, taking the stage from the
 * arguments.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceCalibrationInProgressFragment extends NovaFragment {
    
    private static final String DEVICE_KEY = "DEVICE_KEY";
    private static final String STAGE_KEY = "STAGE_KEY";
    private WirelessDevice mDevice;
    private long mTransactionId;
    /**
     * Stage defaults to 1 when the arguments carry no stage value; only stages 1 and 2 lead to a
     * result screen in updateUi.
     */
    private int mCurrentStage = 1;

    private MessageReceivedListener mMessageReceivedListener;
    
    /**
     * -1 marks that no matching result message has arrived yet, and updateUi returns early while
     * it holds.
     */
    private int mResult = -1;

    /**
     * Packs the device, serialized, and the stage into the argument bundle so that onCreate reads
     * them from the arguments rather than from constructor fields.
     */
    static WirelessDeviceCalibrationInProgressFragment getInstance(WirelessDevice device, int stage) {
        WirelessDeviceCalibrationInProgressFragment fragment = new WirelessDeviceCalibrationInProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_KEY, device);
        args.putInt(STAGE_KEY, stage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDevice = (WirelessDevice) args.getSerializable(DEVICE_KEY);
            mCurrentStage = args.getInt(STAGE_KEY, 1);
        }

        mMessageReceivedListener = new MessageReceivedListener();
        
        // The listener is added before execute, so it is already in place when the reply for this
        // transaction comes back.
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            TransactionManager.INSTANCE.addListener(Action.WR_CALIBRATED, mMessageReceivedListener);

            CalibrateWirelessDeviceTask task = new CalibrateWirelessDeviceTask(mDevice.getId());
            // The success callback only records the transaction id; the calibration outcome
            // arrives later through MessageReceivedListener.
            task.setSuccessfulListener((task1, transactionId) -> mTransactionId = transactionId).setFailedListener(task1 -> {
                Toast.makeText(NovaApp.getContext(), task1.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();
                // After a failure the toast is always shown, but the back stack is popped only
                // while the fragment is resumed.
                if (isResumed()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }).execute();
        } else {
            TransactionManager.INSTANCE.addListener(Action.WR_CALIBRATED_PLUS, mMessageReceivedListener);

            // The staged task also receives DataManager's current device and the stage read from
            // the arguments.
            CalibrateWirelessDevicePTask task = new CalibrateWirelessDevicePTask(DataManager.INSTANCE.getDevice(), mDevice.getId(), mCurrentStage);
            task.setSuccessfulListener((task1, transactionId) -> mTransactionId = transactionId).setFailedListener(task1 -> {
                Toast.makeText(NovaApp.getContext(), task1.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();
                if (isResumed()) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }).execute();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_calibration_progress, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Button doneBtn = view.findViewById(R.id.wireless_calibrate_btn);
        // The done button is enabled only for X_SHIFT; for every other type it stays disabled.
        doneBtn.setEnabled(mDevice.getType() == WirelessDevice.Type.X_SHIFT);
        CalibrateView photo = view.findViewById(R.id.wireless_photo);
        photo.setColor(mDevice.getColor());
        photo.setMode(CalibrateView.Mode.IN_PROGRESS);

        doneBtn.setOnClickListener(__ -> getActivity().getSupportFragmentManager().popBackStack());

        View stepsLayout = view.findViewById(R.id.steps_layout);
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            stepsLayout.setVisibility(View.GONE);
        } else if (mDevice.getType() == WirelessDevice.Type.X_SHIFT_PLUS) {
            stepsLayout.setVisibility(View.VISIBLE);
            // Step 1 is always shown green, while step 2 is grey during stage 1 and green for any
            // other stage.
            stepsLayout.findViewById(R.id.calibrate_step_1_indicator).setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.green_light));
            View step2 = stepsLayout.findViewById(R.id.calibrate_step_2_indicator);
            step2.setBackgroundColor(mCurrentStage == 1 ? ContextCompat.getColor(view.getContext(), R.color.grey_indicator)
                    : ContextCompat.getColor(view.getContext(), R.color.green_light));
            TextView description = stepsLayout.findViewById(R.id.calibrate_step_description);
            description.setText(mCurrentStage == 1 ? R.string.stage_1_description : R.string.stage_2_description);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();

        if (activity != null) {
            updateToolbar(activity);
        }
        // Running updateUi here applies a result that arrived while the fragment was paused,
        // because the posted callback skips updateUi unless the fragment is resumed.
        updateUi();
    }
    
    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }
    
    private void updateUi() {
        if (mResult == -1) {
            return;
        }
        NovaFragment controlFragment = null;
        if (mDevice.getType() == WirelessDevice.Type.X_SHIFT) {
            // For X_SHIFT, 65535 is the only failure code and any other value counts as success.
            // For example, a result of 0 opens the success fragment.
            if (mResult == 65535) {
                controlFragment = WirelessDeviceCalibrationFailedFragment.getInstance(mDevice);
            } else {
                controlFragment = WirelessDeviceCalibrationSuccessFragment.getInstance(mDevice);
            }
        } else if (mDevice.getType() == WirelessDevice.Type.X_SHIFT_PLUS) {
            // Stage 1 succeeds on results 1, 2 or 3, while stage 2 succeeds only on 3. For
            // example, result 2 in stage 2 opens the failed fragment with stage 2 and code 2. Any
            // other stage leaves controlFragment null, so the screen stays as it is.
            if (mCurrentStage == 1) {
                if (mResult == 1
                        || mResult == 2
                        || mResult == 3) {
                    controlFragment = WirelessDeviceCalibrationSuccessFragment.getInstance(mDevice, mCurrentStage, mResult);
                } else {
                    controlFragment = WirelessDeviceCalibrationFailedFragment.getInstance(mDevice, mCurrentStage, mResult);
                }
            } else if (mCurrentStage == 2) {
                if (mResult == 3) {
                    controlFragment = WirelessDeviceCalibrationSuccessFragment.getInstance(mDevice, mCurrentStage, mResult);
                } else {
                    controlFragment = WirelessDeviceCalibrationFailedFragment.getInstance(mDevice, mCurrentStage, mResult);
                }
            }
        }
        // The add and the remove share one transaction, so the result screen takes this fragment's
        // place in a single commit.
        if (controlFragment != null) {
            getParentFragmentManager()
                    .beginTransaction()
                    .add(R.id.calibrate_layout, controlFragment)
                    .remove(this)
                    .commit();
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // When this view goes away, the parent fragment's options menu is made visible again.
        Fragment parentFragment = getParentFragment();
        
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both actions are removed whichever one onCreate added, so this cleanup is the same for
        // either device type.
        TransactionManager.INSTANCE.removeListener(Action.WR_CALIBRATED, mMessageReceivedListener);
        TransactionManager.INSTANCE.removeListener(Action.WR_CALIBRATED_PLUS, mMessageReceivedListener);
    }
    
    private void updateToolbar(@NonNull FragmentActivity activity) {
        // Shows the main toolbar and sets its subtitle to WirelessUiUtils' title for this device.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView subTitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subTitle.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }
    
    /**
     * Handles both calibration actions. It only stores mResult and then posts the screen change to
     * the main looper instead of touching views directly.
     */
    private class MessageReceivedListener implements TransactionManager.OnMessageReceivedListener {
        
        @Override
        public void onMessageReceived(Action action, long txId, JSONArray data) {
            if (action == Action.WR_CALIBRATED) {
                // A WR_CALIBRATED payload must have exactly three entries, with the device id
                // first and the result code second. For example, [id, 65535, x] leads to the
                // failed screen.
                if (data.length() == 3 && data.optInt(0) == mDevice.getId()) {

                    mResult = data.optInt(1);
                    
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // When the fragment is not resumed, the stored result is applied later by
                        // onResume.
                        if (isResumed()) {
                            updateUi();
                        }
                    });
                }

            } else {
                // The staged payload needs at least three entries: device id, stage and result,
                // plus an optional fourth value that defaults to -1. Only the result goes into a
                // field; updateUi still uses the stage from the arguments.
                if (data.length() >= 3 && data.optInt(0) == mDevice.getId()) {

                    int stage = data.optInt(1);
                    mResult = data.optInt(2);
                    int restSeconds = data.optInt(3, -1);

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        if (isResumed()) {
                            updateUi();
                        }
                    });
                }
            }
        }
    }
}

/*
 * Runs the screen that activates one wireless device, named by its id and serial, and shows the
 * progress. onViewCreated registers a WR_ACTIVATED listener and calls doAdd, which sends an
 * ActivateWirelessDeviceTask. On success, startCountdown runs a timer for the delay the task
 * returned and stores its command id. A message whose transaction id matches that command id ends
 * in success; if the timer runs out first, activation has failed. The State enum decides what
 * updateUi draws, and cancelling or leaving mid-activation sends a StopWirelessDeviceTask.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.activation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceActivationFragment extends NovaFragment implements View.OnClickListener {
    /**
     * Bundle keys that getInstance writes and onCreate reads back.
     */
    private static final String DEVICE_ID = "DEVICE_ID",
            DEVICE_TITLE = "DEVICE_TITLE",
            DEVICE_SERIAL = "DEVICE_SERIAL", DEVICE_TYPE = "DEVICE_TYPE",
            DEVICE_COLOR = "DEVICE_COLOR";

    /**
     * Circular countdown shown behind mProgressBar; each activation sets its maximum from the
     * delay the task returned.
     */
    private CountDownDrawable countDownDrawable;

    private WirelessDevice.Type mType;
    private WirelessDevice.Color mColor;

    private String mTitle;
    private String mSerial;
    private TextView mSerialTextView;
    private TextView mModelType;

    private TextView mProgressButton;

    private int mDeviceId;
    private ImageView mImage;
    private TextView mWhatToDoText;
    private TextView mProgressBar;
    private TextView mStatusTextView;
    private View mExpandedFailedInfo;
    private ImageView mExpandFailedButton;
    private TextView mRetryButton;
    /**
     * Selects the branch updateUi renders: PREPARING from onCreate and retry, IN_PROGRESS once the
     * countdown starts, then RESULTED_SUCCESS or RESULTED_FAILED.
     */
    private State mState;
    private TransactionManager.OnMessageReceivedListener mSocketListener;

    /**
     * Command id of the pending activation, or -1 when none is pending; incoming WR_ACTIVATED
     * messages are matched against it.
     */
    private long mTransactionId = -1L;

    /**
     * Non-null only while a countdown runs; doAdd checks it so a second request isn't sent during
     * a running activation.
     */
    private CountDownTimer mTimer = null;
    private LoadingDialog mLoadingDialog;

    private enum State {
        PREPARING, IN_PROGRESS, RESULTED_FAILED, RESULTED_SUCCESS,
    }

    public WirelessDeviceActivationFragment() {
        super();
    }

    public static WirelessDeviceActivationFragment getInstance(int deviceId, String wirelessDeviceTitle,
                                                               WirelessDevice.Type type, WirelessDevice.Color color, String serial) {
        WirelessDeviceActivationFragment fragment = new WirelessDeviceActivationFragment();

        Bundle args = new Bundle();
        // The int is boxed to Integer here, and onCreate reads it back with getInt, which returns
        // that stored Integer.
        args.putSerializable(DEVICE_ID, deviceId);
        args.putSerializable(DEVICE_SERIAL, serial);
        args.putSerializable(DEVICE_TYPE, type);
        args.putSerializable(DEVICE_TITLE, wirelessDeviceTitle);
        args.putSerializable(DEVICE_COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mState = State.PREPARING;
        Bundle args = getArguments();
        // Without arguments the device fields keep their defaults.
        if (args != null) {
            mDeviceId = args.getInt(DEVICE_ID);
            mType = (WirelessDevice.Type)args.getSerializable(DEVICE_TYPE);
            mColor = (WirelessDevice.Color)args.getSerializable(DEVICE_COLOR);
            mSerial = args.getString(DEVICE_SERIAL);
            mTitle = args.getString(DEVICE_TITLE);
        }

        // Created once, so the same instance is later passed to both addListener and
        // removeListener.
        mSocketListener = new MessageReceivedListener();
        countDownDrawable = new CountDownDrawable(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_activation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mImage = view.findViewById(R.id.wireless_photo);
        mWhatToDoText = view.findViewById(R.id.what_to_do);
        mModelType = view.findViewById(R.id.wireless_type);
        mSerialTextView = view.findViewById(R.id.wireless_serial);
        mProgressBar = view.findViewById(R.id.progress_circular);
        mStatusTextView = view.findViewById(R.id.progress_title);
        mProgressButton = view.findViewById(R.id.progress_cancel);
        mRetryButton = view.findViewById(R.id.progress_retry);
        mExpandedFailedInfo = view.findViewById(R.id.failed_wireless_hint);
        mExpandFailedButton = view.findViewById(R.id.progress_expand);
        mProgressButton.setOnClickListener(this);
        mExpandFailedButton.setOnClickListener(this);
        mRetryButton.setOnClickListener(this);

        // The listener only reacts once startCountdown has set mTransactionId, and the loading
        // dialog shown next stays up until doAdd's task reports back.
        TransactionManager.INSTANCE.addListener(Action.WR_ACTIVATED, mSocketListener);
        mLoadingDialog = LoadingDialog.show(getActivity());
        doAdd(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if(activity != null) {
            updateToolbar(activity);
        }
        updateUi();
    }

    /**
     * Sends the activation request for mDeviceId and mSerial. Success starts the countdown;
     * failure marks the state failed and shows the task's status text. Both paths close the
     * loading dialog.
     */
    private void doAdd(Activity activity) {
        if (mTimer != null) return;

        ActivateWirelessDeviceTask task = new ActivateWirelessDeviceTask(mDeviceId, mSerial);
        task.setSuccessfulListener((t, s) -> {
            // The task's delay, in seconds, becomes the countdown length, and its commandId
            // becomes the transaction id to wait for.
            startCountdown((int)task.delay, task.commandId);
            if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }).setFailedListener(t -> {
            // Failure goes straight to RESULTED_FAILED without starting a timer, so mTimer stays
            // null and retry can call doAdd again.
            mState = State.RESULTED_FAILED;
            Toast.makeText(activity, task.getStatusCodeString(activity), Toast.LENGTH_LONG).show();

            if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            updateUi();
        }).execute();
    }

    /**
     * Switches to IN_PROGRESS and times the wait. For example, a delay of 30 gives a 30 000 ms
     * timer that ticks each second and a drawable with maximum 30.
     */
    private void startCountdown(int delay, long commandId) {
        mState = State.IN_PROGRESS;
        updateUi();

        mTransactionId = commandId;

        long listenerDelay = TimeUnit.SECONDS.toMillis(delay);
        countDownDrawable.setMaxValue(delay);
        mProgressBar.setBackground(countDownDrawable);
        mTimer = new CountDownTimer(listenerDelay, 1_000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long l) {
                // toSeconds truncates, so 29 400 ms remaining shows as 29.
                int time = (int)TimeUnit.MILLISECONDS.toSeconds(l);
                countDownDrawable.onLevelChange(time);
                // At zero the label is blank, so no "0" is ever shown.
                mProgressBar.setText(time == 0 ? "" : String.valueOf(time));
            }

            @Override
            public void onFinish() {
                // No matching message arrived in time, so the attempt counts as failed. The view
                // is only redrawn when resumed; otherwise onResume redraws it.
                mTransactionId = -1L;
                mTimer = null;
                mState = State.RESULTED_FAILED;
                if(isResumed()) {
                    updateUi();
                }
            }
        }.start();
    }

    @SuppressLint("SetTextI18n")
    private void updateUi() {
        // One icon id is resolved for the type and colour. Each known type also sets its own
        // instruction text, while UNKNOWN clears the image and leaves the text unchanged.
        int id = WirelessUiUtils.getDrawableActivationIcon(mType, mColor);
        switch (mType) {
            case X_MOTION:
            case X_MOTION_PLUS:
            case X_MOTION_ALARM:
            case X_SHIFT:
            case X_SHIFT_PLUS:
            case X_WATER:
                mWhatToDoText.setText(R.string.turn_sensor_on);
                mImage.setImageResource(id);
                break;
            case X_KEY:
                mWhatToDoText.setText(R.string.press_any_keyfobs_btn);
                mImage.setImageResource(id);
                break;
            case X_PAD:
                mWhatToDoText.setText(R.string.turn_keyboard_on);
                mImage.setImageResource(id);
                break;
            case X_SIREN:
                mWhatToDoText.setText(R.string.turn_siren_on);
                mImage.setImageResource(id);
                break;
            case UNKNOWN:
                mImage.setImageDrawable(null);
                break;
        }

        mModelType.setText(mType.title);
        // Given "ABC", the label reads "S/N ABC".
        mSerialTextView.setText("S/N ".concat(mSerial));

        switch (mState) {
            case RESULTED_SUCCESS:
                mProgressBar.setText("");
                mProgressBar.setBackgroundResource(R.drawable.ic_wireless_ok);
                mStatusTextView.setText(R.string.successfully_activated);
                mProgressButton.setText(android.R.string.ok);
                mExpandFailedButton.setVisibility(View.GONE);
                mExpandedFailedInfo.setVisibility(View.GONE);
                break;
            case RESULTED_FAILED:
                mProgressBar.setText("");
                mProgressBar.setBackgroundResource(R.drawable.ic_wireless_failed);
                mStatusTextView.setText(R.string.failed_to_activate);
                mProgressButton.setText(android.R.string.ok);
                // After failure the OK/cancel button is hidden and only the expand toggle is made
                // visible; this method never changes mRetryButton's visibility.
                mProgressButton.setVisibility(View.GONE);
                mExpandFailedButton.setVisibility(View.VISIBLE);
                // The arrow matches the hint's current visibility, so an expanded hint keeps the
                // collapse icon across redraws.
                mExpandFailedButton.setImageResource(mExpandedFailedInfo.getVisibility() == View.GONE ?
                        R.drawable.ic_expand : R.drawable.ic_collapse);
                break;
            case IN_PROGRESS:
            // Both waiting states render the same. Resetting the background puts the countdown
            // drawable back in place of a result icon after a retry.
            case PREPARING:
                mStatusTextView.setText(R.string.activation_in_progress);
                mProgressButton.setText(android.R.string.cancel);
                mProgressButton.setVisibility(View.VISIBLE);
                mProgressBar.setBackground(countDownDrawable);
                mExpandFailedButton.setVisibility(View.GONE);
                mExpandedFailedInfo.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Leaving mid-activation asks the device side to stop, then clears the timer and
        // transaction id so any late reply is ignored.
        if (mState == State.IN_PROGRESS) {
            new StopWirelessDeviceTask().execute();

            if(mTimer != null) mTimer.cancel();
            mTransactionId = -1L;
            mTimer = null;
            mState = State.RESULTED_FAILED;
        }
        super.onDestroyView();
        // Removing the listener here pairs with its registration in onViewCreated, so a recreated
        // view never holds two registrations.
        TransactionManager.INSTANCE.removeListener(Action.WR_ACTIVATED, mSocketListener);
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    private void updateToolbar(FragmentActivity activity) {
        // Assumes the hosting activity's layout contains main_toolbar with a toolbar_subtitle text
        // view.
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView subtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(mTitle);
    }

    @Override
    public void onClick(View view) {
        if (view == mProgressButton) {
            // After success the button reads OK and only closes the screen; in any other state it
            // acts as cancel.
            if (mState == State.RESULTED_SUCCESS) {
                getParentFragmentManager().popBackStack();
            } else {
                mLoadingDialog = LoadingDialog.show(getActivity());
                // The screen closes only if the stop request succeeds. On failure it stays open,
                // the countdown keeps running, and a toast shows the status.
                new StopWirelessDeviceTask().setSuccessfulListener((task, byte1) -> {
                    mLoadingDialog.dismiss();
                    if(mTimer != null) mTimer.cancel();
                    getParentFragmentManager().popBackStack();
                }).setFailedListener(task -> {
                    mLoadingDialog.dismiss();
                    Toast.makeText(view.getContext(), task.getStatusCodeString(view.getContext()),
                            Toast.LENGTH_LONG).show();
                }).execute();
            }
        } else if (view == mRetryButton) {
            // Retry resets to PREPARING and redraws before doAdd, so the result icons are replaced
            // by the waiting layout while the new request is pending.
            mState = State.PREPARING;
            mLoadingDialog = LoadingDialog.show(getActivity());
            updateUi();
            doAdd(getActivity());
        } else if (view == mExpandFailedButton) {
            // Toggles the failure hint and then sets the arrow from the new visibility.
            mExpandedFailedInfo.setVisibility(mExpandedFailedInfo.getVisibility() == View.VISIBLE ?
                    View.GONE : View.VISIBLE);
            mExpandFailedButton.setImageResource(mExpandedFailedInfo.getVisibility() == View.VISIBLE
                    ? R.drawable.ic_collapse : R.drawable.ic_expand);
        }
    }

    /**
     * Listens for activation reports and turns the one matching the pending command into a
     * success.
     */
    private class MessageReceivedListener implements TransactionManager.OnMessageReceivedListener {

        @Override
        public void onMessageReceived(@NonNull Action action, long transactionId, @Nullable JSONArray array) {
            // The message may arrive off the main thread, so only the id comparison happens here;
            // timer and view changes are posted to the main looper.
            if (mTransactionId == transactionId) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if(mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    mState = State.RESULTED_SUCCESS;
                    updateUi();
                });

                // Cleared right away, before the posted block runs, so a repeated message with the
                // same id is ignored.
                mTransactionId = -1L;
            }
        }
    }
}

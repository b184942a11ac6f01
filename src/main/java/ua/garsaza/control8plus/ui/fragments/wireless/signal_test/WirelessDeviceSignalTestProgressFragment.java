/*
 * Runs a radio signal-strength test for one wireless device and shows its progress and its
 * outcome. onCreate reads the device from the arguments, registers a WR_QUALITY listener with the
 * shared TransactionManager and starts a WirelessSignalTestTask for the device id. A failed start
 * shows a toast and leaves the screen. While the test waits for an answer, the device image cycles
 * through signal pictures in an endless animation. When a matching message arrives, the listener
 * stores a Result and posts updateUi to the main thread, which stops the animation and shows
 * texts, an image and the dB value for the level.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.signal_test;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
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
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceSignalTestProgressFragment extends NovaFragment {

    /**
     * Bundle key that getInstance writes the device under and onCreate reads it back from.
     */
    private static final String DEVICE_KEY = "DEVICE_KEY";

    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mResultDb;
    private View mAnimatedView;
    private ObjectAnimator mAnimator;
    private Button mButton;

    private WirelessDevice mDevice;

    private long mTransactionId;

    private MessageReceivedListener mMessageReceivedListener;

    /**
     * Stays null until a matching WR_QUALITY message arrives; updateUi does nothing while it is
     * null.
     */
    private Result mResult;

    /**
     * The device travels in the arguments Bundle rather than a field, so a fragment re-created by
     * the system can read it again in onCreate.
     */
    static WirelessDeviceSignalTestProgressFragment getInstance(WirelessDevice device) {
        WirelessDeviceSignalTestProgressFragment fragment = new WirelessDeviceSignalTestProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable(WirelessDeviceSignalTestProgressFragment.DEVICE_KEY, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mDevice = (WirelessDevice) getArguments().getSerializable(DEVICE_KEY);
        }

        mMessageReceivedListener = new MessageReceivedListener();
        // Registering before the task starts means a quality reply that comes back soon after the
        // request still finds a listener.
        TransactionManager.INSTANCE.addListener(Action.WR_QUALITY, mMessageReceivedListener);

        // mDevice must be non-null here, which holds when the fragment is built through
        // getInstance.
        new WirelessSignalTestTask(mDevice.getId())
                .setSuccessfulListener((task, transactionId) -> {
                    mTransactionId = transactionId;
                })
                .setFailedListener((task) -> {
                    Toast.makeText(NovaApp.getContext(), task.getStatusCodeString(NovaApp.getContext()), Toast.LENGTH_LONG).show();
                    // The back stack is popped only while resumed, because a fragment transaction
                    // after the state is saved throws IllegalStateException.
                    if (isResumed()) {
                        //noinspection ConstantConditions
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                })
                .execute();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_signal_test_progress, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mButton = view.findViewById(R.id.wireless_signal_test_cancel_btn);

        mTitle = view.findViewById(R.id.signal_test_wait);
        mSubtitle = view.findViewById(R.id.signal_test_details);
        // Only keypad and siren types get a device-specific subtitle; any other type keeps the
        // text from the layout.
        switch (mDevice.getType()) {
            case X_PAD:
                mSubtitle.setText(R.string.wireless_test_start_keypad);
                break;
            case X_SIREN:
                mSubtitle.setText(R.string.wireless_test_start_siren);
                break;
        }

        mResultDb = view.findViewById(R.id.signal_test_result_db);

        mAnimatedView = view.findViewById(R.id.wireless_photo);

        // The evaluator never blends two pictures. The first half of each step keeps the start
        // drawable and the second half shows the end drawable. With four drawables there are three
        // steps, so a fraction of 0.6 inside the first step already shows the second picture.
        final TypeEvaluator<Drawable> evaluator = (fraction, startValue, endValue) -> fraction > 0.5 ? endValue : startValue;

        // The property name is only a label; set and get read and write the view background
        // directly.
        mAnimator = ObjectAnimator.ofObject(
                mAnimatedView,
                new Property<View, Drawable>(Drawable.class, "setDrawable") {
                    @Override
                    public void set(View object, Drawable value) {
                        object.setBackground(value);
                    }

                    @Override
                    public Drawable get(View object) {
                        return object.getBackground();
                    }
                }, evaluator,
                ContextCompat.getDrawable(view.getContext(), R.drawable.ic_wireless_signal_anim_1_g),
                ContextCompat.getDrawable(view.getContext(), R.drawable.ic_wireless_signal_anim_2_g),
                ContextCompat.getDrawable(view.getContext(), R.drawable.ic_wireless_signal_anim_3),
                ContextCompat.getDrawable(view.getContext(), R.drawable.ic_wireless_signal_anim_4));

        // REVERSE with INFINITE plays the pictures 1 to 4 and then 4 to 1, over and over, each
        // pass taking 1600 ms.
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setDuration(1600);
        mAnimator.start();

        // Until a result arrives this acts as cancel; updateUi then relabels it "done", and it
        // still pops the back stack.
        mButton.setOnClickListener((v) -> {
            //noinspection ConstantConditions
            getActivity().getSupportFragmentManager().popBackStack();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }

        // Shows a result that arrived while the fragment was not resumed, because the listener's
        // posted update skips updateUi in that state.
        updateUi();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    private void updateUi() {
        FragmentActivity activity = getActivity();
        if (mResult != null && activity != null) {
            mButton.setText(R.string.done);
            // The endless animator has to be ended, or it would keep replacing the result
            // background set below.
            mAnimator.end();
            // Levels 0 to 3 each have their own texts and image. Any other value, such as 5 or -1,
            // takes the default high-signal branch.
            switch (mResult.signalLevel) {
                case 0:
                    mTitle.setText(R.string.no_signal_level);
                    mSubtitle.setText(R.string.installation_highly_not_recommended);
                    mAnimatedView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_wireless_signal_anim_0));
                    break;
                case 1:
                    mTitle.setText(R.string.low_signal_level);
                    mSubtitle.setText(R.string.installation_not_recommended);
                    mAnimatedView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_wireless_signal_anim_1_red));
                    break;
                case 2:
                    mTitle.setText(R.string.satisfactory_signal_level);
                    mSubtitle.setText(R.string.installation_allowed);
                    mAnimatedView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_wireless_signal_anim_2_or));
                    break;
                case 3:
                    mTitle.setText(R.string.good_signal_level);
                    mSubtitle.setText(R.string.installation_possible);
                    mAnimatedView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_wireless_signal_anim_3));
                    break;
                default:
                    mTitle.setText(R.string.high_signal_level);
                    mSubtitle.setText(R.string.installation_recommended);
                    mAnimatedView.setBackground(ContextCompat.getDrawable(activity, R.drawable.ic_wireless_signal_anim_4));
                    break;
            }
            // The raw dB number from the message is formatted through the db string resource.
            mResultDb.setText(getString(R.string.db, mResult.signalLevelDb));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the endless animation so it no longer changes the background of a view that is
        // being destroyed.
        mAnimator.cancel();

        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }

        // Unregisters from the shared manager so later quality messages no longer reach this
        // fragment or its views.
        TransactionManager.INSTANCE.removeListener(Action.WR_QUALITY, mMessageReceivedListener);
    }

    private void updateToolbar(FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ((TextView) toolbar.findViewById(R.id.toolbar_subtitle)).setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

    /**
     * Holds the level index and dB value parsed from one WR_QUALITY message.
     */
    private static class Result {
        private final int signalLevel;
        private final int signalLevelDb;

        private Result(int signalLevel, int signalLevelDb) {
            this.signalLevel = signalLevel;
            this.signalLevelDb = signalLevelDb;
        }
    }

    private class MessageReceivedListener implements TransactionManager.OnMessageReceivedListener {

        @Override
        public void onMessageReceived(Action action, long transaction, JSONArray message) {
            // The message holds the device id at index 0, the level at 1 and dB at 2. Messages
            // with fewer than three entries, or for another device, are ignored. optInt gives 0
            // for a missing or non-numeric entry, so a bad level shows as no signal.
            if (message.length() > 2 && message.optInt(0) == mDevice.getId()) {
                mResult = new Result(message.optInt(1), message.optInt(2));
                // View updates must run on the main thread, so the refresh is posted to the main
                // looper. If the fragment is not resumed, onResume applies the stored result
                // later.
                new Handler(Looper.getMainLooper())
                        .post(() -> {
                            if (isResumed()) {
                                updateUi();
                            }
                        });
            }
        }
    }
}

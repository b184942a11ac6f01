/*
 * Shows one wireless device's picture, type and serial with instructions on what to watch for, and
 * at once asks for that device to blink or sound. getInstance packs the five values into the
 * arguments, onCreate reads them back into fields, and onViewCreated fills the views, opens a
 * loading dialog and starts the request. The request's success or failure listener closes that
 * dialog. onResume puts the device title in the shared toolbar, and the cancel button returns to
 * the previous screen by popping the back stack.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.blink;

import android.app.Activity;
import android.os.Bundle;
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

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils;
import ua.zalvovik.control_core.models.WirelessDevice;

public class WirelessDeviceBlinkFragment extends NovaFragment {
    /**
     * Argument keys: getInstance writes each value and onCreate reads it under the same key, so
     * both places must change together.
     */
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String DEVICE_SERIAL = "DEVICE_SERIAL";
    private static final String DEVICE_TYPE = "DEVICE_TYPE";
    private static final String DEVICE_TITLE = "DEVICE_TITLE";
    private static final String DEVICE_COLOR = "DEVICE_COLOR";


    private TextView mModelType;
    private ImageView mImage;
    private TextView mSerialTextView;

    private int mDeviceId;
    private WirelessDevice.Type mType;
    private String mSerial;
    private String mTitle;
    private WirelessDevice.Color mColor;

    private LoadingDialog mLoadingDialog;


    public WirelessDeviceBlinkFragment() {
    }


    /**
     * Every value goes in through putSerializable; the id is boxed to an Integer and the title and
     * serial are Strings, so onCreate can read them back with getInt and getString.
     */
    public static WirelessDeviceBlinkFragment getInstance(int deviceId, String title, WirelessDevice.Type type,
                                                          WirelessDevice.Color color, String serial) {

        WirelessDeviceBlinkFragment fragment = new WirelessDeviceBlinkFragment();
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_ID, deviceId);
        args.putSerializable(DEVICE_SERIAL, serial);
        args.putSerializable(DEVICE_TYPE, type);
        args.putSerializable(DEVICE_TITLE, title);
        args.putSerializable(DEVICE_COLOR, color);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Fragments built by getInstance always carry arguments; onViewCreated depends on mType
        // being set here because it reads mType.title.
        if (bundle != null) {
            mDeviceId = bundle.getInt(DEVICE_ID);
            mType = (WirelessDevice.Type) bundle.getSerializable(DEVICE_TYPE);
            mSerial = bundle.getString(DEVICE_SERIAL);
            mTitle = bundle.getString(DEVICE_TITLE);
            mColor = (WirelessDevice.Color) bundle.getSerializable(DEVICE_COLOR);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_blink, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mImage = view.findViewById(R.id.wireless_photo);
        // The picture is chosen from both the type and the color.
        mImage.setImageResource(WirelessUiUtils.getDrawableMidIcon(mType, mColor));

        mModelType = view.findViewById(R.id.wireless_type);
        mModelType.setText(mType.title);

        mSerialTextView = view.findViewById(R.id.wireless_serial);
        mSerialTextView.setText("S/N ".concat(mSerial));


        TextView whatToDoTextView = view.findViewById(R.id.what_to_do);
        TextView whatToDoHintTextView = view.findViewById(R.id.what_to_do_hint);

        // Only these two types get the listen-for-sound text and hint; every other type is told to
        // watch its indicator.
        if (mType == WirelessDevice.Type.X_WATER || mType == WirelessDevice.Type.X_MOTION_ALARM) {
            whatToDoTextView.setText(R.string.watch_the_sound);
            whatToDoHintTextView.setText(R.string.blink_hint_1_sound);
        } else {
            whatToDoTextView.setText(R.string.watch_the_indication);
            whatToDoHintTextView.setText(R.string.blink_hint_1);
        }

        view.findViewById(R.id.wireless_blink_cancel_btn).setOnClickListener(v -> getParentFragmentManager().popBackStack());

        // The dialog opens before the request starts so that it covers the whole wait; each time
        // the view is created, a new dialog and a new request start.
        mLoadingDialog = LoadingDialog.show(getActivity());
        doBlink(getActivity());
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // getActivity can be null while the fragment is detached, so the toolbar is updated only
        // when an activity is present.
        if (activity != null) updateToolbar(activity);
    }


    /**
     * The task is built from the device id alone. The success listener ignores the returned
     * Boolean and only closes the dialog, while the failure listener first shows the task's status
     * text as a long toast.
     */
    private void doBlink(final Activity activity) {
        BlinkWirelessDeviceTask task = new BlinkWirelessDeviceTask(mDeviceId);

        task.setSuccessfulListener((abstractSocketTask, aBoolean) -> {
            // The null and isShowing checks keep dismiss from running on a dialog that was never
            // created or is already closed.
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
        }).setFailedListener(abstractSocketTask -> {
            String s = abstractSocketTask.getStatusCodeString(activity);
            Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) mLoadingDialog.dismiss();

        }).execute();
    }

    /**
     * Expects the hosting activity's layout to hold the main toolbar with a subtitle view, which
     * is set to the title given to getInstance.
     */
    private void updateToolbar(FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView toolbarSubtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        toolbarSubtitle.setText(mTitle);
    }
}

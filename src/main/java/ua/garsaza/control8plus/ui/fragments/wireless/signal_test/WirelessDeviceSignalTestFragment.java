/*
 * Shows the signal test screen for one wireless device that arrives in the fragment arguments. It
 * picks a photo by device type and colour, and for keypad and siren types it also swaps the first
 * title and subtitle. Tapping next adds a progress fragment for the same device as a child inside
 * the signal_test_1 container. On resume it shows the activity's main toolbar with the device
 * title as subtitle. When its view is destroyed it sets the parent fragment's menu visibility back
 * to true.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.signal_test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class WirelessDeviceSignalTestFragment extends NovaFragment {

    /**
     * Bundle key that getInstance writes the device under and onCreate reads it back from.
     */
    private static final String DEVICE_KEY = "DEVICE_KEY";

    /**
     * Device under test, read from the arguments in onCreate and used for the photo choice, the
     * toolbar subtitle and the progress fragment.
     */
    private WirelessDevice mDevice;

    /**
     * Puts the device into the arguments bundle as a Serializable, so a fragment recreated by the
     * framework gets the same device back in onCreate.
     */
    public static WirelessDeviceSignalTestFragment getInstance(WirelessDevice device) {
        WirelessDeviceSignalTestFragment fragment = new WirelessDeviceSignalTestFragment();
        Bundle args = new Bundle();
        args.putSerializable(WirelessDeviceSignalTestFragment.DEVICE_KEY, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are present only when the fragment was built through getInstance; otherwise
        // mDevice keeps its null default.
        if (getArguments() != null) {
            mDevice = (WirelessDevice) getArguments().getSerializable(DEVICE_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wireless_signal_test, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ImageView imageView = view.findViewById(R.id.wireless_photo);
        // The colour test differs by type: X_PAD and X_SIREN check WHITE, so any other colour gets
        // the black photo, while the rest check BLACK, so any other colour gets the white one. For
        // example, X_SHIFT_PLUS in BLACK shows x_shift_signal_test_black, and X_PAD in BLACK shows
        // x_pad_signal_test_black. Types with no case keep the layout's own photo and texts.
        switch (mDevice.getType()) {
            case X_MOTION:
            case X_MOTION_PLUS:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.BLACK ? R.drawable.x_motion_signal_test_black : R.drawable.x_motion_signal_test_white);
                break;
            case X_MOTION_ALARM:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.BLACK ? R.drawable.x_motion_alarm_signal_test_black : R.drawable.x_motion_alarm_signal_test_white);
                break;
            case X_SHIFT:
            case X_SHIFT_PLUS:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.BLACK ? R.drawable.x_shift_signal_test_black : R.drawable.x_shift_signal_test_white);
                break;
            case X_PAD:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.WHITE ? R.drawable.x_pad_signal_test_white : R.drawable.x_pad_signal_test_black);
                ((TextView) view.findViewById(R.id.signal_test_title_1)).setText(R.string.signal_test_title_1_keyboard);
                ((TextView) view.findViewById(R.id.signal_test_subtitle_1)).setText(R.string.signal_test_subtitle_1_keyboard);
                break;
            case X_SIREN:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.WHITE ? R.drawable.x_siren_test_signal_white : R.drawable.x_siren_test_signal_black);
                ((TextView) view.findViewById(R.id.signal_test_title_1)).setText(R.string.signal_test_title_1_siren);
                ((TextView) view.findViewById(R.id.signal_test_subtitle_1)).setText(R.string.signal_test_subtitle_1_siren);
                break;
            case X_WATER:
                imageView.setImageResource(mDevice.getColor() == WirelessDevice.Color.BLACK ? R.drawable.x_water_signal_test_black : R.drawable.x_water_signal_test_white);
                break;
        }

        // Each tap adds a new progress fragment through the child fragment manager, and add keeps
        // whatever is already in signal_test_1 underneath it.
        view.findViewById(R.id.wireless_next_btn).setOnClickListener((v) -> {
            WirelessDeviceSignalTestProgressFragment progressFragment = WirelessDeviceSignalTestProgressFragment.getInstance(mDevice);
            getChildFragmentManager().beginTransaction()
                    .add(R.id.signal_test_1, progressFragment)
                    .commit();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // getActivity returns null once the fragment is detached, and then the toolbar is left
        // alone.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }

        updateUi();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        // Places this screen under the settings group of the menu drawer.
        return MenuDrawerController.Group.SETTINGS;
    }

    private void updateUi() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // A nested fragment turns its parent's options menu back on as its view goes away; a
        // top-level one has no parent and skips this.
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.setMenuVisibility(true);
        }
    }

    private void updateToolbar(FragmentActivity activity) {
        // The toolbar belongs to the activity layout rather than this fragment's view, so it is
        // looked up through the activity.
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        ((TextView) toolbar.findViewById(R.id.toolbar_subtitle)).setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

}

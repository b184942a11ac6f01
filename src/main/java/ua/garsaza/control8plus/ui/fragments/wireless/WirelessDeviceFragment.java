/*
 * Shows the details of one wireless device and offers admin actions on it. The device comes in
 * through the fragment arguments. onResume draws it at once and then starts a refresh task, and
 * each successful refresh replaces mDevice and redraws. updateUi rebuilds the optional setting
 * rows on every call. It also shows the action buttons only to admins or installers, cutting the
 * bottom corners of the last visible button, or of the info block when none is shown. Two nested
 * dialogs confirm turning the device off and run its removal; a successful removal pops this
 * screen off the back stack.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.getBatteryLevelIcon;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.getConnectionLevelIcon;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.getDrawableMidIcon;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showArmWithAeration;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showConnectionStatus;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showCrashSensorStatus;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showExternalSupply;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showHitSensor;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showInclineSensor;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showMotionSensorStatus;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showOpeningSensor;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showPosition;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showSilentMode;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showTamperStatus;
import static ua.garsaza.control8plus.ui.fragments.wireless.WirelessUiUtils.showVolume;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.wireless.blink.WirelessDeviceBlinkFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.calibration.WirelessDeviceCalibrationFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.signal_test.WirelessDeviceSignalTestFragment;
import ua.garsaza.control8plus.ui.views.DialogFragmentIosStyle;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.WirelessOnOffTask;

/**
 * Implements OnRefreshListener so the swipe gesture and onResume both reach the same onRefresh
 * entry point, which decides whether a network refresh may start.
 */
public class WirelessDeviceFragment extends NovaFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Factory that puts the device into the argument bundle instead of a field. A fragment
     * recreated by the FragmentManager keeps its arguments, so onCreate can always read the device
     * back from there.
     */
    static WirelessDeviceFragment getInstance(WirelessDevice wirelessDevice) {
        final WirelessDeviceFragment fragment = new WirelessDeviceFragment();
        final Bundle args = new Bundle();
        args.putSerializable(DEVICE_KEY, wirelessDevice);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Key shared by this fragment's arguments and the DeleteWirelessDialog arguments; both read
     * the same serializable WirelessDevice under it.
     */
    private static final String DEVICE_KEY = "DEVICE_KEY";

    /**
     * Info block whose background is rebuilt at the end of every updateUi. It is also passed as
     * the parent when inflating the optional rows, with attachToRoot false, so it only supplies
     * layout parameters.
     */
    private View infoLayout;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Row shown only while the device is off; updateUi copies the title's visibility onto the
     * value so the pair never differ.
     */
    private TextView mStateTitle, mStateValue;
    private TextView mTitle;
    private TextView mType;
    private TextView mSerial;
    private TextView mVersion;
    private View mSignalLayout;
    private ImageView mSignalState;
    private ImageView mImageView;
    private View mTitleLayout;
    private View mConnectionStatusLayout;
    private View mTemperatureLayout;
    private ImageView mTemperatureIcon;
    private TextView mTemperatureState;
    private View mBatteryLayout;
    private ImageView mBatteryState;
    private TextView mConnectionState;
    /**
     * Container for the per-type setting rows. updateUi empties it first on every call, so
     * repeated refreshes do not stack duplicate rows.
     */
    private ViewGroup mAdditionalInfoLayout;
    /**
     * The four action buttons. updateUi walks them in the order find, signal test, calibrate,
     * on/off, and that order decides which one counts as the last visible button.
     */
    private View findDeviceBtn;
    private View connectionTestBtn;
    private View calibrateBtn;
    private View onoffBtn;
    private View mTamperLayout;
    private TextView mTamperState;

    /**
     * Device being shown. It starts from the arguments, and a refresh replaces it only when the
     * task returns a non-null device; click handlers read this field at click time, so they always
     * use the latest value.
     */
    private WirelessDevice mDevice;

    /**
     * Pixel size of the cut corners, read once in onViewCreated from R.dimen.corner and reused by
     * updateUi for the buttons and the info block.
     */
    private int cornerSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDevice = (WirelessDevice) args.getSerializable(DEVICE_KEY);
        }

        // A delete dialog restored after recreation comes back without its listener, because a
        // lambda field is not saved. It is looked up by its tag and the listener is set again, so
        // a removal finished in the restored dialog still closes this screen.
        final Fragment deleteDialog = getParentFragmentManager().findFragmentByTag(DeleteWirelessDialog.TAG);
        if (deleteDialog instanceof DeleteWirelessDialog) {
            ((DeleteWirelessDialog) deleteDialog).listener = (deviceId, removeCompletely) -> {
                // Both arguments are ignored; once the device is gone this details screen has
                // nothing to show, so it is removed from the parent's back stack.
                getParentFragmentManager().popBackStack();
            };
        }

        // Without this call the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment, and the remove item would never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_wireless_device, container, false);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the menu holding remove_item; whether it can be seen is decided every time in
        // onPrepareOptionsMenu, not here.
        inflater.inflate(R.menu.remove_red, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem prefItem = menu.findItem(R.id.remove_item);
        if (prefItem != null) {

            // The remove action is offered only to admins or installers. Both visibility and
            // enabled state are switched together, so a hidden item cannot be triggered either.
            if (DataManager.INSTANCE.getCurrentUser().isAdminOrInstaller()){
                prefItem.setVisible(true);
                prefItem.setEnabled(true);
            } else {
                prefItem.setVisible(false);
                prefItem.setEnabled(false);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mRefreshLayout = view.findViewById(R.id.swipe_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.green_light);
        mRefreshLayout.setOnRefreshListener(this);

        View summary = view.findViewById(R.id.wireless_device_summary);
        final Resources res = getResources();
        // The summary card gets the same cut size on all four corners, unlike the info block,
        // whose bottom corners depend on the buttons below it.
        cornerSize = res.getDimensionPixelSize(R.dimen.corner);
        MaterialShapeDrawable materialShapeDrawable = new MaterialShapeDrawable(ShapeAppearanceModel
                .builder()
                .setAllCorners(new CutCornerTreatment())
                .setAllCornerSizes(cornerSize)
                .build()
        );
        materialShapeDrawable.setFillColor(ContextCompat.getColorStateList(view.getContext(), R.color.blue_monitoring));

        summary.setBackground(materialShapeDrawable);
        mImageView = summary.findViewById(R.id.wireless_photo);
        mType = summary.findViewById(R.id.wireless_type);
        mSerial = summary.findViewById(R.id.wireless_serial);
        mVersion = summary.findViewById(R.id.wireless_version);


        View info = view.findViewById(R.id.wireless_device_info);
        infoLayout = info;
        mStateTitle = info.findViewById(R.id.state_title);
        mStateValue = info.findViewById(R.id.state_value);

        // Each info row reuses one row layout with title, status and icon children. The title is
        // fixed here, while updateUi later picks whether the status text or the icon is shown.
        mTitleLayout = info.findViewById(R.id.wireless_title_row);
        TextView titleRow = mTitleLayout.findViewById(R.id.title);
        titleRow.setText(R.string.name);
        mTitle = mTitleLayout.findViewById(R.id.status);
        mTitle.setVisibility(View.VISIBLE);

        mConnectionStatusLayout = info.findViewById(R.id.wireless_is_connected_row);
        TextView connectionStatusTitle = mConnectionStatusLayout.findViewById(R.id.title);
        connectionStatusTitle.setText(R.string.connection_status);
        mConnectionState = mConnectionStatusLayout.findViewById(R.id.status);
        // The connection row's own visibility is decided only here, by device type. updateUi later
        // changes just its status text and icon, never the row itself.
        mConnectionStatusLayout.setVisibility(showConnectionStatus(mDevice.getType()) ? View.VISIBLE : View.GONE);
        mConnectionState.setVisibility(View.VISIBLE);

        mSignalLayout = info.findViewById(R.id.wireless_connection_row);
        TextView signalTitle = mSignalLayout.findViewById(R.id.title);
        signalTitle.setText(R.string.signal_level);
        mSignalState = mSignalLayout.findViewById(R.id.icon);
        mSignalState.setVisibility(View.VISIBLE);


        mTemperatureLayout = info.findViewById(R.id.wireless_temperature_row);
        TextView temperatureTitle = mTemperatureLayout.findViewById(R.id.title);
        temperatureTitle.setText(R.string.temperature);
        mTemperatureState = mTemperatureLayout.findViewById(R.id.status);
        mTemperatureIcon = mTemperatureLayout.findViewById(R.id.icon);
        // The temperature row starts with the not-available icon; updateUi swaps it for the text
        // only when a temperature exists and the device is on.
        mTemperatureIcon.setImageResource(ua.zalvovik.nova.R.drawable.ic_not_available);
        mTemperatureState.setVisibility(View.VISIBLE);


        mBatteryLayout = info.findViewById(R.id.wireless_battery_row);
        TextView batteryTitle = mBatteryLayout.findViewById(R.id.title);
        batteryTitle.setText(R.string.battery_charge);
        mBatteryState = mBatteryLayout.findViewById(R.id.icon);
        mBatteryState.setVisibility(View.VISIBLE);

        mTamperLayout = info.findViewById(R.id.wireless_tamper_row);
        TextView tamperTitle = mTamperLayout.findViewById(R.id.title);
        tamperTitle.setText(R.string.housing);
        mTamperState = mTamperLayout.findViewById(R.id.status);
        mTamperState.setVisibility(View.VISIBLE);
        // Set here by type and again in updateUi with the same check, so the row is right even
        // before the first refresh.
        mTamperLayout.setVisibility(showTamperStatus(mDevice.getType()) ? View.VISIBLE : View.GONE);


        mAdditionalInfoLayout = info.findViewById(R.id.additional_info);

        // The buttons come from the root view, not the info block; each gets its background only
        // later, from updateBtnBackground.
        findDeviceBtn = view.findViewById(R.id.find_component);
        connectionTestBtn = view.findViewById(R.id.connection_test);
        calibrateBtn = view.findViewById(R.id.calibrate);
        onoffBtn = view.findViewById(R.id.onoff);

        View description = view.findViewById(R.id.key_fob_description);
        // The key fob description is shown only for the X_KEY type and hidden for every other
        // type.
        description.setVisibility(mDevice.getType() == WirelessDevice.Type.X_KEY ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        // The dialog gets the device both as a field and in its arguments. The field serves the
        // first show and the arguments serve a recreated dialog. The tag is the same one onCreate
        // searches for to reattach the listener.
        if (id == R.id.remove_item) {
            final DeleteWirelessDialog fragment = new DeleteWirelessDialog();
            fragment.listener = (deviceId, removeCompletely) -> {
                getParentFragmentManager().popBackStack();
            };
            fragment.device = mDevice;
            final Bundle dialogArgs = new Bundle();
            dialogArgs.putSerializable(DEVICE_KEY, mDevice);
            fragment.setArguments(dialogArgs);
            fragment.show(getParentFragmentManager(), DeleteWirelessDialog.TAG);

        }

        // Returns false even when the remove item was handled, so the selection is not reported as
        // consumed.
        return false;
    }

    /**
     * Gives a visible button a cut-corner background with square top corners. The bottom corners
     * are cut by sizeRounded only when rounded is true. For example, the last visible button with
     * cornerSize 12 gets 12 px bottom cuts and the others get 0. Hidden buttons are skipped and
     * keep whatever background they had.
     */
    private void updateBtnBackground(View btn, boolean rounded, int sizeRounded) {
        if (btn.getVisibility() == View.VISIBLE) {
            MaterialShapeDrawable bg = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                    .setAllCorners(new CutCornerTreatment())
                    .setTopLeftCornerSize(0)
                    .setTopRightCornerSize(0)
                    .setBottomLeftCornerSize(rounded ? sizeRounded : 0)
                    .setBottomRightCornerSize(rounded ? sizeRounded : 0)
                    .build()
            );
            bg.setFillColor(ContextCompat.getColorStateList(btn.getContext(), R.color.blue_monitoring));
            btn.setBackground(bg);
        }
    }

    @Override
    public void onResume() {
        // The cached device is drawn first so the screen is filled at once, and onRefresh then
        // asks for fresh data. updateUi runs after super.onResume, when isResumed is already true,
        // so its guard lets it through.
        super.onResume();
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            updateToolbar(activity);
        }

        updateUi();
        onRefresh();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    /**
     * Starts a device info request for the current id and shows the refresh spinner. The early
     * return covers calls before onViewCreated has found the refresh layout.
     */
    private void update() {
        if (mRefreshLayout == null) {
            return;
        }

        mRefreshLayout.setRefreshing(true);
        final int wirelessId = mDevice.getId();
        final WirelessDeviceInfoTask task = new WirelessDeviceInfoTask(wirelessId);
        // On success the spinner stops, a non-null result replaces mDevice, and the screen is
        // redrawn. A null result keeps the old device but still redraws.
        task.setSuccessfulListener((t, wirelessDevice) -> {
            mRefreshLayout.setRefreshing(false);
            if (wirelessDevice != null) {
                mDevice = wirelessDevice;
            }
            updateUi();
        }).setFailedListener(t -> {
            mRefreshLayout.setRefreshing(false);
            final Context ctx = mRefreshLayout.getContext();
            Toast.makeText(ctx, t.getStatusCodeString(ctx), Toast.LENGTH_LONG).show();
        }).execute();
    }

    /**
     * Redraws every part of the screen from mDevice. Called from onResume and after each
     * successful refresh, it first resets the dynamic rows and then picks the buttons and corner
     * shapes.
     */
    private void updateUi() {

        // Skipped while the fragment is not resumed, so a refresh that finishes in the background
        // changes nothing on screen; the next onResume redraws from the updated mDevice.
        if (!isResumed()) {
            return;
        }

        final Context ctx = getActivity();
        mTitle.setText(WirelessUiUtils.getTitle(ctx, mDevice));

        // The serial is prefixed with the fixed text "S/N ", and the version with the localized
        // firmware label and a space.
        mSerial.setText("S/N ".concat(mDevice.getSerial()));
        mVersion.setText(getString(R.string.firmware_version).concat(" ")
                .concat(mDevice.getVersion()));
        mType.setText(mDevice.getType().title);

        if (mDevice.isOff()) {
            mStateTitle.setVisibility(View.VISIBLE);
        } else {
            mStateTitle.setVisibility(View.GONE);
        }
        mStateValue.setVisibility(mStateTitle.getVisibility());

        // Three cases: a null temperature shows the not-available icon and clears the text. A
        // value with the device on shows the text. A value with the device off shows the icon and
        // keeps the old text hidden.
        String temperature = mDevice.getTemperature();
        if (temperature == null) {
            mTemperatureState.setText(null);
            mTemperatureState.setVisibility(View.GONE);
            mTemperatureIcon.setVisibility(View.VISIBLE);
        } else {
            if (!mDevice.isOff()) {
                mTemperatureState.setText(temperature);
                mTemperatureState.setVisibility(View.VISIBLE);
                mTemperatureIcon.setVisibility(View.GONE);
            } else {
                mTemperatureState.setVisibility(View.GONE);
                mTemperatureIcon.setVisibility(View.VISIBLE);
            }
        }

        int batteryRes = getBatteryLevelIcon(mDevice.getBatteryLevel());
        mBatteryState.setImageResource(batteryRes);

        int iconRes = getDrawableMidIcon(mDevice.getType(), mDevice.getColor());
        mImageView.setImageResource(iconRes);

        // An off device is drawn in grey at half opacity, using saturation 0. An on device gets
        // saturation 1, the identity matrix, and full opacity. The filter is set on every call, so
        // a device turned back on gets its colours back.
        ColorMatrix matrix = new ColorMatrix();
        if (mDevice.isOff()) {
            mImageView.setAlpha(0.5f);
            matrix.setSaturation(0.0f);
        } else {
            matrix.setSaturation(1.0f);
            mImageView.setAlpha(1.0f);
        }
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        mImageView.setColorFilter(filter);

        mSignalState.setImageResource(getConnectionLevelIcon(mDevice.getConnectionLevel()));


        // The row's icon child is looked up on each call. When off it shows not-available instead
        // of text; when on, the text reads online in green or offline in red, lowercased.
        if (mDevice.isOff()) {
            mConnectionState.setVisibility(View.GONE);
            ImageView iconRow = mConnectionStatusLayout.findViewById(R.id.icon);
            iconRow.setVisibility(View.VISIBLE);
            iconRow.setImageResource(ua.zalvovik.nova.R.drawable.ic_not_available);
        } else {
            ImageView iconRow = mConnectionStatusLayout.findViewById(R.id.icon);
            iconRow.setVisibility(View.GONE);
            mConnectionState.setVisibility(View.VISIBLE);

            if (mDevice.isOnline()) {
                mConnectionState.setText(getString(R.string.online_not_translatable).toLowerCase());
                mConnectionState.setTextColor(ContextCompat.getColor(iconRow.getContext(),
                        R.color.green_light));
            } else {
                mConnectionState.setText(getString(R.string.offline_not_translatable).toLowerCase());
                mConnectionState.setTextColor(ContextCompat.getColor(iconRow.getContext(),
                        R.color.red_offline));
            }
        }

        // If the device is off the row shows the not-available icon. With tamper analysis disabled
        // it reads not controlled in white. Otherwise a tampered housing reads opened in red and
        // an intact one closed in green.
        if (showTamperStatus(mDevice.getType())) {
            mTamperLayout.setVisibility(View.VISIBLE);
            ImageView iconRow = mTamperLayout.findViewById(R.id.icon);

            if (mDevice.isOff()) {
                iconRow.setVisibility(View.VISIBLE);
                mTamperState.setVisibility(View.GONE);
                iconRow.setImageResource(ua.zalvovik.nova.R.drawable.ic_not_available);
            } else {
                iconRow.setVisibility(View.GONE);
                mTamperState.setVisibility(View.VISIBLE);

                WirelessDevice.Config config = mDevice.getConfig();
                boolean tamperAnalysis = config.tamperAnalysis;

                if (!tamperAnalysis) {
                    mTamperState.setText(R.string.not_controlled);
                    mTamperState.setTextColor(ContextCompat.getColor(ctx, ua.zalvovik.nova.R.color.white));
                } else {
                    boolean isTamper = mDevice.isTampered();
                    if (isTamper) {
                        // Tamper
                        mTamperState.setText(getString(R.string.opened).toLowerCase());
                        mTamperState.setTextColor(ContextCompat.getColor(ctx, R.color.red_offline));
                    } else {
                        mTamperState.setText(getString(R.string.closed).toLowerCase());
                        mTamperState.setTextColor(ContextCompat.getColor(ctx, R.color.green_light));
                    }
                }
            }
        } else {
            mTamperLayout.setVisibility(View.GONE);
        }

        // One config object feeds all the optional rows below. Each row is added only when its
        // WirelessUiUtils check accepts the device type, or the whole device for the motion
        // sensor.
        WirelessDevice.Config config = mDevice.getConfig();

        mAdditionalInfoLayout.removeAllViews();

        // Motion sensor row in the three-part layout. Part one shows on/off. Parts two and three
        // show sensitivity and always-active only while the sensor is on; otherwise both parts are
        // hidden.
        if (showMotionSensorStatus(mDevice)) {
            boolean settingIsOn = config.motionSensor;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.motion_sensor);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);

            if (settingIsOn) {
                rowTitle = row.findViewById(R.id.title2);
                rowTitle.setText(R.string.sensitivity);
                rowStatus = row.findViewById(R.id.status2);
                // Sensitivity maps 3 or more to high, exactly 2 to mid, and anything else,
                // including 1, 0 or negatives, to low. For example, 5 gives high and 0 gives low.
                String sensivityValue = getString(config.sensitivity >= 3 ?
                        R.string.high_f : config.sensitivity == 2 ?
                        R.string.mid_f : R.string.low_f);
                rowStatus.setText(sensivityValue);


                // Always-active is nullable here. When it is null the third part is hidden instead
                // of showing yes or no; otherwise its value is unboxed and shown as yes or no.
                if (config.motionSensorAlwaysActive != null) {
                    rowTitle = row.findViewById(R.id.title3);
                    rowTitle.setText(R.string.always_active);
                    rowStatus = row.findViewById(R.id.status3);
                    boolean motionSensorAlwaysActive = config.motionSensorAlwaysActive;
                    String statusString = getString(motionSensorAlwaysActive ? R.string.yes : R.string.no);
                    rowStatus.setText(statusString);
                } else {
                    View rowSeparatorThird = row.findViewById(R.id.layout3);
                    rowSeparatorThird.setVisibility(View.GONE);
                }
            } else {
                View rowSeparatorSecond = row.findViewById(R.id.layout2);
                rowSeparatorSecond.setVisibility(View.GONE);
                View rowSeparatorThird = row.findViewById(R.id.layout3);
                rowSeparatorThird.setVisibility(View.GONE);
            }

            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Break sensor row follows the motion pattern, with its own sensitivity thresholds. The
        // always-active part is shown whenever the sensor is on, with no null check.
        if (showCrashSensorStatus(mDevice.getType())) {
            boolean settingIsOn = config.crashSensor;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.break_sensor);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);

            if (settingIsOn) {
                rowTitle = row.findViewById(R.id.title2);
                rowTitle.setText(R.string.sensitivity);
                rowStatus = row.findViewById(R.id.status2);
                String sensivityValue = getString(config.crashSensitivity >= 3 ?
                        R.string.high_f : config.crashSensitivity == 2 ?
                        R.string.mid_f : R.string.low_f);
                rowStatus.setText(sensivityValue);

                rowTitle = row.findViewById(R.id.title3);
                rowTitle.setText(R.string.always_active);
                rowStatus = row.findViewById(R.id.status3);
                String statusString = getString(config.crashSensorAlwaysActive ? R.string.yes : R.string.no);
                rowStatus.setText(statusString);
            } else {
                View rowSeparatorSecond = row.findViewById(R.id.layout2);
                rowSeparatorSecond.setVisibility(View.GONE);
                View rowSeparatorThird = row.findViewById(R.id.layout3);
                rowSeparatorThird.setVisibility(View.GONE);
            }

            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // Arming-with-aeration, opening and tilt rows each show only part one as switched on or
        // off, so parts two and three are hidden.
        if (showArmWithAeration(mDevice.getType())) {
            boolean settingIsOn = config.armingWithAeration;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.arm_with_aeration);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);
            View rowSeparatorSecond = row.findViewById(R.id.layout2);
            rowSeparatorSecond.setVisibility(View.GONE);
            View rowSeparatorThird = row.findViewById(R.id.layout3);
            rowSeparatorThird.setVisibility(View.GONE);

            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        if (showOpeningSensor(mDevice.getType())) {
            boolean settingIsOn = config.openSensor;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.open_sensor);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);
            View rowSeparatorSecond = row.findViewById(R.id.layout2);
            rowSeparatorSecond.setVisibility(View.GONE);
            View rowSeparatorThird = row.findViewById(R.id.layout3);
            rowSeparatorThird.setVisibility(View.GONE);

            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        if (showInclineSensor(mDevice.getType())) {
            boolean settingIsOn = config.inclineSensor;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.tilt_sensor);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);
            View rowSeparatorSecond = row.findViewById(R.id.layout2);
            rowSeparatorSecond.setVisibility(View.GONE);
            View rowSeparatorThird = row.findViewById(R.id.layout3);
            rowSeparatorThird.setVisibility(View.GONE);

            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // Hit sensor row: when on, part two shows hit sensitivity with the same 3/2/other mapping,
        // and part three shows whether single-hit ignoring (hitVerification) is on.
        if (showHitSensor(mDevice.getType())) {
            boolean settingIsOn = config.hitSensor;
            final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
            TextView rowTitle = row.findViewById(R.id.title1);
            rowTitle.setText(R.string.hit_sensor);
            TextView rowStatus = row.findViewById(R.id.status1);
            rowStatus.setText(settingIsOn ? R.string.switched_on : R.string.switched_off);

            if (settingIsOn) {
                rowTitle = row.findViewById(R.id.title2);
                rowTitle.setText(R.string.sensitivity);
                rowStatus = row.findViewById(R.id.status2);
                String sensivityValue = getString(config.hitSensitivity >= 3 ?
                        R.string.high_f : config.hitSensitivity == 2 ?
                        R.string.mid_f : R.string.low_f);
                rowStatus.setText(sensivityValue);

                rowTitle = row.findViewById(R.id.title3);
                rowTitle.setText(R.string.ignoring_single_hits);
                rowStatus = row.findViewById(R.id.status3);
                String statusString = getString(config.hitVerification ? R.string.switched_on : R.string.switched_off);
                rowStatus.setText(statusString);
            } else {
                View rowSeparatorSecond = row.findViewById(R.id.layout2);
                rowSeparatorSecond.setVisibility(View.GONE);
                View rowSeparatorThird = row.findViewById(R.id.layout3);
                rowSeparatorThird.setVisibility(View.GONE);
            }
            mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        // The external supply row exists only when its analysis flag is non-null. When the device
        // is off it shows the not-available icon. Otherwise, with analysis on and extPower not -1,
        // a value of 1 reads not connected and any other value, such as 0, reads connected; all
        // other cases read not controlled.
        if (showExternalSupply(mDevice.getType())) {
            if (config.sirenExternalSupplyAnalysis != null) {
                final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item, (ViewGroup) infoLayout, false);
                TextView rowTitle = row.findViewById(R.id.title);
                rowTitle.setVisibility(View.VISIBLE);
                rowTitle.setText(R.string.supply_type_external);
                TextView rowStatus = row.findViewById(R.id.status);
                final ImageView iconRow = row.findViewById(R.id.icon);

                if (mDevice.isOff()) {
                    iconRow.setVisibility(View.VISIBLE);
                    iconRow.setImageResource(ua.zalvovik.nova.R.drawable.ic_not_available);
                    rowStatus.setVisibility(View.GONE);
                } else {
                    iconRow.setVisibility(View.GONE);
                    rowStatus.setVisibility(View.VISIBLE);
                    if (config.sirenExternalSupplyAnalysis && mDevice.getExtPower() != -1) {
                        rowStatus.setText(mDevice.getExtPower() == 1 ? R.string.not_connected : R.string.connected);
                    } else {
                        rowStatus.setText(R.string.not_controlled);
                    }
                }
                mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        if (showVolume(mDevice.getType())) {
            int volume = config.sirenVolume;
            // Only volumes 0 to 3 produce a row: 1 low, 2 medium, 3 high, and 0 falls through to
            // the default as silent. A value such as 4 or -1 adds no row at all.
            if (volume > -1 && volume < 4) {
                String volumeStr;
                switch (volume) {
                    case 1:
                        volumeStr = getString(R.string.volume_low);
                        break;
                    case 2:
                        volumeStr = getString(R.string.volume_medium);
                        break;
                    case 3:
                        volumeStr = getString(R.string.volume_high);
                        break;
                    default:
                        volumeStr = getString(R.string.volume_silent);
                        break;
                }

                final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item_big, (ViewGroup) infoLayout, false);
                TextView rowTitle = row.findViewById(R.id.title1);
                rowTitle.setText(R.string.volume);
                TextView rowStatus = row.findViewById(R.id.status1);
                rowStatus.setText(volumeStr);

                View rowSeparatorSecond = row.findViewById(R.id.layout2);
                rowSeparatorSecond.setVisibility(View.GONE);
                View rowSeparatorThird = row.findViewById(R.id.layout3);
                rowSeparatorThird.setVisibility(View.GONE);

                mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        if (showSilentMode(mDevice.getType())) {
            // The silent mode row appears only when the flag is non-null. Unlike the supply and
            // position rows, it shows on or off even when the device is off.
            if (config.sirenSilentMode != null) {
                final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item, (ViewGroup) infoLayout, false);
                TextView rowTitle = row.findViewById(R.id.title);
                TextView rowStatus = row.findViewById(R.id.status);

                final ImageView iconRow = row.findViewById(R.id.icon);
                iconRow.setVisibility(View.GONE);
                rowStatus.setVisibility(View.VISIBLE);
                final boolean isOn = config.sirenSilentMode;
                rowTitle.setText(R.string.silent_mode);
                rowStatus.setText(isOn ? R.string.switched_on : R.string.switched_off);

                mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        // The position row needs a non-null analysis flag. When off it shows the not-available
        // icon. Otherwise analysis off or position -1 reads not controlled, 0 reads normal, and
        // any other value, for example 1, reads flipped.
        if (showPosition(mDevice.getType())) {
            if (config.positionAnalysis != null) {
                final View row = getLayoutInflater().inflate(R.layout.wireless_device_descr_item, (ViewGroup) infoLayout, false);
                TextView rowTitle = row.findViewById(R.id.title);
                rowTitle.setVisibility(View.VISIBLE);
                rowTitle.setText(R.string.position);
                TextView rowStatus = row.findViewById(R.id.status);
                final ImageView iconRow = row.findViewById(R.id.icon);

                if (mDevice.isOff()) {
                    iconRow.setImageResource(ua.zalvovik.nova.R.drawable.ic_not_available);
                    iconRow.setVisibility(View.VISIBLE);
                    rowStatus.setVisibility(View.GONE);
                } else {
                    final boolean positionAnalysis = config.positionAnalysis;
                    final int devicePosition = mDevice.getDevicePosition();
                    int status = !positionAnalysis || devicePosition == -1 ?
                            R.string.not_controlled :
                            devicePosition == 0 ?
                                    R.string.norm_state :
                            ua.zalvovik.nova.R.string.flipped;

                    rowStatus.setText(status);
                    iconRow.setVisibility(View.GONE);
                    rowStatus.setVisibility(View.VISIBLE);
                }

                mAdditionalInfoLayout.addView(row, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }

        // Read once per redraw; every action button below needs both its WirelessUiUtils check and
        // this role, so other users see none of them.
        final boolean isAdmin = DataManager.INSTANCE.getCurrentUser().isAdminOrInstaller();

        // The last visible button gets the rounded bottom corners
        View lastVisibleBtn = null;

        // Each shown button overwrites lastVisibleBtn, so after the four checks it holds the last
        // shown one in the order find, test, calibrate, on/off.
        if (WirelessUiUtils.showFindDevice(mDevice) && isAdmin) {
            lastVisibleBtn = findDeviceBtn;
            ImageView iconView = findDeviceBtn.findViewById(R.id.icon);
            TextView textView = findDeviceBtn.findViewById(R.id.text);
            textView.setText(R.string.find_device);
            iconView.setImageResource(R.drawable.ic_wireless_search);

            // The click listener is set again on each redraw. It replaces the main container with
            // the blink screen and saves this transaction on the back stack under this class name,
            // so Back returns here.
            findDeviceBtn.setOnClickListener(v -> {
                WirelessDeviceBlinkFragment f = WirelessDeviceBlinkFragment.getInstance(
                        mDevice.getId(),
                        WirelessUiUtils.getTitle(getActivity(), mDevice),
                        mDevice.getType(),
                        mDevice.getColor(),
                        mDevice.getSerial());

                getParentFragmentManager()
                        .beginTransaction()
                        .addToBackStack(WirelessDeviceFragment.class.getName())
                        .replace(R.id.main_fragment, f, WirelessDeviceBlinkFragment.class.getName())
                        .commit();
            });

            findDeviceBtn.setVisibility(View.VISIBLE);
        } else {
            findDeviceBtn.setVisibility(View.GONE);
        }

        if (WirelessUiUtils.showSignalTest(mDevice) && isAdmin) {
            lastVisibleBtn = connectionTestBtn;
            connectionTestBtn.setVisibility(View.VISIBLE);

            ImageView iconView = connectionTestBtn.findViewById(R.id.icon);
            TextView textView = connectionTestBtn.findViewById(R.id.text);
            textView.setText(R.string.signal_test);
            iconView.setImageResource(R.drawable.ic_wireless_test);
            // Opens the signal test screen for the current device in the same main container, with
            // a back stack entry that returns to this screen.
            connectionTestBtn.setOnClickListener(v -> {
                WirelessDeviceSignalTestFragment f = WirelessDeviceSignalTestFragment.getInstance(mDevice);
                getParentFragmentManager()
                        .beginTransaction()
                        .addToBackStack(WirelessDeviceFragment.class.getName())
                        .replace(R.id.main_fragment, f, WirelessDeviceSignalTestFragment.class.getName())
                        .commit();
            });

        } else {
            connectionTestBtn.setVisibility(View.GONE);
        }

        if (WirelessUiUtils.showCalibration(mDevice) && isAdmin) {
            lastVisibleBtn = calibrateBtn;
            calibrateBtn.setVisibility(View.VISIBLE);

            ImageView iconView = calibrateBtn.findViewById(R.id.icon);
            TextView textView = calibrateBtn.findViewById(R.id.text);
            textView.setText(R.string.calibrate);
            iconView.setImageResource(R.drawable.ic_wireless_calibrate);
            // Opens the calibration screen for the current device the same way, through a
            // back-stack transaction on the parent manager.
            calibrateBtn.setOnClickListener(v -> {
                WirelessDeviceCalibrationFragment f = WirelessDeviceCalibrationFragment.getInstance(mDevice);
                getParentFragmentManager()
                        .beginTransaction()
                        .addToBackStack(WirelessDeviceFragment.class.getName())
                        .replace(R.id.main_fragment, f, WirelessDeviceCalibrationFragment.class.getName())
                        .commit();
            });

        } else {
            calibrateBtn.setVisibility(View.GONE);
        }

        if (WirelessUiUtils.showOnOff(mDevice) && isAdmin) {
            lastVisibleBtn = onoffBtn;
            onoffBtn.setVisibility(View.VISIBLE);

            ImageView iconView = onoffBtn.findViewById(R.id.icon);
            TextView textView = onoffBtn.findViewById(R.id.text);
            // The label is chosen from the current state: turn off for an on device, turn on
            // otherwise. The icon is the same in both cases.
            textView.setText(mDevice.isOn() ? R.string.turn_off : R.string.turn_on);
            iconView.setImageResource(ua.zalvovik.nova.R.drawable.ic_off);
            onoffBtn.setOnClickListener(v -> {
                // The task receives the id of the device from DataManager as a string, the
                // requested state, which is the opposite of the current one, and this wireless
                // device's id.
                final Device novaDevice = DataManager.INSTANCE.getDevice();
                final WirelessOnOffTask task = new WirelessOnOffTask(
                        String.valueOf(novaDevice.getId()),
                        !mDevice.isOn(),
                        mDevice.getId());
                task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                    // Kept in a field of the anonymous listener so onTaskFinished can dismiss the
                    // dialog that onTaskPrepare opened for the same request.
                    LoadingDialog loadingDialog;

                    @Override
                    public void onTaskPrepare(AbstractSocketTask<Boolean> abstractTask) {
                        loadingDialog = LoadingDialog.show(getActivity());
                    }

                    @Override
                    public void onTaskFinished(AbstractSocketTask<Boolean> abstractTask) {
                        loadingDialog.dismiss();
                        // On success the device is fetched again with update(), so the label and
                        // off styling follow the new state. Any other status shows an error dialog
                        // with the status text.
                        if (abstractTask.getStatusCode() == NovaStatusCode.OK) {
                            update();
                        } else {
                            final FragmentActivity activity = getActivity();
                            // The result arrives later, so the dialog is shown only if the
                            // activity still exists and is not closing; a dialog on a finishing
                            // activity cannot be shown.
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                new AlertDialog.Builder(activity, R.style.NovaAlertDialogStyleMaterial)
                                        .setTitle(R.string.error)
                                        .setMessage(abstractTask.getStatusCodeString(onoffBtn.getContext()))
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        }
                    }
                });
                // Only turning off asks for confirmation; the task runs only when the dialog's
                // confirm button calls task::execute. Turning on runs the task at once.
                if (mDevice.isOn()) {
                    final TurnOffWirelessDialogConfirmation dialog = new TurnOffWirelessDialogConfirmation();
                    dialog.setOnFinishedListener(task::execute);
                    dialog.show(getParentFragmentManager(), "turnDeviceOffDialog");
                } else {
                    task.execute();
                }
            });

        } else {
            onoffBtn.setVisibility(View.GONE);
        }

        // Every button is passed in, but only visible ones get a new background, and only the one
        // equal to lastVisibleBtn gets cut bottom corners.
        updateBtnBackground(findDeviceBtn, findDeviceBtn == lastVisibleBtn, cornerSize);
        updateBtnBackground(connectionTestBtn, connectionTestBtn == lastVisibleBtn, cornerSize);
        updateBtnBackground(calibrateBtn, calibrateBtn == lastVisibleBtn, cornerSize);
        updateBtnBackground(onoffBtn, onoffBtn == lastVisibleBtn, cornerSize);
        // True only when all four buttons are hidden. Then the info block itself takes the cut
        // bottom corners; otherwise its bottom stays square so it meets the buttons below. For
        // example, with only on/off shown, that button is cut and the info block is square at the
        // bottom.
        boolean rounded = findDeviceBtn.getVisibility() == View.GONE
                && connectionTestBtn.getVisibility() == View.GONE
                && calibrateBtn.getVisibility() == View.GONE
                && onoffBtn.getVisibility() == View.GONE;


        MaterialShapeDrawable shape = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setAllCorners(new CutCornerTreatment())
                .setTopLeftCornerSize(cornerSize)
                .setTopRightCornerSize(cornerSize)
                .setBottomLeftCornerSize(rounded ? cornerSize : 0)
                .setBottomRightCornerSize(rounded ? cornerSize : 0)
                .build()
        );
        shape.setFillColor(ContextCompat.getColorStateList(mTitle.getContext(), R.color.blue_monitoring));
        infoLayout.setBackground(shape);
    }

    @Override
    public void onRefresh() {
        // A request is made only when credentials are present. Otherwise the spinner that the
        // swipe gesture started is stopped so it does not keep spinning.
        if (NovaApp.getInstance().getCredentials() != null) {
            update();
        } else if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Shows the parent fragment's menu items again when this view goes away, if a parent
        // fragment exists.
        super.onDestroyView();
        final Fragment parent = getParentFragment();
        if (parent != null) {
            parent.setMenuVisibility(true);
        }
    }

    /**
     * Makes the main toolbar visible and writes the device title into its subtitle. It runs only
     * from onResume, so it uses mDevice as it is at that moment.
     */
    private void updateToolbar(FragmentActivity activity) {
        final Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);
        TextView subtitle = toolbar.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(WirelessUiUtils.getTitle(activity, mDevice));
    }

    /**
     * Confirmation shown before turning a device off, built through the base class's title,
     * description and button hooks. The caller's Runnable runs only if the user confirms.
     */
    public static class TurnOffWirelessDialogConfirmation extends DialogFragmentIosStyle {
        /**
         * Set by the caller before show(). When it is null, for example after the dialog was
         * recreated, the confirm button only dismisses.
         */
        protected Runnable onFinished;

        public void setOnFinishedListener(Runnable onFinished) {
            this.onFinished = onFinished;
        }

        @Override
        protected void onButtonCreated(int index, TextView button) {
            // Index 3 becomes cancel, index 2 is hidden together with its divider, and index 1
            // becomes the bold turn-off button. Any other index is left as the base class built
            // it.
            switch (index) {
                case 3:
                    getView().findViewById(R.id.divider3).setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setText(android.R.string.cancel);
                    button.setOnClickListener(v -> {
                        dismiss();
                    });
                    break;
                case 2:
                    getView().findViewById(R.id.divider2).setVisibility(View.GONE);
                    button.setVisibility(View.GONE);
                    break;
                case 1:
                    getView().findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                    button.setVisibility(View.VISIBLE);
                    button.setTypeface(button.getTypeface(), Typeface.BOLD);
                    button.setText(R.string.turn_off);
                    button.setOnClickListener(v -> {
                        // The dialog is dismissed before the callback runs, so it is already
                        // closing when the task opens its own loading dialog.
                        dismiss();
                        if (onFinished != null) onFinished.run();
                    });
                    break;
            }

        }

        @Override
        protected void onTitleCreated(TextView title) {
            // The title is the localized attention text with an exclamation mark appended.
            title.setText(getString(R.string.attention).concat("!"));
        }

        @Override
        protected void onDescriptionCreated(TextView description) {
            description.setText(R.string.turn_off_wireless_message);
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dialog that removes a wireless device either temporarily or completely and tells its
     * listener when the task succeeds. On hubs above generation 2 only complete removal is
     * offered.
     */
    public static class DeleteWirelessDialog extends DialogFragment {
        public static final String TAG = "DeleteWirelessDialog";

        /**
         * Not saved with the dialog; WirelessDeviceFragment sets it before showing and sets it
         * again in its onCreate after recreation. When null, success is only shown as a toast.
         */
        private DeviceDeleteListener listener;
        /**
         * Set directly by the caller and read again from the arguments in onCreate, so a recreated
         * dialog still knows which device to remove.
         */
        private WirelessDevice device;

        /**
         * Held in a field so onTaskFinished can dismiss the loading dialog that onTaskPrepare
         * opened.
         */
        private LoadingDialog loading;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle args = getArguments();
            if (args != null) {
                device = (WirelessDevice) args.getSerializable(DEVICE_KEY);
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_del_wireless, container);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            final TextView title = view.findViewById(R.id.del_wireless_title);
            final TextView description = view.findViewById(R.id.remove_wireless_description);

            // Title and description follow the type: key fob, keypad, siren, and every other type
            // as a sensor. Each title fills its placeholder with the device title.
            switch (device.getType()) {
                case X_KEY:
                    title.setText(getString(R.string.remove_keychain_w_placeholder, WirelessUiUtils.getTitle(view.getContext(), device)));
                    description.setText(R.string.remove_descr_keychain);
                    break;
                case X_PAD:
                    title.setText(getString(R.string.remove_keyboard_w_placeholder, WirelessUiUtils.getTitle(view.getContext(), device)));
                    description.setText(R.string.remove_descr_keyboard);
                    break;
                case X_SIREN:
                    title.setText(getString(R.string.remove_siren_w_placeholder, WirelessUiUtils.getTitle(view.getContext(), device)));
                    description.setText(R.string.remove_descr_siren);
                    break;
                default:
                    title.setText(getString(R.string.remove_sensor_with_placeholder, WirelessUiUtils.getTitle(view.getContext(), device)));
                    description.setText(R.string.remove_descr_sensor);
            }

            // Both remove buttons dismiss first and then run the task with their flag: false
            // removes temporarily, true removes completely. The task keeps the button's context
            // for its toasts.
            view.findViewById(R.id.remove_temporarily).setOnClickListener(v -> {
                dismiss();
                runDeleteTask(v.getContext(), false);
            });

            view.findViewById(R.id.remove_completely).setOnClickListener(v -> {
                dismiss();
                runDeleteTask(v.getContext(), true);
            });

            view.findViewById(R.id.remove_cancel).setOnClickListener(v -> dismiss());

            // The hub's generation decides the choices: above 2, the description, first divider
            // and temporary option are hidden; 2 or less shows all three. If there is no hub
            // device, the layout's defaults stay.
            Device novaDevice = DataManager.INSTANCE.getDevice();

            if (novaDevice != null) {
                if (novaDevice.getGen() > 2) {
                    view.findViewById(R.id.remove_wireless_description).setVisibility(View.GONE);
                    view.findViewById(R.id.divider1).setVisibility(View.GONE);
                    view.findViewById(R.id.remove_temporarily).setVisibility(View.GONE);
                } else {
                    view.findViewById(R.id.remove_wireless_description).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.remove_temporarily).setVisibility(View.VISIBLE);
                }
            }

        }

        /**
         * Runs removal for this device id with the chosen mode. Prepare shows a loading dialog.
         * Finish dismisses it, then on OK shows a success toast and calls the listener with the
         * same id and mode; any other status shows the status text as a toast.
         */
        void runDeleteTask(final Context ctx, final boolean removeCompletely) {
            final DeleteWirelessDeviceTask task = new DeleteWirelessDeviceTask(device.getId(), removeCompletely);
            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                @Override
                public void onTaskPrepare(AbstractSocketTask<Boolean> abstractTask) {
                    loading = LoadingDialog.show(getActivity());
                }

                @Override
                public void onTaskFinished(AbstractSocketTask<Boolean> abstractTask) {
                    loading.dismiss();
                    if (abstractTask.getStatusCode() == NovaStatusCode.OK) {
                        Toast.makeText(ctx, R.string.successfully_done, Toast.LENGTH_LONG).show();
                        if (listener != null) {
                            listener.onDeviceDeleted(device.getId(), removeCompletely);
                        }

                    } else {
                        Toast.makeText(ctx, abstractTask.getStatusCodeString(ctx), Toast.LENGTH_LONG).show();
                    }
                }
            });
            task.execute();
        }

        /**
         * Callback for a finished removal; it gets the wireless id and whether the removal was
         * complete or temporary.
         */
        interface DeviceDeleteListener {
            void onDeviceDeleted(int wirelessId, boolean removeCompletely);
        }
    }
}

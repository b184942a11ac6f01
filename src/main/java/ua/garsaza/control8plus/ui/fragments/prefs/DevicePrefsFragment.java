/*
 * Shows the status screen for the current device: a header with model, serial and firmware, the
 * online state, the Wi-Fi/Ethernet card, two SIM cards, monitoring channels, supply, battery,
 * tamper and housing position, plus reboot and balance buttons. An activity-scoped
 * AboutDeviceViewModel runs AboutDeviceTask on resume and on pull-to-refresh. It keeps the last
 * successful result and a loading flag in LiveData, and the fragment observes both. updateFragment
 * rebuilds every view from that result and from DataManager's device, and StateListener also calls
 * it; that listener is registered on the device state between onStart and onStop and posts the
 * call to the main thread. During each rebuild a status card gets a HintDialogData, and tapping an
 * enabled card opens a HintDialog with it, while RebootDeviceDialog asks for confirmation and then
 * runs ReloadDeviceTask.
 */
package ua.garsaza.control8plus.ui.fragments.prefs;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import ua.garsaza.control8plus.LoadingDialog;
import ua.garsaza.control8plus.R;
import ua.garsaza.control8plus.ui.fragments.NovaFragment;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.views.DialogFragmentIosStyle;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.tasks.AboutDeviceTask;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.ReloadDeviceTask;

/**
 * Фрагмент "Статус прибора"
 */
public class DevicePrefsFragment extends NovaFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Codes for the first element of a SIM channel's prefs array, compared in updateSimState; a
     * first value outside 0 to 6 matches no branch there.
     */
    private static final int SIM_STATE_UNKNOWN_NEW = 0;
    private static final int SIM_STATE_UNKNOWN_OLD = 1;
    private static final int SIM_STATE_ACTIVE = 2;
    private static final int SIM_STATE_NOT_ACTIVE = 3;
    private static final int SIM_STATE_NO_SIM_CARD = 4;
    private static final int SIM_STATE_NO_PIN_CODE = 5;
    private static final int SIM_STATE_NO_CONNECTION = 6;

    /**
     * Length of every per-SIM view array below. updateSimState indexes these arrays with
     * Channel.num, so that number must be 0 or 1 for both SIM channels, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private static final int SIM_COUNT = 2;

    private SwipeRefreshLayout layout;
    private View stateLayout;
    private View ascLayout;
    private View housingPositionLayout;
    private View tamperLayout;
    private View rebootBtn;
    private View checkBalanceBtn;

    private TextView model;
    private TextView serial;
    private TextView version;
    private ImageView image;
    private ImageView wifiEthernetIcon;
    private CardView connectivityLayoutBg;
    private TextView connectivityValue;
    private View connectivityHintIcon;
    /**
     * onViewCreated fills the sim1 views at index 0 and the sim2 views at index 1, and
     * updateSimState rewrites them on every refresh.
     */
    private final CardView[] simLayoutBkgs = new CardView[SIM_COUNT];
    private final ImageView[] gsmIcons = new ImageView[SIM_COUNT];
    private final TextView[] gsmValues = new TextView[SIM_COUNT];
    private final TextView[] gsmSubValues = new TextView[SIM_COUNT];
    private final TextView[] gsmTechs = new TextView[SIM_COUNT];
    private final View[] gsmHints = new View[SIM_COUNT];

    private TextView wifiEthernetTitle;
    private CardView wifiEthernetLayoutBg;
    private TextView wifiEthernetValue;
    private TextView wifiEthernetSubValue;
    private View wifiEthernetHintIcon;

    private TextView ascDescription;
    private View ascHintIcon;
    private TextView mainSupply;
    private TextView batteryValue;
    private TextView tamperValue;
    private TextView housingPosition;

    /**
     * Formats a SIM's last usage time. Locale.US is fixed so the numeric pattern does not depend
     * on the device's locale settings.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Scoped to the activity, so its cached result outlives this fragment's view and is still
     * there when the fragment is created again. It stays null if onCreate ran without an attached
     * activity.
     */
    private AboutDeviceViewModel viewModel;
    private StateListener stateListener;

    /**
     * Bundle key under which onClick passes the current AboutDeviceTask.Result to
     * AccountBalanceFragment.
     */
    public static final String ABOUT_ARGS = "ABOUT_ARGS";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once so that onStart and onStop add and remove the same instance;
        // Observable.deleteObserver matches by equality, so a fresh instance would not remove the
        // registered one.
        stateListener = new StateListener();
        FragmentActivity activity = getActivity();
        // Pattern gives day.month.year hours:minutes, for example 05.03.2021 14:07.
        dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        if (activity != null) {
            // Getting the model from the activity's provider returns the same instance for every
            // fragment of this class in that activity.
            viewModel = new ViewModelProvider(activity).get(AboutDeviceViewModel.class);
            // New results redraw the screen only while the fragment is resumed. Otherwise the view
            // is drawn from the cached value when onViewCreated runs updateFragment.
            viewModel.aboutDeviceData.observe(this, result -> {
                if (isResumed()) {
                    updateFragment();
                }
            });
            // layout is assigned only in onViewCreated, so a loading change delivered before the
            // view exists has no spinner to drive.
            viewModel.isLoading.observe(this, isObserving -> {
                if (layout != null) {
                    layout.setRefreshing(isObserving);
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        layout = view.findViewById(R.id.refresh_layout);
        layout.setOnRefreshListener(this);
        layout.setColorSchemeColors(ContextCompat.getColor(view.getContext(), R.color.green_new));

        View headerLayout = view.findViewById(R.id.device_summary);
        model = headerLayout.findViewById(R.id.model);
        serial = headerLayout.findViewById(R.id.serial);
        version = headerLayout.findViewById(R.id.version);
        image = headerLayout.findViewById(R.id.image);
        // Header background with all four corners cut at the same size, filled with the monitoring
        // blue.
        MaterialShapeDrawable background = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setAllCorners(new CutCornerTreatment())
                .setAllCornerSizes(view.getResources().getDimensionPixelSize(R.dimen.corner))
                .build());
        background.setFillColor(ContextCompat.getColorStateList(layout.getContext(), R.color.blue_monitoring));
        headerLayout.setBackground(background);

        stateLayout = view.findViewById(R.id.device_state_layout);
        connectivityValue = stateLayout.findViewById(R.id.connectivity_value);
        connectivityHintIcon = stateLayout.findViewById(R.id.connectivity_info_icon);
        connectivityLayoutBg = stateLayout.findViewById(R.id.connectivity_layout_bkg);
        // Offline hint for the connectivity card; updateFragment enables this card only while the
        // device is offline, so taps do nothing when online.
        connectivityLayoutBg.setOnClickListener(v -> showHintDialog(new HintDialogData(
                getString(R.string.no_connection_with_device_title),
                getString(R.string.no_connection_with_device_subtitle)
        )));

        wifiEthernetLayoutBg = stateLayout.findViewById(R.id.ethernet_layout_bkg);
        wifiEthernetTitle = stateLayout.findViewById(R.id.ethernet_title);
        wifiEthernetValue = stateLayout.findViewById(R.id.ethernet_value);
        wifiEthernetSubValue = stateLayout.findViewById(R.id.ethernet_subvalue);
        wifiEthernetIcon = stateLayout.findViewById(R.id.ethernet_signal_lvl_icon);
        wifiEthernetHintIcon = stateLayout.findViewById(R.id.ethernet_info_icon);

        // Both SIM cards share one layout pattern, so their views go into parallel arrays and one
        // updateSimState call serves either SIM.
        simLayoutBkgs[0] = stateLayout.findViewById(R.id.sim1_layout_bkg);
        simLayoutBkgs[1] = stateLayout.findViewById(R.id.sim2_layout_bkg);
        gsmIcons[0] = stateLayout.findViewById(R.id.sim1_signal_lvl_icon);
        gsmIcons[1] = stateLayout.findViewById(R.id.sim2_signal_lvl_icon);
        gsmValues[0] = stateLayout.findViewById(R.id.sim1_value);
        gsmValues[1] = stateLayout.findViewById(R.id.sim2_value);
        gsmSubValues[0] = stateLayout.findViewById(R.id.sim1_subvalue);
        gsmSubValues[1] = stateLayout.findViewById(R.id.sim2_subvalue);
        gsmHints[0] = stateLayout.findViewById(R.id.sim1_info_icon);
        gsmHints[1] = stateLayout.findViewById(R.id.sim2_info_icon);
        gsmTechs[0] = stateLayout.findViewById(R.id.sim1_tech);
        gsmTechs[1] = stateLayout.findViewById(R.id.sim2_tech);

        ascLayout = stateLayout.findViewById(R.id.monitoring_layout);
        ascDescription = ascLayout.findViewById(R.id.monitoring_value);
        ascHintIcon = ascLayout.findViewById(R.id.monitoring_info_icon);
        // Tapping the monitoring row lists every channel's monitoring state in a hint dialog; see
        // showHintAsc.
        ascLayout.setOnClickListener(v -> showHintAsc());

        mainSupply = stateLayout.findViewById(R.id.supply_value);
        batteryValue = stateLayout.findViewById(R.id.battery_value);
        tamperLayout = stateLayout.findViewById(R.id.tamper_layout);
        tamperValue = tamperLayout.findViewById(R.id.tamper_value);
        housingPositionLayout = stateLayout.findViewById(R.id.position_layout);
        housingPosition = housingPositionLayout.findViewById(R.id.position_value);

        rebootBtn = view.findViewById(R.id.reboot_btn);
        rebootBtn.setOnClickListener(this);
        checkBalanceBtn = view.findViewById(R.id.check_balance_btn);
        checkBalanceBtn.setOnClickListener(this);

        // The first draw uses whatever result the view model already holds; with none yet,
        // updateFragment shows empty placeholders and hides the optional rows.
        updateFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts a fresh AboutDeviceTask each time the screen returns to the foreground; its
        // result reaches updateFragment through the LiveData observer set in onCreate.
        viewModel.update();
    }

    @Override
    protected MenuDrawerController.Group getDrawerGroup() {
        return MenuDrawerController.Group.SETTINGS;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws on device state changes only while started; must stay paired with the
        // deleteObserver call in onStop, or the listener keeps the fragment referenced after it
        // stops.
        getDevice().getState().addObserver(stateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the listener added in onStart.
        getDevice().getState().deleteObserver(stateListener);
    }

    private Device getDevice() {
        // Reads the device from DataManager on every call instead of caching it, so each redraw
        // sees the current device object.
        return DataManager.INSTANCE.getDevice();
    }

    /**
     * Rebuilds the whole screen from the device and the cached task result. It is safe to call
     * repeatedly because every view it touches is set on each pass. It returns early when
     * detached, because the toolbar subtitle lives in the activity.
     */
    private void updateFragment() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Device device = getDevice();
        // The subtitle view belongs to the activity layout, not to this fragment's view, so it
        // must exist in every activity that hosts this fragment.
        TextView subtitle = activity.findViewById(R.id.toolbar_subtitle);
        subtitle.setText(R.string.device);

        // The current user decides below whether the reboot and balance buttons appear; the code
        // expects a non-null user here.
        User currentUser = device.getState().getCurrentUser();

        model.setText(device.getModel() == null ? "" : device.getModel());
        serial.setText("S/N ".concat(String.valueOf(device.getId())));
        version.setText(getString(R.string.firmware_version) + " " + device.getVersion());
        image.setImageResource(R.drawable.ic_device_menu);
        // 0x66 is 102 out of 255, about 40% opacity, so the generic icon looks dimmed until a task
        // result arrives and the model-specific icon is shown at 255.
        image.setImageAlpha(0x66);

        // Online hides the hint icon and disables the card. Offline shows the icon and enables the
        // card so its click listener can open the no-connection hint.
        if (device.isOnline()) {
            connectivityValue.setText(R.string.online);
            connectivityValue.setTextColor(ContextCompat.getColor(connectivityValue.getContext(), R.color.green_new));
            connectivityHintIcon.setVisibility(View.GONE);
            connectivityLayoutBg.setEnabled(false);
        } else {
            connectivityValue.setText(R.string.offline);
            connectivityValue.setTextColor(ContextCompat.getColor(connectivityValue.getContext(), R.color.red_alarm));
            connectivityHintIcon.setVisibility(View.VISIBLE);
            connectivityLayoutBg.setEnabled(true);
        }

        // Null until the first AboutDeviceTask finishes with an OK status; later failures keep the
        // previous value.
        AboutDeviceTask.Result aboutDeviceResult = viewModel.aboutDeviceData.getValue();
        // With no data, the text rows are blanked and the optional rows hidden, but the
        // Wi-Fi/Ethernet and SIM cards keep what they last showed.
        if (aboutDeviceResult == null) {
            batteryValue.setText("");
            mainSupply.setText("");
            ascDescription.setText("");
            housingPositionLayout.setVisibility(View.GONE);
            tamperLayout.setVisibility(View.GONE);
            ascLayout.setVisibility(View.GONE);
        } else {
            image.setImageAlpha(255);
            image.setImageResource(device.getIcon(aboutDeviceResult.isBlack()));

            // Hidden by default; only the connected Wi-Fi branch shows the signal icon again.
            wifiEthernetIcon.setVisibility(View.GONE);
            // The card is highlighted green when the device currently communicates over either
            // Wi-Fi or Ethernet, and grey otherwise.
            if (aboutDeviceResult.getCurrentChannel() == AboutDeviceTask.Result.Channel.WIFI
                    || aboutDeviceResult.getCurrentChannel() == AboutDeviceTask.Result.Channel.ETHERNET) {
                wifiEthernetLayoutBg.setCardBackgroundColor(ContextCompat.getColor(
                        wifiEthernetLayoutBg.getContext(), R.color.background_green_dark));
            } else {
                wifiEthernetLayoutBg.setCardBackgroundColor(ContextCompat.getColor(
                        wifiEthernetLayoutBg.getContext(), R.color.background_grey_dark));
            }

            // prefs is the Ethernet array and prefs2 the Wi-Fi array. Each may be null, empty or
            // non-empty, and the branches below treat those three cases differently.
            int[] prefs = aboutDeviceResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.ETHERNET);
            int[] prefs2 = aboutDeviceResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.WIFI);
            wifiEthernetHintIcon.setVisibility(View.GONE);
            // A new hint object per redraw, filled by whichever branch runs and captured by the
            // click listener set after the branches. If no branch fills it, isValid stays false
            // and taps open nothing.
            HintDialogData hintDialogData = new HintDialogData();
            // Both channels present but empty, so a single combined Ethernet/Wi-Fi title is shown
            // as disabled.
            if (prefs2 != null && prefs2.length == 0 && prefs != null && prefs.length == 0) {
                wifiEthernetTitle.setText(getText(R.string.ethernet).toString()
                        .concat("/")
                        .concat(getString(R.string.wifi)));
                wifiEthernetValue.setText(ua.zalvovik.nova.R.string.disabled);
                wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.grey_new_secondary_text));
                wifiEthernetValue.setVisibility(View.VISIBLE);
                wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                hintDialogData.setValues(getString(R.string.ethernet_wi_fi_not_configured), getString(R.string.ethernet_wi_fi_not_configured_hint));
            } else if (prefs2 != null) {
                if (prefs2.length == 0) {
                    // Having passed the first condition, prefs here is either null or non-empty.
                    // updateEthernetState returns false only for null, and in that case the card
                    // shows Wi-Fi as disabled.
                    if (!updateEthernetState(prefs, hintDialogData)) {
                        wifiEthernetTitle.setText(R.string.wifi);
                        wifiEthernetValue.setText(ua.zalvovik.nova.R.string.disabled);
                        wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.grey_new_secondary_text));
                        wifiEthernetValue.setVisibility(View.VISIBLE);
                        wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                        hintDialogData.setValues(getString(R.string.wi_fi_not_configured), getString(R.string.wi_fi_not_configured_hint));
                    }
                } else {
                    // Wi-Fi state 1 shows not connected and 2 shows the signal icon with the cloud
                    // line. Any other value changes nothing beyond the icon hidden above, so the
                    // title and value keep their earlier text.
                    int wifiState = prefs2[0];
                    if (wifiState == 1) {
                        wifiEthernetTitle.setText(R.string.wifi);
                        wifiEthernetValue.setText(R.string.not_connected);
                        wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), android.R.color.white));
                        wifiEthernetValue.setVisibility(View.VISIBLE);
                        wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                        hintDialogData.setValues(getString(R.string.wi_fi_not_connected), getString(R.string.wi_fi_not_connected_hint));
                    } else if (wifiState == 2) {
                        wifiEthernetTitle.setText(R.string.wifi);
                        wifiEthernetValue.setVisibility(View.GONE);
                        wifiEthernetIcon.setVisibility(View.VISIBLE);
                        // A missing second element or -1 there shows signal level 0. For example,
                        // {2, 3} shows level 3 and {2, -1} shows level 0.
                        if (prefs2.length >= 2 && prefs2[1] != -1) {
                            wifiEthernetIcon.setImageResource(getWifiIconByNum(prefs2[1]));
                        } else {
                            wifiEthernetIcon.setImageResource(getWifiIconByNum(0));
                        }
                        updateCloudState(AboutDeviceTask.Result.Channel.WIFI, wifiEthernetSubValue, hintDialogData);
                        // The hint icon follows the cloud line: it appears only when
                        // updateCloudState made the sub-value visible and so also filled the hint.
                        wifiEthernetHintIcon.setVisibility(wifiEthernetSubValue.getVisibility());
                    }
                }
            } else if (prefs != null) {
                // Reached only when the Wi-Fi array is null. If both arrays are null, no branch
                // runs, so the texts stay as before and the card ends up disabled.
                updateEthernetState(prefs, hintDialogData);
            }
            // The card reacts to taps only when its hint icon shows, which is also when a branch
            // has filled the hint data.
            wifiEthernetLayoutBg.setEnabled(wifiEthernetHintIcon.getVisibility() == View.VISIBLE);
            wifiEthernetLayoutBg.setOnClickListener(v -> showHintDialog(hintDialogData));

            // Each call is guarded inside updateSimState, so passing any other channel would
            // change nothing.
            updateSimState(AboutDeviceTask.Result.Channel.SIM1, aboutDeviceResult);
            updateSimState(AboutDeviceTask.Result.Channel.SIM2, aboutDeviceResult);

            // The monitoring row appears only when the result reports monitoring support;
            // otherwise it is hidden entirely.
            if (aboutDeviceResult.isAscAvailable()) {
                ascLayout.setVisibility(View.VISIBLE);
                ascHintIcon.setVisibility(View.VISIBLE);

                // The flag becomes false as soon as any channel reports a non-null monitoring
                // state, and every channel whose state is ACTIVE is collected in enum order.
                boolean allStatesUnknown = true;
                List<AboutDeviceTask.Result.Channel> ascActiveChannels = new ArrayList<>();
                for (AboutDeviceTask.Result.Channel channel : AboutDeviceTask.Result.Channel.values()) {
                    AboutDeviceTask.Result.ChannelAscState ascState = aboutDeviceResult.getAscState(channel);
                    if (ascState != null) {
                        if (ascState == AboutDeviceTask.Result.ChannelAscState.ACTIVE) {
                            ascActiveChannels.add(channel);
                        }
                        allStatesUnknown = false;
                    }
                }
                // Three outcomes: no channel reports a state, so it shows not connected; some are
                // ACTIVE, so it lists them; some report states but none is ACTIVE, so it shows
                // without connection in red.
                if (allStatesUnknown) {
                    ascDescription.setTextColor(ContextCompat.getColor(ascDescription.getContext(), ua.zalvovik.nova.R.color.white));
                    ascDescription.setText(R.string.not_connected);
                } else if (!ascActiveChannels.isEmpty()) {
                    ascDescription.setTextColor(ContextCompat.getColor(ascDescription.getContext(), ua.zalvovik.nova.R.color.white));
                    StringBuilder description = new StringBuilder(getString(R.string.connection_by));
                    description.append(" ");
                    for (AboutDeviceTask.Result.Channel ch : ascActiveChannels) {
                        description.append(ch.channelName);
                        description.append(", ");
                    }
                    // Removes the trailing separator. With active channels A and B the builder
                    // holds the prefix followed by "A, B, ", and deleting the last two characters
                    // leaves "A, B".
                    description.delete(description.length() - 2, description.length());
                    ascDescription.setText(description);
                } else {
                    ascDescription.setText(R.string.without_connection);
                    ascDescription.setTextColor(ContextCompat.getColor(ascDescription.getContext(), R.color.red_alarm));
                }
                // The hint icon was made visible just above, so within this branch the row is
                // always enabled.
                ascLayout.setEnabled(ascHintIcon.getVisibility() == View.VISIBLE);
            } else {
                ascLayout.setVisibility(View.GONE);
            }

            // A supply value of 0 shows connected in green; any other value, including a negative
            // one, shows the general fault text in red.
            if (aboutDeviceResult.isSupplyState() == 0) {
                mainSupply.setText(R.string.connected);
                mainSupply.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.green_light));
            } else {
                mainSupply.setText(R.string.supply_state_general_fault);
                mainSupply.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.red));
            }

            // Battery codes 0 to 4 map to normal, not installed, discharged, exhausted and not
            // charging; any other code blanks the text and keeps the previous colour.
            switch (aboutDeviceResult.getBatteryState()) {
                case 0:
                    batteryValue.setText(R.string.norm_state);
                    batteryValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.green_light));
                    break;
                case 1:
                    batteryValue.setText(R.string.not_installed);
                    batteryValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.red));
                    break;
                case 2:
                    batteryValue.setText(R.string.discharged);
                    batteryValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.red));
                    break;
                case 3:
                    batteryValue.setText(R.string.exhausted);
                    batteryValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.red));
                    break;
                case 4:
                    batteryValue.setText(R.string.not_charging);
                    batteryValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.red));
                    break;
                default:
                    batteryValue.setText("");
            }

            // isTamperOpen is a nullable Boolean. Comparing with Boolean.TRUE and Boolean.FALSE
            // avoids unboxing a null, and a null hides the row.
            if (Boolean.TRUE.equals(aboutDeviceResult.isTamperOpen())) {
                tamperLayout.setVisibility(View.VISIBLE);
                tamperValue.setText(R.string.opened);
                tamperValue.setTextColor(ContextCompat.getColor(tamperValue.getContext(), R.color.red));
            } else if (Boolean.FALSE.equals(aboutDeviceResult.isTamperOpen())) {
                tamperLayout.setVisibility(View.VISIBLE);
                tamperValue.setText(R.string.closed);
                tamperValue.setTextColor(ContextCompat.getColor(tamperValue.getContext(), R.color.green_new));
            } else {
                tamperLayout.setVisibility(View.GONE);
            }

            // Same three-way handling as the tamper row: true shows the alarm text in red, false
            // shows normal in green, and null hides the row.
            if (Boolean.TRUE.equals(aboutDeviceResult.isTamperDetach())) {
                housingPositionLayout.setVisibility(View.VISIBLE);
                housingPosition.setText(R.string.avulsion);
                housingPosition.setTextColor(ContextCompat.getColor(housingPosition.getContext(), R.color.red));
            } else if (Boolean.FALSE.equals(aboutDeviceResult.isTamperDetach())) {
                housingPositionLayout.setVisibility(View.VISIBLE);
                housingPosition.setText(R.string.norm_state);
                housingPosition.setTextColor(ContextCompat.getColor(housingPosition.getContext(), R.color.green_new));
            } else {
                housingPositionLayout.setVisibility(View.GONE);
            }
        }

        // Only users that are admin or installer see the reboot button.
        rebootBtn.setVisibility(currentUser.isAdminOrInstaller() ? View.VISIBLE : View.GONE);

        // -1 means that no SIM state was read: there was no result, the array was null, or the
        // array was empty.
        int sim1Prefs = -1;
        int sim2Prefs = -1;
        if (aboutDeviceResult != null) {
            int[] sim1State = aboutDeviceResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.SIM1);
            if (sim1State != null && sim1State.length > 0) sim1Prefs = sim1State[0];
            int[] sim2State = aboutDeviceResult.getPrefsByChannel(AboutDeviceTask.Result.Channel.SIM2);
            if (sim2State != null && sim2State.length > 0) sim2Prefs = sim2State[0];
        }

        // True only when neither SIM produced a first element. For example, SIM1 state 4 and SIM2
        // with no data gives 4 and -1, so the flag is false.
        boolean simWasAbsent = (sim1Prefs == -1 && sim2Prefs == -1);
        // The button needs SIM data and an admin or installer, and it is hidden for a
        // non-installer when isPcn() is true. An admin who is not an installer on such a device
        // gives !(true && true), which is false, while an installer always passes that last check.
        boolean checkBalance =
                !simWasAbsent && currentUser.isAdminOrInstaller() && !(!currentUser.isInstaller() && device.getState().isPcn());
        checkBalanceBtn.setVisibility(checkBalance ? View.VISIBLE : View.GONE);

        boolean isCheckBalanceVisible = checkBalanceBtn.getVisibility() == View.VISIBLE;
        boolean isRebootBtnVisible = rebootBtn.getVisibility() == View.VISIBLE;
        // The state card keeps cut bottom corners only when no button sits below it. With either
        // button visible, its bottom corners become square so the card joins the button
        // background.
        MaterialShapeDrawable stateLayoutBackground = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                .setAllCorners(new CutCornerTreatment())
                .setTopLeftCornerSize(getResources().getDimensionPixelSize(R.dimen.corner))
                .setTopRightCornerSize(getResources().getDimensionPixelSize(R.dimen.corner))
                .setBottomRightCornerSize((isCheckBalanceVisible || isRebootBtnVisible)
                        ? 0 : getResources().getDimensionPixelSize(R.dimen.corner))
                .setBottomLeftCornerSize((isCheckBalanceVisible || isRebootBtnVisible)
                        ? 0 : getResources().getDimensionPixelSize(R.dimen.corner))
                .build());
        stateLayoutBackground.setFillColor(ContextCompat.getColorStateList(layout.getContext(), R.color.blue_monitoring));
        stateLayout.setBackground(stateLayoutBackground);

        // The button with the cut bottom corners is the reboot button when it is visible, and the
        // balance button otherwise.
        if (isCheckBalanceVisible || isRebootBtnVisible) {
            MaterialShapeDrawable checkBalanceBackground = new MaterialShapeDrawable(ShapeAppearanceModel.builder()
                    .setAllCorners(new CutCornerTreatment())
                    .setTopLeftCornerSize(0)
                    .setTopRightCornerSize(0)
                    .setBottomRightCornerSize(getResources().getDimensionPixelSize(R.dimen.corner))
                    .setBottomLeftCornerSize(getResources().getDimensionPixelSize(R.dimen.corner))
                    .build());
            checkBalanceBackground.setFillColor(ContextCompat.getColorStateList(layout.getContext(), R.color.blue_monitoring));
            if (isRebootBtnVisible) {
                rebootBtn.setBackground(checkBalanceBackground);
            } else checkBalanceBtn.setBackground(checkBalanceBackground);
        }
    }

    /**
     * Draws one SIM card from its prefs array: element 0 is the state code, 1 the signal level, 2
     * the value shown as the generation and 3 the last usage time in seconds. Shorter arrays skip
     * the later parts.
     */
    private void updateSimState(AboutDeviceTask.Result.Channel channel, AboutDeviceTask.Result aboutDeviceResult) {
        if (channel == AboutDeviceTask.Result.Channel.SIM1 || channel == AboutDeviceTask.Result.Channel.SIM2) {
            int idx = channel.num;
            Context context = simLayoutBkgs[idx].getContext();
            // The card turns green when the current channel's num equals this SIM's index, and
            // grey when there is no current channel or the numbers differ.
            if (aboutDeviceResult.getCurrentChannel() != null && aboutDeviceResult.getCurrentChannel().num == idx) {
                simLayoutBkgs[idx].setCardBackgroundColor(ContextCompat.getColor(context, R.color.background_green_dark));
            } else {
                simLayoutBkgs[idx].setCardBackgroundColor(ContextCompat.getColor(context, R.color.background_grey_dark));
            }

            int[] prefs = aboutDeviceResult.getPrefsByChannel(channel);
            // The same views are reused on every refresh, so visibility and alpha are reset first;
            // without this, a card dimmed to 0.3 as not active would stay dimmed after it became
            // active.
            gsmIcons[idx].setVisibility(View.GONE);
            gsmIcons[idx].setAlpha(1f);
            gsmHints[idx].setVisibility(View.GONE);
            gsmSubValues[idx].setVisibility(View.GONE);
            gsmTechs[idx].setVisibility(View.GONE);
            gsmTechs[idx].setAlpha(1f);
            HintDialogData hintDialogData = new HintDialogData();
            // A null or empty array is shown as disabled, with the SIM not configured hint.
            if (prefs == null || prefs.length == 0) {
                gsmValues[idx].setText(ua.zalvovik.nova.R.string.disabled);
                gsmValues[idx].setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.grey_new_secondary_text));
                gsmValues[idx].setVisibility(View.VISIBLE);
                gsmHints[idx].setVisibility(View.VISIBLE);
                hintDialogData.setValues(getString(R.string.sim_not_configured), getString(R.string.sim_not_configured_hint));
            } else {
                int simState = prefs[0];
                if (simState == SIM_STATE_UNKNOWN_OLD) {
                    gsmValues[idx].setText("--");
                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, android.R.color.white));
                    gsmValues[idx].setVisibility(View.VISIBLE);
                    gsmHints[idx].setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.sim_state_unknown_old), getString(R.string.sim_state_unknown_old_hint));
                } else if (simState == SIM_STATE_UNKNOWN_NEW) {
                    gsmValues[idx].setText("--");
                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, android.R.color.white));
                    gsmValues[idx].setVisibility(View.VISIBLE);
                    gsmHints[idx].setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.sim_state_unknown_new), getString(R.string.sim_state_unknown_new_hint));
                } else if (simState == SIM_STATE_ACTIVE) {
                    gsmValues[idx].setVisibility(View.GONE);
                    gsmIcons[idx].setVisibility(View.VISIBLE);
                    // With only the state code and no level, the icon shows level 0 and no cloud
                    // line or generation is drawn.
                    if (prefs.length < 2) {
                        gsmIcons[idx].setImageResource(getSimIconByNum(0));
                    } else {
                        gsmIcons[idx].setImageResource(getSimIconByNum(prefs[1]));
                        // updateCloudState may show a sub-value line and fill the hint, and the
                        // hint icon follows the visibility of that line.
                        updateCloudState(channel, gsmSubValues[idx], hintDialogData);
                        gsmHints[idx].setVisibility(gsmSubValues[idx].getVisibility());
                        if (prefs.length > 2) {
                            int gen = prefs[2];
                            if (gen > 0) {
                                gsmTechs[idx].setVisibility(View.VISIBLE);
                                // The label is the stored value plus one. For example, gen 3 shows
                                // "4G" and gen 1 shows "2G", while 0 or a negative value shows no
                                // label.
                                gsmTechs[idx].setText(String.valueOf(gen + 1).concat("G"));
                            }
                        }
                    }
                } else if (simState == SIM_STATE_NOT_ACTIVE) {
                    // A SIM that is not active still shows its icon, but dimmed, together with its
                    // generation label.
                    gsmIcons[idx].setVisibility(View.VISIBLE);
                    gsmIcons[idx].setAlpha(0.3f);
                    gsmTechs[idx].setAlpha(0.3f);
                    if (prefs.length < 2) {
                        gsmIcons[idx].setImageResource(getSimIconByNum(0));
                    } else {
                        gsmValues[idx].setVisibility(View.GONE);
                        gsmIcons[idx].setImageResource(getSimIconByNum(prefs[1]));
                        gsmHints[idx].setVisibility(View.VISIBLE);
                        if (prefs.length > 2) {
                            int gen = prefs[2];
                            if (gen > 0) {
                                gsmTechs[idx].setVisibility(View.VISIBLE);
                                gsmTechs[idx].setText(String.valueOf(gen + 1).concat("G"));
                            }
                            if (prefs.length > 3) {
                                int lastUsageTime = prefs[3];
                                if (lastUsageTime > 0) {
                                    gsmValues[idx].setVisibility(View.VISIBLE);
                                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, R.color.grey_new_secondary_text));
                                    // The stored value is in seconds and Date takes milliseconds,
                                    // so it is multiplied by 1000. For example, 60 becomes 60000
                                    // ms. The long literal keeps the product from overflowing int.
                                    gsmValues[idx].setText(dateFormat.format(new Date(lastUsageTime * 1000L)));
                                }
                            }
                        }
                    }
                    // A NOT_ALLOWED cloud state hides the date, shows the orange not-allowed line
                    // and replaces the hint; otherwise the hint explains the not active state.
                    if (aboutDeviceResult.getCloudState(channel) == AboutDeviceTask.Result.ChannelCloudState.NOT_ALLOWED) {
                        gsmValues[idx].setVisibility(View.GONE);
                        gsmSubValues[idx].setVisibility(View.VISIBLE);
                        gsmSubValues[idx].setText(R.string.operations_via_this_channel_not_allowed);
                        gsmSubValues[idx].setTextColor(ContextCompat.getColor(
                                gsmSubValues[idx].getContext(), R.color.system_orange_dark));
                        hintDialogData.setValues(getString(R.string.sim_not_allowed), getString(R.string.sim_not_allowed_hint));
                    } else {
                        hintDialogData.setValues(getString(R.string.sim_state_not_active), getString(R.string.sim_state_not_active_hint));
                    }
                } else if (simState == SIM_STATE_NO_SIM_CARD) {
                    // No SIM card, wrong PIN and no connection each get their own icon, a white
                    // message and a hint, and each enables the card.
                    gsmHints[idx].setVisibility(View.VISIBLE);
                    gsmIcons[idx].setVisibility(View.VISIBLE);
                    gsmIcons[idx].setImageResource(R.drawable.ic_no_sim);
                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, ua.zalvovik.nova.R.color.white));
                    gsmValues[idx].setText(R.string.insert_sim);
                    gsmValues[idx].setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.sim_state_no_sim), getString(R.string.sim_state_no_sim_hint));
                } else if (simState == SIM_STATE_NO_PIN_CODE) {
                    gsmIcons[idx].setVisibility(View.VISIBLE);
                    gsmHints[idx].setVisibility(View.VISIBLE);
                    gsmIcons[idx].setImageResource(R.drawable.ic_no_pincode);
                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, ua.zalvovik.nova.R.color.white));
                    gsmValues[idx].setText(R.string.wrong_pin);
                    gsmValues[idx].setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.sim_state_no_pin), getString(R.string.sim_state_no_pin_hint));
                } else if (simState == SIM_STATE_NO_CONNECTION) {
                    gsmIcons[idx].setVisibility(View.VISIBLE);
                    gsmHints[idx].setVisibility(View.VISIBLE);
                    gsmIcons[idx].setImageResource(R.drawable.ic_no_connection);
                    gsmValues[idx].setTextColor(ContextCompat.getColor(context, ua.zalvovik.nova.R.color.white));
                    gsmValues[idx].setText(R.string.sim_state_not_connected);
                    gsmValues[idx].setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.sim_state_no_connection), getString(R.string.sim_state_no_connection_hint));
                }
            }
            // The card becomes clickable only when its hint icon shows; the listener still
            // captures this call's hint object.
            simLayoutBkgs[idx].setEnabled(gsmHints[idx].getVisibility() == View.VISIBLE);
            simLayoutBkgs[idx].setOnClickListener(v -> showHintDialog(hintDialogData));
        }
    }

    /**
     * Draws the card as Ethernet. Returns false for a null or empty array so the caller can fall
     * back, and true for any non-empty array. The empty case still fills the not-configured hint
     * before returning false.
     */
    private boolean updateEthernetState(int[] prefs, HintDialogData hintDialogData) {
        if (prefs != null) {
            wifiEthernetTitle.setText(R.string.ethernet);
            if (prefs.length == 0) {
                hintDialogData.setValues(getString(R.string.ethernet_not_configured), getString(R.string.ethernet_not_configured_hint));
                wifiEthernetValue.setText(ua.zalvovik.nova.R.string.disabled);
                wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.grey_new_secondary_text));
                wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                return false;
            } else {
                // Ethernet state 1 shows not connected, 2 shows connected with the cloud line, and
                // any other value shows disabled with the not-configured hint.
                int unknownOld = 1;
                int prefOne = prefs[0];
                if (prefOne == unknownOld) {
                    wifiEthernetValue.setText(R.string.not_connected);
                    wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), android.R.color.white));
                    wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.ethernet_not_connected), getString(R.string.ethernet_not_connected_hint));
                } else if (prefOne == 2) {
                    wifiEthernetValue.setText(R.string.connected);
                    wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.green_light));
                    updateCloudState(AboutDeviceTask.Result.Channel.ETHERNET, wifiEthernetSubValue, hintDialogData);
                    wifiEthernetHintIcon.setVisibility(wifiEthernetSubValue.getVisibility());
                } else {
                    wifiEthernetValue.setText(ua.zalvovik.nova.R.string.disabled);
                    wifiEthernetValue.setTextColor(ContextCompat.getColor(wifiEthernetValue.getContext(), R.color.grey_new_secondary_text));
                    wifiEthernetHintIcon.setVisibility(View.VISIBLE);
                    hintDialogData.setValues(getString(R.string.ethernet_not_configured), getString(R.string.ethernet_not_configured_hint));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fills the sub-value line under a channel and the matching hint from the cloud state in the
     * cached result, which it reads from the view model and not from a parameter. The line is
     * hidden when there is no result, no cloud state, or an OK state with few errors.
     */
    private void updateCloudState(AboutDeviceTask.Result.Channel channel, TextView view, HintDialogData hintDialogData) {
        AboutDeviceTask.Result result = viewModel.aboutDeviceData.getValue();
        if (result != null) {
            AboutDeviceTask.Result.ChannelCloudState cloudState = result.getCloudState(channel);
            // A channel that is not listed in an inner switch still gets the text and colour, but
            // the hint data stays unchanged.
            if (cloudState != null) {
                view.setVisibility(View.VISIBLE);
                switch (cloudState) {
                    case NO_INTERNET:
                        view.setText(R.string.no_internet_access);
                        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.system_red_dark));
                        switch (channel) {
                            case SIM1:
                            case SIM2:
                                hintDialogData.setValues(getString(R.string.ethernet_no_internet), getString(R.string.sim_no_internet_hint));
                                break;
                            case ETHERNET:
                                hintDialogData.setValues(getString(R.string.ethernet_no_internet), getString(R.string.ethernet_no_internet_hint));
                                break;
                            case WIFI:
                                hintDialogData.setValues(getString(R.string.wi_fi_no_internet), getString(R.string.wi_fi_no_internet_hint));
                                break;
                        }
                        break;
                    case NOT_ALLOWED:
                        view.setText(R.string.operations_via_this_channel_not_allowed);
                        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.system_orange_dark));
                        switch (channel) {
                            case SIM1:
                            case SIM2:
                                hintDialogData.setValues(getString(R.string.sim_not_allowed), getString(R.string.sim_not_allowed_hint));
                                break;
                            case ETHERNET:
                                hintDialogData.setValues(getString(R.string.ethernet_not_allowed), getString(R.string.ethernet_not_allowed_hint));
                                break;
                            case WIFI:
                                hintDialogData.setValues(getString(R.string.wi_fi_not_allowed), getString(R.string.wi_fi_not_allowed_hint));
                                break;
                        }
                        break;
                    case OK:
                        // The error share is shown only above 15, so 16 shows the warning and 15
                        // hides the line; the value is passed as the format argument of the
                        // string.
                        Integer errors = result.getErrors(channel);
                        if (errors != null && errors > 15) {
                            view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.system_orange_dark));
                            view.setText(getString(R.string.errors_percent_during_exchange, errors));
                            // For Ethernet the line stays hidden even above the threshold, but the
                            // hint is still filled. Because the Ethernet hint icon follows this
                            // line's visibility, that card stays disabled.
                            view.setVisibility(channel != AboutDeviceTask.Result.Channel.ETHERNET ? View.VISIBLE : View.GONE);
                            switch (channel) {
                                case SIM1:
                                case SIM2:
                                    hintDialogData.setValues(getString(R.string.wi_fi_poor_connect), getString(R.string.sim_poor_connect_hint));
                                    break;
                                case ETHERNET:
                                    hintDialogData.setValues(getString(R.string.wi_fi_poor_connect), getString(R.string.ethernet_poor_connect_hint));
                                    break;
                                case WIFI:
                                    hintDialogData.setValues(getString(R.string.wi_fi_poor_connect), getString(R.string.wi_fi_poor_connect_hint));
                                    break;
                            }
                        } else {
                            view.setVisibility(View.GONE);
                        }
                        break;
                    // Unknown state shows a grey line, and each channel type gets its own unknown
                    // hint.
                    case UNKNOWN:
                        view.setText(R.string.internet_status_unknown);
                        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.system_grey_dark));
                        switch (channel) {
                            case SIM1:
                            case SIM2:
                                hintDialogData.setValues(getString(R.string.sim_state_unknown), getString(R.string.sim_state_unknown_hint));
                                break;
                            case ETHERNET:
                                hintDialogData.setValues(getString(R.string.ethernet_state_unknown), getString(R.string.wi_fi_unknown_state_hint));
                                break;
                            case WIFI:
                                hintDialogData.setValues(getString(R.string.wi_fi_unknown_state), getString(R.string.wi_fi_unknown_state_hint));
                                break;
                        }
                }
            } else {
                view.setVisibility(View.GONE);
            }
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by view id, so both buttons need distinct ids in the layout.
        int id = v.getId();
        if (id == checkBalanceBtn.getId()) {
            Fragment destinationFragment = new AccountBalanceFragment();
            Bundle args = new Bundle();
            // The balance button is visible only when SIM data came from a result, so this value
            // is non-null whenever the button can be tapped. Result must be Serializable for
            // putSerializable.
            args.putSerializable(ABOUT_ARGS, viewModel.aboutDeviceData.getValue());
            destinationFragment.setArguments(args);
            // Replaces the main container and adds to the back stack under the target's class
            // name, so back returns to this screen.
            getParentFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_fragment, destinationFragment)
                    .addToBackStack(destinationFragment.getClass().getSimpleName())
                    .commit();
        } else if (id == rebootBtn.getId()) {
            // Reboot runs only after the user confirms inside RebootDeviceDialog.
            new RebootDeviceDialog().show(getParentFragmentManager(), RebootDeviceDialog.TAG);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh starts the same task as onResume; the spinner stops when isLoading goes
        // back to false.
        viewModel.update();
    }

    /**
     * Holds the loading flag and the last successful AboutDeviceTask result for the activity. Each
     * update call creates and executes a new task for the device that DataManager holds at that
     * moment.
     */
    public static class AboutDeviceViewModel extends AndroidViewModel {

        /**
         * Starts false, so the spinner is off until a task reports that it is preparing.
         */
        private final MutableLiveData<Boolean> isLoading = new MutableLiveData<>(false);
        private final MutableLiveData<AboutDeviceTask.Result> aboutDeviceData = new MutableLiveData<>();

        public AboutDeviceViewModel(@NonNull Application application) {
            super(application);
        }

        void update() {
            AboutDeviceTask task = new AboutDeviceTask(DataManager.INSTANCE.getDevice());
            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<AboutDeviceTask.Result>>() {
                @Override
                public void onTaskPrepare(AbstractSocketTask<AboutDeviceTask.Result> task) {
                    // LiveData.setValue throws when called off the main thread, so both task
                    // callbacks must arrive on the main thread.
                    isLoading.setValue(true);
                }

                @Override
                public void onTaskFinished(AbstractSocketTask<AboutDeviceTask.Result> task) {
                    isLoading.setValue(false);
                    // Only an OK status replaces the data; on failure the previous result stays,
                    // and the screen keeps showing the last good values.
                    if (task.getStatusCode() == NovaStatusCode.OK) {
                        aboutDeviceData.setValue(task.getResult());
                    }
                }
            });
            task.execute();
        }
    }

    /**
     * Observes the device state as a java.util.Observer. Notifications arrive on whatever thread
     * calls notifyObservers, so the redraw is posted to the main looper, because views may be
     * touched only there.
     */
    private class StateListener implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The posted redraw runs later and may run after onStop; updateFragment checks only
            // for a missing activity.
            mainHandler.post(DevicePrefsFragment.this::updateFragment);
        }
    }

    /**
     * Builds one line per channel that reports a monitoring state and shows them in a hint. It
     * does nothing before the first result arrives.
     */
    private void showHintAsc() {
        AboutDeviceTask.Result result = viewModel.aboutDeviceData.getValue();
        if (result == null) {
            return;
        }
        String subtitle = getString(R.string.asc_state_title);
        StringBuilder logDescription = new StringBuilder();
        for (AboutDeviceTask.Result.Channel channel : AboutDeviceTask.Result.Channel.values()) {
            AboutDeviceTask.Result.ChannelAscState state = result.getAscState(channel);
            if (state != null) {
                // Each line reads name, colon, state text and a newline, for example "A: active"
                // followed by a newline for channel A.
                logDescription.append(channel.channelName)
                        .append(": ")
                        .append(getAscState(state))
                        .append("\n");
            }
        }
        showHintDialog(new HintDialogData(subtitle, logDescription.toString()));
    }

    /**
     * Maps a monitoring state to display text; any constant besides the three listed, including
     * later additions, falls to the unknown status text.
     */
    private String getAscState(AboutDeviceTask.Result.ChannelAscState state) {
        int resId;
        switch (state) {
            case NOT_CONFIGURED:
                resId = R.string.not_configured;
                break;
            case NO_CONNECTION:
                resId = R.string.no_connection;
                break;
            case ACTIVE:
                resId = R.string.active;
                break;
            default:
                resId = R.string.connection_status_unknown;
        }
        return getString(resId);
    }

    /**
     * Opens the hint only when both title and text are set, so an unfilled HintDialogData from a
     * redraw makes taps do nothing.
     */
    private void showHintDialog(HintDialogData data) {
        if (data.isValid()) {
            HintDialog.getInstance(data).show(getParentFragmentManager(), "HintDialog");
        }
    }

    /**
     * Displays a title and a left-aligned description with no buttons; it is dismissed by
     * cancelling it. The strings travel in the fragment arguments, so they are restored when the
     * system re-creates the dialog.
     */
    public static class HintDialog extends DialogFragmentIosStyle {

        private String title;
        private String subtitle;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            if (args != null) {
                title = args.getString("title");
                subtitle = args.getString("subtitle");
            }
        }

        /**
         * Copies the hint strings into arguments instead of fields, since the framework restores
         * arguments but calls the no-argument constructor on re-creation.
         */
        public static HintDialog getInstance(HintDialogData hintData) {
            HintDialog f = new HintDialog();
            f.setCancelable(true);
            Bundle args = new Bundle();
            args.putString("title", hintData.title);
            args.putString("subtitle", hintData.text);
            f.setArguments(args);
            return f;
        }

        @Override
        protected void onButtonCreated(int buttonIndex, TextView textView) {
            // Hides every button the base dialog creates, so cancelling is the only way to close
            // it.
            textView.setVisibility(View.GONE);
        }

        @Override
        protected void onTitleCreated(TextView titleView) {
            titleView.setText(title);
        }

        @Override
        protected void onDescriptionCreated(TextView descriptionView) {
            descriptionView.setText(subtitle);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setGravity(Gravity.START);
        }

    }

    /**
     * Maps a signal level from 0 to 4 to a GSM icon; any other level returns 0, which names no
     * drawable.
     */
    private int getSimIconByNum(int num) {
        switch (num) {
            case 0:
                return R.drawable.ic_gsm_0;
            case 1:
                return R.drawable.ic_gsm_1;
            case 2:
                return R.drawable.ic_gsm_2;
            case 3:
                return R.drawable.ic_gsm_3;
            case 4:
                return R.drawable.ic_gsm_4;
            default:
                return 0;
        }
    }

    /**
     * Same mapping as getSimIconByNum for the Wi-Fi icons, returning 0 outside 0 to 4.
     */
    private int getWifiIconByNum(int num) {
        switch (num) {
            case 0:
                return R.drawable.ic_wifi_0;
            case 1:
                return R.drawable.ic_wifi_1;
            case 2:
                return R.drawable.ic_wifi_2;
            case 3:
                return R.drawable.ic_wifi_3;
            case 4:
                return R.drawable.ic_wifi_4;
            default:
                return 0;
        }
    }

    /**
     * Mutable title and text for a hint. A redraw creates one per card, and the branches fill it
     * through setValues; the last call wins.
     */
    public static class HintDialogData {

        private String title;
        private String text;

        public HintDialogData(String title, String text) {
            setValues(title, text);
        }

        public HintDialogData() {
            setValues(null, null);
        }

        public void setValues(String title, String text) {
            this.title = title;
            this.text = text;
        }

        /**
         * Both strings must be set; the no-argument constructor leaves both null, so an unfilled
         * object is invalid.
         */
        public boolean isValid() {
            return title != null && text != null;
        }

    }

    /**
     * Confirmation dialog for rebooting the device. Confirming closes it and sends
     * ReloadDeviceTask, showing a loading dialog while the task runs and a toast with the outcome.
     */
    public static class RebootDeviceDialog extends DialogFragment {

        public static final String TAG = "RebootDeviceDialog";
        private LoadingDialog loading;

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.dialog_reboot_device, container);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            view.findViewById(R.id.reboot_device).setOnClickListener(v -> {
                // The dialog is dismissed before the task starts, and runTask receives the
                // button's context, which the toasts use after dismissal.
                dismiss();
                runTask(v.getContext());
            });
            view.findViewById(R.id.remove_cancel).setOnClickListener(v -> dismiss());
        }

        /**
         * Does nothing when DataManager has no device. Otherwise it sends a reload request built
         * from the device id as text and its session id.
         */
        void runTask(final Context context) {
            Device device = DataManager.INSTANCE.getDevice();
            if (device == null) {
                return;
            }
            final ReloadDeviceTask task = new ReloadDeviceTask(String.valueOf(device.getId()),
                    device.getSessionId());
            task.setListener(new AbstractSocketTask.TaskListener<AbstractSocketTask<Boolean>>() {
                @Override
                public void onTaskPrepare(AbstractSocketTask<Boolean> task) {
                    // The loading dialog is stored in a field so that onTaskFinished can close it;
                    // requireActivity throws if this dialog is no longer attached when the task
                    // prepares.
                    loading = LoadingDialog.show(requireActivity());
                }

                @Override
                public void onTaskFinished(AbstractSocketTask<Boolean> task) {
                    loading.dismiss();
                    // An OK status shows the success toast; any other status shows the task's own
                    // status text.
                    if (task.getStatusCode() == NovaStatusCode.OK) {
                        Toast.makeText(context, R.string.successfully_done, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, task.getStatusCodeString(context),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
            task.execute();
        }
    }

}

/*
 * Maps wireless device types, colors and levels to drawable resources and display text, and
 * decides which status rows and actions a device screen should show. The icon methods switch on
 * the device type and then pick a white or black variant from the color, falling back to a generic
 * wireless icon for types they do not list. getTitle prefers the device's own title and consults
 * the shared system state from DataManager only for untitled devices, using the user or zone the
 * device is bound to. The visibility checks are package-private and mostly test the type alone,
 * with some also requiring the device to be online and not switched off.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import android.content.Context;

import androidx.annotation.DrawableRes;

import ua.garsaza.control8plus.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.models.WirelessDevice;

public final class WirelessUiUtils {

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private WirelessUiUtils() {
    }

    public static @DrawableRes
    int getDrawableSmallIcon(WirelessDevice.Type type, WirelessDevice.Color color) {
        // X_PAD tests for WHITE, so any other color, including null, yields the black pad; every
        // other listed type tests for BLACK, so any non-BLACK color yields white. A null type
        // makes the switch throw NullPointerException.
        switch (type) {
            case X_PAD:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_pad_small_white : R.drawable.x_pad_small_black;
            case X_MOTION:
            case X_MOTION_PLUS:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_motion_small_black : R.drawable.x_motion_small_white;
            case X_MOTION_ALARM:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_motion_alarm_small_black : R.drawable.x_motion_alarm_small_white;
            case X_SHIFT:
            case X_SHIFT_PLUS:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_shift_small_black : R.drawable.x_shift_small_white;
            case X_KEY:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_key_small_black : R.drawable.x_key_small_white;
            case X_SIREN:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_siren_small_black : R.drawable.x_siren_small_white;
            case X_WATER:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_water_small_black : R.drawable.x_water_small_white;
            default:
                return R.drawable.ic_wireless;
        }
    }

    public static @DrawableRes
    int getDrawableSmallIconNotActive(WirelessDevice.Type type, WirelessDevice.Color color) {
        switch (type) {
            case X_PAD:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_pad_small_white : R.drawable.x_pad_small_black;
            // Unlike getDrawableSmallIcon, plain X_MOTION and X_MOTION_PLUS share the motion-alarm
            // artwork here; the other types map to the same small icons.
            case X_MOTION:
            case X_MOTION_PLUS:
            case X_MOTION_ALARM:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_motion_alarm_small_black : R.drawable.x_motion_alarm_small_white;
            case X_SHIFT:
            case X_SHIFT_PLUS:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_shift_small_black : R.drawable.x_shift_small_white;
            case X_KEY:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_key_small_black : R.drawable.x_key_small_white;
            case X_SIREN:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_siren_small_black : R.drawable.x_siren_small_white;
            case X_WATER:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_water_small_black : R.drawable.x_water_small_white;
            default:
                return R.drawable.ic_wireless;
        }
    }

    public static @DrawableRes
    int getDrawableMidIcon(WirelessDevice.Type type, WirelessDevice.Color color) {
        // Same type grouping and color tests as getDrawableSmallIcon, but returning the mid-size
        // variants.
        switch (type) {
            case X_PAD:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_pad_mid_white : R.drawable.x_pad_mid_black;
            case X_MOTION:
            case X_MOTION_PLUS:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_motion_mid_black : R.drawable.x_motion_mid_white;
            case X_MOTION_ALARM:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_motion_alarm_mid_black : R.drawable.x_motion_alarm_mid_white;
            case X_SHIFT:
            case X_SHIFT_PLUS:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_shift_mid_black : R.drawable.x_shift_mid_white;
            case X_KEY:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_key_mid_black : R.drawable.x_key_mid_white;
            case X_SIREN:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_siren_mid_black : R.drawable.x_siren_mid_white;
            case X_WATER:
                return color == WirelessDevice.Color.BLACK ? R.drawable.x_water_mid_black : R.drawable.x_water_mid_white;
            default:
                return R.drawable.ic_wireless;
        }
    }

    public static @DrawableRes
    int getDrawableActivationIcon(WirelessDevice.Type type, WirelessDevice.Color color) {
        // Here every colored type tests for WHITE, so a non-WHITE color yields the black variant,
        // and X_PAD ignores color entirely.
        switch (type) {
            case X_PAD:
                return R.drawable.x_pad_activation_white;
            case X_MOTION:
            case X_MOTION_PLUS:
            case X_MOTION_ALARM:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_motion_activation_white : R.drawable.x_motion_activation_black;
            case X_SHIFT:
            case X_SHIFT_PLUS:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_shift_activation_white : R.drawable.x_shift_activation_black;
            case X_KEY:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_key_activation_white : R.drawable.x_key_activation_black;
            case X_SIREN:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_siren_activation_white : R.drawable.x_siren_activation_black;
            case X_WATER:
                return color == WirelessDevice.Color.WHITE ? R.drawable.x_water_activation_white : R.drawable.x_water_activation_black;
            default:
                return R.drawable.ic_wireless;
        }
    }

    public static String getTitle(Context context, WirelessDevice device) {
        // The device's own title wins whenever it is non-empty; device.getTitle must not return
        // null, since isEmpty is called on it directly.
        String title = device.getTitle(context);
        if (title.isEmpty()) {
            SystemState state = DataManager.INSTANCE.getState();
            switch (device.getBindType()) {
                case USER:
                    User user = state.getUser(device.getBindId());
                    // A user id with no matching user falls back to the user label plus the id;
                    // for example, bind id 3 gives the localized user word followed by a space and
                    // 3.
                    title = user != null ? user.getTitle(context) : context.getString(R.string.user) + " " + device.getBindId();
                    break;
                case ZONE:
                    SystemItem systemItem = state.getSystemItem(SystemItem.SystemItemType.ZONE, device.getBindId());
                    // A missing zone item falls back to the zone type's default title for that id.
                    title = systemItem != null ? systemItem.getTitle(context) : SystemItem.SystemItemType.ZONE.getDefaultTitle(context, device.getBindId());
                    break;
                default:
                    // Any bind type other than USER or ZONE gets the localized no-name text
                    // wrapped in parentheses.
                    title = "(" + context.getString(R.string.no_name) + ")";
            }
        }
        return title;
    }

    //////////// Button Visibility

    static boolean showConnectionStatus(WirelessDevice.Type type) {
        return type != WirelessDevice.Type.X_KEY;
    }

    static boolean showTamperStatus(WirelessDevice.Type type) {
        // Hidden for both X_KEY and X_WATER; every other type, including unlisted ones, shows it.
        return !(type == WirelessDevice.Type.X_KEY || type == WirelessDevice.Type.X_WATER);
    }

    static boolean showMotionSensorStatus(WirelessDevice device) {
        // Requires both a non-null motionSensor in the device config and one of the three motion
        // types; getConfig() must not return null.
        return device.getConfig().motionSensor != null && (device.getType() == WirelessDevice.Type.X_MOTION || device.getType() == WirelessDevice.Type.X_MOTION_PLUS || device.getType() == WirelessDevice.Type.X_MOTION_ALARM);
    }

    static boolean showCrashSensorStatus(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_MOTION_PLUS;
    }

    /**
     * X_SHIFT_PLUS alone gets the aeration, opening, incline and hit options; plain X_SHIFT does
     * not.
     */
    static boolean showArmWithAeration(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SHIFT_PLUS;
    }

    static boolean showOpeningSensor(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SHIFT_PLUS;
    }

    static boolean showInclineSensor(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SHIFT_PLUS;
    }

    static boolean showHitSensor(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SHIFT_PLUS;
    }

    /**
     * The external supply, silent mode and volume rows are limited to X_SIREN.
     */
    static boolean showExternalSupply(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SIREN;
    }

    static boolean showSilentMode(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SIREN;
    }

    static boolean showVolume(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_SIREN;
    }

    static boolean showPosition(WirelessDevice.Type type) {
        return type == WirelessDevice.Type.X_WATER;
    }

    static boolean showFindDevice(WirelessDevice device) {
        WirelessDevice.Type type = device.getType();
        // Requires the device to be online and not off; X_PAD, X_KEY and any type not listed never
        // get the find action.
        return device.isOnline() && !device.isOff() && (
                type == WirelessDevice.Type.X_MOTION ||
                        type == WirelessDevice.Type.X_MOTION_PLUS ||
                        type == WirelessDevice.Type.X_MOTION_ALARM ||
                        type == WirelessDevice.Type.X_SHIFT ||
                        type == WirelessDevice.Type.X_SHIFT_PLUS ||
                        type == WirelessDevice.Type.X_SIREN ||
                        type == WirelessDevice.Type.X_WATER);
    }

    static boolean showSignalTest(WirelessDevice device) {
        // Allowed for any type but X_KEY, again only while online and not off.
        return device.getType() != WirelessDevice.Type.X_KEY &&
                device.isOnline() && !device.isOff();
    }

    static boolean showCalibration(WirelessDevice device) {
        WirelessDevice.Type type = device.getType();
        // Only the two shift types can calibrate, and only while online and not off.
        return device.isOnline() && !device.isOff() && (type == WirelessDevice.Type.X_SHIFT || type == WirelessDevice.Type.X_SHIFT_PLUS);
    }

    static boolean showOnOff(WirelessDevice device) {
        // Depends only on device support, not on online or off state.
        return device.isOnSupported();
    }

    public static @DrawableRes
    int getBatteryLevelIcon(int level) {
        // Levels 1 to 4 select a bar icon; 0 and any value outside that range, such as 5 or -1,
        // get the not-available icon from the ua.zalvovik.nova resources.
        switch (level) {
            case 4:
                return R.drawable.ic_wireless_battery_4;
            case 3:
                return R.drawable.ic_wireless_battery_3;
            case 2:
                return R.drawable.ic_wireless_battery_2;
            case 1:
                return R.drawable.ic_wireless_battery_1;
            case 0:
            default:
                return ua.zalvovik.nova.R.drawable.ic_not_available;
        }
    }

    public static @DrawableRes
    int getConnectionLevelIcon(int level) {
        // Same 1 to 4 mapping as getBatteryLevelIcon, with any other level shown as not available.
        switch (level) {
            case 4:
                return R.drawable.ic_wireless_signal_4;
            case 3:
                return R.drawable.ic_wireless_signal_3;
            case 2:
                return R.drawable.ic_wireless_signal_2;
            case 1:
                return R.drawable.ic_wireless_signal_1;
            case 0:
            default:
                return ua.zalvovik.nova.R.drawable.ic_not_available;
        }
    }
}

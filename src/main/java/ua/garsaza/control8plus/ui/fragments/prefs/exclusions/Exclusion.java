/*
 * Immutable value describing a device's notification settings: its id, its name, a bit mask of
 * enabled notification kinds and a looped flag. getSubtitle turns the mask into readable text.
 * equals and hashCode compare all four fields, so two entries for the same device with different
 * masks are not equal.
 */
package ua.garsaza.control8plus.ui.fragments.prefs.exclusions;

import android.content.Context;

import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

import ua.garsaza.control8plus.R;

public class Exclusion implements Serializable {

    /**
     * One bit per notification kind; NOTIFICATION_MASK_ALL ORs the five bits together to give 0x1F
     * (31).
     */
    private static final int NOTIFICATION_MASK_ALARM = 0x01;
    private static final int NOTIFICATION_MASK_FAULT = 0x02;
    private static final int NOTIFICATION_MASK_ARM_DISARM = 0x04;
    private static final int NOTIFICATION_MASK_AUTOMATICS = 0x08;
    private static final int NOTIFICATION_MASK_SYSTEM = 0x10;

    public static final int NOTIFICATION_MASK_ALL = NOTIFICATION_MASK_ALARM | NOTIFICATION_MASK_FAULT
            | NOTIFICATION_MASK_ARM_DISARM | NOTIFICATION_MASK_AUTOMATICS | NOTIFICATION_MASK_SYSTEM;

    private final int deviceId;
    private final String deviceName;
    private final int mask;
    private final boolean isLooped;

    public Exclusion(int deviceId, String deviceName, int mask, boolean isLooped) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.mask = mask;
        this.isLooped = isLooped;
    }

    public int getMask() {
        return mask;
    }

    public String getSubtitle(Context context) {
        // A zero mask gets its own text instead of an empty list.
        if (mask == 0) {
            return context.getString(R.string.notifications_off);
        }
        // Names are appended in fixed bit order and joined with commas. For example, mask 0x05
        // gives the alarms and arm/disarm names, lowercased and prefixed with the switched-on text
        // and a colon.
        String string = "";
        if ((mask & NOTIFICATION_MASK_ALARM) == NOTIFICATION_MASK_ALARM) {
            string += context.getString(R.string.alarms);
        }
        if ((mask & NOTIFICATION_MASK_FAULT) == NOTIFICATION_MASK_FAULT) {
            string += (string.isEmpty() ? "" : ", ") + context.getString(R.string.faults);
        }
        if ((mask & NOTIFICATION_MASK_ARM_DISARM) == NOTIFICATION_MASK_ARM_DISARM) {
            string += (string.isEmpty() ? "" : ", ") + context.getString(R.string.arm_disarm);
        }
        if ((mask & NOTIFICATION_MASK_AUTOMATICS) == NOTIFICATION_MASK_AUTOMATICS) {
            string += (string.isEmpty() ? "" : ", ") + context.getString(R.string.auto);
        }
        if ((mask & NOTIFICATION_MASK_SYSTEM) == NOTIFICATION_MASK_SYSTEM) {
            string += (string.isEmpty() ? "" : ", ") + context.getString(R.string.notifications_system);
        }
        // A non-zero mask with none of the five bits set, such as 0x20, leaves the string empty
        // and returns it unchanged. Locale.ROOT makes the lowercasing independent of the device
        // locale.
        return string.length() > 0
                ? (context.getString(R.string.switched_on) + ": " + string.toLowerCase(Locale.ROOT))
                : string;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public boolean isLooped() {
        return isLooped;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Exclusion exclusion = (Exclusion) o;
        return deviceId == exclusion.deviceId && mask == exclusion.mask &&
                Objects.equals(deviceName, exclusion.deviceName) && isLooped == exclusion.isLooped;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceId, deviceName, mask, isLooped);
    }

}

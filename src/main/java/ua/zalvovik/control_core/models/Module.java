/*
 * Models one device of a control panel, such as the base block, a keypad or an extension module,
 * together with its current alarms and faults; Gson annotations map the fields to JSON names.
 * Alarms and three kinds of fault are kept in separate mutable collections. Most add, remove and
 * clear methods return whether anything actually changed, so callers can react only to real
 * changes. Readers get copies or unmodifiable views rather than the live collections. Nested enums
 * turn wire codes and node names into types that carry string resources for display, and fall back
 * to a default when a lookup finds no match.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ua.zalvovik.control_core.R;

public class Module implements Serializable {

    /**
     * Lists the tamper, jamming, connection, output, supply and siren fault and restore actions.
     * Being static, it belongs to the class and is not written out with each instance.
     */
    public static final transient Set<Action> ACTIONS = EnumSet.of(Action.TAMPER_ALARM_DEVICE, Action.TAMPER_RESTORED_DEVICE,
            Action.TAMPER_ALARM_DETACH, Action.TAMPER_RESTORED_DETACH, Action.JAMMING, Action.JAMMING_RESTORE,
            Action.CONNECTION_FAULT, Action.CONNECTION_RESTORE, Action.OUT_FAULT, Action.OUT_RESTORE,
            Action.SUPPLY_FAULT, Action.SUPPLY_RESTORE, Action.SIREN_FAULT, Action.SIREN_RESTORE);
    @SerializedName("devType")
    private final DeviceType devType;
    @SerializedName("supply_faults")
    private final Map<SupplyType, SupplyState> supplyFaults;
    @SerializedName("connection_faults")
    private final Set<Integer> connectionFaults;
    @SerializedName("other_faults")
    private final Set<Action> otherFaults;
    @SerializedName("alarms")
    private final Set<Action> alarms;
    @SerializedName("id")
    private final int id;
    @SerializedName("uid")
    private final String uid;
    @SerializedName("title")
    private final String title;

    /**
     * The argument order differs from the four-argument constructor (uid before id). A null title
     * makes getTitle build a generated caption.
     */
    public Module(DeviceType devType, String uid, int id) {
        this(devType, id, uid, null);
    }

    public Module(DeviceType devType, int id, String uid, String title) {
        this.devType = devType;
        this.id = id;
        this.uid = uid;
        // All collections start empty, so a new module is neither alarmed nor faulted until events
        // are added.
        supplyFaults = new EnumMap<>(SupplyType.class);
        connectionFaults = new HashSet<>();
        otherFaults = EnumSet.noneOf(Action.class);
        alarms = EnumSet.noneOf(Action.class);
        this.title = title;
    }

    public DeviceType getDeviceType() {
        return devType;
    }

    public boolean isAlarmed() {
        return !alarms.isEmpty();
    }

    public boolean addAlarm(Action type) {
        return alarms.add(type);
    }

    public boolean removeAlarm(Action type) {
        return alarms.remove(type);
    }

    public Set<Action> getAlarms() {
        // Returns a copy so callers cannot change the module's alarms. The empty case builds a
        // fresh set because EnumSet.copyOf throws on an empty collection that is not itself an
        // EnumSet.
        return alarms.isEmpty() ? EnumSet.noneOf(Action.class) : EnumSet.copyOf(alarms);
    }

    public boolean containsAlarm(Action alarm) {
        return alarms.contains(alarm);
    }

    /**
     * Returns true only when there was something to clear, matching the change-reporting style of
     * addAlarm and removeAlarm.
     */
    public boolean clearAlarms() {
        if (!alarms.isEmpty()) {
            alarms.clear();
            return true;
        }
        return false;
    }

    public int getId() {
        return id;
    }

    public String getUid() {
        return uid;
    }

    public Map<SupplyType, SupplyState> getSupplyFaults() {
        return Collections.unmodifiableMap(supplyFaults);
    }

    public SupplyState getSupplyState(SupplyType type) {
        return supplyFaults.get(type);
    }

    public Set<Integer> getConnectionFaults() {
        return Collections.unmodifiableSet(connectionFaults);
    }

    public boolean addSupplyFault(SupplyType type, SupplyState state) {
        // Enum identity comparison is enough here. Storing a state the type already has returns
        // false: with SUPPLY_BASIC at STATE_LOW_BATTERY, adding STATE_LOW_BATTERY again reports no
        // change.
        if (supplyFaults.get(type) != state) {
            supplyFaults.put(type, state);
            return true;
        }
        return false;
    }

    public void removeSupplyFault(SupplyType faultType) {
        supplyFaults.remove(faultType);
    }

    public boolean addConnectionFault(int zoneId) {
        return connectionFaults.add(zoneId);
    }

    public void removeConnectionFault(int zoneId) {
        connectionFaults.remove(zoneId);
    }

    public boolean addOtherFaults(Action type) {
        return otherFaults.add(type);
    }

    public boolean removeOtherFaults(Action type) {
        return otherFaults.remove(type);
    }

    public Set<Action> getOtherFaults() {
        return Collections.unmodifiableSet(otherFaults);
    }

    /**
     * Clears all three fault collections but leaves alarms untouched; returns false when nothing
     * was faulted.
     */
    public boolean resetFaults() {
        if (hasFaults()) {
            supplyFaults.clear();
            connectionFaults.clear();
            otherFaults.clear();
            return true;
        }
        return false;
    }

    public boolean hasFaults() {
        return !supplyFaults.isEmpty() || !connectionFaults.isEmpty() || !otherFaults.isEmpty();
    }

    /**
     * A non-empty stored title wins. Otherwise, for example, KEYPAD_LCD with id 3 gives the keypad
     * string followed by " №3". PPK gets no number because only one base block is expected.
     */
    public String getTitle(Context ctx) {
        String caption = this.title;
        if (caption == null || caption.isEmpty()) {
            caption = ctx.getString(devType.stringID);
            caption += (devType == DeviceType.PPK ? "" : " №" + id);
        }
        return caption;
    }

    /**
     * Compares only id, device type, alarms and supply faults. Modules that differ just in uid,
     * title, connection faults or other faults count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Module module = (Module) o;

        if (id != module.id) return false;
        if (devType != module.devType) return false;
        if (!alarms.equals(module.alarms)) return false;
        return supplyFaults.equals(module.supplyFaults);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal modules hash alike.
        int result = devType != null ? devType.hashCode() : 0;
        result = 31 * result + supplyFaults.hashCode();
        result = 31 * result + alarms.hashCode();
        result = 31 * result + id;
        return result;
    }

    /**
     * Several types share one display string, which is why getTitle appends the id to tell them
     * apart.
     */
    public enum DeviceType {
        PPK(R.string.base_block, "ppk"),
        KEYPAD_LED4(R.string.keypad, "K-LED4"),
        KEYPAD_LED8(R.string.keypad, "K-LED8"),
        KEYPAD_LED16(R.string.keypad, "K-LED16"),
        KEYPAD_LCD(R.string.keypad, "K-LCD"),
        KEYPAD_GLCD(R.string.keypad, "K-GLCD"),
        M_OUT8R(R.string.ext_module, "MOUT8R"),
        M_ZBOX(R.string.ext_module, "MZBOX"),
        M_ZPBOX(R.string.ext_module, "MZPBOX"),
        M_WRL(R.string.ext_module, "MWRL"),
        P_IND32(R.string.ext_module, "PIND32"),
        UNKNOWN(R.string.undefined_device, "unknown");

        public final int stringID;
        public final String nodeName;

        DeviceType(int stringID, String nodeName) {
            this.stringID = stringID;
            this.nodeName = nodeName;
        }

        /**
         * Matching is exact and case-sensitive: "K-LCD" gives KEYPAD_LCD. A null or unlisted name
         * gives UNKNOWN.
         */
        public static DeviceType getType(String name) {
            for (int i = 0; i < values().length; i++) {
                DeviceType type = values()[i];
                if (type.nodeName.equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Each value pairs a display string with a numeric wire code that byCode resolves.
     */
    public enum SupplyType {
        SUPPLY_BASIC(R.string.supply_type_basic, 0),
        SUPPLY_ADDITIONAL(R.string.supply_type_additional, 0x01),
        SUPPLY_CHARGER(R.string.supply_type_charger, 0x02),
        SUPPLY_OUT(R.string.supply_type_out, 0x03),
        SUPPLY_EXTERNAL(R.string.supply_type_external, 0x04),
        BATTERY_DISCHARGED(R.string.supply_state_battery_low, 0x04),
        BATTERY_ABSENT(R.string.supply_state_no_battery, 0x05),
        BATTERY_FAULT(R.string.supply_state_battery_fault, 0x06),
        BATTERY_EXHAUSTED(R.string.supply_state_battery_exhausted, 0x07),
        PPK_SWITCHED_OFF(R.string.supply_state_general_fault, 0x09),
        UNKNOWN(R.string.unknown_fault, -1);

        private final int stringID;
        private final int code;

        SupplyType(int stringID, int code) {
            this.stringID = stringID;
            this.code = code;
        }

        public int getStringID() {
            return stringID;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans in declaration order and returns the first match. byCode(4) therefore yields
         * SUPPLY_EXTERNAL, which is declared before BATTERY_DISCHARGED with the same code.
         * Unlisted codes such as 8 yield UNKNOWN.
         */
        public static SupplyType byCode(int code) {
            for (int i = 0; i < values().length; i++) {
                SupplyType st = values()[i];
                if (st.code == code) {
                    return st;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Codes run consecutively from 0 to 8.
     */
    public enum SupplyState {
        STATE_NORMAL(R.string.supply_state_norm, 0),
        STATE_GENERAL_FAULT(R.string.supply_state_general_fault, 0x01),
        STATE_LOW_BATTERY(R.string.supply_state_battery_low, 0x02),
        STATE_NO_BATTERY(R.string.supply_state_no_battery, 0x03),
        STATE_BATTERY_FAULTY(R.string.supply_state_battery_fault, 0x04),
        STATE_BATTERY_EXHAUSTED(R.string.supply_state_battery_exhausted, 0x05),
        POWER_BELOW_NORMAL(R.string.supply_state_power_below_normal, 0x06),
        VOLTS_12(R.string.supply_state_12_volt, 0x07),
        IGNORE(R.string.no_name, 0x08);

        private final int stringID;
        private final int code;

        SupplyState(int stringID, int code) {
            this.stringID = stringID;
            this.code = code;
        }

        public int getStringID() {
            return stringID;
        }

        public int getCode() {
            return code;
        }

        /**
         * An unmatched code, for example 9, falls back to STATE_NORMAL rather than to a separate
         * unknown value.
         */
        public static SupplyState byCode(int code) {
            for (int i = 0; i < values().length; i++) {
                SupplyState st = values()[i];
                if (st.code == code) {
                    return st;
                }
            }
            return STATE_NORMAL;
        }
    }
}

package ua.zalvovik.control_core.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;

@SuppressWarnings("unused")
public class Zone extends SystemItem{


    /**
     * Numeric zone type codes; byValue maps any unlisted code to DEFAULT_SECURITY, e.g. byValue(9)
     * gives DEFAULT_SECURITY.
     */
    public enum Type {
        DEFAULT_SECURITY(0x00),
        ENTRANCE_DOOR(0x01),
        LOBBY(0x02),
        SILENT_ALARM(0x03),
        DAY_AND_NIGHT(0x04),
        PARAMETRIC(0x05),
        INPUT(0x06),
        TAMPER(0x07),
        MASK(0x08);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        public static Type byValue(int value){
            for (Type type : values()) {
                if(type.value == value)
                    return type;
            }
            return DEFAULT_SECURITY;
        }
    }

    /**
     * Sensor kinds with a display title and numeric id; the wireless entries take both title and
     * id from the matching WirelessDevice.Type constant.
     */
    public enum SensorType {
        /**
         * Sensor Info not set
         */
        UNKNOWN("Unknown", 0x00),

        /**
         * Wired detector
         */
        WIRED("Wired", 0xB5),

        /**
         * Ajax system detector, unrecognized model
         */
        AJAX("Ajax", 0xCC),

        /**
         * Ajax System X_MOTION indoor motion detector
         */
        X_MOTION(WirelessDevice.Type.X_MOTION.title, WirelessDevice.Type.X_MOTION.id),

        /**
         * Ajax System X_MOTION_PLUS indoor motion detector
         */
        X_MOTION_PLUS(WirelessDevice.Type.X_MOTION_PLUS.title, WirelessDevice.Type.X_MOTION_PLUS.id),

        /**
         * Ajax System X_MOTION_ALARM indoor motion/alarm detector
         */
        X_MOTION_ALARM(WirelessDevice.Type.X_MOTION_ALARM.title, WirelessDevice.Type.X_MOTION_ALARM.id),


        /**
         * Ajax System X_SHIFT door opening detector
         */
        X_SHIFT(WirelessDevice.Type.X_SHIFT.title, WirelessDevice.Type.X_SHIFT.id),

        /**
         * Ajax System X_SHIFT_PLUS door opening and impact detector
         */
        X_SHIFT_PLUS(WirelessDevice.Type.X_SHIFT_PLUS.title, WirelessDevice.Type.X_SHIFT_PLUS.id),

        /**
         * Ajax System X_KEY panic button
         */
        X_KEY(WirelessDevice.Type.X_KEY.title, WirelessDevice.Type.X_KEY.id),

        /**
         * Ajax System X_WATER Flood detector
         */
        X_WATER(WirelessDevice.Type.X_WATER.title, WirelessDevice.Type.X_WATER.id);


        /**
         * Linear search in declaration order, so if two constants share an id the first declared
         * wins; an unmatched id gives UNKNOWN.
         */
        public static SensorType byId(int id){
            for (SensorType sType : values()){
                if(sType.id == id)
                    return sType;
            }
            return UNKNOWN;
        }

        SensorType(String title, int id){
            this.title = title;
            this.id = id;
        }

        public final String title;

        public final int id;
    }



    private Type mZoneType = Type.DEFAULT_SECURITY;
    private boolean mSupportsIAmHome = false;

    /**
     * Null until extended state arrives; while null the zone counts as non-V2 (see isV2Protocol)
     * and getExtendedStateAsString returns null.
     */
    private BitSet mExtendedMaskedState = null;
    /**
     * Chooses how each extended bit is worded in getExtendedStateAsString.
     */
    private SensorType mSensorType = SensorType.UNKNOWN;

    private boolean isAerationOn = false;

    /**
     * Private so instances come only from the createInstance factories.
     */
    private Zone(String title, StateEnum initialState, SystemState parentState) {
        super(title, initialState, SystemItemType.ZONE, parentState);
    }

    public static Zone createInstance(String title, StateEnum initialState, SystemState parentState){
        return new Zone(title, initialState, parentState);
    }

    /**
     * Starts the zone in ZONE_DISARMED_NORM.
     */
    public static Zone createInstance(String title, SystemState parentState){
        return new Zone(title, StateEnum.ZONE_DISARMED_NORM, parentState);
    }

    /**
     * Matches only the single codes 1, 2 and 4; a combined code such as 3 or 6 yields an empty
     * string, whereas getFaultsList splits a bit mask.
     */
    public static String getFaultByCode(Context context, int faultCode){
        switch (faultCode){
            case 1:
                return context.getString(R.string.zone_fault_common);
            case 2:
                return context.getString(R.string.zone_fault_connection_fault);
            case 4:
                return context.getString(R.string.zone_fault_low_battery);
            default:
                return "";
        }
    }

    public boolean isSupportsIAmHome() {
        return mSupportsIAmHome;
    }

    public void setSupportsIAmHome(boolean supportsIAmHome) {
        mSupportsIAmHome = supportsIAmHome;
    }

    public Type getZoneType() {
        return mZoneType;
    }

    /**
     * Reports a change but does not notify listeners, unlike setAdditionalStateMasked and
     * setFault.
     */
    public boolean setZoneType(Type zoneType) {
        if (mZoneType != zoneType){
            mZoneType = zoneType;
            return true;
        }
        return false;
    }

    /**
     * Wraps the 64-bit value as bits 0..63, e.g. 0x5 sets bits 0 and 2. Comparing with a null
     * field is false, so the first call always stores and notifies, and even a value of 0 leaves a
     * non-null empty set that makes the zone V2.
     */
    public boolean setAdditionalStateMasked(long extStateMasked){
        BitSet nState = BitSet.valueOf(new long[]{extStateMasked});
        if(!nState.equals(mExtendedMaskedState)){
            mExtendedMaskedState = nState;
            notifyStateChanged(getState());
            return true;
        }
        return false;
    }

    /**
     * Does nothing and returns false until extended state exists; a negative position makes BitSet
     * throw IndexOutOfBoundsException.
     */
    public boolean changeAdditionalState(int position, boolean newState){
        boolean isChanged = false;

        if(mExtendedMaskedState != null){
            if (mExtendedMaskedState.get(position) != newState){
                mExtendedMaskedState.set(position, newState);
                notifyStateChanged(getState());
                isChanged = true;
            }
        }
        return isChanged;

    }

    /**
     * Only records the flag; listeners are not notified.
     */
    public boolean setAerationOn(boolean isAerationOn){
        if (this.isAerationOn != isAerationOn){
            this.isAerationOn = isAerationOn;
            return true;
        }
        return false;
    }

    public boolean isAerationOn(){
        return isAerationOn;
    }

    /**
     * Picks the alarm icon for the listed alarm states, the guarded icon for the listed armed or
     * V2 normal states, and the default icon for every other state.
     */
    public int getAerationIcon(){
        StateEnum state = getState();
        switch (state){
            case ZONE_V2_ALARM:
            case ZONE_V2_DISARMED_ALARM:
            case ZONE_ALARM_NORM:
            case ZONE_ALARM_BROKEN:
            case ZONE_ALARM_SHORTED:
            case ZONE_ALARM_TAMPER:
            case ZONE_ALARM_UINPUT_1:
            case ZONE_ALARM_UINPUT_2:
                return R.drawable.ic_aeration_alarm;
            case ZONE_V2_ARMED:
            case ZONE_V2_ARMED_CONFIRMED_ASC:
            case ZONE_V2_NORM:
            case ZONE_ARMED_NOT_CONFIRMED_ASC:
            case ZONE_ARMED_CONFIRMED_ASC:
            case ZONE_ARMED_UINPUT_NORM:
                return R.drawable.ic_aeration_guarded;
            default: return R.drawable.ic_aeration_default;
        }
    }

    public boolean isV2Protocol() {
        return mExtendedMaskedState != null;
    }

    public boolean setSensorType(SensorType sensorType) {
        if (mSensorType != sensorType){
            mSensorType = sensorType;
            return true;
        }
        return false;
    }

    /**
     * Parametric zones without extended state show no icon in the two disarmed states listed; a
     * zone with any extended bit set shows the not-ready icon in ZONE_V2_DISARMED_NORM; otherwise
     * the parent decides.
     */
    @Override
    public int getStateIcon() {
        StateEnum state = getState();
        if (getZoneType() == Type.PARAMETRIC){
            if (mExtendedMaskedState == null){
                switch (state){
                    case ZONE_DISARMED_NORM:
                    case ZONE_DISARMED_NOT_READY_BROKEN:
                        return R.drawable.transparent_icon;
                }
            }
        }
        if (mExtendedMaskedState != null && !mExtendedMaskedState.isEmpty()){
            if (state == StateEnum.ZONE_V2_DISARMED_NORM)
                return R.drawable.ic_zone_disarm_not_ready;
        }
        return super.getStateIcon();
    }

    @Override
    public int getStateColor() {
        // For a parametric legacy zone, NOT_READY_BROKEN borrows the armed-confirmed color. A
        // parametric zone with any fault, including the wireless bit 8 added by getFault, is
        // yellow.
        if (getZoneType() == Type.PARAMETRIC){
            if (mExtendedMaskedState == null){
                if (getState() == StateEnum.ZONE_DISARMED_NOT_READY_BROKEN)
                    return StateEnum.ZONE_ARMED_CONFIRMED_ASC.getColor();
            }
            if (getFault() > 0)
                return R.color.yellow_fault;
        }
        return super.getStateColor();
    }

    @Override
    public String getSubtitle(Context context) {
        // Parametric rules run first: a fault wins over state, and a legacy zone shows activation
        // or deactivation text for the two disarmed states.
        if (getZoneType() == Type.PARAMETRIC){
            if (getFault() > 0){
                return context.getString(R.string.fault);
            }
            if (mExtendedMaskedState == null){
                switch (getState()){
                    case ZONE_DISARMED_NORM:
                        return context.getString(R.string.deactivation);
                    case ZONE_DISARMED_NOT_READY_BROKEN:
                        return context.getString(R.string.activation);
                }
            }
        }
        String res = super.getSubtitle(context);
        // The four V2 states listed get no suffix. For others, e.g. a parent subtitle "Disarmed"
        // on a WIRED zone with bits 0 and 2 set, the result is "Disarmed (" + connection fault +
        // ", " + shorted + ")", with the suffix in lower case.
        if (getState() != StateEnum.ZONE_V2_ACTIVATION &&
                getState() != StateEnum.ZONE_V2_DEACTIVATION &&
                getState() != StateEnum.ZONE_V2_NORM &&
                getState() != StateEnum.ZONE_V2_FAULT){
            String stateSuffix = getExtendedStateAsString(context);
            if (stateSuffix != null)
                res += " (" + stateSuffix + ")";
        }
        return res;
    }

    /**
     * Walks bits 0 to 9 in order and adds the text for each set bit, worded by sensor type; a set
     * bit whose sensor type has no case adds nothing. The parts are joined with commas and
     * lowercased, and null is returned when there is no extended state or no text.
     */
    public String getExtendedStateAsString(Context context){
        if (mExtendedMaskedState != null){
            List<String> result = new ArrayList<>();
            // Bit 0 always adds a text: alarm button for X_KEY, missing detector for UNKNOWN,
            // connection fault otherwise.
            if (mExtendedMaskedState.get(0)) {
                //zone connection lost
                if (mSensorType == SensorType.X_KEY){
                    result.add(context.getString(R.string.alarm_button));
                } else if (mSensorType == SensorType.UNKNOWN){
                    result.add(context.getString(R.string.detector_is_missing));
                }else {
                    result.add(context.getString(R.string.zone_fault_connection_fault));
                }

            }
            // Bit 1 reads as a water leak only for X_WATER and as tamper for every other sensor.
            if (mExtendedMaskedState.get(1)){
                //sensor tamper
                if (mSensorType == SensorType.X_WATER)
                    result.add(context.getString(R.string.water_leak_detected));
                else
                    result.add(context.getString(R.string.action_tamper_alarm_device));
            }
            // These switches have no default branch, so UNKNOWN and unlisted sensor types add no
            // text for this bit.
            if (mExtendedMaskedState.get(2)){
                //alarm
                switch (mSensorType){
                    case AJAX:
                        result.add(context.getString(R.string.triggered));
                        break;
                    case WIRED:
                        result.add(context.getString(R.string.shorted));
                        break;
                    case X_MOTION:
                    case X_MOTION_ALARM:
                    case X_MOTION_PLUS:
                        result.add(context.getString(R.string.motion_detected));
                        break;
                    case X_SHIFT:
                    case X_SHIFT_PLUS:
                        result.add(context.getString(R.string.opening));
                        break;
                    case X_WATER:
                        result.add(context.getString(R.string.hardware_malfunction));
                        break;
                }
            }
            // For bit 3, AJAX and the X_MOTION types share the disarming-delay text, WIRED reads
            // as broken and the X_SHIFT types as sabotage.
            if (mExtendedMaskedState.get(3)){
                //line broken or case opened or sensor shutting down
                switch (mSensorType){
                    case AJAX:
                        result.add(context.getString(R.string.sensor_expired_disarming_delay));
                        break;
                    case WIRED:
                        result.add(context.getString(R.string.broken));
                        break;

                    case X_MOTION:
                    case X_MOTION_ALARM:
                    case X_MOTION_PLUS:
                        result.add(context.getString(R.string.sensor_expired_disarming_delay));
                        break;
                    case X_SHIFT:
                    case X_SHIFT_PLUS:
                        result.add(context.getString(R.string.sabotage));
                        break;
                }
            }
            // For bit 4 the motion types split: X_MOTION_PLUS reports glass break while the other
            // two report a hardware malfunction.
            if (mExtendedMaskedState.get(4)){
                switch (mSensorType){
                    case WIRED:
                        result.add(context.getString(R.string.sensor_expired_disarming_delay));
                        break;
                    case X_MOTION:
                    case X_MOTION_ALARM:
                        result.add(context.getString(R.string.hardware_malfunction));
                        break;
                    case X_MOTION_PLUS:
                        result.add(context.getString(R.string.sensor_glass_break));
                        break;
                    case X_SHIFT:
                    case X_SHIFT_PLUS:
                        result.add(context.getString(R.string.external_reed_switch));
                        break;
                }
            }
            // Bit 5 has text only for X_MOTION_PLUS and the two X_SHIFT types.
            if (mExtendedMaskedState.get(5)){
                switch (mSensorType){
                    case X_MOTION_PLUS:
                        result.add(context.getString(R.string.hardware_malfunction));
                        break;
                    case X_SHIFT:
                    case X_SHIFT_PLUS:
                        result.add(context.getString(R.string.sensor_expired_disarming_delay));
                        break;
                }
            }
            // Bit 6 is a malfunction on X_SHIFT but a tilt on X_SHIFT_PLUS.
            if (mExtendedMaskedState.get(6)){
                switch (mSensorType){
                    case X_SHIFT:
                        result.add(context.getString(R.string.hardware_malfunction));
                        break;
                    case X_SHIFT_PLUS:
                        result.add(context.getString(R.string.sensor_tilt_detected));
                        break;
                }
            }
            // Bits 7 to 9 carry meaning only for X_SHIFT_PLUS.
            if (mExtendedMaskedState.get(7) && mSensorType == SensorType.X_SHIFT_PLUS){
                result.add(context.getString(R.string.sensor_hit_detected));
            }

            if (mExtendedMaskedState.get(8) && mSensorType == SensorType.X_SHIFT_PLUS){
                result.add(context.getString(R.string.not_calibrated));
            }

            if (mExtendedMaskedState.get(9) && mSensorType == SensorType.X_SHIFT_PLUS){
                result.add(context.getString(R.string.hardware_malfunction));
            }

            // Lowercasing applies to the whole joined string, so capitalised resource text also
            // ends up lower case.
            if (!result.isEmpty())
                return TextUtils.join(", ", result).toLowerCase();

        }
        return null;

    }

    @Override
    public int getFault() {
        // Reads the shared system state through DataManager on every call, so the result can
        // change without any setter being called on this zone.
        SystemState state = DataManager.INSTANCE.getState();
        // A wireless fault ORs in bit 8 and returns at once, skipping the parametric rule below,
        // e.g. a parent fault of 4 becomes 12.
        if (state != null && state.isWirelessFaultByZone(getId())){
            // bit 8: wireless zone fault
            return super.getFault() | 8;
        }

        // For a parametric V2 zone the state drives the code: ZONE_V2_FAULT gives exactly 1 and
        // drops the parent's bits, while other states use the parent's value.
        if (mZoneType == Type.PARAMETRIC
                && mExtendedMaskedState != null){

            return getState() == StateEnum.ZONE_V2_FAULT ? 1 : super.getFault();
        }
        return super.getFault();
    }

    @Override
    public boolean setFault(int faultsCode) {
        // Notifies listeners only when the parent reports that the code actually changed.
        if(super.setFault(faultsCode)){
            notifyStateChanged(getState());
            return true;
        }
        return false;
    }

    /**
     * Splits the mask into texts for bits 1, 2 and 4; bit 8 from a wireless fault has no text, so
     * the list can be empty while getFault is above zero. getFault is evaluated again for each
     * check.
     */
    public List<String> getFaultsList(Context context){
        List<String> res = new ArrayList<>();
        if ((getFault() & 1) == 1){
            res.add(context.getString(R.string.zone_fault_common));
        }

        if ((getFault() & 2) == 2){
            res.add(context.getString(R.string.zone_fault_connection_fault));
        }

        if ((getFault() & 4) == 4){
            res.add(context.getString(R.string.zone_fault_low_battery));
        }

        return res;
    }

    @Override
    public JsonObject serializeToJson() {
        JsonObject json = super.serializeToJson();
        json.addProperty("type", mZoneType.value);
        json.addProperty("supportsImHome", mSupportsIAmHome);
        json.addProperty("sensorType", mSensorType.id);
        json.addProperty("aeration_on", isAerationOn);
        // The array length is BitSet.length(), one past the highest set bit, so trailing clear
        // bits are not written. An empty set is written as an empty array, which still restores a
        // non-null set and keeps the zone V2.
        if (mExtendedMaskedState != null){
            JsonArray stateArray = new JsonArray();
            for (int i = 0; i < mExtendedMaskedState.length(); i++)
                stateArray.add(mExtendedMaskedState.get(i) ? 1 : 0);
            json.add("extState", stateArray);
        }
        return json;
    }

    @Override
    public void deserializeFromJson(JsonObject serialized) {
        // Each key is optional; a missing key keeps the field's current value instead of resetting
        // it.
        super.deserializeFromJson(serialized);
        JsonElement aType = serialized.get("type");
        if (aType != null)
            mZoneType = Type.byValue(aType.getAsInt());
        JsonElement supportsImHome = serialized.get("supportsImHome");
        if (supportsImHome != null)
            mSupportsIAmHome = supportsImHome.getAsBoolean();
        JsonElement sensorType = serialized.get("sensorType");
        if (sensorType != null){
            mSensorType = SensorType.byId(sensorType.getAsInt());
        }
        JsonElement aeration = serialized.get("aeration_on");
        if (aeration != null)
            isAerationOn = aeration.getAsBoolean();
        JsonElement extStateJson = serialized.get("extState");
        if (extStateJson != null){
            JsonArray stateArray = extStateJson.getAsJsonArray();
            // An existing bit set is reused, not cleared: only indices present in the array are
            // overwritten, so bits beyond its length keep their old values.
            if (mExtendedMaskedState == null)
                mExtendedMaskedState = new BitSet();
            for (int i = 0; i < stateArray.size(); i++){
                int val = stateArray.get(i).getAsInt();
                // Any positive number reads as set; zero or a negative number reads as clear.
                mExtendedMaskedState.set(i, val > 0);
            }
        }
    }
}

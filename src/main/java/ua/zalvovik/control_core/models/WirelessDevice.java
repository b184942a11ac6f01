/*
 * Models one wireless peripheral (motion, shift, key, pad, siren and water devices) for display in
 * lists. Instances come from the constructor or from parse(), which reads a JSON record's "props"
 * and "info" objects. Each construction also fetches a per-device Config from the shared
 * DataManager state by id. Fault keeps alarm and fault bit masks for a bound device and turns set
 * bits into localized strings. The nested enums map wire codes and names to constants, and each
 * falls back to a default value when the input is unknown.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;

/**
 * Implements ListItem: the title comes from the device name, the subtitle from the model title of
 * its Type, and the id from the device id. The Gson names on the fields describe its serialized
 * form.
 */
public class WirelessDevice implements ListItem, Serializable {

    @SerializedName("id")
    private final int mId;
    @SerializedName("type")
    private final Type mType;
    @SerializedName("title")
    private final String mTitle;
    @SerializedName("serial")
    private String mSerial;
    @SerializedName("color")
    private final Color mColor;
    @SerializedName("active")
    private boolean isActive;
    /**
     * Tri-state power flag: -1 means the device does not report on/off, 0 means off and 1 means
     * on. It is read by isOn, isOff and isOnSupported.
     */
    @SerializedName("is_on_int")
    private int isOnInt;
    /**
     * Holds INVALID_TEMPERATURE until a reading arrives. getTemperature turns that value into
     * null.
     */
    @SerializedName("temperature")
    private int mTemperature;
    @SerializedName("conn_lvl")
    private int mConnectionLevel;
    @SerializedName("battery_lvl")
    private int mBatteryLevel;
    /**
     * Stays -1 unless parse finds a "posdev" value.
     */
    @SerializedName("device_position")
    private int mDevicePosition;
    /**
     * Stays -1 unless parse finds an "extpw" value.
     */
    @SerializedName("external_power")
    private int mExtPower;

    @SerializedName("bind_type")
    private BindType mBindType;
    @SerializedName("bind_id")
    private int mBindId;

    @SerializedName("config")
    private final Config mConfig;

    @SerializedName("online")
    private boolean isOnline;
    @SerializedName("tampered")
    private boolean isTampered;

    @SerializedName("version")
    private String mVersion;
    /**
     * getVersion reports this value the same way as an empty version, as "--".
     */
    private static final transient String INVALID_VERSION = "0.0.0";

    /**
     * Sentinel meaning no temperature was reported. An actual reading of -128 cannot be told apart
     * from it.
     */
    private static final transient int INVALID_TEMPERATURE = -128;

    public WirelessDevice(
            int id,
            Type type,
            String title,
            String serial
    ) {
        mId = id;
        mType = type;
        mTitle = title;
        mSerial = serial;
        // obtainColor reads mSerial, so this call must come after the serial is assigned, or the
        // colour is always WHITE. mColor is final, so a later setSerial does not change the
        // colour.
        mColor = obtainColor();
        isActive = true;
        mTemperature = INVALID_TEMPERATURE;
        mVersion = "";
        isOnInt = -1;
        mExtPower = -1;
        mDevicePosition = -1;

        // Config is looked up by id in the shared state. When there is no state, or no entry for
        // this id, an empty JSON object yields defaults: model UNKNOWN, name "Unknown", id "",
        // tamperAnalysis true and null tri-state Booleans.
        final SystemState state = DataManager.INSTANCE.getState();
        final Config wirelessConfigs = (state != null) ? state.getWirelessConfigs(id) : null;

        mConfig = wirelessConfigs != null ? wirelessConfigs : new Config(new JSONObject());
    }

    /**
     * Returns null when the record has no "props" object. Otherwise it builds the device from
     * props, then overlays live status from "info". This also goes through the constructor, so the
     * Config lookup in DataManager happens here too.
     */
    public static WirelessDevice parse(int id, JSONObject jsonObject) {
        final JSONObject props = jsonObject.optJSONObject("props");
        WirelessDevice result = null;

        if (props != null) {
            // A missing "code" reads as 0 and maps to UNKNOWN. A present but unmatched code maps
            // to UNDEFINED.
            final Type type = Type.byId(props.optInt("code"));
            // A missing "type" key reads as an empty string, which BindType.byName resolves to
            // UNKNOWN.
            final BindType bindType = BindType.byName(props.optString("type"));
            final int bindId = props.optInt("id");
            props.optInt("userid");
            final String serial = props.optString("sn");
            final String title = props.optString("name");

            result = new WirelessDevice(id, type, title, serial);
            result.setBindType(bindType);
            result.setBindId(bindId);
            // Defaults to -1 so that a record without "onoff" makes isOnSupported() false.
            result.isOnInt = props.optInt("onoff", -1);

            // Without "info", the constructor defaults stay in place: active true, no temperature,
            // position and external power -1, and version "".
            final JSONObject info = jsonObject.optJSONObject("info");
            if (info != null) {
                // Each flag is true only for the value 1. A missing key reads as 0, and so does
                // any other number, which makes the flag false.
                result.setActive(info.optInt("active") == 1);
                result.setOnline(info.optInt("online") == 1);
                result.setTamper(info.optInt("tamper") == 1);
                result.setConnectionLevel(info.optInt("quality"));
                result.setBatteryLevel(info.optInt("charge"));
                // A missing "temp" keeps the sentinel, so getTemperature returns null.
                result.setTemperature(info.optInt("temp", INVALID_TEMPERATURE));
                result.mExtPower = info.optInt("extpw", -1);
                result.mDevicePosition = info.optInt("posdev", -1);

                // Joins the array items with dots, for example [1, 2, 3] gives "1.2.3". The loop
                // leaves a trailing dot, which the next step removes. An empty array leaves the
                // builder empty, so the version becomes "" and getVersion shows "--".
                final JSONArray versionItems = info.optJSONArray("ver");
                if (versionItems != null) {
                    final StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < versionItems.length(); i++) {
                        builder.append(versionItems.opt(i)).append(".");
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    result.setVersion(builder.toString());
                }
            }
        }
        return result;
    }

    @Override
    public String getTitle(Context context) {
        return mTitle;
    }

    @Override
    public String getSubtitle(Context context) {
        return mType.title;
    }

    @Override
    public int getId() {
        return mId;
    }

    public Type getType() {
        return mType;
    }

    /**
     * Appends the degree sign, for example 23 gives "23°". Returns null while no reading is
     * present.
     */
    public String getTemperature() {
        return mTemperature != INVALID_TEMPERATURE ? String.valueOf(mTemperature) + (char) 0x00B0 : null;
    }

    public void setTemperature(int temperature) {
        mTemperature = temperature;
    }

    /**
     * Returns the raw value, including the -128 sentinel, unlike getTemperature.
     */
    public int getTemperatureAsInt() {
        return mTemperature;
    }

    public int getConnectionLevel() {
        return mConnectionLevel;
    }

    public void setConnectionLevel(int connectionLevel) {
        mConnectionLevel = connectionLevel;
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        mBatteryLevel = batteryLevel;
    }

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public int getDevicePosition() {
        return mDevicePosition;
    }

    public int getExtPower() {
        return mExtPower;
    }

    /**
     * The colour comes from the fourth serial character, for example '1' maps to BLACK. A null
     * serial, one shorter than four characters or an unmatched character gives WHITE.
     */
    private Color obtainColor() {
        return mSerial != null && mSerial.length() > 3 ? Color.byId(mSerial.charAt(3)) : Color.WHITE;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isOn() {
        return isOnInt == 1;
    }

    public boolean isOff() {
        return isOnInt == 0;
    }

    public boolean isOnSupported() {
        return isOnInt != -1;
    }

    public BindType getBindType() {
        return mBindType;
    }

    public void setBindType(BindType bindType) {
        mBindType = bindType;
    }

    public int getBindId() {
        return mBindId;
    }

    public void setBindId(int bindId) {
        mBindId = bindId;
    }

    public Config getConfig() {
        return mConfig;
    }

    /**
     * Equality covers id, type, title, serial and the status fields shown below. Colour, binding,
     * config, online, tamper and version do not affect it. hashCode uses the same field set, so
     * change both together.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WirelessDevice that = (WirelessDevice) o;
        return mId == that.mId &&
                isActive == that.isActive &&
                mTemperature == that.mTemperature &&
                mConnectionLevel == that.mConnectionLevel &&
                mBatteryLevel == that.mBatteryLevel &&
                mType == that.mType &&
                mTitle.equals(that.mTitle) &&
                isOnInt == that.isOnInt &&
                mDevicePosition == that.mDevicePosition &&
                mExtPower == that.mExtPower &&
                Objects.equals(mSerial, that.mSerial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mType, mTitle, mSerial, isActive, isOnInt, mTemperature,
                mConnectionLevel, mBatteryLevel, mDevicePosition, mExtPower);
    }

    /**
     * X_KEY devices always count as online, whatever flag was set.
     */
    public boolean isOnline() {
        return mType == Type.X_KEY || isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public void setTamper(boolean tamper) {
        isTampered = tamper;
    }

    public boolean isTampered() {
        return isTampered;
    }

    /**
     * Returns "--" for a null, empty or "0.0.0" version, so callers always get something to
     * display.
     */
    public String getVersion() {
        return !TextUtils.isEmpty(mVersion) && !mVersion.equals(INVALID_VERSION) ? mVersion : "--";
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public Color getColor() {
        return mColor;
    }

    /**
     * Each constant pairs a display title with the numeric device code used by byId. The Gson
     * names are the same codes written in hex.
     */
    public enum Type {
        @SerializedName("DE")
        X_MOTION("X-Motion", 0xDE),
        @SerializedName("E4")
        X_MOTION_PLUS("X-Motion+", 0xE4),
        @SerializedName("E9")
        X_MOTION_ALARM("X-Motion Alarm", 0xE9),
        @SerializedName("DF")
        X_SHIFT("X-Shift", 0xDF),
        @SerializedName("E5")
        X_SHIFT_PLUS("X-Shift+", 0xE5),
        @SerializedName("E0")
        X_KEY("X-Key", 0xE0),
        @SerializedName("E1")
        X_PAD("X-Pad", 0xE1),
        @SerializedName("E3")
        X_SIREN("X-Siren", 0xE3),
        @SerializedName("E7")
        X_WATER("X-Water", 0xE7),
        @SerializedName("0")
        UNKNOWN("Unknown", 0),
        @SerializedName("-1")
        UNDEFINED("Unknown", -1),
        ;

        public final String title;
        public final int id;

        Type(String title, int id) {
            this.title = title;
            this.id = id;
        }

        /**
         * Linear scan over the constants. An unmatched id returns UNDEFINED, while 0 matches
         * UNKNOWN, and both carry the title "Unknown".
         */
        public static Type byId(int id) {
            for (Type value : values()) {
                if (value.id == id)
                    return value;
            }
            return UNDEFINED;
        }
    }

    public enum Color {
        @SerializedName("0")
        WHITE('0'),
        @SerializedName("1")
        BLACK('1'),
        @SerializedName("2")
        BLACK_WHITE('2'),
        @SerializedName("3")
        GREY('3');

        public final char code;

        Color(char code) {
            this.code = code;
        }

        /**
         * Any character that matches no constant falls back to WHITE.
         */
        public static Color byId(char code) {
            for (Color value : values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return WHITE;
        }
    }

    /**
     * Per-device settings read from a JSON object with short keys. The nullable Boolean fields use
     * null to mean the key was absent.
     */
    public static class Config implements Serializable {
        public final String serial;
        public final Type model;
        public final String name;
        public final String id;
        public final int testingInterval;
        public final int testingAttempts;
        public final int sensitivity;
        public final int standbyTimeout;
        public final int highlightTimeout;
        public final int highlightMode;
        public final int relatedElement;
        public final int inclineAlarmAngle;
        public final int hitSensitivity;
        public final int crashSensitivity;
        public final int externalConnections;
        public final int alarmCountsPerSession;
        public final Boolean motionSensorAlwaysActive;
        public final Boolean motionSensor;
        public final boolean tamperAnalysis;
        public final boolean externalContactAnalysis;
        public final boolean indication;
        public final boolean lightSensor;
        public final boolean openSensor;
        public final boolean inclineSensor;
        public final boolean hitSensor;
        public final boolean hitVerification;
        public final boolean crashSensor;
        public final boolean crashSensorAlwaysActive;
        public final boolean armingWithAeration;
        public final boolean soundButtons;
        public final Boolean sirenExternalSupplyAnalysis;
        public final Boolean sirenSilentMode;
        public final int sirenVolume;
        public final Boolean positionAnalysis;

        /**
         * Integer keys that are missing read as 0 and plain boolean flags read as false, except
         * where an explicit default is passed.
         */
        public Config(JSONObject json) {
            serial = json.optString("sn");
            model = Type.byId(json.optInt("code"));
            testingInterval = json.optInt("ti");
            testingAttempts = json.optInt("tl");
            sensitivity = json.optInt("sens");
            standbyTimeout = json.optInt("st");
            highlightTimeout = json.optInt("lt");
            hitSensitivity = json.optInt("isn");
            crashSensitivity = json.optInt("bsn");
            alarmCountsPerSession = json.optInt("paa");
            externalConnections = json.optInt("econ");
            inclineAlarmAngle = json.optInt("aa");
            highlightMode = json.optInt("lm");
            // Defaults to 0xFF when "at" is missing, not 0.
            relatedElement = json.optInt("at", 0xFF);
            // Tamper analysis counts as enabled unless "ta" is present and not 1.
            tamperAnalysis = json.optInt("ta", 1) == 1;
            indication = json.optInt("ind") == 1;
            externalContactAnalysis = json.optInt("ec") == 1;
            // -1 marks an absent key, giving null. After that, 1 gives true and any other value
            // gives false. The same pattern is used for pa, eps and rot below.
            final int motionEnable = json.optInt("ms", -1);
            motionSensor = motionEnable == -1 ? null : motionEnable == 1;
            final int motionSensorAlwaysActiveState = json.optInt("pa", -1);
            motionSensorAlwaysActive = motionSensorAlwaysActiveState == -1 ? null : motionSensorAlwaysActiveState == 1;
            lightSensor = json.optInt("ls") == 1;
            openSensor = json.optInt("os") == 1;
            inclineSensor = json.optInt("ts") == 1;
            hitSensor = json.optInt("is") == 1;
            hitVerification = json.optInt("iv") == 1;
            crashSensor = json.optInt("bs") == 1;
            crashSensorAlwaysActive = json.optInt("bsa") == 1;
            armingWithAeration = json.optInt("aer") == 1;
            soundButtons = json.optInt("sb") == 1;
            final int eps = json.optInt("eps", -1);
            sirenExternalSupplyAnalysis = eps == -1 ? null : eps == 1;
            // An absent "vol" gives null. A value of 0 gives true, and any other value gives
            // false.
            final int sm = json.optInt("vol", -1);
            sirenSilentMode = sm == -1 ? null : sm == 0; // inverse
            // Stays -1 when "sms" is absent.
            sirenVolume = json.optInt("sms", -1);
            final int ps = json.optInt("rot", -1);
            positionAnalysis = ps == -1 ? null : ps == 1;

            // With "props", an empty name is built from the model title and props id, for example
            // X-Pad with id "5" gives "X-Pad 5". Without "props", the name is just the model title
            // and the id is "".
            final JSONObject props = json.optJSONObject("props");
            if (props != null) {
                final String name = props.optString("name");
                id = props.optString("id");
                BindType.byName(props.optString("type"));

                if (!TextUtils.isEmpty(name)) {
                    this.name = name;
                } else {
                    this.name = model.title + ' ' + id;
                }
            } else {
                name = model.title;
                id = "";
            }
        }

        /**
         * Compares the settings field by field. hashCode must stay consistent with whatever fields
         * this compares.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Config config = (Config) o;
            return testingInterval == config.testingInterval &&
                    testingAttempts == config.testingAttempts &&
                    sensitivity == config.sensitivity &&
                    standbyTimeout == config.standbyTimeout &&
                    highlightTimeout == config.highlightTimeout &&
                    highlightMode == config.highlightMode &&
                    relatedElement == config.relatedElement &&
                    inclineAlarmAngle == config.inclineAlarmAngle &&
                    hitSensitivity == config.hitSensitivity &&
                    crashSensitivity == config.crashSensitivity &&
                    externalConnections == config.externalConnections &&
                    alarmCountsPerSession == config.alarmCountsPerSession &&
                    tamperAnalysis == config.tamperAnalysis &&
                    externalContactAnalysis == config.externalContactAnalysis &&
                    indication == config.indication &&
                    lightSensor == config.lightSensor &&
                    openSensor == config.openSensor &&
                    inclineSensor == config.inclineSensor &&
                    hitSensor == config.hitSensor &&
                    hitVerification == config.hitVerification &&
                    crashSensor == config.crashSensor &&
                    crashSensorAlwaysActive == config.crashSensorAlwaysActive &&
                    armingWithAeration == config.armingWithAeration &&
                    soundButtons == config.soundButtons &&
                    sirenExternalSupplyAnalysis == config.sirenExternalSupplyAnalysis &&
                    sirenSilentMode == config.sirenSilentMode &&
                    sirenVolume == config.sirenVolume &&
                    positionAnalysis == config.positionAnalysis &&
                    Objects.equals(serial, config.serial) &&
                    Objects.equals(name, config.name) &&
                    Objects.equals(id, config.id) &&
                    model == config.model &&
                    Objects.equals(motionSensorAlwaysActive, config.motionSensorAlwaysActive) &&
                    Objects.equals(motionSensor, config.motionSensor);
        }

        @Override
        public int hashCode() {
            return Objects.hash(serial, model, name, id, testingInterval, testingAttempts, sensitivity,
                    standbyTimeout, highlightTimeout, highlightMode, relatedElement, inclineAlarmAngle,
                    hitSensitivity, crashSensitivity, externalConnections, alarmCountsPerSession,
                    motionSensorAlwaysActive, motionSensor, tamperAnalysis, externalContactAnalysis,
                    indication, lightSensor, openSensor, inclineSensor, hitSensor, hitVerification,
                    crashSensor, crashSensorAlwaysActive, armingWithAeration, soundButtons,
                    sirenExternalSupplyAnalysis, sirenSilentMode, positionAnalysis);
        }
    }

    /**
     * Alarm and fault state of one device bound to a zone, user, module or output. The alarm and
     * fault masks are the only mutable state, changed through the add/remove methods.
     */
    public static class Fault implements Serializable {
        private final int id;
        private final Type type;
        private int alarms;
        private int faults;
        private final int boundId;
        private final BoundType boundType;

        public Fault(int id, int boundId, BoundType boundType, Type type, int alarms, int faults) {
            this.id = id;
            this.boundId = boundId;
            this.boundType = boundType;
            this.type = type;
            this.alarms = alarms;
            this.faults = faults;
        }

        public int getId() {
            return id;
        }

        public int getBoundId() {
            return boundId;
        }

        public BoundType getBoundType() {
            return boundType;
        }

        public Type getType() {
            return type;
        }

        public boolean hasAlarms() {
            return alarms != 0;
        }

        public boolean hasFaults() {
            return faults != 0;
        }

        /**
         * Only bit 0 is examined, so alarms = 0b101 still yields a single tamper string.
         */
        public List<String> getAlarms(Context context) {
            final List<String> result = new ArrayList<>(1);

            if (((alarms >> 0) & 0x01) == 1) {
                final String string = getAlarmString(context, 0);
                if (string != null) {
                    result.add(string);
                }
            }

            return result;
        }

        /**
         * Returns null for any alarm id other than 0, and getAlarms drops null strings.
         */
        public static String getAlarmString(Context context, int alarmId) {
            switch (alarmId) {
                case 0:
                    return context.getString(R.string.action_tamper_alarm_device);
            }
            return null;
        }

        /**
         * Checks bits 0 to 4 from low to high. For example, X_MOTION with faults = 6 (bits 1 and
         * 2) gives the connection-fault string, then the low-battery string.
         */
        public List<String> getFaults(Context context) {
            final List<String> result = new ArrayList<>(5);

            for (int i = 0; i < 5; i++) {
                if (((faults >> i) & 0x01) == 1) {
                    final String string = getFaultString(context, type, i);
                    if (string != null) {
                        result.add(string);
                    }
                }
            }

            return result;
        }

        /**
         * Each bit's text can depend on the device type. Bit 1 reads as low battery for X_KEY. Bit
         * 3 reads as no external power for any type not listed in its switch. Bit 4 yields text
         * only for X_WATER, X_SHIFT_PLUS and X_SIREN, and null otherwise. Ids above 4 return null.
         */
        public static String getFaultString(Context context, Type type, int faultId) {
            switch (faultId) {
                case 0:
                    return context.getString(type != Type.UNKNOWN
                            ? R.string.not_registered
                            : R.string.detector_is_missing);
                case 1:
                    return context.getString(type != Type.X_KEY
                            ? R.string.connection_fault
                            : R.string.low_battery);
                case 2:
                    return context.getString(R.string.low_battery);
                case 3:
                    switch (type) {
                        case X_SHIFT:
                        case X_MOTION:
                        case X_MOTION_PLUS:
                        case X_MOTION_ALARM:
                        case X_PAD:
                            return context.getString(R.string.hardware_malfunction);
                        case X_SHIFT_PLUS:
                            return context.getString(R.string.not_calibrated);
                        case X_WATER:
                            return context.getString(R.string.flipped);
                    }
                    return context.getString(R.string.no_external_power);
                case 4:
                    switch (type) {
                        case X_WATER:
                        case X_SHIFT_PLUS:
                        case X_SIREN:
                            return context.getString(R.string.hardware_malfunction);
                        default:
                            return null;
                    }
            }
            return null;
        }

        /**
         * Returns true only if the bit was not already set. For example, alarms 0b01 with
         * addAlarm(0) returns false, while addAlarm(1) makes it 0b11 and returns true. Java masks
         * shift counts to 0 to 31, so bit 32 acts on bit 0.
         */
        public boolean addAlarm(int bit) {
            final int oldAlarms = alarms;
            alarms |= 1 << bit;
            return oldAlarms != alarms;
        }

        /**
         * Returns true only if the bit was set before and is now cleared.
         */
        public boolean removeAlarm(int bit) {
            final int oldAlarms = alarms;
            alarms &= ~(1 << bit);
            return oldAlarms != alarms;
        }

        /**
         * Same contract as addAlarm, applied to the fault mask.
         */
        public boolean addFault(int bit) {
            final int oldFaults = faults;
            faults |= 1 << bit;
            return oldFaults != faults;
        }

        /**
         * Same contract as removeAlarm, applied to the fault mask.
         */
        public boolean removeFault(int bit) {
            final int oldFaults = faults;
            faults &= ~(1 << bit);
            return oldFaults != faults;
        }

        /**
         * Equality and hashCode include the mutable alarm and fault masks, so a Fault stored in a
         * hash-based collection must be taken out before it is changed.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Fault fault = (Fault) o;
            return alarms == fault.alarms &&
                    faults == fault.faults &&
                    id == fault.id &&
                    type == fault.type &&
                    boundId == fault.boundId &&
                    boundType == fault.boundType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, type, alarms, faults, boundId, boundType);
        }

        /**
         * Numeric codes for what a fault is bound to.
         */
        public enum BoundType {
            ZONE(0),
            USER(1),
            MODULE(2),
            OUT(3),
            NONE(255);

            public final int code;

            BoundType(int code) {
                this.code = code;
            }

            /**
             * An unmatched code falls back to ZONE rather than NONE, so only 255 yields NONE.
             */
            public static BoundType getByCode(int code) {
                for (BoundType type : values()) {
                    if (type.code == code) {
                        return type;
                    }
                }
                return ZONE;
            }
        }
    }

    /**
     * Binding kinds as named in the device JSON "type" field.
     */
    public enum BindType {
        @SerializedName("user")
        USER("user"),
        @SerializedName("module")
        MODULE("module"),
        @SerializedName("zone")
        ZONE("zone"),
        @SerializedName("unknown")
        UNKNOWN("Unknown");

        public final String title;

        BindType(String title) {
            this.title = title;
        }

        /**
         * Matching ignores case, so "Zone" and "ZONE" both give ZONE. A null or unmatched name
         * gives UNKNOWN, because equalsIgnoreCase returns false for null.
         */
        public static BindType byName(String name) {
            for (BindType value : values()) {
                if (value.title.equalsIgnoreCase(name)) {
                    return value;
                }
            }
            return UNKNOWN;
        }
    }

}

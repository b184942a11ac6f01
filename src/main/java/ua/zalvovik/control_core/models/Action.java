/*
 * Maps the short string codes that a device sends for its events to constants, each holding the
 * code, a string resource id for the display text, an optional type of related system item and the
 * application the event belongs to. Four constructors fill the same four fields: a constant given
 * no item type gets a null relatedType, and one given no application gets TargetApp.CONTROL.
 * byName turns an incoming code back into its constant by scanning every constant in declaration
 * order and falls back to UNKNOWN when nothing matches.
 */
package ua.zalvovik.control_core.models;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.TargetApp;

/**
 * Enum that contains the list of supported device events.
 */
public enum Action {
    /**
     * Zone events carry SystemItemType.ZONE, so their relatedType tells callers that the event
     * concerns a zone. ZONE_NORM and ZONE_NORM_NA differ only in their code and share one
     * resource, so the same text is shown for both.
     */
    ZONE_NORM("znorm", R.string.action_zones_norm, SystemItem.SystemItemType.ZONE), ZONE_NORM_NA("znormna", R.string.action_zones_norm, SystemItem.SystemItemType.ZONE),
    ZONE_BREAK("zbreak", R.string.action_zones_break, SystemItem.SystemItemType.ZONE), ZONE_SHORT_CIRCUIT("zshort", R.string.action_zones_short, SystemItem.SystemItemType.ZONE),
    ZONE_WIRELESS_FAULT("zwfault", R.string.action_zone_wireless_fault, SystemItem.SystemItemType.ZONE), ZONE_WIRELESS_RESTORE("zwrestore", R.string.action_zone_wireless_restore, SystemItem.SystemItemType.ZONE),
    ZONE_ALARM_PARAMETRIC("zparametric", R.string.action_zones_parametric, SystemItem.SystemItemType.ZONE), ZONE_UNIVERSAL_FAULT("zufault", R.string.action_zone_universal_fault, SystemItem.SystemItemType.ZONE),
    ZONE_UNIVERSAL_RESTORE("zurestore", R.string.action_zone_universal_restore, SystemItem.SystemItemType.ZONE), ZONE_RELEASE("zrelease", R.string.action_zone_release, SystemItem.SystemItemType.ZONE),
    /**
     * ZONE_BYPASS is matched by the code "zreserve" and shown with the reserved-zone text, so the
     * constant name and the code differ.
     */
    ZONE_CONNECT("zconnect", R.string.action_zone_connected, SystemItem.SystemItemType.ZONE), ZONE_BYPASS("zreserve", R.string.action_zone_reserved, SystemItem.SystemItemType.ZONE),
    ZBUTTON("zbutton", R.string.action_button, SystemItem.SystemItemType.ZONE),
    ZONE_ARMING_FAULT("zonfault", R.string.action_zone_not_norm, SystemItem.SystemItemType.ZONE), ZONE_ARM_AUTO("zonauto", R.string.action_zone_auto_rearmed, SystemItem.SystemItemType.ZONE),
    ZONE_ARM_ASC_CONFIRMED("zonasc", R.string.action_zone_asc_confirmed, SystemItem.SystemItemType.ZONE), ZONE_TAMPER_ALARM("ztamper", R.string.action_zone_tamper_alarm, SystemItem.SystemItemType.ZONE),

    ZONE_ACTIVATION("zifault", R.string.activation_universal_input, SystemItem.SystemItemType.ZONE), ZONE_DEACTIVATION("zirestore", R.string.deactivation_universal_input, SystemItem.SystemItemType.ZONE),
    /**
     * These two update events have no text of their own and reuse the undefined-event resource
     * that UNKNOWN shows.
     */
    ZONE_UPDATE("updpzones", R.string.undefined_event, SystemItem.SystemItemType.ZONE), SCENARIO_UPDATE("updpscenaries", R.string.undefined_event, SystemItem.SystemItemType.SCENARIOS),

    /**
     * The arming and disarming start events, and GON_DONE below, are tied to GROUP, while GON,
     * GON_I_AM_HOME and GOFF are tied to ZONE.
     */
    GONINIT("goninit", R.string.event_arming_init, SystemItem.SystemItemType.GROUP), GOFFINIT("goffinit", R.string.event_disarming_init, SystemItem.SystemItemType.GROUP),
    GON("gon", R.string.event_set_armed, SystemItem.SystemItemType.ZONE), GON_I_AM_HOME("gon_i_am_home", R.string.i_am_home, SystemItem.SystemItemType.ZONE),
    GON_DONE("gondone", R.string.event_set_armed, SystemItem.SystemItemType.GROUP),
    GOFF("goff", R.string.event_set_disarmed, SystemItem.SystemItemType.ZONE),

    SCENARIO_ON("son", R.string.event_scenario_run, SystemItem.SystemItemType.SCENARIOS),
    SCENARIO_STOP("sstop", R.string.event_scenario_end, SystemItem.SystemItemType.SCENARIOS),

    /**
     * Constants from here that pass only a code and a resource go through the two-argument
     * constructor, so relatedType is null and targetApp is CONTROL.
     */
    TAMPER_ALARM_DEVICE("tamperalarm", R.string.action_tamper_alarm_device),
    TAMPER_ALARM_DETACH("tamperalarm1", R.string.action_tamper_alarm_detachment),
    TAMPER_RESTORED_DEVICE("tamperrestore", R.string.action_tamper_opening_norm),
    TAMPER_RESTORED_DETACH("tamperrestore1", R.string.action_tamper_detach_norm),

    CODEBREAK("codebreak", R.string.action_code_break),
    CODEBREAK_REMOTE("codebreakr", R.string.action_code_break_remote),
    CODE_RESET("codereset", R.string.action_code_reset),
    DURESS("duress", R.string.action_duress),

    SUPPLY_FAULT("supplyfault", R.string.action_supply_fault),

    SUPPLY_RESTORE("supplyrestore", R.string.action_supply_restored),
    CONNECTION_FAULT("connfault", R.string.action_connection_fault),
    CONNECTION_RESTORE("connrestore", R.string.action_connection_restored),

    OUT_FAULT("outfault", R.string.action_out_fault, SystemItem.SystemItemType.OUT),

    OUT_RESTORE("outrestore", R.string.action_out_restored, SystemItem.SystemItemType.OUT),

    SIREN_FAULT("sirenfault", R.string.action_siren_fault),

    SIREN_RESTORE("sirenrestore", R.string.action_siren_restored),
    SIREN_OFF("sirenoff", R.string.action_siren_off),
    SIREN_ON("sirenon", R.string.action_siren_on),

    OUT_OFF("ooff", R.string.action_out_off, SystemItem.SystemItemType.OUT),
    OUT_ON("oon", R.string.action_out_on, SystemItem.SystemItemType.OUT),

    DEVICE_START("devstart", R.string.action_device_started),

    CONNECT_POOR("badchannel", R.string.action_poor_connection),

    CFGCHG3("cfgchg3", R.string.action_settings_changed_3),
    CODECHG("codechg", R.string.action_access_code_changed),
    CODE_D_CHG("codedchg", R.string.action_access_code_changed_duress),

    QUEUE("queue", R.string.action_queue_overflow),

    SWCHG("swchg", R.string.action_sw_update),
    SWCUR("swcur", R.string.action_current_sw_version),

    SEMIOFFLINE("semioffline", R.string.action_device_offline),
    SEMIONLINE("semionline", R.string.action_device_online),

    STARTDEVCFG("startdevcfg", R.string.action_config_read_started),

    ENDDEVCFG("enddevcfg", R.string.action_config_read_finished),
    GETCFGFAULT("getcfgfault", R.string.action_config_read_failed),
    CFGOK("cfgok", R.string.action_config_read_needlessly),
    BALANCE("balance", R.string.action_balance),

    CODE_CHANGED("codechanged", R.string.event_password_changed),
    USER_ADDED("useradd", R.string.user_added),
    USER_DELETED("userdel", R.string.user_deleted),

    ASC_FAULT("ascfault", R.string.asc_fault),
    ASC_RESTORE("ascrestore", R.string.asc_restore),

    JAMMING("jamalarm", R.string.event_jamming_on),
    JAMMING_RESTORE("jamrestore", R.string.event_jamming_off),

    WR_ACTIVATED("wrladded", R.string.event_wrl_added),
    WR_CALIBRATED("wrlcalibration", R.string.event_wrl_calibrated),
    /**
     * WR_CALIBRATED, WR_CALIBRATED_PLUS and WR_QUALITY share one resource, and the WR alarm and
     * fault pairs below reuse the tamper texts, so a resource id does not identify a single
     * constant.
     */
    WR_CALIBRATED_PLUS("wrlcalibrationp", R.string.event_wrl_calibrated),
    WR_QUALITY("wrlquality", R.string.event_wrl_calibrated),

    WR_ALARM("wrlaa", R.string.action_tamper_alarm_device),
    WR_ALARM_RESTORED("wrlar", R.string.action_tamper_opening_norm),
    WR_FAULT("wrlff", R.string.action_tamper_alarm_device),
    WR_FAULT_RESTORED("wrlfr", R.string.action_tamper_opening_norm),
    WR_INFO("wrlinfo", R.string.detector_shifted),
    WR_ON("wrlon", R.string.action_zone_connected),
    WR_OFF("wrloff", R.string.action_zone_release),

    USER_ALARM_KEY("ualarmkey", R.string.event_v2_silent_alarmed_zone_sensor),

    // ------------------------      OLOADER      ------------------------ //
    WIFI_LIST("wifilst", R.string.search_available_wifi, TargetApp.OLOADER),
    /**
     * Constants marked OLOADER use the three-argument constructor with an explicit application and
     * have no related item type.
     */
    WIFI_CONNECTED("wificonn", R.string.wifi_connected, TargetApp.OLOADER),

    // ------------------------      DIRECT SENSOR ----------------------- //
    SENSOR_ZA("sensorza", R.string.event_v2_alarmed_zone_sensor, SystemItem.SystemItemType.ZONE),
    /**
     * The direct sensor events pass an item type without an application, so they belong to CONTROL
     * like the zone events.
     */
    SENSOR_ZR("sensorzr", R.string.event_v2_alarmed_zone_sensor_restored, SystemItem.SystemItemType.ZONE),
    SENSOR_BA("sensorba", R.string.event_v2_silent_alarmed_zone_sensor, SystemItem.SystemItemType.ZONE),
    SENSOR_BR("sensorbr", R.string.event_v2_silent_alarmed_zone_sensor_restored, SystemItem.SystemItemType.ZONE),
    SENSOR_UF("sensoruf", R.string.event_universal_input_fault, SystemItem.SystemItemType.ZONE),
    SENSOR_UR("sensorur", R.string.event_universal_input_restored, SystemItem.SystemItemType.ZONE),
    SENSOR_IA("sensoria", R.string.activation_universal_input, SystemItem.SystemItemType.ZONE),
    SENSOR_IR("sensorir", R.string.deactivation_universal_input, SystemItem.SystemItemType.ZONE),

    // ------------------------   ONLINE/OFFLINE   ----------------------- //
    ONLINE("online", R.string.action_device_online, TargetApp.COMMON),
    /**
     * COMMON marks events such as online, offline and reset that are not assigned to just one of
     * the other applications.
     */
    OFFLINE("offline", R.string.action_device_offline, TargetApp.COMMON),

    // ------------------------   CONFIG_INIT  -------------------------- //
    CONFIG_INIT("icfginit", R.string.config_init, TargetApp.OLOADER),

    // ------------------------   DOWNLOAD / UPLOAD  -------------------- //
    CONFIG_DOWNLOAD_START("icfgloadstart", R.string.conf_download_started, TargetApp.OLOADER),
    CONFIG_UPLOAD_START("icfguploadstart", R.string.conf_upload_started, TargetApp.OLOADER),
    CONFIG_DOWNLOADED("icfgloadok", R.string.config_downloaded, TargetApp.OLOADER),
    CONFIG_UPLOADED("icfguploadok", R.string.config_uploaded, TargetApp.OLOADER),
    CONFIG_ZERO_SIZE("icfgloadzerr", R.string.config_zero_size, TargetApp.OLOADER),

    /**
     * The progress event is a separate code from the start and finish events in the upload
     * sequence above.
     */
    CONFIG_UPLOAD_PROGRESS("icfgprogress", R.string.upload_progress, TargetApp.OLOADER),

    // ------------------------   RESET      -------------------------- //
    DEVICE_RESET("devreset", R.string.device_reset, TargetApp.COMMON),
    /**
     * DEVICE_RESET, UPDATE_STARTED and DEVICE_OFF have different codes but all show the
     * device-reset text.
     */
    UPDATE_STARTED("devreboot", R.string.device_reset, TargetApp.COMMON),
    DEVICE_OFF("devoff", R.string.device_reset, TargetApp.COMMON),

    /**
     * UNKNOWN is what byName returns for null or unmatched codes, and it is shown with the
     * undefined-event text.
     */
    UNKNOWN("", R.string.undefined_event);

    /**
     * Each of these fields is final, so a constant's code, text, item type and application are
     * fixed once it is built.
     */
    public final String value;   // string code of event
    public final int resId;      // corresponding resource id
    public final SystemItem.SystemItemType relatedType; // type of item related to action (if that exists)
    public final TargetApp targetApp; // type of target application

    /**
     * Used by entries that name an item type but no application, so they default to CONTROL.
     */
    Action(String value, int resId, SystemItem.SystemItemType type) {
        this(value, resId, type, TargetApp.CONTROL);
    }

    Action(String value, int resId, SystemItem.SystemItemType type, TargetApp targetApp) {
        this.value = value;
        this.resId = resId;
        this.relatedType = type;
        this.targetApp = targetApp;
    }

    /**
     * Chains to the application-only constructor with CONTROL, which leaves relatedType null.
     */
    Action(String value, int resId) {
        this(value, resId, TargetApp.CONTROL);
    }

    /**
     * Sets relatedType to null, so callers must check for null before using the related item type.
     */
    Action(String value, int resId, TargetApp targetApp) {
        this.value = value;
        this.resId = resId;
        this.relatedType = null;
        this.targetApp = targetApp;
    }

    /***
     * Finds the event matching the given string code.
     * @param value code to be converted
     * @return related enum value if exists or 'UNKNOWN' type otherwise.
     */
    public static Action byName(String value) {
        // A null code returns UNKNOWN here, before the loop would call equals on it.
        if(value == null) return UNKNOWN;

        // The scan is linear over all constants and returns the first one whose code is equal, so
        // a code that appeared twice would always resolve to the earlier constant; for example
        // "gondone" returns GON_DONE, not GON.
        Action[] events = Action.values();
        for (Action action : events) {
            if (action.value.equals(value)) {
                return action;
            }
        }

        // Reached only when no constant's code equals the input, such as for a code the device
        // sends that is not listed above.
        return UNKNOWN;
    }
}

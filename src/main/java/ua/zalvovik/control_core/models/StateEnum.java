/*
 * Catalog of states for zones, groups, switches and scenarios. Each constant pairs an icon, a
 * color and a subtitle resource with a numeric code that SystemItem writes into and reads from
 * JSON. getStateByCode maps a code back to a constant by linear search and falls back to
 * GROUP_UNKNOWN. isAlarmed, isArmed and isDisarmed keep no separate flag; they compare the color
 * resource, so a constant's color decides its category. Constants colored yellow_fault or
 * green_partly fall into none of the three.
 */
package ua.zalvovik.control_core.models;

import ua.zalvovik.control_core.R;

public enum StateEnum implements State {

    /**
     * Argument order is icon, color, subtitle, code. Codes do not follow declaration order
     * (ZONE_DISARMED_BYPASS is 13, the next constant is 3), so persist and compare the code, never
     * the ordinal.
     */
    ZONE_DISARMED_NORM(R.drawable.ic_zone_disarm_ready, R.color.gray_light, R.string.security_off, 0),
    ZONE_DISARMED_NOT_READY_BROKEN(R.drawable.ic_zone_disarm_not_ready, R.color.gray_light, R.string.security_off, 1),
    ZONE_DISARMED_NOT_READY_SHORTED(R.drawable.ic_zone_disarm_not_ready, R.color.gray_light, R.string.security_off, 2),
    ZONE_DISARMED_BYPASS(R.drawable.ic_zone_disarm_bypass, R.color.gray_light, R.string.security_off_bypass, 13),
    ZONE_ARMED_NOT_CONFIRMED_ASC(R.drawable.ic_zone_armed, R.color.green_light, R.string.security_fully, 3),
    ZONE_ARMED_CONFIRMED_ASC(R.drawable.ic_zone_armed_pcn, R.color.green_light, R.string.security_fully, 15),
    /**
     * The UINPUT states use codes 7 to 9. The norm state is green and counts as armed; broken and
     * shorted are red and count as alarmed.
     */
    ZONE_ARMED_UINPUT_NORM(R.drawable.ic_ok_1, R.color.green_light, R.string.norm_state, 7),
    ZONE_ARMED_UINPUT_BROKEN(R.drawable.ic_attention, R.color.red_alarm, R.string.triggered, 8),
    ZONE_ARMED_UINPUT_SHORTED(R.drawable.ic_attention, R.color.red_alarm, R.string.triggered, 9),
    ZONE_ALARM_NORM(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 4),
    ZONE_ALARM_BROKEN(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 5),
    ZONE_ALARM_SHORTED(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 6),
    ZONE_ALARM_TAMPER(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 14),
    ZONE_ALARM_UINPUT_1(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 10),
    ZONE_ALARM_UINPUT_2(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 11),
    /**
     * Version-2 zone states use their own range, 80 to 90.
     */
    ZONE_V2_DISARMED_NORM(R.drawable.ic_zone_disarm_ready, R.color.gray_light, R.string.security_off, 80),
    ZONE_V2_ARMED(R.drawable.ic_zone_armed, R.color.green_light, R.string.security_fully, 81),
    ZONE_V2_ARMED_CONFIRMED_ASC(R.drawable.ic_zone_armed_pcn, R.color.green_light, R.string.security_fully, 82),
    ZONE_V2_ALARM(R.drawable.ic_zone_alarmed, R.color.red_alarm, R.string.security_alert, 83),
    ZONE_V2_DISARMED_BYPASS(R.drawable.ic_zone_disarm_bypass, R.color.gray_light, R.string.security_off_bypass, 84),
    ZONE_V2_FAULT(R.drawable.ic_fault, R.color.yellow_fault, R.string.fault, 85),
    /**
     * ACTIVATION is green and so reports isArmed; DEACTIVATION below is gray and reports
     * isDisarmed.
     */
    ZONE_V2_ACTIVATION(R.drawable.transparent_icon, R.color.green_light, R.string.activation, 86),
    /**
     * Red color makes this state alarmed, and neither armed nor disarmed, despite its name.
     */
    ZONE_V2_DISARMED_ALARM(R.drawable.ic_zone_disarm_alarm, R.color.red_alarm, R.string.security_alert, 87),
    ZONE_V2_NORM(R.drawable.ic_ok_1, R.color.green_light, R.string.norm_state, 88),
    ZONE_V2_DEACTIVATION(R.drawable.transparent_icon, R.color.gray_light, R.string.deactivation, 89),
    ZONE_DISABLED(R.drawable.ic_off, R.color.gray_light, R.string.disabled, 90),

    /**
     * Group codes run from 16 to 23. PARTLY and I_AM_HOME use green_partly, so all three checks
     * return false for them. GROUP_UNKNOWN is also the fallback of getStateByCode.
     */
    GROUP_ALARM(R.drawable.ic_state_alarmed, R.color.red_alarm, R.string.security_alert, 19),
    GROUP_ARMED(R.drawable.ic_state_armed, R.color.green_light, R.string.security_fully, 17),
    GROUP_DISARM(R.drawable.ic_state_disarmed, R.color.gray_light, R.string.security_off, 16),
    GROUP_PARTLY(R.drawable.ic_state_partial, R.color.green_partly, R.string.security_partly, 20),
    GROUP_I_AM_HOME(R.drawable.ic_state_partial, R.color.green_partly, R.string.i_am_home, 21),
    GROUP_UNKNOWN(R.drawable.ic_not_available, R.color.gray_light, R.string.security_unknown, 22),
    GROUP_DISABLED(R.drawable.transparent_icon, R.color.gray_light, R.string.security_inactive, 23),

    /**
     * Switch codes run from 32 to 35. Both failed variants use yellow_fault and so fit no
     * category. Switched on and not failed is green and counts as armed. Out.setFault moves
     * between these pairs.
     */
    SWITCH_ON_FAILED(R.drawable.ic_state_switchon, R.color.yellow_fault, R.string.security_fault, 35),
    SWITCH_ON_NOT_FAILED(R.drawable.ic_state_switchon, R.color.green_light, R.string.switched_on, 34),
    SWITCH_OFF_FAILED(R.drawable.ic_state_switchoff, R.color.yellow_fault, R.string.security_fault, 33),
    SWITCH_OFF_NOT_FAILED(R.drawable.ic_state_switchoff, R.color.gray_light, R.string.switched_off, 32),

    /**
     * Scenario codes run from 48 to 52. Running, waiting and ending are green and therefore report
     * isArmed.
     */
    SCENARIO_READY_FOR_START(R.drawable.scenario_start, R.color.gray_light, R.string.ready_to_start, 48),
    SCENARIO_RUNNING(R.drawable.scenario_stop, R.color.green_light, R.string.is_running, 49),
    SCENARIO_WAIT_COMPLETION(R.drawable.scenario_stop, R.color.green_light, R.string.waiting_for_completion, 50),
    SCENARIO_ENDING(R.drawable.scenario_stop, R.color.green_light, R.string.ending, 51),
    SCENARIO_COMPLETED(R.drawable.scenario_start, R.color.gray_light, R.string.completed, 52),
    ;
    private final int iconId;
    private final int colorId;
    private final int subtitleId;
    /**
     * Public as well as returned by getStateCode; both give the same value.
     */
    public final int code;

    StateEnum(int iconId, int colorId, int subtitleId, int code) {
        this.iconId = iconId;
        this.colorId = colorId;
        this.subtitleId = subtitleId;
        this.code = code;
    }

    /**
     * All codes are distinct, so the first match is the only one. A code with no constant, such as
     * 12 or 18, returns GROUP_UNKNOWN even when a zone is being decoded.
     */
    public static StateEnum getStateByCode(int code){
        for (StateEnum stateEnum : StateEnum.values()) {
            if (stateEnum.getStateCode() == code)
                return stateEnum;
        }
        return GROUP_UNKNOWN;
    }

    @Override
    public boolean isAlarmed() {
        // Category checks compare resource ids, so changing a constant's color also changes which
        // check it passes.
        return colorId == R.color.red_alarm;
    }

    @Override
    public boolean isArmed() {
        return colorId == R.color.green_light;
    }

    @Override
    public boolean isDisarmed() {
        return colorId == R.color.gray_light;
    }

    @Override
    public int getText() {
        return subtitleId;
    }

    @Override
    public int getIcon() {
        return iconId;
    }

    @Override
    public int getColor() {
        return colorId;
    }

    @Override
    public int getStateCode() {
        return code;
    }
}

/*
 * Maps numeric status codes from server or device replies to enum constants, each holding a string
 * resource to show the user. getStatus searches the constants in order and returns UNKNOWN for any
 * code not listed. getMessage resolves the stored resource through a Context. Several codes share
 * one message: 100, 101 and 102 all show the access-code text. Callers that must tell such codes
 * apart should compare the constant or getCode, not the message.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.StatusCode;

public enum NovaStatusCode implements StatusCode {

    /**
     * OK uses the platform's own ok string; every other constant uses a resource from this module.
     */
    OK(0, android.R.string.ok),

    SERVER_LOADING_DATA_NOW(10, R.string.server_is_loading_data),
    JWT_TOKEN_EXPIRED(50, R.string.token_expired),

    WRONG_ACCESS_CODE(100, R.string.access_code_not_correct),
    WRONG_ACCESS_CODE_DURESS(101, R.string.access_code_not_correct),
    WRONG_ACCESS_CODE_ALREADY_EXIST(102, R.string.access_code_not_correct),
    BRUTE_FORCE_ATTEMPT(103, R.string.event_access_code_brute_force),
    FAILED_TO_CHANGE_ACCESS_CODE(104, R.string.error_change_password),

    ACTION_DENIED(130, R.string.error_action_denied),
    WRONG_REQUEST(131, R.string.error_wrong_request),
    REQUEST_STACK_OVERFLOW(132, R.string.request_stack_overflow),
    REQUEST_CANNOT_BE_DONE_NOW(133, R.string.error_request_cant_be_done_now),
    REQUEST_NOT_SUPPORTED(134, R.string.error_request_not_supported),
    REQUEST_WRONG_PARAMETERS(135, R.string.error_wrong_request),
    REQUEST_CANT_TRANSFER_TO_DEVICE(136, R.string.error_request_cant_transfer_to_device),

    BYPASS_IMPOSSIBLE_TAMPER_MODULE(140, R.string.arming_failed_tamper_alarm_exists),
    BYPASS_IMPOSSIBLE_TAMPER_ZONE(141, R.string.arming_failed_tamper_alarm_exists),

    BYPASS_POSSIBLE_ZONE_NOT_READY(142, R.string.arming_failed_zones_not_ready),
    BYPASS_IMPOSSIBLE_ZONE_NOT_READY(143, R.string.arming_failed_zones_not_ready),

    BYPASS_POSSIBLE_FAULTS_EXIST(144, R.string.arming_failed_faults_exist),
    BYPASS_IMPOSSIBLE_FAULTS_EXIST(145, R.string.arming_failed_faults_exist),

    STATE_ALREADY_CHANGED(146, R.string.state_already_changed),

    DEVICE_OFFLINE(150, R.string.error_device_offline),
    NO_DEVICES(151, R.string.no_devices),
    DEVICE_ALREADY_EXISTS(152, R.string.device_already_exist),
    DEVICE_NOT_FOUND(153, R.string.device_not_found),
    DEVICE_IN_REGISTERING_MODE(154, R.string.device_in_registering_mode),
    USER_BANNED_FOR_CODE_GUESSING(155, R.string.error_device_banned),
    DEVICE_TOKEN_EXPIRED(156, R.string.token_expired),
    DEVICE_SENDING_CONFIG(157, R.string.action_device_offline),
    NO_PERMISSION_ARM(158, R.string.no_permissions),
    NO_PERMISSION_DISARM(159, R.string.no_permissions),
    USER_NOT_ADMIN(160, R.string.user_not_admin),
    FORBIDDEN_FOR_LOCAL_USER(161, R.string.not_allowed_for_local_user),
    USER_NOT_INSTALLER(162, R.string.not_allowed_for_local_user),
    USER_LIMITED_INSTALLER(163, R.string.user_limited_installer),

    /**
     * Negative codes are matched by getStatus like any other value; the listed codes are all
     * distinct, so each value resolves to exactly one constant.
     */
    STATUS_FAILED_DEVICE_CONFIG_ACCESSES(-13, R.string.bad_config_13),
    STATUS_FAILED_DEVICE_CONFIG_ZONES(-14, R.string.bad_config_14),

    NETWORK_ERROR(-1, R.string.error_connection_1),
    /**
     * Integer.MIN_VALUE keeps UNKNOWN clear of the codes above. getStatus returns UNKNOWN both for
     * this exact value and as its fallback.
     */
    UNKNOWN(Integer.MIN_VALUE, R.string.error_unknown),
    ;

    private final int code;
    /**
     * Holds a string resource id, not the text itself.
     */
    private final int errorMessage;

    NovaStatusCode(int code, int errorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
    }

    @Override
    public int getCode() {
        return code;
    }


    @Override
    public String getMessage(Context context) {
        // Needs a non-null Context. The resource is resolved on every call, so the text follows
        // the context's current configuration.
        return context.getString(errorMessage);
    }

    /**
     * Linear scan over values(). For example, getStatus(143) returns
     * BYPASS_IMPOSSIBLE_ZONE_NOT_READY, while getStatus(999) matches nothing and returns UNKNOWN.
     */
    public static NovaStatusCode getStatus(int statusCode) {
        for (NovaStatusCode statusCodeEnum : NovaStatusCode.values()) {
            if (statusCodeEnum.code == statusCode)
                return statusCodeEnum;
        }
        return UNKNOWN;
    }
}

/*
 * Requests one device's notification settings, identified by device and session id, and builds
 * NotifyPrefs from the "mask" and "ah" fields of the nested "data" object.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.NotifyPrefs;

/**
 * Получение настроек уведомления.
 */
public class ObtainNotificationPrefsTask extends AbstractSocketTask<NotifyPrefs> {
    private final int deviceId;
    private final String sessionId;

    public ObtainNotificationPrefsTask(int deviceId, String sessionId) {
        this.deviceId = deviceId;
        this.sessionId = sessionId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("did", deviceId);
        json.put("sid", sessionId);
        json.put("action", "rprops");
        json.put("do", "getnotify");
        return json;
    }

    @Override
    public NotifyPrefs onParseSuccessfulResult(JSONObject data) throws JSONException {
        // Unlike the fields, a missing "data" object throws instead of defaulting.
        data = data.getJSONObject("data");
        // A missing mask defaults to 0.
        int mask = data.optInt("mask", 0);
        // The flag is true only when "ah" equals exactly 1.
        boolean addr = data.optInt("ah", 0) == 1;
        return new NotifyPrefs(mask, addr);
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

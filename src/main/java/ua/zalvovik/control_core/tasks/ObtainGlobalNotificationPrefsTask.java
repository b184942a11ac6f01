/*
 * Requests the account-wide notification settings with an "rprops"/"getgnotify" request and builds
 * a NotifyGlobalPrefs object from the nested "data" object.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.NotifyGlobalPrefs;

/**
 * Получение глобальных настроек уведомления.
 */
public class ObtainGlobalNotificationPrefsTask extends AbstractSocketTask<NotifyGlobalPrefs> {

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("action", "rprops");
        json.put("do", "getgnotify");
        return json;
    }

    @Override
    public NotifyGlobalPrefs onParseSuccessfulResult(JSONObject data) throws JSONException {
        // A missing "data" object throws JSONException, whereas the missing fields inside it each
        // default to 0.
        data = data.getJSONObject("data");
        int mask = data.optInt("mask", 0);
        // Only the value 1 means true; any other number, or a missing field, gives false.
        boolean addr = data.optInt("ah", 0) == 1;
        int expire = data.optInt("ex", 0);
        return new NotifyGlobalPrefs(mask, addr, expire);
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

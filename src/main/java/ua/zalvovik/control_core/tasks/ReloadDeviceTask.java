/*
 * Asks the panel to reboot with a "reboot" request carrying the device and session ids, and
 * reports success as true.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Задача перезагрузки панели
 */
public class ReloadDeviceTask extends AbstractSocketTask<Boolean> {
    private final String mDeviceId;
    private final String mSid;

    public ReloadDeviceTask(String deviceId, String sid) {
        mDeviceId = deviceId;
        mSid = sid;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", "reboot");
        data.put("did", mDeviceId);
        data.put("sid", mSid);
        return data;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject data) {
        // The response body is ignored; reaching this method is the success.
        return true;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }
}

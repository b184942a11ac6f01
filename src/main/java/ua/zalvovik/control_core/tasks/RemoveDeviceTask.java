/*
 * Deletes an object with a "deldev" request that carries only the device id, without a session id,
 * and returns true on success.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Задача удаления объекта.
 */
public class RemoveDeviceTask extends AbstractSocketTask<Boolean> {
    private final String mDeviceId;

    public RemoveDeviceTask(String deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", "deldev");
        data.put("did", mDeviceId);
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

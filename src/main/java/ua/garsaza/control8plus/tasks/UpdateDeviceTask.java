/*
 * Fetches a single device by id on the manage channel, without a session id, and builds a Device
 * from the reply's data object.
 */
package ua.garsaza.control8plus.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class UpdateDeviceTask extends AbstractSocketTask<Device> {
    private final int deviceId;

    public UpdateDeviceTask(int deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("action", "getdevone");
        object.put("did", deviceId);
        return object;
    }

    @Override
    public Device onParseSuccessfulResult(JSONObject jsonResponse) throws JSONException {
        JSONObject data = jsonResponse.optJSONObject("data");
        // Unlike the list task, a missing data object is a failure here. It is raised as
        // JSONException, the same type the org.json getters throw.
        if (data == null) {
            throw new JSONException("no data in message!");
        }

        Device device = new Device(data);
        return device;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }
}

/*
 * Trades a device access code for a session id on the manage channel. On success, the sid from the
 * reply's data is stored on the device. On a wrong-code failure, the reply's remaining attempt
 * count is kept, and callers can read it through getAttempts after the task finishes.
 */
package ua.garsaza.control8plus.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class DeviceSidSocketTask extends AbstractSocketTask<Boolean> {

    private final Device device;
    private final String code;
    /**
     * -1 means no count was received. It is the starting value and the fallback when a wrong-code
     * reply lacks attempts.
     */
    private int attempts = -1;

    public DeviceSidSocketTask(Device device, String code) {
        this.device = device;
        this.code = code;
    }

    public int getAttempts() {
        return attempts;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        return new JSONObject()
                .put("action", "getdevsid")
                .put("did", device.getId())
                .put("code", code);
    }

    @Override
    public void onParseFailedResult(NovaStatusCode statusCode, JSONObject jsonResponse) {
        if(statusCode == NovaStatusCode.WRONG_ACCESS_CODE) {
            JSONObject data = jsonResponse.optJSONObject("data");
            if(data != null) {
                attempts = data.optInt("attempts", -1);
            }
        }
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject jsonResponse) {
        // Only a missing data object gives false. A data object without sid still returns true,
        // with the optString default stored as the session id.
        JSONObject data = jsonResponse.optJSONObject("data");
        if(data != null) {
            String sid = data.optString("sid");
            device.setSessionId(sid);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getChannelName() {
        return "manage";
    }
}

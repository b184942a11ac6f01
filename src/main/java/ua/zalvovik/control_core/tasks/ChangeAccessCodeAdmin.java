/*
 * Sets a new access code for the user chosen by userId with the "changecodeu" action,
 * authenticated by the device's id and session id. Unlike the self-service change, no old code is
 * sent. Any successful reply maps to true.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

public class ChangeAccessCodeAdmin extends AbstractSocketTask<Boolean> {
    private Device mDevice;
    private int mUserId;
    private String mNewPass;

    public ChangeAccessCodeAdmin(Device device, int userId, String newPass) {
        this.mDevice = device;
        this.mUserId = userId;
        this.mNewPass = newPass;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();

        request.put("action", "changecodeu");
        request.put("did", mDevice.getId());
        request.put("sid", mDevice.getSessionId());
        request.put("code", mNewPass);
        // userId selects whose code changes. It is sent as a JSON number, not a string.
        request.put("userid", mUserId);

        return request;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject response) {
        return true;
    }
}

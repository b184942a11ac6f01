/*
 * Changes the current user's own access code. The "changecode" request sends the device id, the
 * session id, the new code and the old code for verification. A successful reply carries nothing
 * this task reads, so the result is null.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

public class ChangeAccessCodeTaskV2 extends AbstractSocketTask<Void> {

    private final Device mDevice;
    private final String mOldPass;
    private final String mNewPass;

    public ChangeAccessCodeTaskV2(Device device, String oldPass, String newPass) {
        mDevice = device;
        mOldPass = oldPass;
        mNewPass = newPass;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();

        request.put("action", "changecode");
        request.put("did", mDevice.getId());
        request.put("sid", mDevice.getSessionId());
        // The new value goes under "code" and the previous one under "oldcode". Swapping them
        // would send the old code as the new one.
        request.put("code", mNewPass);
        request.put("oldcode", mOldPass);

        return request;
    }

    @Override
    public Void onParseSuccessfulResult(JSONObject response) {
        return null;
    }
}

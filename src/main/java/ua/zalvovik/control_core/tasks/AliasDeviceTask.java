/*
 * Sends a "setalias" sub-command under the "rprops" action to rename a device. The request carries
 * the alias together with the device id and session id. Any successful reply maps to true; the
 * reply body is ignored.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class AliasDeviceTask extends AbstractSocketTask<Boolean> {

    private final String mDeviceId;
    private final String mSid;
    private final String mAlias;

    public AliasDeviceTask(String deviceId, String sid, String alias) {
        mDeviceId = deviceId;
        mSid = sid;
        mAlias = alias;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();

        // The "do" field below selects the operation within "rprops", so both fields are needed.
        request.put("action", "rprops");
        request.put("do", "setalias");
        request.put("alias", mAlias);
        request.put("did", mDeviceId);
        request.put("sid", mSid);

        return request;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject response) {
        return true;
    }
}

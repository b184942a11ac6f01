/*
 * Builds an edit request that turns one wireless element of a device on or off, for the "hubxcfg"
 * channel. The request carries the device id, the element number and the desired state, and any
 * successful reply yields true.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class WirelessOnOffTask extends AbstractSocketTask<Boolean> {

    private final String deviceId;
    private final boolean isOn;
    private final int wirelessId;

    public WirelessOnOffTask(String deviceId, boolean isOn, int wirelessId) {
        this.deviceId = deviceId;
        this.isOn = isOn;
        this.wirelessId = wirelessId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("do", "edit");
        object.put("did", deviceId);
        JSONObject opts = new JSONObject();
        opts.put("elem", "wrl");
        // Picks which wireless element to change, taken unchanged from the constructor.
        opts.put("num", wirelessId);
        opts.put("param", "onoff");
        // The state is sent as 1 or 0, not as a JSON boolean.
        opts.put("value", isOn ? 1 : 0);
        object.put("opts", opts);
        return object;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject data) {
        // The reply data is ignored, so success depends only on this method being reached.
        return true;
    }

    @Override
    public String getChannelName() {
        return "hubxcfg";
    }
}

/*
 * Sends a wireless "stop" request on the "manage" channel with the current device and session ids
 * and an empty element list; any successful reply maps to true without reading its body.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.activation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class StopWirelessDeviceTask extends AbstractSocketTask<Boolean> {

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("did", DataManager.INSTANCE.getDevice().getId());
        object.put("action", "wireless");
        object.put("do", "stop");
        object.put("sid", DataManager.INSTANCE.getDevice().getSessionId());

        // Unlike activation, the elements array stays empty.
        JSONArray jsonArray = new JSONArray();
        object.put("elements", jsonArray);
        return object;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject result) {
        return true;
    }
}

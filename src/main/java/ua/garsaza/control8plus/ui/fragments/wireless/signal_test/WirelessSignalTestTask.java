/*
 * Sends a request on the manage channel that asks for a wireless "chkquality" check of a single
 * element. The request also carries the current device id and session id from DataManager. The
 * reply's objid is returned as a Long.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.signal_test;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class WirelessSignalTestTask extends AbstractSocketTask<Long> {

    /**
     * Element id, sent as the only entry of the elements array.
     */
    final int id;

    public WirelessSignalTestTask(int id) {
        this.id = id;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("did", DataManager.INSTANCE.getDevice().getId());
        jObject.put("action", "wireless");
        jObject.put("do", "chkquality");
        jObject.put("sid", DataManager.INSTANCE.getDevice().getSessionId());

        JSONArray array = new JSONArray();
        array.put(id);
        jObject.put("elements", array);
        return jObject;
    }

    @Override
    public Long onParseSuccessfulResult(JSONObject object) {
        // optLong gives 0 when objid is missing or not a number.
        return object.optLong("objid");
    }

    @Override
    public String getChannelName() {
        return "manage";
    }
}

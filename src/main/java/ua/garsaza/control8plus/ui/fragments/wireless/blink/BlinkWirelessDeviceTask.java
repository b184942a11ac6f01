/*
 * Builds a socket request that tells the current device to blink one wireless element. It is sent
 * on the "manage" channel, and any successful reply counts as success.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.blink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

/**
 * {did: {id}, action:"wireless", do:"blink", sid:"{sessionGuid}", elements:[${id_wireless}]}
 */
class BlinkWirelessDeviceTask extends AbstractSocketTask<Boolean> {
    final int id;

    public BlinkWirelessDeviceTask(int id) {
        this.id = id;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject json = new JSONObject();
        // The device id and session id are read from DataManager each time the request is built.
        json.put("did", DataManager.INSTANCE.getDevice().getId());
        json.put("action", "wireless");
        json.put("do", "blink");
        json.put("sid", DataManager.INSTANCE.getDevice().getSessionId());
        // The protocol takes an array, but it always holds just this one id.
        JSONArray elements = new JSONArray();
        elements.put(id);
        json.put("elements", elements);
        return json;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject result) {
        // The reply's contents are ignored.
        return true;
    }
}

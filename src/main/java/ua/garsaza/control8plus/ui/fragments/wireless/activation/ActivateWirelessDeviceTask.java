/*
 * Builds a wireless "addws" request on the "manage" channel that carries the device index and
 * serial, then keeps the wait time and command id from a successful reply in fields the caller
 * reads once its success listener fires.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.activation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class ActivateWirelessDeviceTask extends AbstractSocketTask<Void> {
    final int id;
    final String serial;

    /**
     * Seconds the caller should wait for activation; falls back to 30 when the reply has no "wt".
     */
    long delay;
    /**
     * Reply "objid", or 0 when absent; the fragment later compares it with the transaction id of
     * incoming activation messages.
     */
    long commandId;

    public ActivateWirelessDeviceTask(int id, String serial) {
        super();
        this.id = id;
        this.serial = serial;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("did", DataManager.INSTANCE.getDevice().getId());
        object.put("action", "wireless");
        object.put("do", "addws");
        object.put("sid", DataManager.INSTANCE.getDevice().getSessionId());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(id);
        jsonArray.put(serial);
        object.put("elements", jsonArray);
        return object;
    }

    @Override
    public Void onParseSuccessfulResult(JSONObject result) {
        delay = result.optLong("wt", 30);
        commandId = result.optLong("objid");
        return null;
    }
}

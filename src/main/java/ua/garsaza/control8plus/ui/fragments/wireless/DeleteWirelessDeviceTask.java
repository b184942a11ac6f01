/*
 * Builds a request on the "manage" channel that removes one wireless element from the current
 * device. The device id and session id come from DataManager. Success is reported as true once the
 * base task hands over a successful result.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class DeleteWirelessDeviceTask extends AbstractSocketTask<Boolean> {

    final int id;
    final boolean completely;

    public DeleteWirelessDeviceTask(int id, boolean completely) {
        this.id = id;
        this.completely = completely;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        final JSONObject request = new JSONObject();
        final Device device = DataManager.INSTANCE.getDevice();

        request.put("did", device.getId());
        request.put("action", "wireless");
        // The flag picks the operation: true sends "del" and false sends "unsub". Either way only
        // the single id in elements is addressed.
        request.put("do", completely ? "del" : "unsub");
        request.put("sid", device.getSessionId());
        final JSONArray elements = new JSONArray();
        elements.put(id);
        request.put("elements", elements);

        return request;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject data) {
        return true;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

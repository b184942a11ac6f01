/*
 * Fetches full details for one wireless element of the current device over the "manage" channel
 * and builds a WirelessDevice from the reply. The id given to the constructor is sent in elements
 * and later passed to WirelessDevice.parse together with the reply's "data" object.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class WirelessDeviceInfoTask extends AbstractSocketTask<WirelessDevice> {

    /**
     * The device is read when the task is constructed, so the did and sid sent come from that
     * moment, not from the time of sending.
     */
    private final Device device = DataManager.INSTANCE.getDevice();

    private final int mDeviceId;

    public WirelessDeviceInfoTask(int deviceId) {
        mDeviceId = deviceId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        final JSONObject request = new JSONObject();
        request.put("did", device.getId());
        request.put("action", "wireless");
        request.put("do", "getinfo");
        request.put("sid", device.getSessionId());
        final JSONArray elements = new JSONArray();
        elements.put(mDeviceId);
        request.put("elements", elements);
        return request;
    }

    @Override
    public WirelessDevice onParseSuccessfulResult(JSONObject data) {
        final JSONObject wirelessDeviceDataJSON = data.optJSONObject("data");
        if (wirelessDeviceDataJSON != null) {
            return WirelessDevice.parse(mDeviceId, wirelessDeviceDataJSON);
        }
        // Without a "data" object the result is null, so callers must handle a missing device.
        return null;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

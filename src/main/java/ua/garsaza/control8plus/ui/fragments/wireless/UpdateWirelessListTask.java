/*
 * Requests a brief listing of the current device's wireless elements over the "manage" channel and
 * turns the reply into a list of WirelessDevice objects. The request sends an empty elements
 * array, unlike the single-id requests of the other wireless tasks. Parsing walks the reply's
 * "data" object, whose keys serve as element ids.
 */
package ua.garsaza.control8plus.ui.fragments.wireless;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class UpdateWirelessListTask extends AbstractSocketTask<List<WirelessDevice>> {

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        final JSONObject request = new JSONObject();
        final Device device = DataManager.INSTANCE.getDevice();
        request.put("did", device.getId());
        request.put("action", "wireless");
        request.put("do", "getinfobrief");
        request.put("sid", device.getSessionId());
        final JSONArray elementsIds = new JSONArray();
        request.put("elements", elementsIds);
        return request;
    }

    @Override
    public List<WirelessDevice> onParseSuccessfulResult(JSONObject data) {
        // A missing "data" object or an empty key set yields an empty list, never null, so callers
        // can iterate without a check.
        final List<WirelessDevice> result = new ArrayList<>();
        final JSONObject devicesJSON = data.optJSONObject("data");
        if (devicesJSON != null) {
            JSONArray keys = devicesJSON.names();
            if (keys != null) {
                for (int i = 0; i < keys.length(); i++) {
                    // Each key is read as an int and turned back into a string for the lookup, so
                    // key "7" gives id 7. A non-numeric key gives optInt's default 0 and is looked
                    // up as "0".
                    int deviceId = keys.optInt(i);
                    JSONObject deviceJSON = devicesJSON.optJSONObject(String.valueOf(deviceId));
                    if (deviceJSON == null) {
                        continue;
                    }
                    WirelessDevice wirelessDevice = WirelessDevice.parse(deviceId, deviceJSON);
                    // Entries for which parse returns null are dropped rather than added.
                    if (wirelessDevice != null) {
                        result.add(wirelessDevice);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

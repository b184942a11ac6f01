/*
 * Requests the device list on the manage channel with no parameters. Each object under the reply's
 * data becomes one Device.
 */
package ua.garsaza.control8plus.tasks;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class UpdateDeviceListTask extends AbstractSocketTask<List<Device>> {

    public UpdateDeviceListTask() {

    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("action", "getdevlst");
        return object;
    }

    @Override
    public List<Device> onParseSuccessfulResult(JSONObject data) throws JSONException {
        // CopyOnWriteArrayList lets callers iterate the result while other code adds or removes
        // devices, without ConcurrentModificationException.
        List<Device> result = new CopyOnWriteArrayList<>();
        JSONObject dataObject = data.optJSONObject("data");
        // A reply without data yields an empty list, not an error. The keys are only used for
        // lookup; each Device is built from its object alone, and values that are not objects are
        // skipped. List order follows the JSONObject key iteration order.
        if (dataObject != null) {
            final Iterator<String> keys = dataObject.keys();
            while (keys.hasNext()) {
                JSONObject deviceData = dataObject.optJSONObject(keys.next());
                if (deviceData == null) {
                    continue;
                }
                Device device = new Device(deviceData);
                result.add(device);
            }
        }
        return result;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }
}

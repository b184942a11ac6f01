/*
 * Fetches the current console state of the device held by DataManager on the misto channel,
 * sending its id and session id, and wraps the reply's data object in a MonitoringInfo.
 */
package ua.garsaza.control8plus.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.ui.fragments.monitoring.MonitoringInfo;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class MonitoringTask extends AbstractSocketTask<MonitoringInfo> {

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        // The device is looked up when the request is built, so it is whichever device DataManager
        // holds at that moment.
        final Device device = DataManager.INSTANCE.getDevice();
        final JSONObject data = new JSONObject();
        data.put("action", "getcurrentconsole");
        data.put("did", device.getId());
        data.put("sid", device.getSessionId());
        return data;
    }

    @Override
    public MonitoringInfo onParseSuccessfulResult(JSONObject jsonResponse) throws JSONException {
        // A reply without data throws JSONException here.
        JSONObject data = jsonResponse.getJSONObject("data");
        return new MonitoringInfo(data);
    }

    @Override
    public String getChannelName() {
        return "misto";
    }
}

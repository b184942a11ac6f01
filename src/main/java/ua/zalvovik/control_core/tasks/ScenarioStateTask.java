/*
 * Asks for the state of the listed scenarios on the "control" channel and returns the single
 * "objid" integer from the response.
 */
package ua.zalvovik.control_core.tasks;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

/**
 * Задача получения информации о сценариях.
 */
public class ScenarioStateTask extends AbstractSocketTask<Integer> {
    private final Device mDevice;
    private final List<Integer> ids;

    public ScenarioStateTask(Device device, List<Integer> ids) {
        mDevice = device;
        this.ids = ids;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("action", "getsstates");
        data.put("did", mDevice.getId());
        data.put("sid", mDevice.getSessionId());
        // Sends the ids in list order as a JSON array of scenario ids.
        data.put("elements", new JSONArray(ids));
        return data;
    }

    @Override
    public Integer onParseSuccessfulResult(JSONObject data) {
        // If "objid" is missing or not a number, the result is 0.
        return data.optInt("objid");
    }

    @Override
    public String getChannelName() {
        // This request uses "control" rather than "manage", which every other task in this package
        // uses.
        return "control";
    }
}

/*
 * Builds the single-step calibration request for one wireless sensor and reads objid from the
 * reply. Unlike the staged task, it takes the device and session from the shared DataManager at
 * the moment the request is built.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

/**
 * {"did":{id},"action":"wireless","do":"calibrate","sid":"{sessionGuid}","elements":[${id_wireless}]}
 * <p>
 * ${id_wireless} - ID беспроводного датчика.
 */
public class CalibrateWirelessDeviceTask extends AbstractSocketTask<Long> {
    final int id;

    public CalibrateWirelessDeviceTask(int id) {
        this.id = id;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject json = new JSONObject();
        // getDevice is called separately for the id and for the session, so DataManager must hold
        // a device when the task runs.
        json.put("did", DataManager.INSTANCE.getDevice().getId());
        json.put("action", "wireless");
        json.put("do", "calibrate");
        json.put("sid", DataManager.INSTANCE.getDevice().getSessionId());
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
    public Long onParseSuccessfulResult(JSONObject result) {
        // Returns 0 when objid is missing or not a number.
        return result.optLong("objid");
    }

}

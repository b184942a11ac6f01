/*
 * Builds the staged calibration request for one wireless sensor on the "manage" channel and turns
 * the reply into a number. The device id and session come from the Device passed in, and the
 * result is the reply's objid.
 */
package ua.garsaza.control8plus.ui.fragments.wireless.calibration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class CalibrateWirelessDevicePTask extends AbstractSocketTask<Long> {
    /**
     * These are the step values the request is meant to carry; the constructor stores whatever
     * step it is given without checking it.
     */
    static final int STAGE_1 = 1;
    static final int STAGE_2 = 2;

    final Device device;
    final int wirelessId;
    final int step;

    public CalibrateWirelessDevicePTask(Device device, int wirelessId, int step) {
        this.device = device;
        this.wirelessId = wirelessId;
        this.step = step;
    }

    /**
     * {"did":{id},"action":"wireless","do":"calibratep","sid":"{sessionGuid}","elements":[${wireless_id}, step]}
     * ${wireless_id} - ID беспроводного датчика.
     * step - шаг калибровки c {@value STAGE_1} по {@value STAGE_2}
     * <p>
     * Результат: objid из ответа.
     */
    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("did", device.getId());
        json.put("action", "wireless");
        json.put("do", "calibratep");
        json.put("sid", device.getSessionId());

        JSONArray array = new JSONArray();
        // The order is fixed: sensor id first, then step.
        array.put(wirelessId);
        array.put(step);
        json.put("elements", array);

        return json;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public Long onParseSuccessfulResult(JSONObject result) {
        // optLong gives 0 when objid is absent or not numeric.
        return result.optLong("objid");
    }
}

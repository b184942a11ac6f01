/*
 * Asks a device to request a SIM balance check. The request uses the device's id and session id,
 * the number to query and which SIM slot to use. The reply's "objid" is returned as an Integer.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

public class BalanceTask extends AbstractSocketTask<Integer> {

    private final Device mDevice;
    private final Sim mSim;
    private final String mNumber;

    public BalanceTask(Device device, Sim sim, String number) {
        mDevice = device;
        mSim = sim;
        mNumber = number;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();

        request.put("action", "getbalance");
        request.put("did", mDevice.getId());
        request.put("sid", mDevice.getSessionId());
        request.put("number", mNumber);
        // The enum's num (1 or 2) is sent, not its ordinal (0 or 1).
        request.put("sim", mSim.num);

        return request;
    }

    @Override
    public Integer onParseSuccessfulResult(JSONObject response) {
        // optInt returns 0 when "objid" is absent or not numeric, so callers cannot tell a missing
        // id from a real 0.
        return response.optInt("objid");
    }

    public enum Sim {
        SIM1(1), SIM2(2);
        public final int num;

        Sim(int num) {
            this.num = num;
        }
    }
}

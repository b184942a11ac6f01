/*
 * Asks the "manage" channel for the notification exclusions and turns the reply into a list of
 * Exclusion objects. The request carries no device id, so the reply can cover several devices. The
 * parser reads the reply's "data" object, where each key is a device id whose value holds "on",
 * "mask" and "ah".
 */
package ua.garsaza.control8plus.ui.fragments.prefs.exclusions;

import java.util.ArrayList;
import java.util.List;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class UpdateExclusionsListTask extends AbstractSocketTask<List<Exclusion>> {

    @Override
    @NonNull
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("action", "rprops");
        request.put("do", "getgnotifyex");

        return request;
    }

    @Override
    public List<Exclusion> onParseSuccessfulResult(JSONObject json) {
        // A missing "data" object or one with no keys yields an empty list, never null.
        List<Exclusion> exclusions = new ArrayList<>();
        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            JSONArray deviceIds = data.names();
            if (deviceIds != null) {
                for (int i = 0; i < deviceIds.length(); i++) {
                    // Each key is parsed to an int and turned back into a string for the lookup,
                    // so a key such as "07" becomes "7" and its entry is skipped.
                    int deviceId = deviceIds.optInt(i);
                    JSONObject dataObj = data.optJSONObject(String.valueOf(deviceId));
                    if (dataObj != null) {
                        String name = dataObj.optString("on");
                        int mask = dataObj.optInt("mask");
                        int ah = dataObj.optInt("ah");
                        // Only an "ah" of exactly 1 gives true, and a missing "ah" reads as 0,
                        // giving false.
                        exclusions.add(new Exclusion(deviceId, name, mask, ah == 1));
                    }
                }
            }
        }
        return exclusions;
    }
}

/*
 * Builds a "manage" channel request that sets the notification exclusion value "ex" to 0 for the
 * single device given to the constructor. A successful response is reported as true, and its body
 * is not read.
 */
package ua.garsaza.control8plus.ui.fragments.prefs.exclusions;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.tasks.AbstractSocketTask;

class ResetExclusionTask extends AbstractSocketTask<Boolean> {
    private final int deviceId;

    ResetExclusionTask(int deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    @NonNull
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();
        request.put("action", "rprops");
        request.put("do", "setnotifyex");
        request.put("did", deviceId);
        request.put("ex", 0);

        return request;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject json) {
        return true;
    }
}

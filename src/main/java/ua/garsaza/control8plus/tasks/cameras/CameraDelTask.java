/*
 * Asks the cameras channel to delete the camera with the given id from the device held by
 * DataManager, sending that device's id and session id. A successful reply always yields true
 * without reading its body.
 */
package ua.garsaza.control8plus.tasks.cameras;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class CameraDelTask extends AbstractSocketTask<Boolean> {

    private final String camId;

    public CameraDelTask(String camId) {
        this.camId = camId;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("action", "del");
        object.put("camid", camId);
        object.put("did", DataManager.INSTANCE.getDevice().getId());
        object.put("sid", DataManager.INSTANCE.getDevice().getSessionId());
        return object;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject jsonResponse) {
        return true;
    }

    @Override
    public String getChannelName() {
        return "cameras";
    }
}

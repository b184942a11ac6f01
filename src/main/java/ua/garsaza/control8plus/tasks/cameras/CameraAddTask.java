/*
 * Asks the cameras channel to add a camera with a title and stream link to the device held by
 * DataManager, sending that device's id and session id. Any successful reply counts as done, and
 * its body is not read.
 */
package ua.garsaza.control8plus.tasks.cameras;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class CameraAddTask extends AbstractSocketTask<Boolean> {

    private final String title;
    private final String url;

    public CameraAddTask(String title, String url) {
        this.title = title;
        this.url = url;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("action", "addrtsp");
        // The device is fetched from DataManager separately for the id and for the sid, each time
        // when the request is built.
        object.put("did", DataManager.INSTANCE.getDevice().getId());
        object.put("sid", DataManager.INSTANCE.getDevice().getSessionId());
        object.put("title", title);
        object.put("link", url);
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

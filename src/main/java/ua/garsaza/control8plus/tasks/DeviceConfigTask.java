/*
 * Asks the manage channel for a device's configuration, sending the device id and session id. It
 * then builds a SystemState from the reply's data object and adds the current user and the
 * name-only entries for other users. The state is pushed into the device and returned. When an
 * access code was given at construction, it becomes the current user's password.
 */
package ua.garsaza.control8plus.tasks;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.User;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class DeviceConfigTask extends AbstractSocketTask<SystemState> {

    private final Device device;
    private final String code;

    public DeviceConfigTask(Device device) {
        this(device, null);
    }

    /**
     * code may be null; then no password is set on the parsed current user.
     */
    public DeviceConfigTask(Device device, String code) {
        this.device = device;
        this.code = code;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        return new JSONObject()
                .put("action", "getdevcfg")
                .put("did", device.getId())
                .put("sid", device.getSessionId())
                ;                
    }

    @Override
    public SystemState onParseSuccessfulResult(JSONObject jsonResponse) throws JSONException {
        // getJSONObject throws JSONException when data is absent, unlike the optional lookups
        // below, which just skip missing parts.
        JSONObject data = jsonResponse.getJSONObject("data");
        SystemState newState = SystemState.fromJson(device.getId(), data);

        User currentUser = null;
        JSONObject userJson = data.optJSONObject("user");
        if (userJson != null) {
            currentUser = new User(userJson);
        }
        if (currentUser != null) {
            if (code != null) {
                currentUser.setPassword(code);
            }
            newState.setCurrentUser(currentUser);
        }

        // unames maps user ids, as string keys, to objects with a name: for example
        // {"3":{"name":"x"}} adds a user with id 3 and name x. Values that are not objects are
        // skipped. A non-numeric key makes Integer.parseInt throw NumberFormatException.
        JSONObject userNames = data.optJSONObject("unames");
        if (userNames != null) {
            Iterator<String> keys = userNames.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject objUser = userNames.optJSONObject(key);
                if (objUser == null) continue;

                User user = new User(objUser.optString("name"));
                user.setId(Integer.parseInt(key));
                newState.addUser(user);
            }
        }

        // The device is updated before returning, so it holds the same state object the caller
        // receives.
        device.updateState(newState);

        return newState;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

/*
 * Builds the request that registers a device, keyed by device id and code and carrying a display
 * title, on the "manage" channel. The chosen user type decides the action string. No session id is
 * sent. A successful reply carries no data that this task reads, so the result is always null.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDeviceTask extends AbstractSocketTask<Void> {

    private final String mDeviceId;
    private final String mCode;
    private final String mDeviceName;
    private final UserType mUserType;

    public AddDeviceTask(String deviceId, String mDeviceName, String code, UserType type) {
        mDeviceId = deviceId;
        mCode = code;
        this.mDeviceName = mDeviceName;
        mUserType = type;
    }

    /**
     * Each constant carries the action string written into the request, so ADMIN and INSTALLER
     * send different actions for the same fields.
     */
    public enum UserType {
        ADMIN("adddev"), INSTALLER("adddevi");

        final String actionName;

        UserType(String actionName) {
            this.actionName = actionName;
        }
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject request = new JSONObject();

        // The action comes from the user type rather than a fixed string.
        request.put("action", mUserType.actionName);
        request.put("did", mDeviceId);
        request.put("code", mCode);
        request.put("title", mDeviceName);

        return request;
    }

    @Override
    public Void onParseSuccessfulResult(JSONObject response) {
        return null;
    }
}

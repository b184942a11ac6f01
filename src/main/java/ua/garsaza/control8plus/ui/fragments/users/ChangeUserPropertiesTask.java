/*
 * Builds the socket request that edits one property of one user on a device, and reports the
 * edited value back once the request succeeds. The request names the device and its session. For
 * the property codes it knows, it also carries a users object keyed by user id that holds the
 * single changed key and value. The parsed result is the same pair that was passed in, so callers
 * can apply it locally.
 */
package ua.garsaza.control8plus.ui.fragments.users;

import android.util.Pair;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.UserForAdmin;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;

public class ChangeUserPropertiesTask extends AbstractSocketTask<Pair<String, Object>> {
    private final Pair<String, Object> mChangingValue;
    private final Device mDevice;
    private final UserForAdmin mUser;
    private final String mRequiredField;

    public ChangeUserPropertiesTask(Device device, UserForAdmin user, String requiredField, Pair<String, Object> value) {
        mDevice = device;
        mRequiredField = requiredField;
        mChangingValue = value;
        mUser = user;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("action", "edit");
        result.put("did", mDevice.getId());
        result.put("sid", mDevice.getSessionId());
        JSONObject data = null;
        // Only these codes add a data block, and any other field sends the edit action with no
        // data. The key written is the pair's first element, not mRequiredField.
        if (ChangeUserPropertyFragment.REQUEST_CODE_GROUPS.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_NAME.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_ZONES_24H.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_SCENARIOS.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_ROLE.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_ACCESS_TYPE.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_ACCESS_RIGHTS.equals(mRequiredField)
                || ChangeUserPropertyFragment.REQUEST_CODE_OUTS.equals(mRequiredField)) {
            data = new JSONObject();
            JSONObject users = new JSONObject();
            JSONObject props = new JSONObject();
            // Collections become JSON arrays and other values go in as they are. For example, the
            // pair ("groups", [1, 3]) for user 5 yields data {"users": {"5": {"groups": [1, 3]}}}.
            props.put((String) mChangingValue.first, mChangingValue.second instanceof Collection
                    ? new JSONArray((Collection<?>) mChangingValue.second)
                    : mChangingValue.second);
            users.put(String.valueOf(mUser.getUserId()), props);
            data.put("users", users);
        }


        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    @Override
    public Pair<String, Object> onParseSuccessfulResult(JSONObject resultObj) {
        // The response body is ignored, and success returns the pair that was sent.
        return mChangingValue;
    }

    @Override
    public String getChannelName() {
        return "config";
    }

}

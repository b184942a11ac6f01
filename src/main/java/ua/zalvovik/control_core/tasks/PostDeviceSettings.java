/*
 * Saves an object's settings with a "setdevsettings" request. The caller sets the values it wants
 * to change before the task runs, and onCreateRequest sends only those values inside a nested
 * "settings" object.
 */
package ua.zalvovik.control_core.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;

/**
 * Сохранения настроек объекта.
 */
public class PostDeviceSettings extends AbstractSocketTask<Boolean> {
    private final Device mDevice;
    private String mTitle, mAddress;
    private String mNotes, mTimeZone;
    private int mOfflineTimeout;

    /**
     * Every setting starts unset; only the values assigned through the setters before the request
     * is built are sent.
     */
    public PostDeviceSettings(Device device) {
        mDevice = device;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public void setOfflineTimeout(int offlineTimeout) {
        mOfflineTimeout = offlineTimeout;
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", "setdevsettings");
        json.put("did", mDevice.getId());
        json.put("sid", mDevice.getSessionId());
        JSONObject settings = new JSONObject();
        // A null value leaves its key out, so the server receives only the changed fields.
        if (mTitle != null) {
            settings.put("on", mTitle);
        }
        if (mAddress != null) {
            settings.put("oaddr", mAddress);
        }
        if (mNotes != null) {
            settings.put("note", mNotes);
        }
        // Zero means unset here, so a timeout of 0 can never be sent.
        if (mOfflineTimeout != 0) {
            settings.put("oa", mOfflineTimeout);
        }
        json.put("settings", settings);
        return json;
    }

    @Override
    public Boolean onParseSuccessfulResult(JSONObject data) {
        // Any successful response counts as saved; the response content is not read.
        return true;
    }

    @Override
    public String getChannelName() {
        return "manage";
    }

}

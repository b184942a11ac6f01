package ua.zalvovik.control_core.tasks;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemItem;

public class ControlTask extends AbstractSocketTask<Long> {

    private final Device mDevice;
    private final int mSelectedId;
    private final SystemItem.SystemItemType mType;
    /**
     * true means on/start and false means off/stop. It picks the action suffix and is passed on to
     * the transaction record.
     */
    private final boolean mIntent;
    @NonNull
    private final ArrayList<Integer> notReadyZonesIds;
    /**
     * Stays -1 until a reply is parsed; -1 means no command id.
     */
    private long mCommandId;
    private boolean isBypassMode;
    private boolean isIAmHome;

    public ControlTask(Device device, int selectedId, SystemItem.SystemItemType type, boolean intent) {
        mDevice = device;
        mCommandId = -1;
        mSelectedId = selectedId;
        mType = type;
        mIntent = intent;
        this.notReadyZonesIds = new ArrayList<>();
    }

    @Override
    public String getChannelName() {
        return "control";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        // Types not listed below, such as ZONE, leave action null, and the method then returns
        // null instead of a request.
        String action = null;

        switch (mType) {
            case GROUP:
                action = (mIntent) ? "gon" : "goff";
                break;

            case RELAY:
            case OUT:
                action = (mIntent) ? "oon" : "ooff";
                break;

            case SCENARIOS:
                action = (mIntent) ? "son" : "sstop";
                break;
        }

        if (action == null) {
            return null;
        }

        JSONObject data = new JSONObject();

        data.put("action", action);
        data.put("did", mDevice.getId());

        JSONArray elements = new JSONArray();
        elements.put(mSelectedId);

        // Groups send three elements: id, bypass flag, home flag. For example, group 3 with bypass
        // on and home off sends [3,1,0]. Other types send just [id].
        if (mType == SystemItem.SystemItemType.GROUP) {
            elements.put(isBypassMode ? 1 : 0);
            elements.put(isIAmHome ? 1 : 0);
        }

        data.put("elements", elements);
        data.put("sid", mDevice.getSessionId());

        return data;
    }

    /**
     * Returns this so it can be chained after the constructor. It only affects GROUP requests.
     */
    public ControlTask setBypassMode(boolean bypassMode) {
        isBypassMode = bypassMode;
        return this;
    }

    public ControlTask setIAmHome(boolean iAmHome) {
        isIAmHome = iAmHome;
        return this;
    }

    public boolean isBypassMode() {
        return isBypassMode;
    }

    public boolean isIAmHome() {
        return isIAmHome;
    }

    @NonNull
    public ArrayList<Integer> getNotReadyZonesIds() {
        return notReadyZonesIds;
    }

    @Override
    public Long onParseSuccessfulResult(JSONObject response) {
        // A missing "objid" gives -1. Without the check below, that reply would be recorded as a
        // transaction with id -1.
        mCommandId = response.optLong("objid", -1);
        if (mCommandId != -1) {
            TransactionManager.INSTANCE.addTransaction(mCommandId, mType, mSelectedId, mIntent);
        }

        return mCommandId;
    }

    @Override
    public void onParseFailedResult(NovaStatusCode code, JSONObject mainJson) {
        // This checks the task's own status code, not the code argument. Only these two bypass
        // statuses carry the zone list.
        if (getStatusCode() == NovaStatusCode.BYPASS_POSSIBLE_ZONE_NOT_READY ||
                getStatusCode() == NovaStatusCode.BYPASS_IMPOSSIBLE_ZONE_NOT_READY) {
            JSONArray error_ids = mainJson.optJSONArray("params");
            if (error_ids != null) {
                for (int i = 0; i < error_ids.length(); i++) {
                    // optInt turns non-numeric entries into 0.
                    notReadyZonesIds.add(error_ids.optInt(i));
                }
            }
        }
    }
}

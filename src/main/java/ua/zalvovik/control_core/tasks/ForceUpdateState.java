/*
 * Asks the device on the "control" channel for the current states of items. The element type picks
 * which state action is used, and the listed element ids are sent with the device id and session
 * id. A successful reply is not parsed here, so the result is null. Building the request has no
 * side effects, so the same instance can be reused.
 */
package ua.zalvovik.control_core.tasks;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.SystemItem;

public class ForceUpdateState extends AbstractSocketTask<Void> {

    private final Device mDevice;
    private final SystemItem.SystemItemType mType;
    private final int[] mElements;

    /**
     * type may be null. elements is a varargs list, so calling with no ids gives an empty array,
     * and null only arrives if a null array is passed explicitly.
     */
    public ForceUpdateState(Device device, @Nullable SystemItem.SystemItemType type, int... elements) {
        mDevice = device;
        mType = type;
        mElements = elements;
    }

    @Override
    public String getChannelName() {
        return "control";
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject data = new JSONObject();

        // get current action
        String action;
        // A null type takes the same fallback as unlisted types (GROUP, RELAY and others):
        // "getafstates". For example, ZONE with ids 2 and 5 sends action "getzstates" with
        // elements [2,5].
        if (mType != null) {
            switch (mType) {
                case ZONE:
                    action = "getzstates";
                    break;

                case OUT:
                    action = "getostates";
                    break;

                case SCENARIOS:
                    action = "getscenariesstates";
                    break;

                default:
                    action = "getafstates";
                    break;
            }
        } else {
            action = "getafstates";
        }
        data.put("action", action);

        data.put("did", mDevice.getId());
        data.put("sid", mDevice.getSessionId());

        // init requested elements
        JSONArray elements = new JSONArray();
        // The guard covers an explicit null array, which then sends an empty "elements" array
        // instead of throwing.
        if (mElements != null) {
            for (int elem : mElements) {
                elements.put(elem);
            }
        }

        data.put("elements", elements);
        return data;
    }

    @Override
    public Void onParseSuccessfulResult(JSONObject response) {
        return null;
    }
}

/*
 * Loads one day of an object's event journal over the "manage" channel and turns the raw server
 * records into journal items. onCreateRequest asks for the device, session and day, and
 * onParseSuccessfulResult walks the returned "data" array once. When it meets an arming or
 * disarming initiation, it scans forward and folds the related follow-up records into that item,
 * recording their indexes in skipIds so the outer loop does not emit them again. The finished list
 * is reversed and saved to the device's local journal database on a background thread; items of
 * unknown type are then filtered out of the returned list.
 */
package ua.zalvovik.control_core.tasks;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.Group;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.JournalItem;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.utils.CollectionUtils;
import ua.zalvovik.control_core.utils.JournalDBHelper;

/**
 * Загрузка журнала событий объекта за день.
 */
public class JournalTask extends AbstractSocketTask<List<IJournalItem>> {
    private final Device mDevice;
    private final JournalItem.DateWrapper mDate;
    private final JournalDBHelper mDb;

    public JournalTask(Application application, Device device, JournalItem.DateWrapper date) {
        mDevice = device;
        mDate = date;
        // Each device gets its own journal store, because the helper is keyed by the preferences
        // key derived from the device id.
        mDb = new JournalDBHelper(application, application.obtainPrefsKey(String.valueOf(device.getId())));
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("action", "getdevev");
        json.put("did", mDevice.getId());
        json.put("sid", mDevice.getSessionId());
        json.put("date", mDate.getName());
        return json;
    }

    @Override
    public List<IJournalItem> onParseSuccessfulResult(JSONObject data) {
        List<IJournalItem> items = new ArrayList<>();
        JSONArray array = data.optJSONArray("data");
        if (array != null) {
            // Holds the array indexes already merged into an earlier initiation item; the outer
            // loop checks it before building an item for an index.
            Set<Integer> skipIds = new HashSet<>();
            for (int i = 0; i < array.length(); i++) {
                if (!skipIds.contains(i)) {
                    JSONObject item = array.optJSONObject(i);
                    String action = item.optString("action");
                    // A missing uid becomes -1, and follow-up records are matched to the
                    // initiation by comparing this value.
                    int userId = item.optInt("uid", -1);
                    Action type = Action.byName(action);
                    JournalItem.Builder builder = new JournalItem.Builder()
                            .setType(action)
                            .setUserId(userId)
                            .setSource(item.optInt("src"))
                            .setElements(item.optJSONArray("elements"));
                    // Установим цвет события.
                    int color = 0;
                    // A malformed colour string is caught here and the colour stays 0; a missing
                    // one falls back to a fully transparent value.
                    try {
                        color = Color.parseColor(item.optString("color", "#00FFFFFF"));
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                    builder.setColor(color);
                    // Установим дату события
                    builder.setDate(item.optLong("timestamp") * 1000L);
                    // Collects the zone ids merged from bypass, confirmation and GON records, so
                    // that GON_DONE can leave them out of its position list.
                    final Set<Integer> disabledZones = new HashSet<>();
                    // Only arming and disarming initiations absorb later records; every other
                    // record becomes a standalone item.
                    if (type == Action.GONINIT || type == Action.GOFFINIT) {
                        for (int j = i + 1; j < array.length(); j++) {
                            JSONObject nextObject = array.optJSONObject(j);
                            Action nextType = Action.byName(nextObject.optString("action"));
                            int nextUserId = nextObject.optInt("uid", -1);
                            // A follow-up counts only if it has the same user id or is an arm
                            // confirmation, which matches for any user.
                            if ((nextUserId == userId) || (nextType == Action.ZONE_ARM_ASC_CONFIRMED)) {
                                JSONArray elements = nextObject.optJSONArray("elements");
                                switch (nextType) {
                                    case ZONE_BYPASS:
                                    case ZONE_ARM_ASC_CONFIRMED:
                                    case GON:
                                        if (type == Action.GONINIT) { // Параметры только для постановок на охрану.
                                            skipIds.add(j);
                                            builder.setMergedElements(nextType, elements);
                                            if (elements != null) {
                                                for (int k = 0; k < elements.length(); k++) {
                                                    int zoneId = elements.optInt(k, -1);
                                                    if (zoneId > -1) {
                                                        disabledZones.add(zoneId);
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    case GONINIT:
                                    case GOFFINIT:
                                        // Another initiation ends the scan by pushing j past the
                                        // end, so the records after it stay with that initiation.
                                        j = array.length();
                                        break;
                                    case GON_DONE:
                                        // This case has no check on the initiation type, so the
                                        // record is merged under both GONINIT and GOFFINIT. Only a
                                        // three-entry elements array is read: group id, bypass
                                        // mask and external trigger id.
                                        skipIds.add(j);
                                        if (elements != null && elements.length() == 3) {
                                            int groupId = elements.optInt(0);
                                            int bypasMask = elements.optInt(1);
                                            builder.setGonDoneInfo(bypasMask);
                                            int externalTriggerId = elements.optInt(2);
                                            Group group = (Group) mDevice.getState().getSystemItem(SystemItem.SystemItemType.GROUP, groupId);
                                            // For a nonzero trigger, the GOFF list holds the
                                            // group's other zones minus the disabled ones. For
                                            // example, zones 1 to 4 with trigger 2 and disabled
                                            // {4} give [1, 3].
                                            if (externalTriggerId != 0) {
                                                builder.setMergedElements(nextType, new JSONArray().put(externalTriggerId));
                                                JSONArray positionElements = new JSONArray();
                                                if (group != null) {
                                                    group.iterateZones((zone) -> zone.getId() != externalTriggerId && !disabledZones.contains(zone.getId()),
                                                            (zone) -> positionElements.put(zone.getId()));
                                                }
                                                builder.setMergedElements(Action.GOFF, positionElements);
                                            }
                                            // Бит 8 — постановка в режиме «Я дома».
                                            if (((bypasMask & 8) == 8) && (group != null)) {
                                                JSONArray bypassedZones = new JSONArray();
                                                group.iterateZones(Group::isZoneIAmHome, (zone) -> bypassedZones.put(zone.getId()));
                                                builder.setMergedElements(Action.GON_I_AM_HOME, bypassedZones);
                                            }
                                        }
                                        break;
                                    case GOFF:
                                        // Disarm records are folded only into a disarm initiation;
                                        // under GONINIT they are neither merged nor skipped.
                                        if (type == Action.GOFFINIT) {
                                            skipIds.add(j);
                                            builder.setMergedElements(nextType, elements);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } // for
                    } // if
                    // The builder resolves the final item against the application and the current
                    // device state.
                    items.add(builder.build(mDb.getApplication(), mDevice.getState()));
                } // if
            } // for
            // The items end up in the reverse of the server array order.
            Collections.reverse(items);
            // A past day that was not yet marked finished is marked now, so it is saved to the
            // database as complete.
            if (!mDate.isDayFinished() && !mDate.isToday())
                mDate.setDayFinished(true);
            // The database write runs off the calling thread. The helper is closed once the write
            // finishes, so this task's helper must not be reused afterwards.
            new Thread(() -> {
                mDb.addDate(mDate.getName(), items, mDate.isDayFinished());
                mDb.close();
            }).start();
        }
        // If "data" is missing, the list is empty and nothing is saved. Unknown-type items are
        // still stored in the database, but they are dropped from this result.
        return CollectionUtils.filterItems(new ArrayList<>(), items, (item) -> item.getType() != Action.UNKNOWN);
    }

    /**
     * Failure handling is left entirely to the base task.
     */
    @Override
    public void onParseFailedResult(NovaStatusCode code, JSONObject data) {
        super.onParseFailedResult(code, data);
    }

    /**
     * Journal requests go through the "manage" channel.
     */
    @Override
    public String getChannelName() {
        return "manage";
    }

}

/*
 * Asks a device for its current status over a socket channel and writes the reply into the
 * device's in-memory state model. The request carries the device id and session id. The parsed
 * reply then updates, in a fixed order, the online flag, zone, output and scenario states, module,
 * zone, output and wireless faults, and module alarms. Each update that reports a change is folded
 * into one flag, so the state is marked changed at most once before observers are notified. The
 * device is then cached on a background thread if the context is still reachable.
 */
package ua.zalvovik.control_core.tasks;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.Out;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.WirelessDevice;
import ua.zalvovik.control_core.models.Zone;

/**
 * Typed with Void because parsing produces no return value: every result is written into mDevice
 * and its state object.
 */
public class StateTask extends AbstractSocketTask<Void> {
    private final Device mDevice;
    /**
     * Held weakly so a pending task does not keep the context alive; if the context has been
     * collected, only the cache write at the end is skipped.
     */
    private final WeakReference<Context> context;

    public StateTask(Context context, Device device) {
        mDevice = device;
        this.context = new WeakReference<>(context);
    }

    @Override
    public JSONObject onCreateRequest() throws JSONException {
        // The request has three keys: the "getdevstatus" action, the device id under "did" and the
        // session id under "sid".
        JSONObject object = new JSONObject();
        object.put("action", "getdevstatus");
        object.put("did", mDevice.getId());
        object.put("sid", mDevice.getSessionId());
        return object;
    }

    @Override
    public Void onParseSuccessfulResult(JSONObject data) {
        // The payload sits under a nested "data" key; if it is absent, nothing is updated and the
        // method just returns null.
        data = data.optJSONObject("data");
        JSONObject typeObject;
        List<Integer> list;
        boolean zonesChanged = false;
        if (data != null) {
            // A missing "online" key defaults to 0, so the device is then marked offline.
            mDevice.setOnline(data.optInt("online", 0) == 1);
            // Groups item ids by state so each state needs one bulk update call; the same map is
            // reused for zones, outputs and scenarios, and is cleared between them.
            Map<StateEnum, List<Integer>> states = new EnumMap<>(StateEnum.class);
            // In the new zone protocol each zone is updated one by one through setters that return
            // whether anything changed, rather than through bulk state groups.
            if (mDevice.getState().isNewZonesProtocol()) {
                typeObject = data.optJSONObject("zonesa");
                if (typeObject != null) {
                    for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                        String shleifaId = iterator.next();
                        // [zone type, state, sensor type, additional state, optional aeration flag]
                        JSONArray details = typeObject.optJSONArray(shleifaId);
                        // Entries with fewer than four elements are skipped; the fifth, aeration,
                        // element is applied only when present.
                        if (details != null && details.length() >= 4) {
                            Zone.Type zoneType = Zone.Type.byValue(details.optInt(0));
                            // Raw zone states are shifted by 80 before lookup, so a raw value of 2
                            // is looked up as code 82.
                            StateEnum stateEnum = StateEnum.getStateByCode(details.optInt(1) + 80);
                            Zone.SensorType sensorType = Zone.SensorType.byId(details.optInt(2));
                            long additionalState = details.optLong(3);
                            // A non-numeric key makes Integer.parseInt throw
                            // NumberFormatException, which ends parsing of the whole reply; ids
                            // with no matching zone are ignored.
                            Zone zone = (Zone) mDevice.getState().getSystemItem(SystemItem.SystemItemType.ZONE, Integer.parseInt(shleifaId));
                            if (zone != null) {
                                // Uses |= rather than || so every setter still runs after an
                                // earlier one has reported a change.
                                zonesChanged |= zone.setZoneType(zoneType);
                                zonesChanged |= zone.setState(stateEnum);
                                zonesChanged |= zone.setAdditionalStateMasked(additionalState);
                                zonesChanged |= zone.setSensorType(sensorType);
                                if (details.length() >= 5) {
                                    zonesChanged |= zone.setAerationOn(details.optInt(4) == 1);
                                }
                            }
                        }
                    }
                }
            } else {
                // The old protocol maps each zone id to an unshifted state code. For example
                // {"1":3,"2":3,"5":4} groups into 3→[1,2] and 4→[5], giving two changeZonesStates
                // calls. This branch does not touch zonesChanged.
                typeObject = data.optJSONObject("zones");
                if (typeObject != null) {
                    for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                        String shleifaId = iterator.next();
                        StateEnum stateEnum = StateEnum.getStateByCode(typeObject.optInt(shleifaId));
                        list = states.get(stateEnum);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(Integer.parseInt(shleifaId));
                        states.put(stateEnum, list);
                    }
                    for (Map.Entry<StateEnum, List<Integer>> entry : states.entrySet()) {
                        mDevice.getState().changeZonesStates(entry.getValue(), entry.getKey());
                    }
                }
            }
            // Cleared so that zone groups are not applied to outputs in the next section.
            states.clear();
            typeObject = data.optJSONObject("outs");
            if (typeObject != null) {
                for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                    String shleifaId = iterator.next();
                    // Output states are shifted by 32 before lookup, so a raw value of 1 becomes
                    // code 33.
                    StateEnum stateEnum = StateEnum.getStateByCode(typeObject.optInt(shleifaId) + 32);
                    list = states.get(stateEnum);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(Integer.parseInt(shleifaId));
                    states.put(stateEnum, list);
                }
                for (Map.Entry<StateEnum, List<Integer>> entry : states.entrySet()) {
                    mDevice.getState().changeSwitchableStates(SystemItem.SystemItemType.OUT, entry.getValue(), entry.getKey());
                }
            }
            states.clear();
            typeObject = data.optJSONObject("scenaries");
            if (typeObject != null) {
                for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                    String scenarioId = iterator.next();
                    // Scenario states use an offset of 48, so a raw value of 0 becomes code 48.
                    StateEnum stateEnum = StateEnum.getStateByCode(typeObject.optInt(scenarioId) + 48);
                    list = states.get(stateEnum);
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(Integer.parseInt(scenarioId));
                    states.put(stateEnum, list);
                }
                for (Map.Entry<StateEnum, List<Integer>> entry : states.entrySet()) {
                    mDevice.getState().changeSwitchableStates(SystemItem.SystemItemType.SCENARIOS, entry.getValue(), entry.getKey());
                }
            }
            states.clear();
            // Runs before the "faults" section, so the fault additions below are applied after
            // this reset; its result also counts toward the change flag.
            zonesChanged |= mDevice.getState().resetModulesFaults();
            typeObject = data.optJSONObject("faults");
            if (typeObject != null) {
                JSONObject arr = typeObject.optJSONObject(Action.SUPPLY_FAULT.value);
                JSONArray array;
                if (arr != null) {
                    for (Iterator<String> iterator = arr.keys(); iterator.hasNext(); ) {
                        String moduleId = iterator.next();
                        array = arr.optJSONArray(moduleId);
                        // A supply fault must be exactly a two-element array, [supply type code,
                        // supply state code]; any other length is ignored.
                        if (array != null && array.length() == 2) {
                            ua.zalvovik.control_core.models.Module module = mDevice.getState().getDevice(Integer.parseInt(moduleId));
                            if (module != null) {
                                zonesChanged |= module.addSupplyFault(ua.zalvovik.control_core.models.Module.SupplyType.byCode(array.optInt(0)), ua.zalvovik.control_core.models.Module.SupplyState.byCode(array.optInt(1)));
                            }
                        }
                    }
                }
                arr = typeObject.optJSONObject(Action.CONNECTION_FAULT.value);
                if (arr != null) {
                    for (Iterator<String> iterator = arr.keys(); iterator.hasNext(); ) {
                        String moduleId = iterator.next();
                        int value = arr.optInt(moduleId);
                        ua.zalvovik.control_core.models.Module module = mDevice.getState().getDevice(Integer.parseInt(moduleId));
                        if (module != null) {
                            zonesChanged |= module.addConnectionFault(value);
                        }
                    }
                }
                // EnumSet iterates in enum declaration order. ASC faults are applied to module 0
                // whatever keys their object holds, while siren faults are applied to each module
                // id listed as a key.
                Set<Action> otherFaultsEvents = EnumSet.of(Action.ASC_FAULT, Action.SIREN_FAULT);
                for (Action action : otherFaultsEvents) {
                    JSONObject otherFaults = typeObject.optJSONObject(action.value);
                    if (otherFaults != null) {
                        if (action != Action.SIREN_FAULT) {
                            ua.zalvovik.control_core.models.Module module = mDevice.getState().getDevice(0);
                            if (module != null) {
                                zonesChanged |= module.addOtherFaults(action);
                            }
                        } else {
                            for (Iterator<String> iterator = otherFaults.keys(); iterator.hasNext(); ) {
                                String moduleId = iterator.next();
                                ua.zalvovik.control_core.models.Module module = mDevice.getState().getDevice(Integer.parseInt(moduleId));
                                if (module != null) {
                                    zonesChanged |= module.addOtherFaults(action);
                                }
                            }
                        }
                    }
                }
            }
            typeObject = data.optJSONObject("zonesf");
            if (typeObject != null) {
                // For each zone, only the first of these two actions found in its object (in enum
                // order) sets the fault code; the break keeps the other action from overwriting
                // it.
                Set<Action> zoneFaultsEvents = EnumSet.of(Action.ZONE_UNIVERSAL_FAULT, Action.ZONE_WIRELESS_FAULT);
                for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                    String shleifaId = iterator.next();
                    Zone zone = (Zone) mDevice.getState().getSystemItem(SystemItem.SystemItemType.ZONE, Integer.parseInt(shleifaId));
                    if (zone != null) {
                        JSONObject zoneFaults = typeObject.optJSONObject(shleifaId);
                        if (zoneFaults != null) {
                            for (Action action : zoneFaultsEvents) {
                                if (zoneFaults.has(action.value)) {
                                    zonesChanged |= zone.setFault(zoneFaults.optInt(action.value));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            typeObject = data.optJSONObject("outsf");
            if (typeObject != null) {
                for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                    String shleifaId = iterator.next();
                    Out out = (Out) mDevice.getState().getSystemItem(SystemItem.SystemItemType.OUT, Integer.parseInt(shleifaId));
                    if (out != null) {
                        // Each output listed here gets fault value 1, and its mapped value is
                        // stored as the module id.
                        zonesChanged |= out.setFault(1);
                        zonesChanged |= out.setModuleId(typeObject.optInt(shleifaId));
                    }
                }
            }
            typeObject = data.optJSONObject("wrls");
            // The map is built even when "wrls" is absent, so updateWirelessFaults is always
            // called, possibly with an empty map.
            Map<Integer, WirelessDevice.Fault> faultMap = new HashMap<>();
            if (typeObject != null) {
                for (Iterator<String> iterator = typeObject.keys(); iterator.hasNext(); ) {
                    String wirelessDeviceId = iterator.next();
                    JSONArray details = typeObject.optJSONArray(wirelessDeviceId);
                    // At least three elements are required. A missing controller or id element
                    // defaults to -1, and an id of -1 falls back to the key. For example
                    // "7":[2,80,95] gives device 7, id 7 and controller -1.
                    if (details != null && details.length() >= 3) {
                        WirelessDevice.Type type = WirelessDevice.Type.byId(details.optInt(0));
                        int signal = details.optInt(1);
                        int battery = details.optInt(2);
                        int deviceId = Integer.parseInt(wirelessDeviceId);
                        int controller = details.optInt(3, -1);
                        int id = details.optInt(4, -1);
                        WirelessDevice.Fault.BoundType boundType = WirelessDevice.Fault.BoundType.getByCode(controller);
                        Integer key = deviceId;
                        // The key is always the device id from the JSON key, so a later entry with
                        // the same key would replace an earlier one.
                        WirelessDevice.Fault fault = new WirelessDevice.Fault(deviceId, id == -1 ? deviceId : id, boundType, type, signal, battery);
                        faultMap.put(key, fault);
                    }
                }
            }
            zonesChanged |= mDevice.getState().updateWirelessFaults(faultMap);
            mDevice.getState().setVideoMonitoringAvailable(data.optInt("cams", 0) == 1);
            // Alarm reset comes before the "alarms" section, in the same pattern as the fault
            // reset above.
            boolean modulesAlarmsChanged = mDevice.getState().resetModuleAlarms();
            zonesChanged |= modulesAlarmsChanged;
            typeObject = data.optJSONObject("alarms");
            if (typeObject != null) {
                JSONObject arr = typeObject.optJSONObject(Action.TAMPER_ALARM_DEVICE.value);
                JSONArray array;
                if (arr != null) {
                    for (Iterator<String> iterator = arr.keys(); iterator.hasNext(); ) {
                        String moduleId = iterator.next();
                        array = arr.optJSONArray(moduleId);
                        if (array != null && array.length() > 0) {
                            ua.zalvovik.control_core.models.Module module = mDevice.getState().getDevice(Integer.parseInt(moduleId));
                            // A first element of 1 selects TAMPER_ALARM_DEVICE and any other value
                            // selects TAMPER_ALARM_DETACH; a missing module short-circuits to
                            // false without adding anything.
                            zonesChanged |= module != null && module.addAlarm(array.optInt(0) == 1 ? Action.TAMPER_ALARM_DEVICE : Action.TAMPER_ALARM_DETACH);
                        }
                    }
                }
                arr = typeObject.optJSONObject(Action.JAMMING.value);
                if (arr != null) {
                    // The list stays null when the jamming object has no keys, so addModuleAlarms
                    // is never called with an empty list.
                    list = null;
                    for (Iterator<String> iterator = arr.keys(); iterator.hasNext(); ) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(Integer.parseInt(iterator.next()));
                    }
                    zonesChanged |= list != null && mDevice.getState().addModuleAlarms(Action.JAMMING, list);
                }
            }
            // setChanged is called only when some update reported a change and the state is not
            // already marked changed.
            if (!mDevice.getState().hasChanged() && zonesChanged)
                mDevice.getState().setChanged();
            mDevice.getState().notifyObservers();
            final Context ctx = context.get();
            // The cache write runs on a new thread so it does not block the thread running this
            // parse; ctx is captured as a final local because the lambda needs it.
            if (ctx != null) new Thread(() -> DataManager.INSTANCE.saveCachedDevice(ctx, mDevice)).start();
        }
        // Always null, as the Void type requires.
        return null;
    }

    @Override
    public String getChannelName() {
        // Status requests for this task are sent over the channel named "manage".
        return "manage";
    }
}

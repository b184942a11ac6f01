/*
 * Holds one control device's state in memory: its system items grouped by type and then by id, its
 * modules, its wireless device configs and faults, its user names and flags. Server JSON is read
 * by fromJson, and the nested Gson StateSerializer saves and restores the state. Mutators record a
 * change through the overridden setChanged, which also stamps the last-update time. Some mutators
 * also call notifyObservers; the rest leave notifying to the caller. calcMainState turns module
 * alarms, zone states and the groups the current user can reach into one DeviceStatus. getFaults
 * and getAlarms flatten faults and alarms into ListItem rows for display.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.utils.CollectionUtils;

/**
 * Contains one of device's states.
 */

public class SystemState extends Observable implements Serializable
{
    /**
     * Only calcMainState reads this, to get the user's group accesses; while it is null that
     * method returns UNKNOWN_STATE. fromJson never sets it, so it comes from setCurrentUser,
     * updateState or deserialization.
     */
    private User mCurrentUser;
    private int mDeviceId;
    /**
     * isNewZonesProtocol decides how getAlarms describes a zone alarm. fromJson reads isPcn and
     * wirelessAvailable from its "system" object. videoMonitoringAvailable changes only through
     * its setter, updateState or deserialization.
     */
    private boolean isNewZonesProtocol, isPcn, videoMonitoringAvailable, wirelessAvailable;

    /**
     * The constructor puts an id-ordered TreeMap here for every item type, so get(type) is
     * non-null on any constructed instance; addItemToList and several lookups depend on this.
     */
    private final Map<SystemItem.SystemItemType, Map<Integer, SystemItem>> mSystemMap = new EnumMap<>(SystemItem.SystemItemType.class);
    /**
     * Ordered by module id. Entry 0 is the PPK module seeded by the constructor, and
     * isBasicSupplyNorm and getBatteryState read it; a module with id 0 from JSON replaces it.
     */
    private final Map<Integer, Module> mModulesMap;
    /**
     * Filled only from the "wrl" object in fromJson and read only by name lookups; StateSerializer
     * does not write it, so a restored state falls back to generated names.
     */
    private final Map<Integer, WirelessDevice.Config> wirelessConfigs;
    /**
     * Keyed by wireless device id; updateWirelessAlarm and updateWirelessFault create missing
     * entries on demand.
     */
    private final Map<Integer, WirelessDevice.Fault> wirelessFaults;
    private final Map<Integer, User> userNames;

    /**
     * Milliseconds since the epoch, with zero meaning the state was never stamped (see isStub); it
     * is atomic so that getLastUpdatedDate and isStub can read it without holding the monitor.
     */
    private final AtomicLong mLastUpdatedDate;

    public SystemState(int deviceId)
    {
        // Delegates with the old zones protocol.
        this(deviceId, false);
    }

    public SystemState(int deviceId, boolean isNewZonesProtocol)
    {
        // Creates an empty map for every type so later code never has to add a missing one.
        for(int i = 0; i < SystemItem.SystemItemType.values().length; i++)
            mSystemMap.put(SystemItem.SystemItemType.values()[i], new TreeMap<Integer, SystemItem>());
        mModulesMap = new TreeMap<>();
        // The base module takes the device id as its text name and gets module id 0.
        mModulesMap.put(0, new Module(Module.DeviceType.PPK, String.valueOf(deviceId), 0));

        wirelessConfigs = new HashMap<>();
        wirelessFaults = new HashMap<>();

        mLastUpdatedDate = new AtomicLong();
        userNames = new TreeMap<>();

        mDeviceId = deviceId;
        this.isNewZonesProtocol = isNewZonesProtocol;
    }

    /**
     * Moves another state's contents into this instance so the observers already registered on it
     * see the new data. The per-type item maps are taken by reference, so both states then share
     * them. Modules, wireless data and users are copied into this instance's own maps, but the
     * copies are shallow.
     */
    synchronized void updateState(SystemState state)
    {
        for(int i = 0; i < SystemItem.SystemItemType.values().length; i++)
        {
            SystemItem.SystemItemType type = SystemItem.SystemItemType.values()[i];
            mSystemMap.put(type, state.mSystemMap.get(type));
        }
        mModulesMap.clear();
        mModulesMap.putAll(state.mModulesMap);

        wirelessConfigs.clear();
        wirelessConfigs.putAll(state.wirelessConfigs);
        wirelessFaults.clear();
        wirelessFaults.putAll(state.wirelessFaults);

        userNames.clear();
        userNames.putAll(state.userNames);
        // The device id is taken from the source whenever it differs.
        if(mDeviceId != state.mDeviceId)
            mDeviceId = state.mDeviceId;
        mCurrentUser = state.mCurrentUser;
        isNewZonesProtocol = state.isNewZonesProtocol;
        isPcn = state.isPcn;
        wirelessAvailable = state.wirelessAvailable;

        videoMonitoringAvailable = state.videoMonitoringAvailable;
        // setChanged may stamp the current time when this is the online device's state; setting
        // the date afterwards makes the source's timestamp win before observers are told.
        setChanged();
        mLastUpdatedDate.set(state.mLastUpdatedDate.get());
        notifyObservers();
    }

    /**
     * Create SystemState object from JSON data.
     *
     * @param json
     * Json obj with system data.
     * @return
     * SystemState with actual data.
     */
    public static SystemState fromJson(int deviceId, JSONObject json)
    {
        // The optional "flags.newAlarms" value picks the zones protocol; when "flags" is absent
        // the old protocol is used.
        final SystemState state;
		JSONObject  flags;
		flags = json.optJSONObject("flags");
		if(flags != null)
			state = new SystemState(deviceId, flags.optBoolean("newAlarms"));
		else
			state = new SystemState(deviceId);
        // Only these four types are read generically through their tagName; groups need their zone
        // lists and are read below, and any other type stays empty.
        for(SystemItem.SystemItemType type : EnumSet.of(SystemItem.SystemItemType.OUT, SystemItem.SystemItemType.RELAY, SystemItem.SystemItemType.ZONE, SystemItem.SystemItemType.SCENARIOS))
        {
            JSONObject typeObj = json.optJSONObject(type.tagName);
            // A missing or empty section is skipped.
            if(typeObj == null || typeObj.length() <= 0)
                continue;
            Iterator<String> itr = typeObj.keys();
            while(itr.hasNext())
            {
                String id = itr.next();
                // Entries whose value is not an object are skipped; a key that is not numeric
                // makes Integer.parseInt below throw NumberFormatException.
                JSONObject currentObj = typeObj.optJSONObject(id);
                if(currentObj == null)
                    continue;
                String name = currentObj.optString("name");
                final SystemItem instance = SystemItem.createInstance(name, type, state);
                if(type == SystemItem.SystemItemType.ZONE)
                {
                    final Zone zone = (Zone)instance;
                    // The first element of "options" equal to 1 enables the I-am-home flag; a
                    // missing or empty array leaves it false.
                    zone.setZoneType(Zone.Type.byValue(currentObj.optInt("type")));
                    final JSONArray options = currentObj.optJSONArray("options");
                    zone.setSupportsIAmHome(options != null && options.length() > 0 && options.optInt(0) == 1);
                }
				else if(type == SystemItem.SystemItemType.SCENARIOS)
				{
					Scenario scenario = (Scenario) instance;
					// A missing "type" becomes -1, and a missing "active" counts as active because
					// the default 1 compares equal.
					scenario.setScenarioType(currentObj.optInt("type", -1));
					scenario.setActive(currentObj.optInt("active", 1) == 1);
				}
                // The id must be set before addItemToList, because it is the key in the type's
                // map.
                instance.setId(Integer.parseInt(id));
                state.addItemToList(instance);
            }
        }
        JSONObject groups = json.optJSONObject(SystemItem.SystemItemType.GROUP.tagName);
        if(groups != null && groups.length() > 0)
        {
            Iterator<String> itr = groups.keys();
            while(itr.hasNext())
            {
                String id =  itr.next();
                JSONObject currentObj = groups.optJSONObject(id);
                if(currentObj == null)
                    continue;
                String name = currentObj.optString("name");
                final int gId = Integer.parseInt(id);
                final JSONArray zones = currentObj.optJSONArray("zones");
                // A group without a "zones" array is dropped entirely instead of being stored with
                // no zones.
                if(zones == null)
                    continue;
                Group group = Group.createInstance(name, state);
                for(int i = 0; i < zones.length(); i++)
                    group.addZone(zones.optInt(i));
                // Called once the zones are added and before the group is stored.
                group.onStateChanged(null);
                group.setId(gId);
                state.addItemToList(group);
            }
        }
        JSONObject modules = json.optJSONObject("modules");
        if(modules != null && modules.length() > 0)
        {
            Iterator<String> itr = modules.keys();
            while(itr.hasNext())
            {
                String id =  itr.next();
                JSONObject currentObj = modules.optJSONObject(id);
                if(currentObj == null)
                    continue;
                String name = currentObj.optString("name");
                // The entry's "id" field goes to the Module as its address text, while the JSON
                // key becomes the numeric module id.
                String macAddress = currentObj.optString("id");
                Module.DeviceType type = Module.DeviceType.getType(currentObj.optString("type"));
                final int moduleId = Integer.parseInt(id);
                state.mModulesMap.put(moduleId, new Module(type, moduleId, macAddress, name));
            }
        }
        JSONObject uNames = json.optJSONObject("unames");
        if(uNames != null)
        {
            Iterator<String> itr = uNames.keys();
            while(itr.hasNext())
            {
                String id =  itr.next();
                JSONObject currentObj = uNames.optJSONObject(id);
                if(currentObj == null)
                    continue;
                User user = new User(currentObj.optString("name"));
                user.setId(Integer.parseInt(id));
                // A repeated id replaces the earlier user.
                state.addUser(user);
            }
        }
        final JSONObject wireless = json.optJSONObject("wrl");
        if(wireless != null && wireless.length() > 0)
        {
            Iterator<String> itr = wireless.keys();
            while(itr.hasNext())
            {
                String id =  itr.next();
                JSONObject currentObj = wireless.optJSONObject(id);
                if(currentObj == null)
                    continue;
                WirelessDevice.Config config = new WirelessDevice.Config(currentObj);
                // The whole entry object is handed to Config, which reads its own fields.
                state.wirelessConfigs.put(Integer.parseInt(id), config);
            }
        }
		final JSONObject systemObject = json.optJSONObject("system");
		if(systemObject != null)
		{
			// pcn is true only for the value 1, and wirelessAvailable only for a "wrl" value of 2.
			state.isPcn = systemObject.optInt("pcn") == 1;
			state.wirelessAvailable = systemObject.optInt("wrl") == 2;
		}
		// Observable clears the changed flag set by addItemToList here; a freshly built instance
		// has no observers yet.
		state.notifyObservers();
        return state;
    }

    /**
     * Get one System Item from the system map.
     *
     * @param id
     * ID of item to get.
     * @return
     * Item of passed type with passed id or null.
     */
    @SuppressWarnings("unchecked")
    public <I extends SystemItem> I getSystemItem(SystemItem.SystemItemType type, int id)
    {
        // The cast is unchecked, so asking for the wrong subclass fails with ClassCastException at
        // the caller's assignment, not here.
        Map<Integer, SystemItem> items = mSystemMap.get(type);
        return items != null ? (I)items.get(id) : null;
    }

    public int getSystemItemsCount(SystemItem.SystemItemType ...types)
    {
        // Sums the map sizes of the given types; with no types given the result is 0.
        int result = 0;
        for (SystemItem.SystemItemType type : types)
        {
            Map<Integer, SystemItem> items = mSystemMap.get(type);
            result += items == null ? 0 : items.size();
        }
        return result;
    }

    /**
     * Get all objects of passed type System Item from the system map.
     *
     * @param type
     * Type of items to get.
     * @return
     * List of items or empty List.
     */
    public List<SystemItem> getItemsList(SystemItem.SystemItemType type)
    {
        // A null condition keeps every item.
        return getItemsList(type, null);
    }

    /**
     * Get all filtered objects of passed type System Item from the system map.
     *
     * @param type
     * Type of items to get.
     * @param condition
     * Condition which can be used to filter some items from systemItems.
     * @return
     * List of filtered items or empty List.
     */
    @SuppressWarnings("unchecked")
    public <S extends SystemItem> List<S> getItemsList(SystemItem.SystemItemType type, CollectionUtils.Predicate<S> condition) {
        // Collects into a new list through the overload that takes an output collection.
        final ArrayList<S> result = new ArrayList<>();
        getItemsList(type, condition, result);
        return result;
    }

    public <S extends SystemItem> void getItemsList(SystemItem.SystemItemType type, CollectionUtils.Predicate<S> condition, Collection<S> out)
    {
        final Map<Integer, SystemItem> items = mSystemMap.get(type);
        if(items == null)
            return;
        // Replaces a null predicate with one that accepts everything.
        if(condition == null)
            condition = _item -> true;
        // Walks the TreeMap keys, so items are appended to out in ascending id order.
        for(Integer key: items.keySet())
        {
            final SystemItem i = items.get(key);
            if(i != null && condition.test((S)i))
                out.add((S)i);
        }
    }

    public WirelessDevice.Config getWirelessConfigs(int id)
    {
        return wirelessConfigs.get(id);
    }

    public boolean updateWirelessFaults(Map<Integer, WirelessDevice.Fault> faults)
    {
        // The faults are replaced only when the maps differ; setChanged is not called, so the
        // caller must act on the returned flag.
        if(!wirelessFaults.equals(faults))
        {
            wirelessFaults.clear();
            wirelessFaults.putAll(faults);
            return true;
        }
        return false;
    }

    public boolean updateWirelessAlarm(int id, WirelessDevice.Type type, int alarm, boolean remove)
    {
        // A missing entry is created bound to its own id with BoundType NONE, even when the call
        // only removes an alarm; the result is whatever addAlarm or removeAlarm reports.
        WirelessDevice.Fault fault = wirelessFaults.get(id);
        if(fault == null)
        {
            fault = new WirelessDevice.Fault(id, id, WirelessDevice.Fault.BoundType.NONE, type, 0, 0);
            wirelessFaults.put(id, fault);
        }
        return remove ? fault.removeAlarm(alarm) : fault.addAlarm(alarm);
    }

    public boolean updateWirelessFault(int id, WirelessDevice.Type type, int flt, boolean remove)
    {
        // The same on-demand creation as updateWirelessAlarm, but for the fault set.
        WirelessDevice.Fault fault = wirelessFaults.get(id);
        if(fault == null)
        {
            fault = new WirelessDevice.Fault(id, id, WirelessDevice.Fault.BoundType.NONE, type, 0, 0);
            wirelessFaults.put(id, fault);
        }
        return remove ? fault.removeFault(flt) : fault.addFault(flt);
    }

    public String getWirelessName(int id, WirelessDevice.Type type)
    {
        WirelessDevice.Config config = wirelessConfigs.get(id);
        // Without a config the name is built from the type's title, a space and the id, so id 7
        // gives the title followed by " 7".
        return config != null ? config.name : type.title + " " + id;
    }

    public boolean isWirelessFaultByZone(int zoneId)
    {
        // Uses the first fault bound to this zone in HashMap order and returns its hasFaults; any
        // later entry bound to the same zone is never checked.
        for(Map.Entry<Integer, WirelessDevice.Fault> entry : wirelessFaults.entrySet())
        {
            final WirelessDevice.Fault fault = entry.getValue();
            if(fault.getBoundType() != WirelessDevice.Fault.BoundType.ZONE
                    || fault.getBoundId() != zoneId)
                continue;
            return fault.hasFaults();
        }
        return false;
    }

    /**
     * Runs action for every system item of passed type.
     */
    @SuppressWarnings("unchecked")
    public <S extends SystemItem> void iterateSystemItems(SystemItem.SystemItemType type, CollectionUtils.Action<S> a)
    {
        // A null action is not guarded and would throw on the first item.
        final Map<Integer, SystemItem> items = mSystemMap.get(type);
        if(items == null) return;
        for(Integer key: items.keySet())
        {
            final SystemItem i = items.get(key);
            if(i != null) a.run((S)i);
        }
    }

    /**
     * Add item to the system map.
     * If item exists it will be overwriting by new object.
     *
     * @param item
     * Item to add or replace in the system map.
     */
    public synchronized void addItemToList(SystemItem item)
    {
        // Replaces any item of the same type and id. It only marks the change, so observers hear
        // of it on the next notifyObservers.
        mSystemMap.get(item.getType()).put(item.getId(), item);
        setChanged();
    }

    /**
     * Get device by id.
     *
     * @param id
     * ID of device.
     * @return
     * Return module or null.
     */
    public Module getDevice(int id)
    {
        return mModulesMap.get(id);
    }

    /**
     * Set alarm to modules with IDs contained in devices list.
     *
     * @param alarm
     * Type of alert that must be set.
     * @param devices
     * The list of IDs of devices that need to measure an alarm.
     * @return
     * True, if alarm was added to any module.
     */
    public synchronized boolean addModuleAlarms(Action alarm, List<Integer> devices)
    {
        // addAlarm runs for every listed module even after result is true, because it is evaluated
        // before result is checked; ids with no module are ignored.
        boolean result = false;
        for(int id : devices)
        {
            Module m = mModulesMap.get(id);
            boolean add = m != null && m.addAlarm(alarm);
            if(!result && add) result = true;
        }
        return result;
    }

    /**
     * Clears all alarms measured to all devices modules.
     *
     * @return
     * True if list was changed.
     */
    public synchronized boolean resetModuleAlarms()
    {
        boolean result = false;
        for(int id : mModulesMap.keySet())
        {
            Module m = mModulesMap.get(id);
            // clearAlarms is called only on modules that report isAlarmed.
            boolean reset = (m != null) && m.isAlarmed() && m.clearAlarms();
            if(!result && reset) result = true;
        }
        return result;
    }

    public boolean isHousingOpen(int moduleID)
    {
        Module basicModule = mModulesMap.get(moduleID);
        // A missing module counts as closed.
        return basicModule != null && basicModule.containsAlarm(Action.TAMPER_ALARM_DEVICE);
    }

    public boolean isHousingDetached(int moduleID)
    {
        Module basicModule = mModulesMap.get(moduleID);
        return basicModule != null && basicModule.containsAlarm(Action.TAMPER_ALARM_DETACH);
    }

    public boolean isBasicSupplyNorm()
    {
        Module basicModule = mModulesMap.get(0);
        if(basicModule != null)
        {
            Module.SupplyState supplyState = basicModule.getSupplyState(Module.SupplyType.SUPPLY_BASIC);
            // Both a missing module 0 and a null supply state count as normal.
            return supplyState == null || supplyState == Module.SupplyState.STATE_NORMAL;
        }
        return true;
    }

    public Module.SupplyState getBatteryState()
    {
        Module basicModule = mModulesMap.get(0);
        if(basicModule != null)
            return basicModule.getSupplyState(Module.SupplyType.SUPPLY_ADDITIONAL);
        // With no module 0 this reports STATE_NORMAL, but the module's own value, null included,
        // is passed through as is.
        return Module.SupplyState.STATE_NORMAL;
    }

    public synchronized void addModuleOtherFault(int moduleID, Action fault)
    {
        Module m = mModulesMap.get(moduleID);
        if(m != null && m.addOtherFaults(fault))
            setChanged();
        // notifyObservers runs even when this fault did not change; Observable then notifies only
        // if some earlier change left the flag set.
        notifyObservers();
    }

    public synchronized void removeModuleOtherFault(int moduleID, Action fault)
    {
        Module m = mModulesMap.get(moduleID);
        if(m != null && m.removeOtherFaults(fault))
            setChanged();
        notifyObservers();
    }

    /**
     * Resets all modules faults.
     *
     * @return
     * True if any module was changed.
     */
    public synchronized boolean resetModulesFaults()
    {
        boolean result = false;
        for(int id : mModulesMap.keySet())
        {
            Module m = mModulesMap.get(id);
            // resetFaults runs on every module, so all of them get reset.
            boolean reset = (m != null) && m.resetFaults();
            if(!result && reset) result = true;
        }
        return result;
    }

    /**
     * Checks, if some element in system has faults.
     *
     * @return
     * True if some element has fault.
     */
    public synchronized boolean hasActiveFaults()
    {
        // Checks modules first, then the fault masks of zones and outs only, then wireless faults;
        // group and relay faults are not counted here.
        for(int id : mModulesMap.keySet())
        {
            Module m = mModulesMap.get(id);
            if((m != null) && m.hasFaults()) return true;
        }
        for(Map.Entry<SystemItem.SystemItemType, Map<Integer, SystemItem>> enrty: mSystemMap.entrySet())
        {
            if(enrty.getKey() == SystemItem.SystemItemType.ZONE || enrty.getKey() == SystemItem.SystemItemType.OUT)
            {
                final Map<Integer, SystemItem> items = enrty.getValue();
                for(Integer key: items.keySet())
                {
                    final SystemItem i = items.get(key);
                    if(i != null && i.getFault() > 0)
                        return true;
                }
            }
        }
        for(Map.Entry<Integer, WirelessDevice.Fault> entry : wirelessFaults.entrySet())
        {
            if(entry.getValue().hasFaults())
                return true;
        }
        return false;
    }

    public boolean hasActiveAlarms()
    {
        final Device.DeviceStatus status = calcMainState();
        // True only when calcMainState yields ALARM_ON, which includes module and wireless alarms.
        return status == Device.DeviceStatus.ALARM_ON;
    }

    /**
     * Checks, if some element in system have alarms.
     *
     * @return
     * True if some element has alarm.
     */
    public synchronized boolean hasModulesAlarms()
    {
        for(int id : mModulesMap.keySet())
        {
            Module m = mModulesMap.get(id);
            if((m != null) && m.isAlarmed()) return true;
        }
        for(Map.Entry<Integer, WirelessDevice.Fault> entry : wirelessFaults.entrySet())
        {
            // Wireless alarms of UNDEFINED type are ignored.
            if(entry.getValue().hasAlarms() && entry.getValue().getType() != WirelessDevice.Type.UNDEFINED)
                return true;
        }
        return false;
    }

    /**
     * Calculates some value, which represent system main state.
     * This value is equal one of those contained in DeviceStatus enum.
     *
     * @return
     * One of DeviceStatus values.
     */
    public synchronized Device.DeviceStatus calcMainState()
    {
        // Order of precedence: module and wireless alarms, then any alarmed zone, and only then
        // the groups the current user can reach.
        if(hasModulesAlarms()) return Device.DeviceStatus.ALARM_ON;
        final Map<Integer, SystemItem> zonesMap = mSystemMap.get(SystemItem.SystemItemType.ZONE);
        if(zonesMap != null) // Check all zones
        {
            for(Integer key: zonesMap.keySet())
            {
                Zone current = (Zone)zonesMap.get(key);
                if(current == null) continue;
                // A ZONE_V2_DISARMED_ALARM zone always counts as an alarm, while other alarmed
                // states count only for zones whose listener count is 0.
                if(current.getState() == StateEnum.ZONE_V2_DISARMED_ALARM) return Device.DeviceStatus.ALARM_ON;
                else if(current.getListenersCount() == 0 && current.getState().isAlarmed()) return Device.DeviceStatus.ALARM_ON;
            }
        }
        // Without a current user the accessible groups are unknown, so no guard state is derived.
        if(mCurrentUser == null)
            return Device.DeviceStatus.UNKNOWN_STATE;
        final Set<Integer> allGroups = mCurrentUser.getAccesses(SystemItem.SystemItemType.GROUP);
        final Map<Integer, SystemItem> groupsMap = mSystemMap.get(SystemItem.SystemItemType.GROUP);
        // With no groups at all the system reports GUARD_OFF.
        if(groupsMap == null || groupsMap.isEmpty()) // Check if groups list not empty
            return Device.DeviceStatus.GUARD_OFF;
        // Example: the user reaches groups 1, 2 and 3, and group 3 is missing from the map, so
        // nullCount is 1. If 1 and 2 are armed, armed is 2, which equals 3 minus 1, and the result
        // is GUARD_ON. If only 1 is armed the result is PARTIALLY_GUARDED. If none is armed or
        // partly armed the result is GUARD_OFF.
        int armed = 0, nullCount = 0;
        int partlyCount = 0;
        for(Integer key : allGroups)
        {
            final SystemItem i = groupsMap.get(key);
            if(i != null)
            {
                final StateEnum state = i.getState();
                if(state == StateEnum.GROUP_ALARM) return Device.DeviceStatus.ALARM_ON;
                else if(state == StateEnum.GROUP_ARMED) armed++;
                // Partly armed groups are counted on their own and take precedence over the
                // all-armed check only when that check fails.
                if(state == StateEnum.GROUP_PARTLY) partlyCount++;
            }
            else
                nullCount++;
        }
        if(armed > 0 && armed == allGroups.size() - nullCount)
            return Device.DeviceStatus.GUARD_ON;
        if(partlyCount > 0)
            return Device.DeviceStatus.PARTIALLY_GUARDED;
        if(armed == 0)
            return Device.DeviceStatus.GUARD_OFF;
        return Device.DeviceStatus.PARTIALLY_GUARDED;
    }

    /**
     * Changes state of zone if it has id contained in zones.
     *
     * @param zones
     * List of ids, which state must be changed.
     * @param newState
     * New state for zones.
     */
    public void changeZonesStates(List<Integer> zones, StateEnum newState)
    {
        // Expects the zone map to exist, which the constructor ensures. The non-short-circuit |
        // makes setState run on every matching zone even after one change.
        final Map<Integer, SystemItem> zonesMap = mSystemMap.get(SystemItem.SystemItemType.ZONE);
        boolean changed = false;
        for(Integer key: zonesMap.keySet())
        {
            final Zone current = (Zone)zonesMap.get(key);
            if(current != null && zones.contains(current.getId()))
                changed = changed | current.setState(newState);
        }
        if(changed) setChanged();
    }

    public synchronized boolean changeZoneState(int id, StateEnum newState)
    {
        // Returns true and marks a change only when setState reports that the zone's state
        // changed.
        final SystemItem zone = mSystemMap.get(SystemItem.SystemItemType.ZONE).get(id);
        if(zone != null && zone.setState(newState))
        {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Faults are bit flags. When deleting, the bits are cleared only if all of them are set:
     * 0b0101 minus 0b0100 gives 0b0001. When adding, the bits are OR-ed only if some are missing:
     * adding 0b0110 to 0b0101 gives 0b0111. Otherwise the method returns without marking a change.
     */
    public synchronized void updateZonesFaults(int zoneId, int fault, boolean deleted)
    {
        final Zone zone = getSystemItem(SystemItem.SystemItemType.ZONE, zoneId);
        if(zone != null)
        {
            final int oldFault = zone.getFault();
            if(deleted)
            {
                if((oldFault & fault) == fault)
                    zone.setFault(oldFault ^ fault);
                else return;
            }
            else
            {
                if((oldFault & fault) != fault)
                    zone.setFault(oldFault | fault);
                else return;
            }
            setChanged();
        }
    }

    /**
     * Changes state of items if its id contained in ids.
     * (Can changes only Relays, Outs or Scenarios state!).
     *
     * @param ids
     * List of ids, which state must be changed.
     * @param newState
     * New state for items.
     */
    public synchronized void changeSwitchableStates(SystemItem.SystemItemType type, List<Integer> ids, StateEnum newState)
    {
        // Any other item type makes the method throw before anything is changed.
        if(type != SystemItem.SystemItemType.RELAY && type != SystemItem.SystemItemType.OUT && type != SystemItem.SystemItemType.SCENARIOS)
            throw new IllegalArgumentException("Only Relays/Outs and scenarios!");
        for(Integer id: ids)
        {
            SystemItem out = getSystemItem(type, id);
            if(out != null && out.setState(newState))
                setChanged();
        }
    }

    /**
     * Changes fault of Switchable if its id contained in ids.
     * (Can changes only Relays or Outs fault!).
     *
     * @param ids
     * List of ids, which state must be changed.
     * @param fault
     * New fault for Switchable.
     */
    public synchronized void setSwitchableFault(SystemItem.SystemItemType type, List<Integer> ids, int fault)
    {
        // Rejects scenarios as well as the other item types, unlike changeSwitchableStates.
        if(type != SystemItem.SystemItemType.RELAY && type != SystemItem.SystemItemType.OUT)
            throw new IllegalArgumentException("Only Relays and Outs!");
        for(Integer id: ids)
        {
            final SystemItem out = getSystemItem(type, id);
            if(out != null)
            {
                // The change is marked for every item found, even if its fault is unchanged.
                out.setFault(fault);
                setChanged();
            }
        }
    }

    /**
     * Returns full list of zones, which not contains into any of all groups.
     *
     * @return
     * List of zones not containing into groups.
     */
    public synchronized List<Zone> getZonesWithoutGroups()
    {
        // Keeps a zone when CollectionUtils.doIfNotFound, run over all groups with a test for
        // whether a group contains the zone's id, returns true; the action passed is empty, so
        // only the return value matters. The group list is built again for each zone.
        return getItemsList(SystemItem.SystemItemType.ZONE, zone -> CollectionUtils.doIfNotFound(getItemsList(SystemItem.SystemItemType.GROUP),
        item -> ((Group) item).isContainsZone(zone.getId()), item -> {}));
    }

    /**
     * Appends rows in this order: module supply, connection and other faults, then wireless
     * faults, zones under faulty groups, the remaining faulty zones, outs and relays. Every module
     * value is assumed non-null.
     */
    public synchronized void getFaults(Context context, Collection<ListItem> result)
    {
        for(int id : mModulesMap.keySet())
        {
            final Module m = mModulesMap.get(id);
            for(Map.Entry<Module.SupplyType, Module.SupplyState> entry : m.getSupplyFaults().entrySet())
            {
                // The row title is "<supply type> - <supply state>" and the module title is the
                // subtitle, the other way round from connection faults.
                String msg = context.getString(entry.getKey().getStringID())
                        .concat(" - ")
                        .concat(context.getString(entry.getValue().getStringID()));
                final String title = m.getTitle(context);
                result.add(new ListItemImpl(msg, title, 0));
            }
            for(int connectionId : m.getConnectionFaults())
            {
                // The connection id goes into the row id.
                result.add(new ListItemImpl(m.getTitle(context), context.getString(Action.CONNECTION_FAULT.resId), connectionId));
            }
            for(Action fault : m.getOtherFaults())
                result.add(new ListItemImpl(m.getTitle(context), context.getString(fault.resId), 0));
        }
        for(Map.Entry<Integer, WirelessDevice.Fault> entry : wirelessFaults.entrySet())
        {
            final WirelessDevice.Fault fault = entry.getValue();
            // Wireless entries with no faults or of UNDEFINED type are skipped.
            if(!fault.hasFaults() || fault.getType() == WirelessDevice.Type.UNDEFINED)
                continue;
            for(String message : fault.getFaults(context))
                result.add(new ListItemImpl(getWirelessName(fault.getId(), fault.getType()), message, fault.getId()));
        }
        // This list is reused later for faulty outs and relays.
        final List<SystemItem> groups = new ArrayList<>();
        getItemsList(SystemItem.SystemItemType.GROUP, i -> i.getFault() > 0, groups);
        final Set<SystemItem> zones = new HashSet<>();
        // A set, so that zones already listed under a group can be taken out and not listed again.
        getItemsList(SystemItem.SystemItemType.ZONE, i -> i.getFault() > 0, zones);

        List<Integer> zonesAtDeletedGroup = new ArrayList<>();
        for(SystemItem item : groups)
        {
            // Cleared for each group because getZoneIds appends to it.
            zonesAtDeletedGroup.clear();
            Group g = (Group) item;
            g.getZoneIds(i -> i.getFault() > 0, zonesAtDeletedGroup);
            for(int zoneId : zonesAtDeletedGroup)
            {
                final Zone removed = getSystemItem(SystemItem.SystemItemType.ZONE, zoneId);
                // Taken out of the leftover set even when it has no fault texts, so it never
                // appears twice.
                zones.remove(removed);
                if(removed == null || removed.getFaultsList(context).isEmpty())
                    continue;
                final String gTitle = g.getTitle(context);
                final StringBuilder info = new StringBuilder(removed.getTitle(context));
                info.append(" - ");
                // Joins the fault texts with ", ", so a zone with faults a and b gives "<zone> -
                // a, b".
                for(int i = 0; i < removed.getFaultsList(context).size(); i++)
                {
                    info.append(removed.getFaultsList(context).get(i));
                    if(i + 1 < removed.getFaultsList(context).size())
                        info.append(", ");
                }
                result.add(new ListItemImpl(gTitle, info.toString(), zoneId));
            }
        }
        if(!zones.isEmpty())
        {
            for(SystemItem i : zones)
            {
                final Zone z = (Zone)i;
                final List<String> faults = z.getFaultsList(context);
                if(faults.isEmpty()) continue;
                // A zone that is in no faulty group gets its own title as both the row title and
                // the text prefix.
                final String gTitle = i.getTitle(context);
                final StringBuilder info = new StringBuilder(i.getTitle(context));
                info.append(" - ");
                for(int j = 0; j < faults.size(); j++)
                {
                    info.append(faults.get(j));
                    if(j + 1 < faults.size())
                        info.append(", ");
                }
                result.add(new ListItemImpl(gTitle, info.toString(), i.getId()));
            }

        }
        groups.clear();
        getItemsList(SystemItem.SystemItemType.OUT, i -> i.getFault() > 0, groups);
        for(SystemItem i : groups)
        {
            final Out out = (Out)i;
            // The owning module's title becomes the subtitle, or null when the module id is
            // unknown.
            final Module module = mModulesMap.get(out.getModuleId());
            result.add(new ListItemImpl(i.getTitle(context), module != null ? module.getTitle(context) : null, 0));
        }
        groups.clear();
        getItemsList(SystemItem.SystemItemType.RELAY, i -> i.getFault() > 0, groups);
        for(SystemItem i : groups)
            result.add(new ListItemImpl(i.getTitle(context), null, 0));
    }

    public synchronized void getAlarms(Context context, Collection<ListItem> result)
    {
        // Works like getFaults: zones under alarmed groups are listed with the group title, and
        // the remaining alarmed zones with their own title.
        final List<SystemItem> groups = getItemsList(SystemItem.SystemItemType.GROUP, i -> i.getState() == StateEnum.GROUP_ALARM);
        final Set<SystemItem> zones = new HashSet<>();
        getItemsList(SystemItem.SystemItemType.ZONE, zone -> zone.getState().isAlarmed(), zones);
        for(SystemItem item : groups)
        {
            final Group g = (Group) item;
            g.iterateZones(zone -> zone.getState().isAlarmed(), zone -> {
                zones.remove(zone);
                final String gTitle = g.getTitle(context);
                String zTitle = zone.getTitle(context);
                // With the old protocol only a tamper alarm gets a suffix; with the new protocol
                // the zone's extended state text is appended when it is non-null.
                if(!isNewZonesProtocol)
                {
                    if(zone.getState() == StateEnum.ZONE_ALARM_TAMPER)
                        zTitle += " - " + context.getString(R.string.action_zone_tamper_alarm);
                }
                else
                {
                    String alarmInfo = zone.getExtendedStateAsString(context);
                    if(alarmInfo != null)
                        zTitle += " - " + alarmInfo;
                }
                result.add(new ListItemImpl(gTitle, zTitle, zone.getId()));
            });
        }
        if(!zones.isEmpty())
        {
            for(SystemItem i : zones)
            {
                final String gTitle = i.getTitle(context);
                // Stays an empty string when there is no alarm text to show.
                String zTitle = "";
                if(!isNewZonesProtocol)
                {
                    if(i.getState() == StateEnum.ZONE_ALARM_TAMPER)
                        zTitle = context.getString(R.string.action_zone_tamper_alarm);
                }
                else
                {
                    String alarmInfo = ((Zone) i).getExtendedStateAsString(context);
                    if(alarmInfo != null)
                        zTitle = alarmInfo;
                }
                result.add(new ListItemImpl(gTitle, zTitle, i.getId()));
            }
        }
        // Each module alarm becomes a row with the alarm text as title and the module title as
        // subtitle.
        for(Map.Entry<Integer, Module> entry : mModulesMap.entrySet())
        {
            final Module module = entry.getValue();
            if(!module.isAlarmed()) continue;
            for(Action action : module.getAlarms())
                result.add(new ListItemImpl(context.getString(action.resId), module.getTitle(context), 0));
        }
        for(Map.Entry<Integer, WirelessDevice.Fault> entry : wirelessFaults.entrySet())
        {
            final WirelessDevice.Fault alarm = entry.getValue();
            // Alarms of UNDEFINED wireless type are skipped, as in hasModulesAlarms.
            if(!alarm.hasAlarms() || alarm.getType() == WirelessDevice.Type.UNDEFINED)
                continue;
            for(String message : alarm.getAlarms(context))
                result.add(new ListItemImpl(getWirelessName(alarm.getId(), alarm.getType()), message, alarm.getId()));
        }
    }

    public void addUser(User user){
        // Replaces any user with the same id; no change is marked.
        userNames.put(user.getId(), user);
    }

    public User getUser(int id){
        return userNames.get(id);
    }

    @Override
    public synchronized void setChanged()
    {
        // The current time is stamped only when this instance is the state of DataManager's
        // current device and that device is online; any other state keeps its stored time.
        final Device device = DataManager.INSTANCE.getDevice();
        if(device != null && device.getState() == this && device.isOnline())
            updateLastDate();
        super.setChanged();
    }

    @Override
    public boolean equals(Object o)
    {
        // wirelessConfigs and the last-update time are not compared, and hashCode hashes the same
        // set of fields.
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        SystemState state = (SystemState) o;
        return isNewZonesProtocol == state.isNewZonesProtocol &&
                mDeviceId == state.mDeviceId &&
				isPcn == state.isPcn &&
				videoMonitoringAvailable == state.videoMonitoringAvailable &&
				wirelessAvailable == state.wirelessAvailable &&
                mSystemMap.equals(state.mSystemMap) &&
                mModulesMap.equals(state.mModulesMap) &&
                Objects.equals(userNames, state.userNames) &&
                Objects.equals(wirelessFaults, state.wirelessFaults) &&
				Objects.equals(mCurrentUser, state.mCurrentUser);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(mSystemMap, mModulesMap, userNames, isNewZonesProtocol, mDeviceId, mCurrentUser, isPcn, videoMonitoringAvailable, wirelessAvailable, wirelessFaults);
    }

    public Date getLastUpdatedDate()
    {
        // Returns a new Date each time; a never-stamped state gives the epoch.
        return new Date(mLastUpdatedDate.get());
    }

    public void setLastUpdatedDate(Date last)
    {
        // last must not be null.
        mLastUpdatedDate.set(last.getTime());
    }

    public synchronized void handleInProgress(int id, boolean remove, SystemItem.SystemItemType type, Boolean alarmMode)
    {
        final SystemItem item = getSystemItem(type, id);
        if(item == null) return;
        // Unlike most mutators, this notifies observers at once.
        item.setInProgress(remove, alarmMode);
        setChanged();
        notifyObservers();
    }

    public synchronized void dismissInProgress()
    {
        // Clears the in-progress flag on every item of every type, marking a change only when some
        // item was in progress.
        for(Map.Entry<SystemItem.SystemItemType, Map<Integer, SystemItem>> entry : mSystemMap.entrySet())
        {
            final Map<Integer, SystemItem> items = entry.getValue();
            for(Integer key: items.keySet())
            {
                final SystemItem i = items.get(key);
                if(i != null && i.isInProgress())
                {
                    i.setInProgress(false, false);
                    setChanged();
                }
            }
        }
        notifyObservers();
    }

    public boolean isPcn()
    {
        return isPcn;
    }

    public boolean isStub()
    {
        // True while the timestamp is zero, until setChanged stamps it, setLastUpdatedDate or
        // updateState sets it, or deserialization restores it.
        return mLastUpdatedDate.get() == 0;
    }

    public boolean isWirelessAvailable()
    {
        return wirelessAvailable;
    }

    public User getCurrentUser()
    {
        return mCurrentUser;
    }

    public void setCurrentUser(User user)
    {
        mCurrentUser = user;
    }

    private void updateLastDate()
    {
        mLastUpdatedDate.set(System.currentTimeMillis());
    }

    /**
     * Sets is video monitoring available.
     */
    public void setVideoMonitoringAvailable(boolean available)
    {
        // A change is marked only when the value actually changes; observers are not notified
        // here.
        if (this.videoMonitoringAvailable != available)
        {
            this.videoMonitoringAvailable = available;
            setChanged();
        }
    }

    public boolean isVideoMonitoringAvailable()
    {
        return videoMonitoringAvailable;
    }

    public boolean isNewZonesProtocol()
    {
        return isNewZonesProtocol;
    }

    /**
     * A row with fixed texts; the Context arguments are ignored.
     */
    private static class ListItemImpl implements ListItem
    {
        private final String title;
        private final String subtitle;
        private final int id;

        ListItemImpl(String title, String subtitle, int id)
        {
            this.title = title;
            this.subtitle = subtitle;
            this.id = id;
        }

        @Override
        public String getTitle(Context context)
        {
            return title;
        }

        @Override
        public String getSubtitle(Context context)
        {
            return subtitle;
        }

        @Override
        public int getId()
        {
            return id;
        }
    }

    /**
     * Gson adapter for SystemState. It writes the timestamp, current user, device id and flags, a
     * "system_items" object that maps each enum name to an array of item JSON, and arrays of
     * modules, wireless faults and users. wirelessAvailable and the wireless configs are not
     * written.
     */
    @SuppressWarnings("ALL")
    public static class StateSerializer implements JsonSerializer<SystemState>, JsonDeserializer<SystemState>
    {
        private static final String SYSTEM_ITEMS_KEY = "system_items";
        private static final String DEVICES_KEY = "devices";
        private static final String USERS_KEY = "users";
        private static final String LAST_UPD_KEY = "last_upd";
        private static final String STATUS_KEY = "status";
        private static final String NEW_PROTOCOL = "new_protocol";
        private static final String PCN = "pcn";
        private static final String CAMERAS = "cam";
        private static final String CURRENT_USER = "curuser";
        private static final String DEVICE_ID = "deviceId";
        private static final String WIRELESS_FAULTS = "wrlsf";

        private final Context context;

        public StateSerializer(Context context)
        {
            this.context = context;
        }

        @Override
        public JsonElement serialize(SystemState src, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject result = new JsonObject();
            result.addProperty(LAST_UPD_KEY, src.mLastUpdatedDate.get());
            result.add(CURRENT_USER, context.serialize(src.mCurrentUser));
            result.addProperty(DEVICE_ID, src.mDeviceId);
            result.addProperty(PCN, src.isPcn);
            result.addProperty(CAMERAS, src.videoMonitoringAvailable);
            JsonObject systemItems = new JsonObject();
            // Every type is written, even when empty; deserialize expects an array under each enum
            // name.
            for(SystemItem.SystemItemType type : SystemItem.SystemItemType.values())
            {
                final Map<Integer, SystemItem> currentMap = src.mSystemMap.get(type);
                JsonArray items = new JsonArray();
                for(Map.Entry<Integer, SystemItem> entry : currentMap.entrySet())
                {
                    // Each item writes its own JSON, which must include "name" for createInstance
                    // on reading.
                    final JsonObject json = entry.getValue().serializeToJson();
                    items.add(json);
                }
                systemItems.add(type.name(), items);
            }
            result.add(SYSTEM_ITEMS_KEY, systemItems);
            JsonArray modules = new JsonArray();
            for(Map.Entry<Integer, Module> entry : src.mModulesMap.entrySet())
                modules.add(context.serialize(entry.getValue()));
            result.add(DEVICES_KEY, modules);
            JsonArray wirelessFaults = new JsonArray();
            for(Map.Entry<Integer, WirelessDevice.Fault> entry : src.wirelessFaults.entrySet())
                wirelessFaults.add(context.serialize(entry.getValue()));
            result.add(WIRELESS_FAULTS, wirelessFaults);
            // Users are written as a plain array of the map's values.
            result.add(USERS_KEY, context.serialize(src.userNames.values()));
            result.addProperty(NEW_PROTOCOL, src.isNewZonesProtocol);
            return result;
        }

        @Override
        public SystemState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            final JsonObject jsonObj = json.getAsJsonObject();
            final JsonElement deviceIdObj = jsonObj.get(DEVICE_ID);
            // A missing device id becomes -1.
            final int deviceId = deviceIdObj == null ? -1 : deviceIdObj.getAsInt();
            // Starts with the old protocol; "new_protocol" is applied at the end if present.
            SystemState state = new SystemState(deviceId);
            // "last_upd", "system_items", "devices" and "wrlsf" are required, and missing keys
            // fail with NullPointerException; users, pcn, cam and new_protocol are optional.
            state.mLastUpdatedDate.set(jsonObj.get(LAST_UPD_KEY).getAsLong());
            if(jsonObj.has(CURRENT_USER))
                state.mCurrentUser = context.deserialize(jsonObj.get(CURRENT_USER), User.class);
            JsonArray modules, wrlsFaults;
            JsonObject systemItems = jsonObj.get(SYSTEM_ITEMS_KEY).getAsJsonObject();
            for(SystemItem.SystemItemType type : SystemItem.SystemItemType.values())
            {
                JsonArray typedArray = systemItems.get(type.name()).getAsJsonArray();
                for(int i = 0; i < typedArray.size(); i++)
                {
                    final JsonObject obj = typedArray.get(i).getAsJsonObject();
                    final String name = obj.get("name").getAsString();
                    // The instance is built from its name and type first, then fills its other
                    // fields, id included, from the same object.
                    final SystemItem item = SystemItem.createInstance(name, type, state);
                    item.deserializeFromJson(obj);
                    // Stored straight into the map rather than through addItemToList, so
                    // setChanged is not called during restore.
                    state.mSystemMap.get(item.getType()).put(item.getId(), item);
                }
            }
            modules = jsonObj.get(DEVICES_KEY).getAsJsonArray();
            for(int i = 0; i < modules.size(); i++)
            {
                final Module m = context.deserialize(modules.get(i), Module.class);
                // A saved module with id 0 replaces the one the constructor seeded.
                state.mModulesMap.put(m.getId(), m);
            }
            wrlsFaults = jsonObj.get(WIRELESS_FAULTS).getAsJsonArray();
            for(int i = 0; i < wrlsFaults.size(); i++)
            {
                final WirelessDevice.Fault fault = context.deserialize(wrlsFaults.get(i), WirelessDevice.Fault.class);
                // Keyed by the fault's own id, the same key the update methods use.
                state.wirelessFaults.put(fault.getId(), fault);
            }
            if(jsonObj.has(USERS_KEY))
            {
                JsonArray users = jsonObj.get(USERS_KEY).getAsJsonArray();
                for(JsonElement jsonElement : users)
                    state.addUser(context.deserialize(jsonElement, User.class));
            }
            if(jsonObj.has(PCN))
                state.isPcn = jsonObj.get(PCN).getAsBoolean();
            if(jsonObj.has(CAMERAS))
                state.videoMonitoringAvailable = jsonObj.get(CAMERAS).getAsBoolean();
            if(jsonObj.has(NEW_PROTOCOL))
                state.isNewZonesProtocol = jsonObj.get(NEW_PROTOCOL).getAsBoolean();
            return state;
        }
    }
}

/*
 * Keeps a group of zones drawn from the parent system state and derives the group's own state from
 * theirs. addZone registers the group as a state listener on each zone, so each zone change runs
 * onStateChanged and then updateState, which writes the result through super.setState. The public
 * setState refuses outside changes. The zone map and the ASC flag are shared state, and
 * getSubtitle reads the flag. JSON holds only zone ids, so zones must already exist in the system
 * state when deserializeFromJson re-adds them.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.utils.CollectionUtils;

public class Group extends SystemItem implements SystemItem.OnStateChangedListener {

    /**
     * Keyed by zone id; the TreeMap keeps iteration, serialization and getZoneIds in ascending id
     * order.
     */
    private final Map<Integer, Zone> mZones;
    /**
     * True only when the last update found every zone in an ASC-confirmed armed state; updateState
     * clears it before recomputing.
     */
    private boolean isAscConfirmed;

    private Group(String name, StateEnum state, SystemState parentSystem) {
        super(name, state, SystemItemType.GROUP, parentSystem);
        mZones = new TreeMap<>();
    }

    public static Group createInstance(String name, StateEnum state, SystemState parentSystem) {
        return new Group(name, state, parentSystem);
    }

    public static Group createInstance(String name, SystemState parentSystem) {
        return createInstance(name, StateEnum.GROUP_UNKNOWN, parentSystem);
    }

    @Override
    public boolean setState(StateEnum state) {
        // Always rejects the change, because the group's state is only derived inside updateState.
        return false;
    }

    /**
     * Returns true once the scan has seen an entrance-door zone and an I-am-home-capable zone
     * (possibly the same zone) in a group of more than one zone. A single zone alone always gives
     * false.
     */
    public boolean supportsIamHome() {
        boolean isLobbyZone = false;
        boolean isIAmHomeSupported = false;
        for (Zone z : mZones.values()) {
            if (z.getZoneType() == Zone.Type.ENTRANCE_DOOR) {
                isLobbyZone = true;
            }
            if (z.isSupportsIAmHome()) {
                isIAmHomeSupported = true;
            }
            if (isLobbyZone && isIAmHomeSupported && mZones.size() > 1) {
                return true;
            }
        }
        return false;
    }

    private void updateState() {
        isAscConfirmed = false;

        if (mZones.size() == 0) {
            super.setState(StateEnum.GROUP_UNKNOWN);
            return;
        }

        int armed = 0, disabled = 0, fault = 0;
        boolean tampering = false;

        for (SystemItem child : mZones.values()) {
            State s = child.getState();
            // A non-tamper alarm, other than the V2 disarmed-alarm state, sets GROUP_ALARM at once
            // and returns without calling setFault. A tamper alarm is only noted, and that zone
            // counts as neither armed nor disabled.
            if (s.isAlarmed() && s != StateEnum.ZONE_V2_DISARMED_ALARM) {
                if (s.getStateCode() == StateEnum.ZONE_ALARM_TAMPER.code) {
                    tampering = true;
                } else {
                    super.setState(StateEnum.GROUP_ALARM);
                    return;
                }
            } else if (s.isArmed()) {
                armed++;
            } else if (s == StateEnum.ZONE_DISABLED) {
                disabled++;
            }

            if (child.getFault() > 0) {
                fault++;
            }
        }

        // Tamper turns into a group alarm only when at least one zone is armed. With no zone
        // armed, the tamper falls through to the disarm branches.
        if (armed > 0 && tampering) {
            super.setState(StateEnum.GROUP_ALARM);
            return;
        }

        if (armed == mZones.size()) {
            super.setState(StateEnum.GROUP_ARMED);
            isAscConfirmed = !mZones.isEmpty();
            for (Zone zone : mZones.values()) {
                if (zone.getState() != StateEnum.ZONE_ARMED_CONFIRMED_ASC &&
                        zone.getState() != StateEnum.ZONE_V2_ARMED_CONFIRMED_ASC) {
                    isAscConfirmed = false;
                    break;
                }
            }
        } else if (armed < mZones.size() && armed > 0) {
            // Example: three zones, two armed, and one in a disarmed-normal state that is
            // I-am-home. Size minus armed is 1 and disq is 1, so the group becomes
            // GROUP_I_AM_HOME. If that third zone is not I-am-home, disq stays 0 and the group is
            // PARTLY.
            if (supportsIamHome()) {
                // counts disarmed "I am home" zones; an armed-capable "I am home" zone that is not disarmed disqualifies
                int disq = 0;
                for (Zone z : mZones.values()) {
                    if (z.getState() != StateEnum.ZONE_DISARMED_NORM && z.getState() != StateEnum.ZONE_V2_DISARMED_NORM) {
                        if (isZoneIAmHome(z)) {
                            disq = 0;
                            break;
                        }
                    } else if (isZoneIAmHome(z)) {
                        disq++;
                    }
                }

                if (mZones.size() - armed == disq) {
                    super.setState(StateEnum.GROUP_I_AM_HOME);
                } else {
                    super.setState(StateEnum.GROUP_PARTLY);
                }
            } else {
                super.setState(StateEnum.GROUP_PARTLY);
            }
        } else if (disabled == mZones.size()) {
            super.setState(StateEnum.GROUP_DISABLED);
        } else if (armed == 0) {
            super.setState(StateEnum.GROUP_DISARM);
        } else {
            super.setState(StateEnum.GROUP_UNKNOWN);
        }

        // Only the non-alarm paths reach this line; the group's fault is 1 when any zone reports a
        // positive fault.
        setFault(fault > 0 ? 1 : 0);
    }

    /**
     * With no device, or a version below 380, LOBBY-type zones also count as I-am-home; otherwise
     * only the zone's own flag decides.
     */
    public static boolean isZoneIAmHome(Zone z) {
        Device device = DataManager.INSTANCE.getDevice();
        if (device == null || device.getVersionAsInt() < 380) {
            return z.isSupportsIAmHome() || z.getZoneType() == Zone.Type.LOBBY;
        } else {
            return z.isSupportsIAmHome();
        }
    }

    /**
     * Does not recompute the group state; callers such as deserializeFromJson trigger
     * onStateChanged afterwards.
     */
    public void addZone(int id) {
        // An id that the system state does not know is silently skipped.
        SystemItem obj = getSystemState().getSystemItem(SystemItemType.ZONE, id);
        if (obj != null) {
            Zone z = (Zone) obj;
            Zone old = mZones.put(id, z);
            // Re-adding an id replaces the entry, so the group stops listening to the previous
            // zone object before it listens to the new one.
            if (old != null) {
                old.removeOnStateChangedListener(this);
            }
            z.addOnStateChangedListener(this);
        }
    }

    public Set<Integer> getZoneIds() {
        // Returns a sorted copy, so changing it does not alter the group's membership.
        return new TreeSet<>(mZones.keySet());
    }

    public Collection<Integer> getZoneIds(CollectionUtils.Predicate<Zone> pred, Collection<Integer> target) {
        // Adds the ids of matching zones to the caller's collection and returns that same
        // collection.
        iterateZones(pred, (zone) -> target.add(zone.getId()));
        return target;
    }

    public void iterateZones(CollectionUtils.Predicate<Zone> pred, CollectionUtils.Action<Zone> act) {
        CollectionUtils.doIfFound(mZones.values(), pred, act);
    }

    @Override
    public int getStateIcon() {
        return getState().getIcon();
    }

    @Override
    public String getSubtitle(Context ctx) {
        final String sub = super.getSubtitle(ctx);
        // Appends the R.string.pcn text in parentheses only while isAscConfirmed holds.
        return isAscConfirmed ? (sub + "(" + ctx.getString(R.string.pcn) + ")") : sub;
    }

    @Override
    public int getStateColor() {
        return getState().getColor();
    }

    @Override
    public void onStateChanged(StateEnum state) {
        // The state argument is ignored and every zone is re-read, which is why
        // deserializeFromJson can pass null.
        updateState();
    }

    public boolean isContainsZone(int id) {
        return mZones.containsKey(id);
    }

    @Override
    public JsonObject serializeToJson() {
        JsonObject obj = super.serializeToJson();
        JsonArray array = new JsonArray();

        iterateZones((i) -> true, (i) -> {
            array.add(i.getId());
        });

        obj.add("zones", array);
        return obj;
    }

    @Override
    public void deserializeFromJson(JsonObject obj) {
        super.deserializeFromJson(obj);
        // The zones member must be present; if it is missing, array is null and size() throws.
        JsonArray array = obj.getAsJsonArray("zones");
        for (int i = 0, C = array.size(); i < C; i++) {
            addZone(array.get(i).getAsInt());
        }
        // Recomputes the state once, after all zones are attached.
        onStateChanged(null);
    }
}

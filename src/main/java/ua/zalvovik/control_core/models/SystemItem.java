/*
 * Base for every controllable item: title, type, id, current StateEnum, fault value, an
 * in-progress command flag and state-change listeners. createInstance picks the subclass from the
 * type and uses DataManager's current state when none is given. setState stores a state only when
 * it differs, then notifies the listeners. The JSON methods round-trip id and state code; the
 * title is written but not read back. The owning SystemState is transient, so it is null on an
 * item restored by Java deserialization.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;

public abstract class SystemItem implements ListItem, Serializable {
    /**
     * setState sets FAULT whenever the state becomes ZONE_ALARM_NORM.
     */
    public static final int NO_FAULT = 0;
    public static final int FAULT = -1;

    private final String mTitle;
    private final SystemItemType mType;
    private int mId;
    /**
     * Not written by Java serialization; a deserialized item holds null here.
     */
    private final transient SystemState mSystemState;
    private StateEnum mState;
    private int mFault;

    private boolean isInProgress;
    /**
     * Boxed so it can be null: always null while no command is in progress, otherwise whatever
     * setInProgress was given.
     */
    private Boolean isPendingOn;

    /**
     * Created on the first add; null means no listener was ever added.
     */
    private Set<OnStateChangedListener> mListeners;

    public SystemItem(String title, StateEnum state, SystemItemType type, SystemState systemState) {
        mTitle = title;
        mState = state;
        mType = type;
        mSystemState = systemState;
        mFault = NO_FAULT;
    }

    /**
     * A null systemState is replaced by DataManager.INSTANCE.getState(); if that is also null, an
     * IllegalArgumentException is thrown. All five types have a case, and a null type throws
     * NullPointerException at the switch. The new item keeps id 0 until setId.
     */
    public static SystemItem createInstance(String title, SystemItemType type, SystemState systemState) {
        if (systemState == null) {
            systemState = DataManager.INSTANCE.getState();
        }
        if (systemState == null) {
            throw new IllegalArgumentException("State can't be null here!");
        }

        switch (type) {
            case GROUP:
                return Group.createInstance(title, systemState);
            case ZONE:
                return Zone.createInstance(title, systemState);
            case OUT:
                return Out.createInstance(title, systemState);
            case RELAY:
                return Relay.createInstance(title, systemState);
            case SCENARIOS:
                return Scenario.createInstance(title, systemState);
            default:
                throw new IllegalArgumentException(type + " is not allowed. Only GROUP, OUT, RELAY, ZONE");
        }

    }

    /**
     * Always defers to DataManager's current state.
     */
    public static SystemItem createInstance(String title, SystemItemType type) {
        return createInstance(title, type, null);
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    @Override
    public String getTitle(Context context) {
        // An empty title falls back to the localized type name plus the id; a zone with id 3 gets
        // the zone string followed by " 3". A null title throws NullPointerException here.
        if(mTitle.isEmpty()){
            return getType().getDefaultTitle(context, getId());
        }
        return mTitle;
    }

    @Override
    public String getSubtitle(Context context) {
        return context.getString(mState.getText());
    }

    public StateEnum getState() {
        return mState;
    }

    /**
     * Setting the same state is silent and returns false. Entering ZONE_ALARM_NORM sets the fault
     * to FAULT before listeners run, so they see it. Leaving that state does not reset the fault.
     */
    public boolean setState(StateEnum state) {
        if (mState != state) {
            mState = state;
            if (getState() == StateEnum.ZONE_ALARM_NORM) {
                mFault = FAULT;
            }
            notifyStateChanged(state);
            return true;
        }
        return false;
    }

    public int getStateIcon() {
        return mState.getIcon();
    }

    public int getStateColor() {
        return mState.getColor();
    }

    public SystemItemType getType() {
        return mType;
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    /**
     * Clearing progress always sets the pending value to null, whatever is passed, so getPendingOn
     * is null whenever isInProgress is false.
     */
    public void setInProgress(boolean inProgress, Boolean pendingOn) {
        isInProgress = inProgress;
        isPendingOn = !inProgress ? null : pendingOn;
    }

    public Boolean getPendingOn() {
        return isPendingOn;
    }

    public int getFault() {
        return mFault;
    }

    /**
     * Returns true only on change. Out overrides this method and keeps the fault in its state
     * instead.
     */
    public boolean setFault(int fault) {
        if (mFault != fault) {
            mFault = fault;
            return true;
        }
        return false;
    }

    /**
     * Fault, type and progress flags are not written.
     */
    public JsonObject serializeToJson() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", mId);
        jsonObject.addProperty("name", mTitle);
        jsonObject.addProperty("state", mState.getStateCode());
        return jsonObject;
    }

    /**
     * Assigns mState directly, so listeners are not notified and the fault is untouched. An
     * unknown code becomes GROUP_UNKNOWN, and a missing key makes getAsInt throw
     * NullPointerException.
     */
    public void deserializeFromJson(JsonObject json) {
        mId = json.get("id").getAsInt();
        mState = StateEnum.getStateByCode(json.get("state").getAsInt());
    }

    public void addOnStateChangedListener(OnStateChangedListener listener) {
        if (mListeners == null) {
            mListeners = new HashSet<>();
        }
        // A set: adding the same listener twice keeps one entry, as decided by the listener's
        // equals.
        mListeners.add(listener);
    }

    public void removeOnStateChangedListener(OnStateChangedListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Iterates the live set, so adding or removing listeners from inside a callback throws
     * ConcurrentModificationException.
     */
    public void notifyStateChanged(StateEnum state) {
        if (mListeners != null) {
            for (OnStateChangedListener listener : mListeners) {
                listener.onStateChanged(state);
            }
        }
    }

    public int getListenersCount() {
        return mListeners != null ? mListeners.size() : 0;
    }

    public SystemState getSystemState() {
        return mSystemState;
    }

    /**
     * Compares id, title, type, state and the progress flags, but not fault, listeners or system
     * state. The getClass check keeps items of different subclasses unequal even when those fields
     * match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SystemItem that = (SystemItem) o;

        if (mId != that.mId) return false;
        if (isInProgress != that.isInProgress) return false;
        if (!mTitle.equals(that.mTitle)) return false;
        if (mType != that.mType) return false;
        if (mState != that.mState) return false;
        return Objects.equals(isPendingOn, that.isPendingOn);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals. Because state and progress affect the hash, an item
        // must not change them while it sits in a hash-based collection.
        int result = mTitle.hashCode();
        result = 31 * result + mType.hashCode();
        result = 31 * result + mId;
        result = 31 * result + mState.hashCode();
        result = 31 * result + (isInProgress ? 1 : 0);
        result = 31 * result + (isPendingOn != null ? isPendingOn.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[" + mId + ". " + mTitle + ", type=" + mType + "]";
    }

    public interface OnStateChangedListener {

        void onStateChanged(StateEnum state);
    }

    /**
     * Each type holds a tag name, a default-name resource, an empty-list resource and its
     * subclass. The SCENARIOS tag is "scenaries" as written.
     */
    public enum SystemItemType {
        ZONE("zones", R.string.zone, R.string.no_zones, Zone.class),
        GROUP("groups", R.string.group, R.string.no_groups, Group.class),
        OUT("outs", R.string.out, R.string.no_outs, Out.class),
        RELAY("relays", R.string.relay, R.string.no_relays, Relay.class),
        SCENARIOS("scenaries", R.string.scenario, R.string.no_scenaries, Scenario.class),;

        public final String tagName;
        public final int defaultName;
        public final int defaultEmptyName;
        public final Class<? extends SystemItem> clazz;

        SystemItemType(String tagName, int defaultName, int defaultEmptyName, Class<? extends SystemItem> clazz) {
            this.tagName = tagName;
            this.defaultName = defaultName;
            this.defaultEmptyName = defaultEmptyName;
            this.clazz = clazz;
        }

        /**
         * Joins the localized name, a space and the id.
         */
        public String getDefaultTitle(Context context, int id) {
            return context.getString(defaultName) + " " + id;
        }
    }
}

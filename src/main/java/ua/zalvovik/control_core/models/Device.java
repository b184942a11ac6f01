/*
 * Models one remote security panel shown in the app's device list. It is built either from a
 * server JSON payload read with org.json, or restored through the nested Gson Serializer, whose
 * keys match the SerializedName fields rather than the server's short keys. It holds display data,
 * guard status and fault flags, and a final SystemState that later snapshots are merged into. It
 * also holds runtime-only data that the Serializer never writes: the online flag, session id,
 * password-changed flag and online listeners. The modelType code picks the icon, the maximum
 * access code length and wireless temporary deletion support.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;
import android.provider.BaseColumns;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.StateTask;

public class Device implements ListItem, BaseColumns, Serializable {

    /**
     * Used by both constructors and when a server "settings" object lacks "oa"; the unit is not
     * fixed by this class.
     */
    private static final transient int DEFAULT_OFFLINE_TIMEOUT = 7;
    /**
     * Returned by getMaxAccessCodeLength only when modelType equals NOVA_8_PLUS_ID; every other
     * model gets NOVA_DEFAULT_MAX_LENGTH.
     */
    public static final transient int NOVA_8_PLUS_CODE_MAX_LENGTH = 5;

    /**
     * Model type codes matched against modelType, which the server constructor reads from
     * "info.ver.ppc". Each _I code shares its icon group with the plain code of the same size.
     */
    public static final transient int NOVA_8_PLUS_ID = 142;
    public static final transient int NOVA_8_ID = 158;
    public static final transient int NOVA_XS_ID = 192;
    public static final transient int NOVA_S_ID = 193;
    public static final transient int NOVA_M_ID = 194;
    public static final transient int NOVA_L_ID = 195;
    public static final transient int NOVA_XS_ID_I = 197;
    public static final transient int NOVA_S_ID_I = 198;
    public static final transient int NOVA_M_ID_I = 199;
    public static final transient int NOVA_L_ID_I = 200;
    public static final transient int NOVA_S_LTE_ID = 236;
    public static final transient int NOVA_M_LTE_ID = 237;
    public static final transient int NOVA_L_LTE_ID = 238;
    public static final transient int NOVA_X_ID = 221;

    public static final transient int NOVA_DEFAULT_MAX_LENGTH = 12;

    /**
     * Built as "hw.sw.rev" by the server constructor; stays null if the payload has no "info.ver"
     * object.
     */
    @SerializedName("version")
    private String version = null;
    @SerializedName("title")
    private String title;
    @SerializedName("model")
    private String model;

    /**
     * Null after the id constructor, but becomes "" rather than null when a server "settings"
     * object lacks "oaddr".
     */
    @Nullable
    @SerializedName("address")
    private String address;
    @SerializedName("model_type")
    private int modelType;

    @SerializedName("gen")
    private int gen;

    @SerializedName("id")
    private int id;
    @SerializedName("hasFaults")
    private boolean hasFaults;

    /**
     * Not written by Serializer and not part of equals, so it is lost on a Gson round trip.
     */
    private transient boolean isPasswordChanged;

    @Nullable
    @SerializedName("status")
    private DeviceStatus status;


    @SerializedName("offline_timeout")
    private int offlineTimeout;

    @SerializedName("added_date")
    private long addedDate;

    @SerializedName("last_connected")
    private long lastConnected;

    @SerializedName("enter_pass")
    private boolean enterPassAlways;

    /**
     * Created once per device with its id and never replaced; both updateState overloads feed into
     * this same instance.
     */
    @SerializedName("state")
    private final SystemState state;
    @Nullable
    @SerializedName("notes")
    private String notes;
    @SerializedName("banned")
    private boolean isBanned;

    /**
     * The JSON constructor assigns this directly, so no listener fires. Afterwards it should
     * change only through setOnline.
     */
    private transient boolean isOnline;

    private transient String mSessionId;

    /**
     * HashSet, so adding the same listener twice registers it once, and the order of notification
     * is unspecified.
     */
    private final transient Set<OnlineListener> mListeners;

    /**
     * Title, model and notes start as "" because getTitle, equals and hashCode call methods on
     * title and model directly.
     */
    public Device(int id) {
        this.id = id;
        title = "";
        model = "";
        notes = "";

        status = DeviceStatus.UNKNOWN_STATE;

        mListeners = new HashSet<>();
        state = new SystemState(id);
        isBanned = false;
        hasFaults = false;
        offlineTimeout = DEFAULT_OFFLINE_TIMEOUT;
    }

    /**
     * A missing "did" yields id 0. "online" and "banned" count as true only when equal to 1. A
     * "status" array is read as [code, faultFlag], so [2,1] gives GUARD_ON with hasFaults true.
     */
    public Device(JSONObject object) {
        this(
                (int) object.optLong("did")
        );

        isOnline = object.optInt("online", 0) == 1;
        isBanned = object.optInt("banned", 0) == 1;
        lastConnected = object.optLong("last", 0);

        JSONArray array = object.optJSONArray("status");
        if (array != null) {
            status = DeviceStatus.byCode(array.optInt(0));
            hasFaults = array.optInt(1) == 1;
        }

        String dateAddedString = object.optString("c");
        // optString returns "" for a missing key, so the parse is skipped and addedDate stays 0. A
        // parse failure is printed and likewise leaves 0.
        if (!dateAddedString.isEmpty()) {
            // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps parsing
            // local to this constructor.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            try {
                Date date = format.parse(dateAddedString);
                addedDate = date.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject settings = object.optJSONObject("settings");
        if (settings != null) {
            offlineTimeout = settings.optInt("oa", DEFAULT_OFFLINE_TIMEOUT);
            // optString gives "" for absent keys, so an absent "on" keeps getTitle falling back to
            // the model-and-id form.
            title = settings.optString("on");
            address = settings.optString("oaddr");
            notes = settings.optString("note");
        }

        JSONObject info = object.optJSONObject("info");
        if (info != null) {
            JSONObject ver = info.optJSONObject("ver");
            if (ver != null) {
                modelType = ver.optInt("ppc");
                model = ver.optString("name");
                gen = ver.optInt("gen");

                // Missing parts read as 0; for example hw 2, sw 1 and rev 5 give "2.1.5", and an
                // empty "ver" object gives "0.0.0".
                version = ver.optInt("hw") + "." + ver.optInt("sw") + "." + ver.optInt("rev");
            }
        }

        //always enter pass
        enterPassAlways = true;
        // Password entry stays required unless "props.entrance.ev" exists and differs from 1; a
        // missing "ev" also counts as 1.
        JSONObject props = object.optJSONObject("props");
        if (props != null) {
            JSONObject userAccess = props.optJSONObject("entrance");
            if (userAccess != null) {
                enterPassAlways = userAccess.optInt("ev", 1) == 1;
            }
        }
    }

    public interface OnlineListener {
        void onStateChanged(boolean online);
    }

    /**
     * Resolves filesDir/images/devicesV2/<userImeiOrId>_<deviceId>.jpg. The directories are
     * created as a side effect, but the image file itself is not.
     */
    public static File getPhoto(Context context, String userImeiOrId, String deviceId) {
        File photoDir = new File(context.getFilesDir(), "images");
        photoDir = new File(photoDir.getPath(), "devicesV2");
        if (!photoDir.exists()) {
            photoDir.mkdirs();
        }

        return new File(photoDir, userImeiOrId + "_" + deviceId + ".jpg");
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * An empty title falls back to model and id, for example model "NOVA M" with id 57 gives "NOVA
     * M #57".
     */
    @Nullable
    @Override
    public String getTitle(Context c) {
        if (title.isEmpty()) {
            return model + " #" + id;
        } else {
            return title;
        }
    }

    @Nullable
    @Override
    public String getSubtitle(Context c) {
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getModelType() {
        return modelType;
    }

    public void setModelType(int modelType) {
        this.modelType = modelType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(@Nullable String address) {
        this.address = address;
    }

    public int getGen() {
        return gen;
    }

    public boolean isEnterPassAlways() {
        return enterPassAlways;
    }

    public void setEnterPassAlways(boolean enterPassAlways) {
        this.enterPassAlways = enterPassAlways;
    }

    @Override
    public String toString() {
        // The separator and the parenthesis each add a space, so id 57 with address "x" prints "57
        // (x)". A null address prints "57 ".
        return String.valueOf(getId()) + " " + (getAddress() != null ? (" (" + getAddress() + ")") : "");
    }

    /**
     * Four localized "label: value" lines. A null version or notes is appended as the text "null".
     */
    public List<String> getAboutList(Context context) {
        List<String> infoList = new ArrayList<>();
        infoList.add(context.getString(R.string.object) + ": " + getTitle(context));
        infoList.add(context.getString(R.string.model) + ": " + getModel());
        infoList.add(context.getString(R.string.firmware_version) + ": " + getVersion());
        infoList.add(context.getString(R.string.object_additionally) + ": " + getNotes());
        return infoList;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public void setBanned(boolean banned) {
        isBanned = banned;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Drops the dots and parses the rest, so "2.1.5" becomes 215 and "1.10.0" becomes 1100. Any
     * non-numeric remainder gives -1.
     */
    public int getVersionAsInt() {
        try {
            return Integer.parseInt(version.replaceAll("\\.", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * lastConnected of 0, the default when "last" is absent, yields the epoch date.
     */
    public Date getLastConnected() {
        return new Date(lastConnected);
    }

    public int getOfflineTimeout() {
        return offlineTimeout;
    }

    public void setOfflineTimeout(int offlineTimeout) {
        this.offlineTimeout = offlineTimeout;
    }

    public Date getAddedDate() {
        return new Date(addedDate);
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Listeners are called only on a real transition, so repeating the same value is silent.
     */
    public void setOnline(boolean online) {
        if (isOnline != online) {
            isOnline = online;
            for (OnlineListener listener : mListeners) {
                listener.onStateChanged(online);
            }
        }
    }

    @Nullable
    public DeviceStatus getStatus() {
        return status;
    }

    /**
     * An unmatched code leaves the current status unchanged, unlike DeviceStatus.byCode, which
     * falls back to UNKNOWN_STATE.
     */
    public void setStatus(int status) {
        for (DeviceStatus deviceStatus : DeviceStatus.values()) {
            if (deviceStatus.code == status) {
                this.status = deviceStatus;
                break;
            }
        }
    }

    @Nullable
    public String getNotes() {
        return notes;
    }

    public void setNotes(@Nullable String notes) {
        this.notes = notes;
    }

    public void addOnlineStatusListener(OnlineListener listener) {
        mListeners.add(listener);
    }

    public void removeOnlineStatusListener(OnlineListener listener) {
        mListeners.remove(listener);
    }

    public SystemState getState() {
        return state;
    }

    public int getMaxAccessCodeLength() {
        return modelType == NOVA_8_PLUS_ID ? NOVA_8_PLUS_CODE_MAX_LENGTH : NOVA_DEFAULT_MAX_LENGTH;
    }


    public boolean isPasswordChanged() {
        return isPasswordChanged;
    }

    public void setPasswordChanged(boolean passwordChanged) {
        isPasswordChanged = passwordChanged;
    }

    public boolean hasFaults() {
        return hasFaults;
    }

    /**
     * Each call builds and executes a new StateTask for this device, and the given listener
     * receives the task's callbacks.
     */
    public void updateState(Context context, AbstractSocketTask.TaskListener<AbstractSocketTask<Void>> listener) {
        StateTask task = new StateTask(context, this);
        task.setListener(listener)
                .execute();
    }

    /**
     * Delegates to the owned SystemState, so callers holding getState() see the merged values.
     */
    public void updateState(@Nullable SystemState state) {
        this.state.updateState(state);
    }

    /**
     * False only for NOVA_X_ID; every other model type, including unknown ones, reports support.
     */
    public boolean supportWirelessTempDeletion() {
        return modelType != NOVA_X_ID;
    }

    /**
     * The code is the numeric status sent by the server and stored by Serializer. colorId and
     * stringId are resources for display, and the SerializedName values repeat each code.
     */
    public enum DeviceStatus {

        @SerializedName("0") UNKNOWN_STATE(R.color.gray_bluish, 0, R.string.security_unknown),
        @SerializedName("1") GUARD_OFF(R.color.gray_bluish, 1, R.string.security_off),
        @SerializedName("2") GUARD_ON(R.color.green_light, 2, R.string.security_fully),
        @SerializedName("3") PARTIALLY_GUARDED(R.color.green_partly, 3, R.string.security_partly),
        @SerializedName("4") ALARM_ON(R.color.red_alarm, 4, R.string.security_alert);

        public final int colorId;
        public final int code;
        public final int stringId;

        DeviceStatus(int colorId, int code, int stringId) {
            this.colorId = colorId;
            this.code = code;
            this.stringId = stringId;
        }

        /**
         * Linear lookup over the five values; any other code, such as 7, maps to UNKNOWN_STATE.
         */
        public static DeviceStatus byCode(int code) {
            for (DeviceStatus status : DeviceStatus.values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return UNKNOWN_STATE;
        }
    }


    /**
     * Unlisted model types, including NOVA_8_ID and NOVA_8_PLUS_ID, get the same default icon
     * whatever the black flag is.
     */
    public int getIcon(boolean black) {
        switch (modelType) {
            case NOVA_XS_ID:
            case NOVA_S_ID:
            case NOVA_XS_ID_I:
            case NOVA_S_ID_I:
            case NOVA_S_LTE_ID:
                return black ? R.drawable.ic_nova_xs_s_black : R.drawable.ic_nova_xs_s;
            case NOVA_M_LTE_ID:
            case NOVA_L_LTE_ID:
            case NOVA_M_ID:
            case NOVA_L_ID:
            case NOVA_M_ID_I:
            case NOVA_L_ID_I:
                return black ? R.drawable.ic_nova_m_l_black : R.drawable.ic_nova_m_l;
            case NOVA_X_ID:
                return black ? R.drawable.ic_nova_x_black : R.drawable.ic_nova_x;
            default:
                return R.drawable.ic_nova_4_8_16;
        }
    }

    /**
     * Reads and writes the same keys. Only version, notes and address are read with optString and
     * may be absent or null; every other key is read with get() and must be present. Transient
     * data is neither written nor restored.
     */
    public static class Serializer implements JsonDeserializer<Device>, JsonSerializer<Device> {
        @Nullable
        private static String optString(JsonObject object, String key) {
            // Returns null both for a missing key and for an explicit JSON null, which is how
            // serialize stores a null string.
            JsonElement element = object.get(key);
            return element == null || element.isJsonNull() ? null : element.getAsString();
        }

        @Nullable
        @Override
        public Device deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject deviceJson = json.getAsJsonObject();
            if (!deviceJson.has("id")) {
                throw new JsonParseException("No id for device!");
            }
            int id = deviceJson.get("id").getAsInt();
            Device device = new Device(id);
            // The nested state is deserialized by the context and merged into the SystemState the
            // constructor already created.
            device.updateState((SystemState) context.deserialize(deviceJson.get("state"), SystemState.class));
            device.version = optString(deviceJson, "version");
            device.title = deviceJson.get("title").getAsString();
            device.gen = deviceJson.get("gen").getAsInt();
            device.model = deviceJson.get("model").getAsString();
            device.notes = optString(deviceJson, "notes");
            device.address = optString(deviceJson, "address");
            device.offlineTimeout = deviceJson.get("offline_timeout").getAsInt();
            device.modelType = deviceJson.get("model_type").getAsInt();
            device.lastConnected = deviceJson.get("last_connected").getAsLong();
            device.addedDate = deviceJson.get("added_date").getAsLong();
            // Status travels as its integer code, so an unknown code is read back as
            // UNKNOWN_STATE.
            device.status = DeviceStatus.byCode(deviceJson.get("status").getAsInt());
            device.hasFaults = deviceJson.get("hasFaults").getAsBoolean();
            device.isBanned = deviceJson.get("banned").getAsBoolean();
            device.enterPassAlways = deviceJson.get("enter_pass").getAsBoolean();
            return device;
        }

        @Override
        public JsonElement serialize(Device src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            object.addProperty("id", src.id);
            object.add("state", context.serialize(src.getState(), SystemState.class));
            // addProperty stores a null string as JSON null, which optString reads back as null,
            // so nullable fields keep their value on a round trip.
            object.addProperty("version", src.version);
            object.addProperty("title", src.title);
            object.addProperty("gen", src.gen);
            object.addProperty("model", src.model);
            object.addProperty("notes", src.notes);
            object.addProperty("address", src.address);
            object.addProperty("offline_timeout", src.offlineTimeout);
            object.addProperty("model_type", src.modelType);
            object.addProperty("last_connected", src.lastConnected);
            object.addProperty("added_date", src.addedDate);
            object.addProperty("status", src.status.code);
            object.addProperty("hasFaults", src.hasFaults);
            object.addProperty("banned", src.isBanned);
            object.addProperty("enter_pass", src.enterPassAlways);
            return object;
        }
    }

    /**
     * Identity covers id, modelType, the ban and fault flags, version, title, model, address,
     * status and notes. Online state, SystemState, dates, timeout, gen and enterPassAlways are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Device device = (Device) o;
        return modelType == device.modelType && id == device.id && isBanned == device.isBanned && hasFaults == device.hasFaults && Objects.equals(version, device.version) && title.equals(device.title) && model.equals(device.model) && Objects.equals(address, device.address) && Objects.equals(status, device.status) && Objects.equals(notes, device.notes);
    }

    /**
     * Combines the same fields as equals with the usual 31 multiplier, so equal devices share a
     * hash code.
     */
    @Override
    public int hashCode() {
        int result = version != null ? version.hashCode() : 0;
        result = 31 * result + title.hashCode();
        result = 31 * result + model.hashCode();
        result = 31 * result + modelType;
        result = 31 * result + id;
        result = 31 * result + (hasFaults ? 1 : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (isBanned ? 1 : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);
        return result;
    }

    /**
     * Runtime-only value, transient and not written by Serializer, so a restored device starts
     * with a null session id.
     */
    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String mSessionId) {
        this.mSessionId = mSessionId;
    }
}

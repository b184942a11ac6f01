/*
 * Holds one panel user parsed from the device's JSON: a type, a bit mask of rights and, for each
 * item type, a sorted set of ids of the items the user may control. The org.json constructor reads
 * server replies, and the Gson Serializer writes and reads the same keys for the device cache.
 * Both go through getAccessSet, which creates a type's set on first use. The access code, the
 * staged new code and the admin's user list are transient, and neither the Gson adapter nor
 * equals/hashCode looks at them.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import ua.zalvovik.control_core.R;

/**
 * A user of an alarm panel: the current user of the opened device ({@code getdevcfg} &rarr; {@code data.user})
 * or an entry of the user names map ({@code data.unames}).
 * <p>
 * Server shape of {@code data.user} (the same keys as an entry of {@code getdevuserslst}):
 * {@code {"userid":1, "name":"...", "usertype":2, "userrights":3, "zones":[..], "groups":[..], "outs":[..],
 * "relays":[..], "scenaries":[..]}}.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /* usertype values */
    public static final int TYPE_USER = 1;
    public static final int TYPE_ADMIN = 2;
    public static final int TYPE_INSTALLER = 3;
    /** installer with admin rights */
    public static final int TYPE_SUPER_USER = 4;

    /* userrights bits */
    public static final int RIGHT_ARM = 1;
    /**
     * Rights are OR-ed bits: a userrights value of 5 is RIGHT_ARM | RIGHT_BYPASS_ZONES, so
     * canArm() returns true and canDisarm() returns false.
     */
    public static final int RIGHT_DISARM = 1 << 1;
    public static final int RIGHT_BYPASS_ZONES = 1 << 2;
    public static final int RIGHT_BYPASS_FAULTS = 1 << 3;

    /**
     * These keys are shared by the org.json constructor and the Serializer, so cached JSON has the
     * same shape as a server reply.
     */
    static final String KEY_ID = "userid";
    static final String KEY_NAME = "name";
    static final String KEY_USER_TYPE = "usertype";
    static final String KEY_USER_RIGHTS = "userrights";

    private int id;
    private String name;
    /**
     * These defaults apply when a reply or cache entry omits usertype or userrights: a plain user
     * with rights 3, meaning arm and disarm.
     */
    private int userType = TYPE_USER;
    private int userRights = RIGHT_ARM | RIGHT_DISARM;
    /**
     * One TreeSet per item type, keyed by the enum; a type is absent until a reply or cache entry
     * lists an array for it.
     */
    private final EnumMap<SystemItem.SystemItemType, TreeSet<Integer>> accesses = new EnumMap<>(SystemItem.SystemItemType.class);

    /** access code entered for the device; kept in memory only */
    private transient String password;
    /**
     * A staged code, held apart from password until confirmNewPassword() swaps it in.
     */
    private transient String newPassword;
    /** all users of the device, as seen by an admin; kept in memory only */
    private transient List<UserForAdmin> users;

    public User(String name) {
        this.name = name;
    }

    /**
     * Missing fields fall back to defaults; optString gives an empty name, which getTitle replaces
     * with a numbered label.
     */
    public User(JSONObject json) {
        this(json.optString(KEY_NAME));
        // Prefers userid, then id, then 0; for example, {"id":7} yields 7.
        id = json.optInt(KEY_ID, json.optInt("id", 0));
        userType = json.optInt(KEY_USER_TYPE, TYPE_USER);
        userRights = json.optInt(KEY_USER_RIGHTS, RIGHT_ARM | RIGHT_DISARM);
        // Each item type reads its own array by tagName. Non-integer entries become 0 through
        // optInt, and the TreeSet drops duplicates, so [3,1,3] is stored as {1,3}.
        for (SystemItem.SystemItemType type : SystemItem.SystemItemType.values()) {
            JSONArray array = json.optJSONArray(type.tagName);
            if (array != null) {
                TreeSet<Integer> set = getAccessSet(type);
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.optInt(i));
                }
            }
        }
    }

    /**
     * Exact checks on a raw usertype; the instance methods below also accept TYPE_SUPER_USER.
     */
    static boolean isAdmin(int userType) {
        return userType == TYPE_ADMIN;
    }

    static boolean isInstaller(int userType) {
        return userType == TYPE_INSTALLER;
    }

    static boolean isSuperUser(int userType) {
        return userType == TYPE_SUPER_USER;
    }

    /**
     * Creates and registers an empty set on first use, so both parsers add ids into the set held
     * by the map.
     */
    private TreeSet<Integer> getAccessSet(SystemItem.SystemItemType type) {
        TreeSet<Integer> set = accesses.get(type);
        if (set == null) {
            set = new TreeSet<>();
            accesses.put(type, set);
        }
        return set;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the user string resource, a space and the id: id 4 with an empty or null name
     * gives that label followed by 4.
     */
    @NonNull
    public String getTitle(Context context) {
        if (TextUtils.isEmpty(name)) {
            return context.getString(R.string.user) + " " + id;
        }
        return name;
    }

    /**
     * @return access code entered on this device, {@code null} if not entered yet
     */
    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stages a new access code; {@link #confirmNewPassword()} applies it, {@code null} discards it.
     */
    public void setNewPassword(@Nullable String newPassword) {
        this.newPassword = newPassword;
    }

    /**
     * Does nothing when no code is staged, so a null staged value never clears the current code.
     */
    public void confirmNewPassword() {
        if (newPassword != null) {
            password = newPassword;
            newPassword = null;
        }
    }

    public int getUserType() {
        return userType;
    }

    public int getUserRights() {
        return userRights;
    }

    /**
     * True for usertype 2 or 4; isInstaller is true for 3 or 4, so a super user passes both.
     */
    public boolean isAdmin() {
        return isAdmin(userType) || isSuperUser(userType);
    }

    public boolean isInstaller() {
        return isInstaller(userType) || isSuperUser(userType);
    }

    public boolean isAdminOrInstaller() {
        return isAdmin() || isInstaller();
    }

    /**
     * Tests single bits of userRights; with the default of 3, both canArm and canDisarm return
     * true.
     */
    public boolean canArm() {
        return (userRights & RIGHT_ARM) != 0;
    }

    public boolean canDisarm() {
        return (userRights & RIGHT_DISARM) != 0;
    }

    /**
     * @return ids of the items of the given type the user may control, never {@code null}
     */
    @NonNull
    public Set<Integer> getAccesses(SystemItem.SystemItemType type) {
        // Returns a read-only view, or an empty set for a type that was never listed.
        Set<Integer> set = accesses.get(type);
        return set != null ? Collections.unmodifiableSet(set) : Collections.emptySet();
    }

    /**
     * @return cached list of all device users (for an admin), never {@code null}
     */
    @NonNull
    public List<UserForAdmin> getUsers() {
        // Created lazily, which also covers a User restored by Java deserialization, where the
        // transient list is null.
        if (users == null) {
            users = new ArrayList<>();
        }
        return users;
    }

    public void setUsers(List<UserForAdmin> users) {
        // Copies the argument, so later changes to the caller's list don't reach this user; null
        // becomes an empty list.
        this.users = users != null ? new ArrayList<>(users) : new ArrayList<>();
    }

    /**
     * Compares only the server fields; the transient codes and user list are ignored, matching
     * hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        User user = (User) o;
        return id == user.id
                && userType == user.userType
                && userRights == user.userRights
                && Objects.equals(name, user.name)
                && accesses.equals(user.accesses);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, userType, userRights, accesses);
    }

    /**
     * Gson adapter for the device cache; writes the server shape (without the access code).
     */
    public static class Serializer implements JsonSerializer<User>, JsonDeserializer<User> {

        @Override
        public JsonElement serialize(User src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty(KEY_ID, src.id);
            // A null name is written as JSON null, which deserialize turns back into a null name.
            result.addProperty(KEY_NAME, src.name);
            result.addProperty(KEY_USER_TYPE, src.userType);
            result.addProperty(KEY_USER_RIGHTS, src.userRights);
            // Writes only the types present in the map, each as an ascending id array under its
            // tagName; the access code is never written.
            for (Map.Entry<SystemItem.SystemItemType, TreeSet<Integer>> entry : src.accesses.entrySet()) {
                JsonArray array = new JsonArray();
                for (Integer itemId : entry.getValue()) {
                    array.add(itemId);
                }
                result.add(entry.getKey().tagName, array);
            }
            return result;
        }

        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            JsonElement name = object.get(KEY_NAME);
            User user = new User(name == null || name.isJsonNull() ? null : name.getAsString());
            // Missing keys keep the field defaults; for example, an entry without usertype stays
            // TYPE_USER.
            if (object.has(KEY_ID)) user.id = object.get(KEY_ID).getAsInt();
            if (object.has(KEY_USER_TYPE)) user.userType = object.get(KEY_USER_TYPE).getAsInt();
            if (object.has(KEY_USER_RIGHTS)) user.userRights = object.get(KEY_USER_RIGHTS).getAsInt();
            for (SystemItem.SystemItemType type : SystemItem.SystemItemType.values()) {
                JsonElement element = object.get(type.tagName);
                // Non-array values under a tagName are skipped, so that type stays absent from the
                // map.
                if (element != null && element.isJsonArray()) {
                    TreeSet<Integer> set = user.getAccessSet(type);
                    for (JsonElement itemId : element.getAsJsonArray()) {
                        set.add(itemId.getAsInt());
                    }
                }
            }
            return user;
        }
    }
}

/*
 * Stores one user slot of a device for the admin screens and turns it into display text. Callers
 * fill it through the setters and the JSONArray-taking methods, which replace the literal text
 * "null" with an empty value. The formatting getters then combine the fields with string and array
 * resources and with the device and state held by DataManager.INSTANCE. Several getters return
 * null to tell the screen to hide that row, so callers must handle null.
 */
package ua.zalvovik.control_core.models;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.DataManager;

/**
 * A user slot of a device as seen by an admin ({@code getdevuserslst} &rarr; {@code data.{n}}):
 * {@code {"userid":2, "name":"...", "uid":15 (-1 = no cloud account), "email":"...", "registered":1, "banned":0,
 * "usertype":1, "accounttype":0, "userrights":3, "phone":"...", "fbid":"<firebase uid>", "zones":[..], "groups":[..],
 * "outs":[..], "relays":[..], "scenaries":[..], "smss":[..], "zonesall":[..], "dact":{"act":1,"id":1},
 * "restrict":{"state":1,"list":[..]}, "opts":[fastAction 0/1, controlCall 0/1]}}.
 * {@code usertype} and {@code userrights} use the codes of {@link User}.
 */
public class UserForAdmin implements Serializable {

    private static final long serialVersionUID = 1L;

    /* dact.act values */
    public static final int BASIC_ACTION_NONE = 0;
    /**
     * getBasicAction maps codes 1 to 4 to GROUP, SCENARIOS, OUT and RELAY; any other code,
     * BASIC_ACTION_NONE included, hides the row.
     */
    public static final int BASIC_ACTION_GROUP = 1;
    public static final int BASIC_ACTION_SCENARIO = 2;
    public static final int BASIC_ACTION_OUT = 3;
    public static final int BASIC_ACTION_RELAY = 4;

    private String name;
    private final int userId;
    /**
     * -1 means no linked cloud account; reset puts it back to -1.
     */
    private int uid = -1;
    /**
     * email and phone start as "" and their setters pass through clean, so neither is ever null.
     */
    private String email = "";
    private String phone = "";
    /**
     * Kept as null rather than empty when there is no account, so callers test it with a null
     * check.
     */
    private String fbId;
    private boolean registered;
    private boolean banned;
    private int userType = User.TYPE_USER;
    private int accountType;
    private int userRights = User.RIGHT_ARM;
    /**
     * A type with no entry means no list was received; getItems then returns a new empty list
     * instead of null.
     */
    private final EnumMap<SystemItem.SystemItemType, ArrayList<Integer>> items = new EnumMap<>(SystemItem.SystemItemType.class);
    private final ArrayList<String> sms = new ArrayList<>();
    private final ArrayList<Integer> zonesAll = new ArrayList<>();
    private int basicAction = BASIC_ACTION_NONE;
    private int basicActionId;
    /**
     * null means access is not limited; a non-null but empty array means limits are on with no
     * listed values.
     */
    private int[] accessLimitations;
    private boolean fastAction;
    private boolean controlCall;

    public UserForAdmin(String name, int userId) {
        this.name = name;
        this.userId = userId;
    }

    /**
     * org.json's optString gives the text "null" for a JSON null, so that text counts as absent
     * here, the same as a real null.
     */
    private static String clean(String value) {
        return value == null || "null".equals(value) ? "" : value;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * @return server id of the linked cloud account, {@code -1} if none
     */
    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    @NonNull
    public String getName(Context context) {
        // A slot with no name gets the localized word for user plus its slot number, for example
        // userId 2 gives that word followed by " 2".
        return TextUtils.isEmpty(name) ? context.getString(R.string.user) + " " + userId : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @NonNull
    public String getEmail() {
        return email;
    }

    /**
     * @return e-mail to show, {@code null} if there is none
     */
    @Nullable
    public String getEmail(Context context) {
        // An empty e-mail is turned into null so the screen can hide the row.
        return email.isEmpty() ? null : email;
    }

    public void setEmail(String email) {
        this.email = clean(email);
    }

    @NonNull
    public String getPhone(Context context) {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = clean(phone);
    }

    /**
     * @return Firebase uid of the linked account, {@code null} if none
     */
    @Nullable
    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        // clean runs first, so null, "" and "null" are all stored as null.
        fbId = clean(fbId);
        this.fbId = fbId.isEmpty() ? null : fbId;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public boolean isBanned() {
        return banned;
    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }

    public void setUserRights(int userRights) {
        this.userRights = userRights;
    }

    public boolean isAdmin() {
        return User.isAdmin(userType);
    }

    public boolean isInstaller() {
        return User.isInstaller(userType);
    }

    public boolean isSuperUser() {
        return User.isSuperUser(userType);
    }

    public boolean canArm() {
        return (userRights & User.RIGHT_ARM) != 0;
    }

    public boolean canDisarm() {
        return (userRights & User.RIGHT_DISARM) != 0;
    }

    public boolean canBypassZones() {
        return (userRights & User.RIGHT_BYPASS_ZONES) != 0;
    }

    public boolean canBypassFault() {
        return (userRights & User.RIGHT_BYPASS_FAULTS) != 0;
    }

    /**
     * @return localized list of the rights set (items of {@code user_access_rights_props}, index i = bit i)
     */
    @NonNull
    public String getUserRights(Context context) {
        String[] props = context.getResources().getStringArray(R.array.user_access_rights_props);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < props.length; i++) {
            // Bit i selects label i. For example, userRights 3 sets bits 0 and 1 and gives the
            // first two labels joined by ", ". Bits at or past the array length are ignored.
            if ((userRights & (1 << i)) != 0) {
                result.add(props[i]);
            }
        }
        // "-" is shown when no bit matches any label.
        return result.isEmpty() ? "-" : TextUtils.join(", ", result);
    }

    /**
     * @return localized role, never {@code null}
     */
    @NonNull
    public String userType(Context context) {
        Device device = DataManager.INSTANCE.getDevice();
        // Newer firmware (gen above 2, or version 380 and up) uses the gen3 arrays. With no
        // current device the older arrays are tried first.
        boolean isGen3 = device != null && (device.getGen() > 2 || device.getVersionAsInt() >= 380);
        String label = findLabel(context, userType,
                isGen3 ? R.array.user_mode_values_gen3 : R.array.user_mode_values,
                isGen3 ? R.array.user_mode_props_gen3 : R.array.user_mode_props);
        // If the code is not in the first pair of arrays, the other generation's pair is searched,
        // so a code known to only one generation still gets a label.
        if (label == null) {
            label = findLabel(context, userType,
                    isGen3 ? R.array.user_mode_values : R.array.user_mode_values_gen3,
                    isGen3 ? R.array.user_mode_props : R.array.user_mode_props_gen3);
        }
        // The short super-user label is replaced by the longer "installer (with admin rights)"
        // text built from two strings.
        if (label != null && label.equals(context.getString(R.string.su))) {
            label = context.getString(R.string.installer) + " (" + context.getString(R.string.with_admin_rights) + ")";
        }
        // Falls back to the raw number when neither pair of arrays has the code.
        return label != null ? label : String.valueOf(userType);
    }

    /**
     * @return localized access type, never {@code null}
     */
    @NonNull
    public String accessType(Context context) {
        String label = findLabel(context, accountType, R.array.user_access_type_values, R.array.user_access_type_props);
        return label != null ? label : String.valueOf(accountType);
    }

    @Nullable
    private static String findLabel(Context context, int value, int valuesRes, int labelsRes) {
        try {
            Resources resources = context.getResources();
            int[] values = resources.getIntArray(valuesRes);
            String[] labels = resources.getStringArray(labelsRes);
            // Values and labels are paired by index, up to the shorter array. The first match
            // wins, so a duplicated value always gives its earlier label.
            for (int i = 0; i < values.length && i < labels.length; i++) {
                if (values[i] == value) {
                    return labels[i];
                }
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource is only logged, and null is returned, so callers fall back to the
            // number.
            e.printStackTrace();
        }
        return null;
    }

    public void addItems(SystemItem.SystemItemType type, @Nullable JSONArray array) {
        if (array == null) {
            return;
        }
        ArrayList<Integer> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // optInt gives 0 for an element that is not a number.
            list.add(array.optInt(i));
        }
        // A null array returns earlier and leaves the stored list unchanged. A non-null array
        // replaces the stored list completely.
        items.put(type, list);
    }

    /**
     * @return ids of the items of this type the user has access to, never {@code null}
     */
    @NonNull
    public List<Integer> getItems(SystemItem.SystemItemType type) {
        List<Integer> list = items.get(type);
        // A stored list is returned as is, so changing it changes this user. The empty fallback is
        // not stored.
        return list != null ? list : new ArrayList<>();
    }

    public void setItems(SystemItem.SystemItemType type, List<Integer> list) {
        // The list is copied, so later changes to the caller's list do not reach this object.
        items.put(type, list != null ? new ArrayList<>(list) : new ArrayList<>());
    }

    /**
     * @return comma-separated titles of the items, {@code null} (row hidden) when the device has no items of this type
     */
    @Nullable
    public String getItemsFormatted(Context context, SystemItem.SystemItemType type) {
        List<Integer> ids = getItems(type);
        SystemState state = DataManager.INSTANCE.getState();
        if (ids.isEmpty()) {
            // The row is hidden only when the state is known and the device has no items of this
            // type. With no state, the type's empty-name text is shown.
            if (state != null && state.getSystemItemsCount(type) == 0) {
                return null;
            }
            return context.getString(type.defaultEmptyName);
        }
        List<String> titles = new ArrayList<>(ids.size());
        for (Integer id : ids) {
            // An id missing from the state still gets a title, taken from the type's default title
            // for that id.
            titles.add(getItemTitle(context, state, type, id));
        }
        return TextUtils.join(", ", titles);
    }

    private static String getItemTitle(Context context, @Nullable SystemState state, SystemItem.SystemItemType type, int id) {
        SystemItem item = state != null ? state.getSystemItem(type, id) : null;
        return item != null ? item.getTitle(context) : type.getDefaultTitle(context, id);
    }

    public void setSms(@Nullable JSONArray array) {
        sms.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String value = clean(array.optString(i));
                // Empty entries and "null" entries are skipped, so they never show as blank items
                // in the list.
                if (!value.isEmpty()) {
                    sms.add(value);
                }
            }
        }
    }

    /**
     * @return comma-separated SMS notification entries, {@code null} (row hidden) if none
     */
    @Nullable
    public String getSmsFormatted(Context context) {
        return sms.isEmpty() ? null : TextUtils.join(", ", sms);
    }

    public void setZonesAll(@Nullable JSONArray array) {
        zonesAll.clear();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                zonesAll.add(array.optInt(i));
            }
        }
    }

    public void setBasicAction(int act, int id) {
        basicAction = act;
        basicActionId = id;
    }

    /**
     * @return default action ({@code dact}) as "type: item", {@code null} (row hidden) if none
     */
    @Nullable
    public String getBasicAction(Context context) {
        SystemItem.SystemItemType type;
        // Maps the dact code to an item type. For example, act 1 with id 3 gives the GROUP name,
        // then ": ", then the title of group 3.
        switch (basicAction) {
            case BASIC_ACTION_GROUP:
                type = SystemItem.SystemItemType.GROUP;
                break;
            case BASIC_ACTION_SCENARIO:
                type = SystemItem.SystemItemType.SCENARIOS;
                break;
            case BASIC_ACTION_OUT:
                type = SystemItem.SystemItemType.OUT;
                break;
            case BASIC_ACTION_RELAY:
                type = SystemItem.SystemItemType.RELAY;
                break;
            default:
                return null;
        }
        return context.getString(type.defaultName) + ": "
                + getItemTitle(context, DataManager.INSTANCE.getState(), type, basicActionId);
    }

    /**
     * @param limits {@code restrict.list} when {@code restrict.state == 1}, {@code null} when unrestricted
     */
    public void setAccessLimitations(@Nullable int[] limits) {
        accessLimitations = limits;
    }

    @NonNull
    public String getAccessLimitationsFormatted(Context context) {
        // null gives "switched off". An empty array gives "switched on" alone, and [1, 2] gives
        // "switched on: 1, 2".
        if (accessLimitations == null) {
            return context.getString(R.string.switched_off);
        }
        List<String> values = new ArrayList<>(accessLimitations.length);
        for (int value : accessLimitations) {
            values.add(String.valueOf(value));
        }
        return values.isEmpty()
                ? context.getString(R.string.switched_on)
                : context.getString(R.string.switched_on) + ": " + TextUtils.join(", ", values);
    }

    public boolean isFastAction() {
        return fastAction;
    }

    public void setFastAction(boolean fastAction) {
        this.fastAction = fastAction;
    }

    public boolean isControlCall() {
        return controlCall;
    }

    public void setControlCall(boolean controlCall) {
        this.controlCall = controlCall;
    }

    /**
     * Unlinks the cloud account from this slot (after the account was removed); the slot stays.
     */
    public void reset() {
        // Only the account link is cleared. The name, slot id, type, rights and item lists stay,
        // because the slot itself remains.
        uid = -1;
        email = "";
        phone = "";
        fbId = null;
        registered = false;
    }
}

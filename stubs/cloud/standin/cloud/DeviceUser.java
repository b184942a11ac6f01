/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: one user of an alarm panel (a code slot on the panel, possibly linked to a cloud account).
 *
 * THE USER JSON SHAPE LIVES HERE, AND ONLY HERE. The same object is sent as
 *   - getdevcfg      → data.user            (current user, parsed by the missing models.User)
 *   - getdevuserslst → data.{userid}        (every user, parsed by UsersFragment into models.UserForAdmin)
 * and edited by `config {action:"edit", data:{users:{<userid>:{<key>:value}}}}` (ChangeUserPropertiesTask).
 * The keys are the ones UsersFragment.UsersUpdateTask reads; ids per SystemItemType.tagName
 * (zones = 24-hour zones, groups, outs, relays, scenaries). Role/right codes below are this stand-in's choice
 * (the real values are in resource arrays that are not in the repo): change them here if the models disagree.
 */
package standin.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class DeviceUser {

    /** {@code usertype}: 1 = ordinary user (UserForAdminFragment: "== 1" gets fast action). */
    static final int TYPE_USER = 1;
    static final int TYPE_ADMIN = 2;
    static final int TYPE_INSTALLER = 3;
    /** Installer with admin rights ("su"). */
    static final int TYPE_SUPER = 4;

    /** {@code accounttype}: 0 = cloud (app) user, 1 = local/keypad only (UserForAdminFragment hides "invite"). */
    static final int ACCOUNT_CLOUD = 0;
    static final int ACCOUNT_LOCAL = 1;

    /** {@code userrights} bits (ChangeUserPropertyFragment): arm, disarm, bypass zones, bypass faults. */
    static final int RIGHT_ARM = 1;
    static final int RIGHT_DISARM = 2;
    static final int RIGHT_BYPASS_ZONES = 4;
    static final int RIGHT_BYPASS_FAULTS = 8;
    static final int RIGHTS_ALL = 15;

    final int id;
    String name;
    String code;
    int type;
    int accountType = ACCOUNT_CLOUD;
    int rights;
    /** Linked cloud account (server uid), -1 if none. */
    int uid = -1;
    String email = "";
    /** Firebase uid of the linked account ("" if none): names the photo in Storage images/usersV2. */
    String fbid = "";
    String phone = "";
    boolean registered;
    boolean banned;
    boolean fastAction;
    boolean controlCall;
    int basicAction;
    int basicActionId;
    final TreeSet<Integer> groups = new TreeSet<>();
    /** 24-hour zones the user may control. */
    final TreeSet<Integer> zones = new TreeSet<>();
    final TreeSet<Integer> outs = new TreeSet<>();
    final TreeSet<Integer> relays = new TreeSet<>();
    final TreeSet<Integer> scenaries = new TreeSet<>();
    /** Cameras the user may watch (CameraListLinkFragment; sent per camera by cameras/getlstu as "users"). */
    final TreeSet<Integer> cameras = new TreeSet<>();

    DeviceUser(int id, String name, String code, int type, int rights) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.type = type;
        this.rights = rights;
    }

    boolean isAdmin() {
        return type == TYPE_ADMIN || type == TYPE_SUPER;
    }

    boolean isInstaller() {
        return type == TYPE_INSTALLER || type == TYPE_SUPER;
    }

    boolean isAdminOrInstaller() {
        return isAdmin() || isInstaller();
    }

    boolean canArm() {
        return isAdminOrInstaller() || (rights & RIGHT_ARM) != 0;
    }

    boolean canDisarm() {
        return isAdminOrInstaller() || (rights & RIGHT_DISARM) != 0;
    }

    void unlink() {
        uid = -1;
        email = "";
        fbid = "";
        registered = false;
    }

    /** The one JSON shape of a panel user. */
    Map<String, Object> toJson() {
        Map<String, Object> j = new LinkedHashMap<>();
        j.put("userid", id);
        j.put("id", id);
        j.put("name", name);
        j.put("uid", uid);
        j.put("email", email);
        j.put("registered", registered ? 1 : 0);
        j.put("banned", banned ? 1 : 0);
        j.put("usertype", type);
        j.put("accounttype", accountType);
        j.put("userrights", rights);
        j.put("phone", phone);
        j.put("fbid", fbid);
        j.put("zones", new ArrayList<>(zones));
        j.put("groups", new ArrayList<>(groups));
        j.put("outs", new ArrayList<>(outs));
        j.put("relays", new ArrayList<>(relays));
        j.put("scenaries", new ArrayList<>(scenaries));
        j.put("smss", new ArrayList<>());
        j.put("zonesall", new ArrayList<>(zones));
        j.put("dact", J.obj("act", basicAction, "id", basicActionId));
        j.put("restrict", J.obj("state", 0, "list", new ArrayList<>()));
        j.put("opts", J.arr(fastAction ? 1 : 0, controlCall ? 1 : 0));
        return j;
    }

    /**
     * Applies one property of `config/edit data.users.<id>`; the keys are those ChangeUserPropertiesTask sends.
     * Returns false for an unknown key or a value of the wrong kind.
     */
    boolean applyEdit(String key, Object value) {
        switch (key) {
            case "name" -> {
                if (value == null) {
                    return false;
                }
                name = String.valueOf(value);
            }
            case "usertype", "accounttype", "userrights" -> {
                Integer v = J.toInt(value);
                if (v == null) {
                    return false;
                }
                if (key.equals("usertype")) {
                    type = v;
                } else if (key.equals("accounttype")) {
                    accountType = v;
                } else {
                    rights = v;
                }
            }
            case "groups", "zones", "outs", "relays", "scenaries", "cameras" -> {
                if (!(value instanceof List)) {
                    return false;
                }
                TreeSet<Integer> target = switch (key) {
                    case "groups" -> groups;
                    case "zones" -> zones;
                    case "outs" -> outs;
                    case "relays" -> relays;
                    case "cameras" -> cameras;
                    default -> scenaries;
                };
                target.clear();
                target.addAll(J.ints(value));
            }
            default -> {
                return false;
            }
        }
        return true;
    }
}

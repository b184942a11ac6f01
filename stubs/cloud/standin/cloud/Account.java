/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: one cloud account (made from the sign-in stand-in's ID token) with its list of panels and its preferences.
 */
package standin.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

final class Account {

    /** Notification mask bits: alarms, faults, arm/disarm, automatics, system. */
    static final int MASK_ALL = 31;

    /** Server uid (AuthTask data.uid, the jwt's uid). */
    final int uid;
    /** Sign-in (Firebase) uid. */
    final String fbUid;
    String email;
    String name;
    int mask = MASK_ALL;
    int ah = 0;
    /** Auto-connect panel (rprops getgentrance/setgentrance), 0 = none. */
    int autoDid;
    String gadget = "";
    String lang = "";
    String pushToken = "";
    /** Generation of the server tokens (the jwt's "gen"): expireToken makes the tokens issued before refused. */
    int tokenGen;
    final Map<Integer, Link> links = new LinkedHashMap<>();

    Account(int uid, String fbUid, String email, String name) {
        this.uid = uid;
        this.fbUid = fbUid;
        this.email = email == null ? "" : email;
        this.name = name == null ? "" : name;
    }

    /** This account's view of one panel. */
    static final class Link {
        final int did;
        /** Panel user this account acts as (set by adddev and by each getdevsid). */
        int userid;
        String alias;
        long added;
        /** "always ask the access code" (props.entrance.ev). */
        int ev = 1;
        /** Per-panel notification exclusion: when set, mask/ah override the account's. */
        boolean excluded;
        int mask = MASK_ALL;
        int ah = 0;
        int attemptsLeft = Api.CODE_ATTEMPTS;
        long bannedUntil;

        Link(int did, int userid, String alias, long added) {
            this.did = did;
            this.userid = userid;
            this.alias = alias;
            this.added = added;
        }

        boolean banned(long now) {
            if (bannedUntil != 0 && now >= bannedUntil) {
                bannedUntil = 0;
                attemptsLeft = Api.CODE_ATTEMPTS;
            }
            return bannedUntil != 0;
        }
    }
}

/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: the requests and their replies. Every reply is computed from the in-memory state (accounts, panels, sessions)
 * and the request; commands change that state, answer with an objid and push the matching `events` message.
 * Request shapes follow the app's tasks (their onCreateRequest); some requests carry no sid or no did:
 * without a usable sid the account's link to the panel is used.
 */
package standin.cloud;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Serves auth and socket.io requests from maps of accounts, panels and sessions, with every entry
 * point synchronized on the Api object. A connection must first send `authenticate`, which sets
 * its uid and token generation; until then `account` answers DENIED, and once `expireToken` bumps
 * the account's generation every other event answers JWT_EXPIRED. `handle` routes by event name,
 * and a thrown Fail becomes a reply with its status plus its extra fields. `dev` picks the acting
 * panel user from a sid made by `getdevsid` for that account and panel, otherwise from the link's
 * userid. Commands log to the panel journal and hand delayed events to the Pusher, which
 * `forAccount` trims per account before sending. The synchronized methods at the end change panels
 * directly for tests.
 */
final class Api {

    static final int CODE_ATTEMPTS = 5;
    static final long BAN_MS = 60_000;

    /**
     * AuthTask: `result` of a failed sign-in that carries error{code,message} (auth.AuthStatusCode.COMMON_AUTH_ERROR;
     * the number is not in the repo, this one is our choice).
     */
    static final int AUTH_RESULT_ERROR = 1;
    /** error.code for an e-mail that is not verified (StartMenuActivity). */
    static final int AUTH_EMAIL_NOT_VERIFIED = 272;
    static final int AUTH_BAD_TOKEN = 400;

    static final int OK = 0;
    static final int JWT_EXPIRED = 50;
    static final int WRONG_CODE = 100;
    static final int CODE_EXISTS = 102;
    static final int CODE_CHANGE_FAILED = 104;
    static final int DENIED = 130;
    static final int WRONG_REQUEST = 131;
    static final int CANNOT_NOW = 133;
    static final int NOT_SUPPORTED = 134;
    static final int WRONG_PARAMS = 135;
    static final int BYPASS_ZONES_NOT_READY = 142;
    static final int ZONES_NOT_READY = 143;
    static final int BYPASS_FAULTS = 144;
    static final int FAULTS = 145;
    static final int DEVICE_OFFLINE = 150;
    static final int DEVICE_EXISTS = 152;
    static final int DEVICE_NOT_FOUND = 153;
    static final int BANNED = 155;
    static final int NO_ARM = 158;
    static final int NO_DISARM = 159;
    static final int NOT_ADMIN = 160;

    /** Journal event sources (IJournalItem.Source). */
    static final int SRC_DEVICE = 0;
    static final int SRC_GADGET = 1;

    static final String GREEN = "#FF4CAF50";
    static final String GREY = "#FF9E9E9E";
    static final String RED = "#FFE53935";
    static final String BLUE = "#FF2196F3";
    static final String YELLOW = "#FFFFC107";

    /** Notification mask bits (the categories of the notification preferences). */
    static final int CAT_ALARM = 1;
    static final int CAT_FAULT = 2;
    static final int CAT_ARM = 4;
    static final int CAT_AUTOMATICS = 8;
    static final int CAT_SYSTEM = 16;

    /** Delivers `events` to every connection whose account has the panel; the supplier runs under the Api lock. */
    interface Pusher {
        void push(int did, long delayMs, Supplier<Map<String, Object>> event);
    }

    /** One socket.io connection. */
    static final class Conn {
        final String id;
        Integer uid;
        /** The generation of the token this connection authenticated with. */
        int tokenGen;

        Conn(String id) {
            this.id = id;
        }
    }

    record Session(int uid, int did, int userid) {
    }

    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final Map<String, Object> extra;

        Fail(int status) {
            this(status, Map.of());
        }

        Fail(int status, Map<String, Object> extra) {
            super(null, null, false, false);
            this.status = status;
            this.extra = extra;
        }
    }

    /** The panel a request is about, seen by one account acting as one panel user. */
    private record Ctx(Account a, Account.Link link, Panel p, DeviceUser u) {
    }

    private final Map<String, Account> accountsByFb = new HashMap<>();
    private final Map<Integer, Account> accounts = new TreeMap<>();
    private final Map<Integer, Panel> panels = new TreeMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Integer> addFailures = new HashMap<>();
    private final Map<Integer, Integer> pendingActivation = new HashMap<>();
    /** How many requests of each action (or event) the app sent. */
    final Map<String, Integer> asked = new HashMap<>();
    private int nextUid = 1001;
    private int nextObjid = 1000;
    private final Pusher pusher;

    Api(Pusher pusher) {
        this.pusher = pusher;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = J.obj(kv);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", OK);
        r.putAll(m);
        return r;
    }

    // ---- HTTP auth (AuthTask) ----------------------------------------------------------------------------------

    /** Reads a sign-in stand-in token: "standin." + base64url(JSON {uid,email,name,email_verified}) + ".unsigned". */
    static Map<String, Object> readIdToken(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        if (parts.length != 3 || !parts[0].equals("standin") || !parts[2].equals("unsigned")) {
            return null;
        }
        try {
            Map<String, Object> claims = J.parse(J.unb64url(parts[1]));
            return claims != null && !J.s(claims, "uid", "").isEmpty() ? claims : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    synchronized Map<String, Object> auth(String idToken) {
        asked.merge(CloudServer.AUTH_PATH, 1, Integer::sum);
        Map<String, Object> claims = readIdToken(idToken);
        if (claims == null) {
            return J.obj("result", AUTH_RESULT_ERROR,
                    "error", J.obj("code", AUTH_BAD_TOKEN, "message", "ID token is not readable"));
        }
        if (Boolean.FALSE.equals(claims.get("email_verified"))) {
            return J.obj("result", AUTH_RESULT_ERROR,
                    "error", J.obj("code", AUTH_EMAIL_NOT_VERIFIED, "message", "E-mail is not verified"));
        }
        String fb = J.s(claims, "uid", "");
        Account a = accountsByFb.get(fb);
        if (a == null) {
            a = new Account(nextUid++, fb, J.s(claims, "email", ""), J.s(claims, "name", ""));
            accountsByFb.put(fb, a);
            accounts.put(a.uid, a);
        } else {
            a.email = J.s(claims, "email", a.email);
            a.name = J.s(claims, "name", a.name);
        }
        return J.obj("result", 0, "jwt", jwt(a), "data", J.obj("uid", String.valueOf(a.uid)));
    }

    static String jwt(Account a) {
        return "standin-jwt." + J.b64url(J.str(J.obj("uid", a.uid, "sub", a.fbUid, "email", a.email,
                "name", a.name, "gen", a.tokenGen, "iat", now() / 1000))) + ".unsigned";
    }

    // ---- socket.io ---------------------------------------------------------------------------------------------

    synchronized Map<String, Object> handle(Conn c, String event, Map<String, Object> req) {
        if (req == null) {
            return J.obj("status", WRONG_REQUEST);
        }
        asked.merge(J.s(req, "action", event), 1, Integer::sum);
        try {
            Account a = c.uid == null ? null : accounts.get(c.uid);
            if (a != null && a.tokenGen != c.tokenGen && !event.equals("authenticate")) {
                throw new Fail(JWT_EXPIRED);
            }
            return switch (event) {
                case "authenticate" -> authenticate(c, req);
                case "manage" -> manage(c, req);
                case "control" -> control(c, req);
                case "config" -> config(c, req);
                case "cameras" -> cameras(c, req);
                case "hubxcfg" -> hubxcfg(c, req);
                case "misto" -> misto(c, req);
                default -> throw new Fail(NOT_SUPPORTED);
            };
        } catch (Fail f) {
            Map<String, Object> r = J.obj("status", f.status);
            r.putAll(f.extra);
            return r;
        } catch (RuntimeException e) {
            CloudServer.log("request failed: " + e);
            return J.obj("status", WRONG_REQUEST);
        }
    }

    /** Whether pushes about this panel go to this connection's account. */
    synchronized boolean follows(Conn c, int did) {
        Account a = c.uid == null ? null : accounts.get(c.uid);
        return a != null && a.links.containsKey(did);
    }

    /** The copy of an event one account gets: notification text only for the categories it has switched on. */
    synchronized Map<String, Object> forAccount(Conn c, Map<String, Object> event) {
        Map<String, Object> e = new LinkedHashMap<>(event);
        int cat = J.i(e, "_cat", 0);
        e.remove("_cat");
        Account a = c.uid == null ? null : accounts.get(c.uid);
        if (a != null && cat != 0) {
            Account.Link l = a.links.get(J.i(e, "did", -1));
            int mask = l != null && l.excluded ? l.mask : a.mask;
            if (cat == CAT_ALARM) {
                e.put("ah", l != null && l.excluded ? l.ah : a.ah);
            }
            if ((mask & cat) == 0) {
                e.remove("ashow_icon");
                e.remove("ashow_title");
                e.remove("ashow_body");
            }
        }
        return e;
    }

    private Map<String, Object> authenticate(Conn c, Map<String, Object> req) {
        if (!"jwt".equals(J.s(req, "action", ""))) {
            throw new Fail(WRONG_REQUEST);
        }
        String token = J.s(req, "jwt", "");
        String[] parts = token.split("\\.");
        Map<String, Object> claims = null;
        if (parts.length == 3 && parts[0].equals("standin-jwt")) {
            try {
                claims = J.parse(J.unb64url(parts[1]));
            } catch (IllegalArgumentException ignored) {
                // unreadable
            }
        }
        int uid = J.i(claims, "uid", -1);
        if (uid < 0) {
            throw new Fail(WRONG_REQUEST);
        }
        Account a = accounts.get(uid);
        if (a != null && !a.fbUid.equals(J.s(claims, "sub", a.fbUid))) {
            throw new Fail(JWT_EXPIRED); // a jwt from before a restart, naming a uid now given to someone else
        }
        if (a == null) {
            // The stand-in restarted while the app kept its jwt: the jwt names the account, make it again.
            String fb = J.s(claims, "sub", "uid" + uid);
            a = new Account(uid, fb, J.s(claims, "email", ""), J.s(claims, "name", ""));
            accounts.put(uid, a);
            accountsByFb.put(fb, a);
            nextUid = Math.max(nextUid, uid + 1);
        }
        if (J.i(claims, "gen", 0) != a.tokenGen) {
            throw new Fail(JWT_EXPIRED);
        }
        c.uid = uid;
        c.tokenGen = a.tokenGen;
        return ok();
    }

    private Account account(Conn c) {
        Account a = c.uid == null ? null : accounts.get(c.uid);
        if (a == null) {
            throw new Fail(DENIED);
        }
        return a;
    }

    private Ctx dev(Conn c, Map<String, Object> req) {
        Account a = account(c);
        int did = J.i(req, "did", -1);
        Account.Link link = a.links.get(did);
        Panel p = panels.get(did);
        if (link == null || p == null) {
            throw new Fail(DEVICE_NOT_FOUND);
        }
        DeviceUser u = null;
        Session s = sessions.get(J.s(req, "sid", ""));
        if (s != null && s.uid() == a.uid && s.did() == did) {
            u = p.users.get(s.userid());
        }
        if (u == null) {
            u = p.users.get(link.userid);
        }
        if (u == null) {
            throw new Fail(DENIED);
        }
        return new Ctx(a, link, p, u);
    }

    private static void requireAdminOrInstaller(Ctx x) {
        if (!x.u().isAdminOrInstaller()) {
            throw new Fail(NOT_ADMIN);
        }
    }

    private int objid() {
        return nextObjid++;
    }

    private static Map<String, Object> event(Panel p, String action, int objid, int userId, List<Object> elements,
                                             int cat, String icon, String body) {
        Map<String, Object> e = J.obj("did", p.did, "objid", objid, "uid", userId, "src", SRC_GADGET,
                "action", action, "elements", elements);
        if (icon != null) {
            e.put("ashow_icon", icon);
            e.put("ashow_title", p.title);
            e.put("ashow_body", body);
            e.put("ah", 0);
            e.put("_cat", cat);
        }
        return e;
    }

    private void push(Panel p, long delayMs, Map<String, Object> event) {
        pusher.push(p.did, delayMs, () -> event);
    }

    // ---- manage ------------------------------------------------------------------------------------------------

    private Map<String, Object> manage(Conn c, Map<String, Object> req) {
        String action = J.s(req, "action", "");
        long now = now();
        switch (action) {
            case "identity" -> {
                Account a = account(c);
                a.gadget = J.s(req, "gadget", "");
                a.lang = J.s(req, "lang", "");
                a.pushToken = J.s(req, "token", "");
                return ok("data", J.obj("uid", a.uid, "email", a.email));
            }
            case "getdevlst" -> {
                Account a = account(c);
                Map<String, Object> list = new LinkedHashMap<>();
                for (Account.Link l : a.links.values()) {
                    Panel p = panels.get(l.did);
                    if (p != null) {
                        list.put(String.valueOf(l.did), p.listItem(l, now));
                    }
                }
                return ok("data", list);
            }
            case "getdevone" -> {
                Ctx x = dev(c, req);
                return ok("data", x.p().listItem(x.link(), now));
            }
            case "adddev", "adddevi" -> {
                return addDevice(account(c), req, action.equals("adddevi"), now);
            }
            case "deldev" -> {
                Ctx x = dev(c, req);
                unlinkAccount(x.a(), x.p());
                return ok();
            }
            case "getdevsid" -> {
                return sessionId(account(c), req, now);
            }
            case "getdevcfg" -> {
                Ctx x = dev(c, req);
                return ok("data", x.p().config(x.u()));
            }
            case "getdevstatus" -> {
                return ok("data", dev(c, req).p().status());
            }
            case "getdevabout" -> {
                Ctx x = dev(c, req);
                return ok("data", x.p().about(x.link()));
            }
            case "setdevsettings" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                Map<String, Object> s = J.m(req, "settings");
                if (s == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                Panel p = x.p();
                if (J.has(s, "on")) {
                    p.title = J.s(s, "on", p.title);
                }
                if (J.has(s, "oaddr")) {
                    p.address = J.s(s, "oaddr", "");
                }
                if (J.has(s, "note")) {
                    p.note = J.s(s, "note", "");
                }
                if (J.has(s, "oa")) {
                    p.offlineTimeout = J.i(s, "oa", p.offlineTimeout);
                }
                return ok();
            }
            case "rprops" -> {
                return rprops(c, req);
            }
            case "reboot" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                Panel p = x.p();
                p.log(now, "devstart", x.u().id, SRC_DEVICE, J.arr(), BLUE);
                Map<String, Object> e = event(p, "devstart", -1, x.u().id, J.arr(), CAT_SYSTEM, "ic_restore",
                        "Panel restarted");
                e.put("src", SRC_DEVICE);
                push(p, 1500, e);
                return ok();
            }
            case "getbalance" -> {
                Ctx x = dev(c, req);
                int sim = J.i(req, "sim", 1);
                String number = J.s(req, "number", "");
                String simNumber = sim == 1 ? x.p().sim1 : x.p().sim2;
                double balance = sim == 1 ? x.p().simBalance[0] : x.p().simBalance[1];
                String text = simNumber.isEmpty() ? ""
                        : String.format(Locale.US, "Balance %.2f UAH (%s, %s)", balance, simNumber, number);
                int id = objid();
                push(x.p(), 800, event(x.p(), "balance", id, x.u().id, J.arr(sim, text), 0, null, null));
                return ok("objid", id);
            }
            case "changecode" -> {
                Ctx x = dev(c, req);
                String code = J.s(req, "code", "");
                if (!x.u().code.equals(J.s(req, "oldcode", "")) || code.isEmpty()) {
                    throw new Fail(CODE_CHANGE_FAILED);
                }
                DeviceUser other = x.p().userByCode(code);
                if (other != null && other != x.u()) {
                    throw new Fail(CODE_EXISTS);
                }
                x.u().code = code;
                x.p().log(now, "codechg", x.u().id, SRC_GADGET, J.arr(x.u().id), BLUE);
                return ok();
            }
            case "changecodeu" -> {
                Ctx x = dev(c, req);
                if (!x.u().isAdmin()) {
                    throw new Fail(NOT_ADMIN);
                }
                DeviceUser target = x.p().users.get(J.i(req, "userid", -1));
                String code = J.s(req, "code", "");
                if (target == null || code.isEmpty()) {
                    throw new Fail(WRONG_PARAMS);
                }
                DeviceUser other = x.p().userByCode(code);
                if (other != null && other != target) {
                    throw new Fail(CODE_EXISTS);
                }
                target.code = code;
                target.banned = false;
                x.p().log(now, "codechg", x.u().id, SRC_GADGET, J.arr(target.id), BLUE);
                return ok();
            }
            case "getdevev" -> {
                Ctx x = dev(c, req);
                return ok("data", x.p().journalOf(J.s(req, "date", "")));
            }
            case "delaccount" -> {
                Account a = account(c);
                for (Integer did : new ArrayList<>(a.links.keySet())) {
                    unlinkAccount(a, panels.get(did));
                }
                accounts.remove(a.uid);
                accountsByFb.remove(a.fbUid);
                return ok();
            }
            case "getdevuserslst" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                Map<String, Object> users = new LinkedHashMap<>();
                for (DeviceUser u : x.p().users.values()) {
                    users.put(String.valueOf(u.id), u.toJson());
                }
                return ok("data", users);
            }
            case "getdevace" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                return ok("data", J.obj("config", x.p().accessibleItems()));
            }
            case "deldevu" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                int uid = J.i(req, "uid", -1);
                List<Object> removed = new ArrayList<>();
                for (DeviceUser u : x.p().users.values()) {
                    if (uid != -1 && u.uid == uid) {
                        removed.add(u.id);
                        u.unlink();
                    }
                }
                if (removed.isEmpty()) {
                    throw new Fail(WRONG_PARAMS);
                }
                Account other = accounts.get(uid);
                if (other != null) {
                    other.links.remove(x.p().did);
                    sessions.values().removeIf(s -> s.uid() == uid && s.did() == x.p().did);
                }
                x.p().log(now, "userdel", x.u().id, SRC_GADGET, removed, BLUE);
                return ok();
            }
            case "adddevu" -> {
                Ctx x = dev(c, req);
                requireAdminOrInstaller(x);
                DeviceUser target = x.p().users.get(J.i(req, "userid", -1));
                String email = J.s(req, "email", "").trim();
                if (target == null || email.isEmpty()) {
                    throw new Fail(WRONG_PARAMS);
                }
                target.email = email;
                for (Account other : accounts.values()) {
                    if (other.email.equalsIgnoreCase(email)) {
                        other.links.putIfAbsent(x.p().did, new Account.Link(x.p().did, target.id, x.p().title, now));
                        target.uid = other.uid;
                        target.fbid = other.fbUid;
                        target.registered = true;
                    }
                }
                x.p().log(now, "useradd", x.u().id, SRC_GADGET, J.arr(target.id), BLUE);
                return ok();
            }
            case "wireless" -> {
                return wireless(c, req);
            }
            default -> throw new Fail(NOT_SUPPORTED);
        }
    }

    private Map<String, Object> addDevice(Account a, Map<String, Object> req, boolean installer, long now) {
        String serial = J.s(req, "did", "").trim();
        if (!serial.matches("\\d{9}")) {
            throw new Fail(WRONG_PARAMS);
        }
        int did = Integer.parseInt(serial);
        if (a.links.containsKey(did)) {
            throw new Fail(DEVICE_EXISTS);
        }
        String title = J.s(req, "title", "");
        Panel p = panels.get(did);
        boolean fresh = p == null;
        if (fresh) {
            p = new Panel(serial, title, now);
        }
        DeviceUser u = p.userByCode(J.s(req, "code", ""));
        String key = a.uid + "/" + did;
        if (u == null || u.isInstaller() != installer) {
            int failures = addFailures.merge(key, 1, Integer::sum);
            if (failures >= CODE_ATTEMPTS) {
                throw new Fail(BANNED);
            }
            throw new Fail(WRONG_CODE, J.obj("data", J.obj("attempts", CODE_ATTEMPTS - failures)));
        }
        addFailures.remove(key);
        if (fresh) {
            panels.put(did, p);
        }
        a.links.put(did, new Account.Link(did, u.id, title, now));
        if (u.uid == -1) {
            u.uid = a.uid;
            u.email = a.email;
            u.fbid = a.fbUid;
            u.registered = true;
        }
        p.log(now, "useradd", u.id, SRC_GADGET, J.arr(u.id), BLUE);
        return ok();
    }

    private void unlinkAccount(Account a, Panel p) {
        if (p == null) {
            return;
        }
        a.links.remove(p.did);
        if (a.autoDid == p.did) {
            a.autoDid = 0;
        }
        for (DeviceUser u : p.users.values()) {
            if (u.uid == a.uid) {
                u.unlink();
            }
        }
        sessions.values().removeIf(s -> s.uid() == a.uid && s.did() == p.did);
    }

    private Map<String, Object> sessionId(Account a, Map<String, Object> req, long now) {
        int did = J.i(req, "did", -1);
        Account.Link link = a.links.get(did);
        Panel p = panels.get(did);
        if (link == null || p == null) {
            throw new Fail(DEVICE_NOT_FOUND);
        }
        if (link.banned(now)) {
            throw new Fail(BANNED);
        }
        if (!p.online) {
            throw new Fail(DEVICE_OFFLINE);
        }
        DeviceUser u = p.userByCode(J.s(req, "code", ""));
        if (u == null || u.banned) {
            link.attemptsLeft--;
            if (link.attemptsLeft <= 0) {
                link.bannedUntil = now + BAN_MS;
                // JournalItem reads the user of "codebreakr" with Integer.parseInt(elements[1])
                p.log(now, "codebreakr", -1, SRC_GADGET, J.arr(0, -1), RED);
                throw new Fail(BANNED);
            }
            throw new Fail(WRONG_CODE, J.obj("data", J.obj("attempts", link.attemptsLeft)));
        }
        link.attemptsLeft = CODE_ATTEMPTS;
        link.userid = u.id;
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, new Session(a.uid, did, u.id));
        return ok("data", J.obj("sid", sid));
    }

    private Map<String, Object> rprops(Conn c, Map<String, Object> req) {
        String what = J.s(req, "do", "");
        Map<String, Object> data = J.m(req, "data");
        switch (what) {
            case "setalias" -> {
                Ctx x = dev(c, req);
                x.link().alias = J.s(req, "alias", "");
                return ok();
            }
            case "getgnotify" -> {
                Account a = account(c);
                long ex = a.links.values().stream().filter(l -> l.excluded).count();
                return ok("data", J.obj("mask", a.mask, "ah", a.ah, "ex", ex));
            }
            case "setgnotify" -> {
                Account a = account(c);
                a.mask = J.i(data, "mask", a.mask);
                a.ah = J.i(data, "ah", a.ah);
                return ok();
            }
            case "getnotify" -> {
                Ctx x = dev(c, req);
                Account.Link l = x.link();
                return ok("data", l.excluded ? J.obj("mask", l.mask, "ah", l.ah)
                        : J.obj("mask", x.a().mask, "ah", x.a().ah));
            }
            case "setnotify" -> {
                Ctx x = dev(c, req);
                Account.Link l = x.link();
                l.mask = J.i(data, "mask", l.excluded ? l.mask : x.a().mask);
                l.ah = J.i(data, "ah", l.excluded ? l.ah : x.a().ah);
                l.excluded = true;
                return ok();
            }
            case "getgnotifyex" -> {
                Account a = account(c);
                Map<String, Object> out = new LinkedHashMap<>();
                for (Account.Link l : a.links.values()) {
                    Panel p = panels.get(l.did);
                    if (l.excluded && p != null) {
                        out.put(String.valueOf(l.did), J.obj("on", p.title, "mask", l.mask, "ah", l.ah));
                    }
                }
                return ok("data", out);
            }
            case "setnotifyex" -> {
                Ctx x = dev(c, req);
                x.link().excluded = J.i(req, "ex", 0) != 0;
                return ok();
            }
            case "setallnotifyex" -> {
                Account a = account(c);
                boolean ex = J.i(req, "ex", 0) != 0;
                for (Account.Link l : a.links.values()) {
                    l.excluded = ex;
                }
                return ok();
            }
            case "getentrance" -> {
                return ok("data", J.obj("ev", dev(c, req).link().ev));
            }
            case "setentrance" -> {
                Ctx x = dev(c, req);
                x.link().ev = J.i(data, "ev", x.link().ev);
                return ok();
            }
            case "getgentrance" -> {
                return ok("data", J.obj("did", account(c).autoDid));
            }
            case "setgentrance" -> {
                Account a = account(c);
                int did = J.i(data, "did", 0);
                if (did != 0 && !a.links.containsKey(did)) {
                    throw new Fail(DEVICE_NOT_FOUND);
                }
                a.autoDid = did;
                return ok();
            }
            default -> throw new Fail(NOT_SUPPORTED);
        }
    }

    private static String wirelessTypeName(int code) {
        return switch (code) {
            case 0xDE -> "X-Motion";
            case 0xE4 -> "X-Motion+";
            case 0xE9 -> "X-Motion Alarm";
            case 0xDF -> "X-Shift";
            case 0xE5 -> "X-Shift+";
            case 0xE0 -> "X-Key";
            case 0xE1 -> "X-Pad";
            case 0xE3 -> "X-Siren";
            case 0xE7 -> "X-Water";
            default -> "Wireless";
        };
    }

    private Map<String, Object> wireless(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        Panel p = x.p();
        requireOnline(p);
        List<Object> el = J.list(req, "elements");
        String what = J.s(req, "do", "");
        if (what.equals("getinfobrief")) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Panel.Wireless w : p.wireless.values()) {
                out.put(String.valueOf(w.slot), p.wirelessInfo(w));
            }
            return ok("data", out);
        }
        if (what.equals("stop")) {
            pendingActivation.remove(p.did);
            return ok();
        }
        Panel.Wireless w = p.wireless.get(J.at(el, 0, -1));
        if (w == null) {
            throw new Fail(WRONG_PARAMS);
        }
        int id;
        switch (what) {
            case "getinfo" -> {
                return ok("data", p.wirelessInfo(w));
            }
            case "blink" -> {
                return ok();
            }
            case "del", "unsub" -> {
                requireAdminOrInstaller(x);
                w.active = false;
                if (what.equals("del")) {
                    w.sn = "";
                    w.name = "";
                }
                p.log(now(), "wrloff", x.u().id, SRC_GADGET, J.arr(w.slot), GREY);
                return ok();
            }
            case "addws" -> {
                requireAdminOrInstaller(x);
                String serial = el.size() > 1 ? String.valueOf(el.get(1)).trim().toUpperCase(Locale.ROOT) : "";
                if (!serial.matches("[0-9A-F]{10}")) {
                    throw new Fail(WRONG_PARAMS);
                }
                if (w.active) {
                    throw new Fail(CANNOT_NOW);
                }
                id = objid();
                pendingActivation.put(p.did, id);
                int userId = x.u().id;
                pusher.push(p.did, 2000, () -> {
                    Integer pending = pendingActivation.get(p.did);
                    if (pending == null || pending != id) {
                        return null;
                    }
                    pendingActivation.remove(p.did);
                    w.sn = serial;
                    w.active = true;
                    w.onoff = 1;
                    if (w.name.isEmpty()) {
                        w.name = wirelessTypeName(w.code()) + " " + w.slot;
                    }
                    p.log(now(), "wrladded", userId, SRC_DEVICE, J.arr(w.slot, serial), BLUE);
                    return event(p, "wrladded", id, userId, J.arr(w.slot, serial), 0, null, null);
                });
                return ok("objid", id, "wt", 30);
            }
            case "calibrate" -> {
                // a weak radio link (quality < 2) cannot carry the calibration: 65535 = failed
                id = objid();
                int result = w.quality < 2 ? 65535 : 3;
                push(p, 1500, event(p, "wrlcalibration", id, x.u().id, J.arr(w.slot, result, 45), 0, null, null));
                return ok("objid", id);
            }
            case "calibratep" -> {
                // X-Shift+: 3 = calibrated; 0 = no answer from the device over a weak link (quality < 2)
                id = objid();
                int stage = J.at(el, 1, 1);
                int result = w.quality < 2 ? 0 : 3;
                push(p, 1500, event(p, "wrlcalibrationp", id, x.u().id, J.arr(w.slot, stage, result, 0), 0, null,
                        null));
                return ok("objid", id);
            }
            case "chkquality" -> {
                id = objid();
                int db = -40 - (4 - w.quality) * 10;
                push(p, 1500, event(p, "wrlquality", id, x.u().id, J.arr(w.slot, w.quality, db), 0, null, null));
                return ok("objid", id);
            }
            default -> throw new Fail(NOT_SUPPORTED);
        }
    }

    // ---- control -----------------------------------------------------------------------------------------------

    private Map<String, Object> zoneStates(Panel p, List<Integer> ids) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int id : ids) {
            Panel.Zone z = p.zones.get(id);
            if (z != null) {
                m.put(String.valueOf(id), z.state);
            }
        }
        return m;
    }

    private static void requireOnline(Panel p) {
        if (!p.online) {
            throw new Fail(DEVICE_OFFLINE);
        }
    }

    private Map<String, Object> control(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        Panel p = x.p();
        requireOnline(p);
        DeviceUser u = x.u();
        String action = J.s(req, "action", "");
        List<Object> el = J.list(req, "elements");
        long now = now();
        int id = J.at(el, 0, -1);
        switch (action) {
            case "gon", "goff" -> {
                boolean on = action.equals("gon");
                Panel.Group g = p.groups.get(id);
                if (g == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                if (on ? !u.canArm() : !u.canDisarm()) {
                    throw new Fail(on ? NO_ARM : NO_DISARM);
                }
                if (!u.isAdminOrInstaller() && !u.groups.contains(id)) {
                    throw new Fail(DENIED);
                }
                boolean bypass = J.at(el, 1, 0) == 1;
                boolean iAmHome = J.at(el, 2, 0) == 1;
                // Zones still broken (alarm state) are not ready: bypassed if asked and allowed, else 142/143.
                boolean mayBypass = u.isAdminOrInstaller() || (u.rights & DeviceUser.RIGHT_BYPASS_ZONES) != 0;
                List<Object> notReady = new ArrayList<>();
                for (int zid : g.zones) {
                    Panel.Zone z = p.zones.get(zid);
                    boolean broken = z.state == Panel.ZONE_ALARM || z.state == Panel.ZONE_NOT_READY;
                    if (on && broken && !(iAmHome && z.iAmHome)) {
                        notReady.add(zid);
                    }
                }
                if (!notReady.isEmpty() && !(bypass && mayBypass)) {
                    throw new Fail(mayBypass ? BYPASS_ZONES_NOT_READY : ZONES_NOT_READY, J.obj("params", notReady));
                }
                if (on && p.supplyFault && !(bypass && mayBypass)) {
                    throw new Fail(mayBypass ? BYPASS_FAULTS : FAULTS);
                }
                List<Object> changed = new ArrayList<>();
                for (int zid : g.zones) {
                    Panel.Zone z = p.zones.get(zid);
                    if (on && iAmHome && z.iAmHome) {
                        z.state = Panel.ZONE_DISARMED;
                        continue;
                    }
                    if (notReady.contains(zid)) {
                        z.state = Panel.ZONE_BYPASS;
                        continue;
                    }
                    z.state = on ? Panel.ZONE_ARMED : Panel.ZONE_DISARMED;
                    changed.add(zid);
                }
                int objid = objid();
                if (on) {
                    // gondone: bit 0 armed, 1 zones bypassed, 2 faults bypassed, 3 "I am home" (IJournalItem.CombinedInfo)
                    int mask = 1 | (notReady.isEmpty() ? 0 : 2) | (p.supplyFault ? 4 : 0) | (iAmHome ? 8 : 0);
                    p.log(now, "goninit", u.id, SRC_GADGET, J.arr(id), GREEN);
                    p.log(now, "gon", u.id, SRC_GADGET, changed, GREEN);
                    p.log(now, "gondone", u.id, SRC_GADGET, J.arr(id, mask, 0), GREEN);
                    push(p, 300, event(p, "gon", objid, u.id, changed, 0, null, null));
                    if (!notReady.isEmpty()) {
                        push(p, 300, event(p, "updpzones", -1, u.id, J.arr(zoneStates(p, J.ints(notReady))), 0,
                                null, null));
                    }
                    push(p, 600, event(p, "gondone", objid, u.id, J.arr(id, mask, 0), CAT_ARM, "ic_armed",
                            g.name + (iAmHome ? " armed (I am home) by " : " armed by ") + u.name));
                } else {
                    p.log(now, "goffinit", u.id, SRC_GADGET, J.arr(id), GREY);
                    p.log(now, "goff", u.id, SRC_GADGET, changed, GREY);
                    push(p, 300, event(p, "goff", objid, u.id, changed, CAT_ARM, "ic_disarmed",
                            g.name + " disarmed by " + u.name));
                }
                return ok("objid", objid);
            }
            case "oon", "ooff" -> {
                boolean on = action.equals("oon");
                Panel.Item o = p.outs.get(id);
                boolean relay = o == null;
                if (relay) {
                    o = p.relays.get(id);
                }
                if (o == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                if (!u.isAdminOrInstaller() && !(relay ? u.relays : u.outs).contains(id)) {
                    throw new Fail(DENIED);
                }
                o.state = on ? 1 : 0;
                int objid = objid();
                p.log(now, action, u.id, SRC_GADGET, J.arr(id), on ? GREEN : GREY);
                push(p, 300, event(p, action, objid, u.id, J.arr(id), CAT_AUTOMATICS,
                        on ? "ic_automatics" : "ic_automatics_off", o.name + (on ? " switched on" : " switched off")));
                return ok("objid", objid);
            }
            case "son", "sstop" -> {
                boolean on = action.equals("son");
                Panel.Item s = p.scenaries.get(id);
                if (s == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                if (!u.isAdminOrInstaller() && !u.scenaries.contains(id)) {
                    throw new Fail(DENIED);
                }
                if (s.active != 1) {
                    throw new Fail(CANNOT_NOW);
                }
                s.state = on ? 1 : 0;
                int objid = objid();
                p.log(now, action, u.id, SRC_GADGET, J.arr(id), on ? GREEN : GREY);
                push(p, 300, event(p, action, objid, u.id, J.arr(id), CAT_AUTOMATICS,
                        on ? "ic_automatics" : "ic_automatics_off",
                        "Scenario " + s.name + (on ? " started" : " stopped")));
                return ok("objid", objid);
            }
            case "getzstates", "getzlststates", "getafstates" -> {
                List<Integer> ids = new ArrayList<>();
                for (int e : J.ints(el)) {
                    Panel.Group g = action.equals("getzstates") ? p.groups.get(e) : null;
                    if (g != null) {
                        ids.addAll(g.zones);
                    } else {
                        ids.add(e);
                    }
                }
                if (ids.isEmpty()) {
                    ids.addAll(p.zones.keySet());
                }
                int objid = objid();
                pusher.push(p.did, 200, () -> event(p, "updpzones", objid, u.id, J.arr(zoneStates(p, ids)), 0, null,
                        null)); // the states when the panel reports them
                return ok("objid", objid);
            }
            case "getsstates", "getscenariesstates" -> {
                List<Integer> ids = J.ints(el);
                if (ids.isEmpty()) {
                    ids.addAll(p.scenaries.keySet());
                }
                Map<String, Object> states = new LinkedHashMap<>();
                for (int sid : ids) {
                    Panel.Item s = p.scenaries.get(sid);
                    if (s != null) {
                        states.put(String.valueOf(sid), s.state);
                    }
                }
                int objid = objid();
                push(p, 200, event(p, "updpscenaries", objid, u.id, J.arr(states), 0, null, null));
                return ok("objid", objid);
            }
            case "getostates" -> {
                // No event kind carries output states: getdevstatus reports them.
                return ok("objid", objid());
            }
            default -> throw new Fail(NOT_SUPPORTED);
        }
    }

    // ---- config, cameras, hubxcfg, misto ----------------------------------------------------------------------

    private Map<String, Object> config(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        if (!"edit".equals(J.s(req, "action", ""))) {
            throw new Fail(NOT_SUPPORTED);
        }
        if (!x.u().isAdmin()) {
            throw new Fail(NOT_ADMIN);
        }
        Map<String, Object> users = J.m(J.m(req, "data"), "users");
        if (users == null || users.isEmpty()) {
            throw new Fail(WRONG_PARAMS);
        }
        for (Map.Entry<String, Object> e : users.entrySet()) {
            Integer userId = J.toInt(e.getKey());
            DeviceUser target = userId == null ? null : x.p().users.get(userId);
            if (target == null || !(e.getValue() instanceof Map<?, ?> props)) {
                throw new Fail(WRONG_PARAMS);
            }
            for (Map.Entry<?, ?> prop : props.entrySet()) {
                if (!target.applyEdit(String.valueOf(prop.getKey()), prop.getValue())) {
                    throw new Fail(WRONG_PARAMS);
                }
            }
        }
        return ok();
    }

    private Map<String, Object> cameras(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        Panel p = x.p();
        switch (J.s(req, "action", "")) {
            case "getlstu" -> {
                return ok("data", J.obj("cameras", p.cameraList()));
            }
            case "addrtsp" -> {
                requireAdminOrInstaller(x);
                String link = J.s(req, "link", "");
                if (link.isEmpty()) {
                    throw new Fail(WRONG_PARAMS);
                }
                int id = p.nextCameraId++;
                p.cameras.put(id, new Panel.Camera(id, J.s(req, "title", "Camera " + id), link));
                return ok("data", J.obj("camid", id));
            }
            case "editrtsp" -> {
                requireAdminOrInstaller(x);
                Panel.Camera cam = p.cameras.get(J.i(req, "camid", -1));
                if (cam == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                cam.title = J.s(req, "title", cam.title);
                cam.link = J.s(req, "link", cam.link);
                return ok();
            }
            case "del" -> {
                requireAdminOrInstaller(x);
                int camid = J.i(req, "camid", -1);
                if (p.cameras.remove(camid) == null) {
                    throw new Fail(WRONG_PARAMS);
                }
                for (DeviceUser u : p.users.values()) {
                    u.cameras.remove(camid);
                }
                return ok();
            }
            default -> throw new Fail(NOT_SUPPORTED);
        }
    }

    private Map<String, Object> hubxcfg(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        Map<String, Object> opts = J.m(req, "opts");
        if (!"edit".equals(J.s(req, "do", "")) || opts == null) {
            throw new Fail(NOT_SUPPORTED);
        }
        if (!"wrl".equals(J.s(opts, "elem", "")) || !"onoff".equals(J.s(opts, "param", ""))) {
            throw new Fail(NOT_SUPPORTED);
        }
        requireOnline(x.p());
        Panel.Wireless w = x.p().wireless.get(J.i(opts, "num", -1));
        if (w == null || !w.active) {
            throw new Fail(WRONG_PARAMS);
        }
        w.onoff = J.i(opts, "value", 1) == 1 ? 1 : 0;
        x.p().log(now(), w.onoff == 1 ? "wrlon" : "wrloff", x.u().id, SRC_GADGET, J.arr(w.slot), BLUE);
        return ok();
    }

    private Map<String, Object> misto(Conn c, Map<String, Object> req) {
        Ctx x = dev(c, req);
        if (!"getcurrentconsole".equals(J.s(req, "action", ""))) {
            throw new Fail(NOT_SUPPORTED);
        }
        if (!x.p().pcn) {
            throw new Fail(NOT_SUPPORTED);
        }
        return ok("data", x.p().monitoring());
    }

    // ---- what the panel itself does (no app request causes it): for tests ---------------------------------------

    private Panel panel(int did) {
        Panel p = panels.get(did);
        if (p == null) {
            throw new IllegalArgumentException("no panel " + did + " (add it first)");
        }
        return p;
    }

    private static Panel.Zone zone(Panel p, int zoneId) {
        Panel.Zone z = p.zones.get(zoneId);
        if (z == null) {
            throw new IllegalArgumentException("no zone " + zoneId);
        }
        return z;
    }

    /** What the panel itself reports: a journal entry and its event, pushed at once. */
    private void deviceEvent(Panel p, String action, List<Object> elements, String color, int cat, String icon,
                             String body) {
        p.log(now(), action, -1, SRC_DEVICE, elements, color);
        Map<String, Object> e = event(p, action, -1, -1, elements, cat, icon, body);
        e.put("src", SRC_DEVICE);
        push(p, 0, e);
    }

    /** A zone is broken: alarm state, journal entry and a `zbreak` alarm event (full-screen if the account set ah). */
    synchronized void zoneAlarm(int did, int zoneId) {
        Panel p = panel(did);
        Panel.Zone z = zone(p, zoneId);
        z.state = Panel.ZONE_ALARM;
        deviceEvent(p, "zbreak", J.arr(zoneId), RED, CAT_ALARM, "ic_alarm", "Alarm: " + z.name);
    }

    /** A disarmed zone is broken (door opened): not ready, reported by `updpzones`; an armed one alarms. */
    synchronized void zoneOpen(int did, int zoneId) {
        Panel p = panel(did);
        Panel.Zone z = zone(p, zoneId);
        if (z.state == Panel.ZONE_ARMED) {
            zoneAlarm(did, zoneId);
            return;
        }
        z.state = Panel.ZONE_NOT_READY;
        push(p, 0, event(p, "updpzones", -1, -1, J.arr(zoneStates(p, List.of(zoneId))), 0, null, null));
    }

    /** A zone is back to normal (disarmed, ready): `znormna`. */
    synchronized void zoneNormal(int did, int zoneId) {
        Panel p = panel(did);
        Panel.Zone z = zone(p, zoneId);
        z.state = Panel.ZONE_DISARMED;
        deviceEvent(p, "znormna", J.arr(zoneId), GREY, CAT_ALARM, "ic_restore", z.name + " restored");
    }

    /** The panel's main supply fails or is back: `supplyfault` / `supplyrestore` [module 0, basic, general fault]. */
    synchronized void supplyFault(int did, boolean fault) {
        Panel p = panel(did);
        p.supplyFault = fault;
        deviceEvent(p, fault ? "supplyfault" : "supplyrestore", J.arr(0, 0, 1), fault ? YELLOW : GREY, CAT_FAULT,
                fault ? "ic_fault" : "ic_restore", fault ? "Main supply fault" : "Main supply restored");
    }

    synchronized void expireToken(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                a.tokenGen++;
            }
        }
    }

    synchronized void monitoring(int did, boolean on) {
        panel(did).pcn = on;
    }

    synchronized void generation(int did, int gen) {
        panel(did).gen = gen;
    }

    /** The panel has been on its accounts for {@code days} days, armed at 8:00 and disarmed at 18:00 each day. */
    synchronized void backdate(int did, int days) {
        Panel p = panel(did);
        for (Account a : accounts.values()) {
            if (a.links.containsKey(did)) {
                a.links.get(did).added -= days * 86_400_000L;
            }
        }
        for (int d = 1; d <= days; d++) {
            long day = LocalDate.now().minusDays(d).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            p.log(day + 8 * 3_600_000L, "goninit", 1, SRC_GADGET, J.arr(1), GREEN);
            p.log(day + 8 * 3_600_000L, "gon", 1, SRC_GADGET, J.arr(1, 2, 3), GREEN);
            p.log(day + 8 * 3_600_000L, "gondone", 1, SRC_GADGET, J.arr(1, 1, 0), GREEN);
            p.log(day + 18 * 3_600_000L, "goffinit", 1, SRC_GADGET, J.arr(1), GREY);
            p.log(day + 18 * 3_600_000L, "goff", 1, SRC_GADGET, J.arr(1, 2, 3), GREY);
        }
    }

    /** The monitoring company books contract `pa` of a panel (payment, charge or a new contract). */
    synchronized void bookContract(int did, String pa, double balance) {
        panel(did).book(pa, balance);
    }

    /** The panel's link to the cloud comes or goes: `online` / `offline`. */
    synchronized void setOnline(int did, boolean online) {
        Panel p = panel(did);
        if (p.online && !online) {
            p.lastSeen = now();
        }
        p.online = online;
        deviceEvent(p, online ? "online" : "offline", J.arr(), online ? BLUE : GREY, CAT_SYSTEM,
                online ? "ic_restore" : "ic_fault", online ? "Panel is online" : "Panel is offline");
    }
}

/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: the cloud's picture of one alarm panel. A panel comes into being the first time a serial is added
 * (adddev/adddevi) with a small configuration, so that every screen has something to show; from then on its state
 * only changes by the requests the app sends.
 */
package standin.cloud;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class Panel {

    /** Zone state codes of the "old" zone protocol (StateEnum; getdevcfg flags.newAlarms = false). */
    static final int ZONE_DISARMED = 0;
    static final int ZONE_NOT_READY = 1;
    static final int ZONE_BYPASS = 13;
    static final int ZONE_ARMED = 3;
    static final int ZONE_ALARM = 5;

    /** Zone types (Zone.Type). */
    static final int ZT_SECURITY = 0;
    static final int ZT_ENTRANCE = 1;
    static final int ZT_24H = 4;

    static final class Zone {
        final int id;
        String name;
        final int type;
        /** options[0] == 1: zone stays disarmed when arming "I am home". */
        final boolean iAmHome;
        int state = ZONE_DISARMED;

        Zone(int id, String name, int type, boolean iAmHome) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.iAmHome = iAmHome;
        }
    }

    static final class Group {
        final int id;
        String name;
        final List<Integer> zones;

        Group(int id, String name, List<Integer> zones) {
            this.id = id;
            this.name = name;
            this.zones = zones;
        }
    }

    /** Output, relay or scenario: a named item with an on/off (running/ready) state. */
    static final class Item {
        final int id;
        String name;
        int state;
        int type = -1;
        int active = 1;

        Item(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Wireless {
        final int slot;
        /** Serial, 10 hex chars, first byte = type code (WirelessDevice.Type); "" = empty slot. */
        String sn = "";
        String name = "";
        boolean active;
        int onoff = 1;
        String bindType = "zone";
        int bindId;
        /** Radio link quality 0..4 (WirelessUiUtils.getConnectionLevelIcon). */
        int quality;
        /** Battery level 0..4 (WirelessUiUtils.getBatteryLevelIcon). */
        int charge = 4;
        int temp = 21;

        Wireless(int slot) {
            this.slot = slot;
            // the last slot is the one placed at the far end of the house, out of good reach of the hub
            this.quality = slot >= 6 ? 1 : 4;
        }

        int code() {
            if (sn.length() < 2) {
                return 0;
            }
            try {
                return Integer.parseInt(sn.substring(0, 2), 16);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static final class Camera {
        final int id;
        String title;
        String link;
        int type = 0;

        Camera(int id, String title, String link) {
            this.id = id;
            this.title = title;
            this.link = link;
        }
    }

    final int did;
    final String serial;
    final long created;
    String title;
    String address = "";
    String note = "";
    int offlineTimeout = 7;
    boolean online = true;
    /** When the panel was last seen online (set when it goes offline). */
    long lastSeen;
    final int ppc = 195;
    final String model = "NOVA L";
    int gen = 3;
    final int hw = 3;
    final int sw = 9;
    final int rev = 4;
    final String sim1 = "+380500000001";
    final String sim2 = "";
    boolean pcn = true;
    /** The main supply of module 0 has failed (getdevstatus faults.supplyfault, arming refused with 144/145). */
    boolean supplyFault;
    final double[] simBalance = {87.30, 0};
    /** Monitoring contracts, personal account -> balance: one opened with the panel, the company may open more. */
    final Map<String, Double> contracts = new LinkedHashMap<>();
    /** Since when a contract is in debt (the company blacklists the panel, reason 1), or null. */
    LocalDate debtSince;

    final Map<Integer, Zone> zones = new TreeMap<>();
    final Map<Integer, Group> groups = new TreeMap<>();
    final Map<Integer, Item> outs = new TreeMap<>();
    final Map<Integer, Item> relays = new TreeMap<>();
    final Map<Integer, Item> scenaries = new TreeMap<>();
    final Map<Integer, DeviceUser> users = new TreeMap<>();
    final Map<Integer, Wireless> wireless = new TreeMap<>();
    final Map<Integer, Camera> cameras = new TreeMap<>();
    int nextCameraId = 1;
    /** Journal, oldest first: {timestamp (s), action, uid, src, elements, color}. */
    final List<Map<String, Object>> journal = new ArrayList<>();

    /** Factory codes follow AddDeviceAccessCodeFragment.factoryCodeFrom: admin = last 4 digits, installer = serial. */
    Panel(String serial, String title, long now) {
        this.serial = serial;
        this.did = Integer.parseInt(serial);
        this.title = title == null || title.isEmpty() ? model + " #" + serial : title;
        this.created = now;
        contracts.put("PA" + serial, 120.50);

        zones.put(1, new Zone(1, "Entrance door", ZT_ENTRANCE, false));
        zones.put(2, new Zone(2, "Hall motion", ZT_SECURITY, true));
        zones.put(3, new Zone(3, "Living room window", ZT_SECURITY, true));
        zones.put(4, new Zone(4, "Garage door", ZT_SECURITY, false));
        zones.put(5, new Zone(5, "Smoke detector", ZT_24H, false));
        groups.put(1, new Group(1, "House", List.of(1, 2, 3)));
        groups.put(2, new Group(2, "Garage", List.of(4)));
        outs.put(1, new Item(1, "Garden lights"));
        outs.put(2, new Item(2, "Gate"));
        relays.put(3, new Item(3, "Boiler"));
        Item s1 = new Item(1, "Night lights");
        s1.type = 0;
        scenaries.put(1, s1);
        Item s2 = new Item(2, "Watering");
        s2.type = 1; // run by hand from the app (AutomaticsScenarioFragment shows the button for type > 0)
        scenaries.put(2, s2);

        DeviceUser admin = new DeviceUser(1, "Administrator", serial.substring(serial.length() - 4),
                DeviceUser.TYPE_ADMIN, DeviceUser.RIGHTS_ALL);
        DeviceUser installer = new DeviceUser(2, "Installer", serial, DeviceUser.TYPE_INSTALLER, DeviceUser.RIGHTS_ALL);
        DeviceUser guest = new DeviceUser(3, "Guest", "2580", DeviceUser.TYPE_USER,
                DeviceUser.RIGHT_ARM | DeviceUser.RIGHT_DISARM);
        guest.groups.add(1);
        guest.outs.add(1);
        guest.scenaries.add(1);
        guest.fastAction = true;
        DeviceUser keypad = new DeviceUser(4, "Keypad user", "3691", DeviceUser.TYPE_USER, DeviceUser.RIGHT_ARM);
        keypad.accountType = DeviceUser.ACCOUNT_LOCAL;
        keypad.groups.add(2);
        for (DeviceUser u : List.of(admin, installer, guest, keypad)) {
            if (u.isAdminOrInstaller()) {
                u.groups.addAll(groups.keySet());
                u.zones.add(5);
                u.outs.addAll(outs.keySet());
                u.relays.addAll(relays.keySet());
                u.scenaries.addAll(scenaries.keySet());
            }
            users.put(u.id, u);
        }

        String hex = String.format(Locale.US, "%08X", did);
        Wireless w1 = new Wireless(1);
        w1.sn = "DE" + hex;
        w1.name = "X-Motion hall";
        w1.active = true;
        w1.bindId = 2;
        Wireless w2 = new Wireless(2);
        w2.sn = "DF" + hex;
        w2.name = "X-Shift window";
        w2.active = true;
        w2.bindId = 3;
        Wireless w3 = new Wireless(3);
        w3.sn = "E0" + hex;
        w3.name = "X-Key";
        w3.active = true;
        w3.bindType = "user";
        w3.bindId = 1;
        Wireless w4 = new Wireless(4);
        w4.sn = "E3" + hex;
        w4.name = "X-Siren";
        w4.bindType = "module";
        w4.bindId = 1;
        for (Wireless w : List.of(w1, w2, w3, w4, new Wireless(5), new Wireless(6))) {
            wireless.put(w.slot, w);
        }

        cameras.put(nextCameraId, new Camera(nextCameraId, "Front door", "rtsp://127.0.0.1:8554/cam" + nextCameraId));
        nextCameraId++;
    }

    // ---- views -------------------------------------------------------------------------------------------------

    DeviceUser userByCode(String code) {
        for (DeviceUser u : users.values()) {
            if (u.code.equals(code)) {
                return u;
            }
        }
        return null;
    }

    /** Device.DeviceStatus: 1 disarmed, 2 armed, 3 partly armed, 4 alarm. */
    int statusCode() {
        for (Zone z : zones.values()) {
            if (z.state == ZONE_ALARM) {
                return 4;
            }
        }
        int armed = 0;
        int total = 0;
        for (Group g : groups.values()) {
            for (int z : g.zones) {
                total++;
                if (zones.get(z).state == ZONE_ARMED) {
                    armed++;
                }
            }
        }
        return armed == 0 ? 1 : armed == total ? 2 : 3;
    }

    Map<String, Object> ver() {
        return J.obj("ppc", ppc, "name", model, "gen", gen, "hw", hw, "sw", sw, "rev", rev);
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** getdevlst / getdevone item (Device(JSONObject)). */
    Map<String, Object> listItem(Account.Link link, long now) {
        return J.obj(
                "did", did,
                "online", online ? 1 : 0,
                "banned", link.banned(now) ? 1 : 0,
                "last", online ? now : lastSeen,
                "status", J.arr(statusCode(), supplyFault ? 1 : 0),
                "c", iso(link.added),
                "settings", J.obj("oa", offlineTimeout, "on", title, "oaddr", address, "note", note),
                "info", J.obj("ver", ver()),
                "props", J.obj("entrance", J.obj("ev", link.ev)));
    }

    /** getdevcfg data (SystemState.fromJson + DeviceConfigTask). */
    Map<String, Object> config(DeviceUser current) {
        Map<String, Object> zs = new LinkedHashMap<>();
        for (Zone z : zones.values()) {
            zs.put(String.valueOf(z.id), J.obj("name", z.name, "type", z.type, "options", J.arr(z.iAmHome ? 1 : 0)));
        }
        Map<String, Object> gs = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            gs.put(String.valueOf(g.id), J.obj("name", g.name, "zones", J.arr(g.zones)));
        }
        Map<String, Object> sc = new LinkedHashMap<>();
        for (Item s : scenaries.values()) {
            sc.put(String.valueOf(s.id), J.obj("name", s.name, "type", s.type, "active", s.active));
        }
        Map<String, Object> unames = new LinkedHashMap<>();
        for (DeviceUser u : users.values()) {
            unames.put(String.valueOf(u.id), J.obj("name", u.name));
        }
        Map<String, Object> wrl = new LinkedHashMap<>();
        for (Wireless w : wireless.values()) {
            if (w.active) {
                wrl.put(String.valueOf(w.slot), wirelessConfig(w));
            }
        }
        String mac = String.format(Locale.US, "00:1E:%02X:%02X:%02X:%02X",
                (did >> 24) & 0xFF, (did >> 16) & 0xFF, (did >> 8) & 0xFF, did & 0xFF);
        return J.obj(
                "flags", J.obj("newAlarms", false),
                "zones", zs,
                "groups", gs,
                "outs", names(outs),
                "relays", names(relays),
                "scenaries", sc,
                "modules", J.obj(
                        "0", J.obj("name", model, "id", mac, "type", "ppk"),
                        "1", J.obj("name", "Keypad", "id", "K-" + serial, "type", "K-LCD"),
                        "2", J.obj("name", "Wireless hub", "id", "W-" + serial, "type", "MWRL")),
                "unames", unames,
                "wrl", wrl,
                "system", J.obj("pcn", pcn ? 1 : 0, "wrl", 2),
                "user", current.toJson());
    }

    private static Map<String, Object> names(Map<Integer, Item> items) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Item i : items.values()) {
            m.put(String.valueOf(i.id), J.obj("name", i.name));
        }
        return m;
    }

    /** getdevstatus data (StateTask, old zone protocol). */
    Map<String, Object> status() {
        Map<String, Object> zs = new LinkedHashMap<>();
        for (Zone z : zones.values()) {
            zs.put(String.valueOf(z.id), z.state);
        }
        Map<String, Object> os = new LinkedHashMap<>();
        for (Item o : outs.values()) {
            os.put(String.valueOf(o.id), o.state * 2); // StateTask adds 32: StateEnum 32 off, 34 on
        }
        Map<String, Object> ss = new LinkedHashMap<>();
        for (Item s : scenaries.values()) {
            ss.put(String.valueOf(s.id), s.state);
        }
        return J.obj(
                "online", online ? 1 : 0,
                "zones", zs,
                "outs", os,
                "scenaries", ss,
                "faults", supplyFault ? J.obj("supplyfault", J.obj("0", J.arr(0, 1))) : J.obj(),
                "zonesf", J.obj(),
                "outsf", J.obj(),
                "wrls", J.obj(),
                "cams", cameras.isEmpty() ? 0 : 1,
                "alarms", J.obj());
    }

    /** getdevabout data (AboutDeviceTask). Channels: 0 SIM1, 1 SIM2, 2 Ethernet, 3 Wi-Fi. */
    Map<String, Object> about(Account.Link link) {
        return J.obj(
                "tamper1", 0,
                "tamper2", 0,
                "online", online ? 1 : 0,
                "on", title,
                "an", link.alias == null || link.alias.isEmpty() ? title : link.alias,
                "info", J.obj("ver", ver(), "tz", "Europe/Kyiv", "sim1", sim1, "sim2", sim2),
                "power", J.obj("0", supplyFault ? 1 : 0, "1", 0), // main supply (0 connected), battery (0 normal)
                // SIM: [state 2 = active, signal 0-4, generation - 1]; Ethernet: 2 connected, 1 not connected
                "ch", J.obj("0", sim1.isEmpty() ? null : J.arr(2, 3, 3), "1", sim2.isEmpty() ? null : J.arr(2, 3, 3),
                        "2", online ? 2 : 1, "3", null),
                "curch", 2,
                "color", 0,
                "cs", J.obj(
                        "asc", J.obj("0", 2, "2", 2),
                        "cloud", J.obj("0", J.arr(2, 1), "2", J.arr(2, 0))));
    }

    Map<String, Object> wirelessConfig(Wireless w) {
        return J.obj("sn", w.sn, "code", w.code(), "ti", 60, "tl", 3, "sens", 2, "st", 30, "lt", 5, "isn", 2,
                "bsn", 2, "paa", 3, "econ", 0, "aa", 10, "lm", 0, "at", 255, "ta", 1, "ind", 1, "ec", 0, "ms", 1,
                "pa", 0, "ls", 0, "os", 1, "ts", 0, "is", 0, "iv", 0, "bs", 0, "bsa", 0, "aer", 0, "sb", 1,
                "eps", 0, "vol", 2, "sms", 2, "rot", 0,
                "props", J.obj("name", w.name, "id", String.valueOf(w.bindId), "type", w.bindType));
    }

    /** wireless getinfobrief / getinfo item (WirelessDevice.parse). */
    Map<String, Object> wirelessInfo(Wireless w) {
        boolean present = w.active;
        return J.obj(
                "props", J.obj("code", w.code(), "type", w.sn.isEmpty() ? "" : w.bindType, "id", w.bindId,
                        "userid", w.bindType.equals("user") ? w.bindId : 0, "sn", w.sn, "name", w.name,
                        "onoff", present ? w.onoff : -1),
                "info", J.obj("active", present ? 1 : 0, "online", present && w.onoff == 1 ? 1 : 0, "tamper", 0,
                        "quality", present ? w.quality : 0, "charge", present ? w.charge : 0,
                        "temp", present ? w.temp : -128, "extpw", -1, "posdev", -1,
                        "ver", present ? J.arr(1, 0, 7) : J.arr()));
    }

    /** getdevace data.config (UserForAdminFragment.AvailableSystemItemsTask). */
    Map<String, Object> accessibleItems() {
        Map<String, Object> gs = new LinkedHashMap<>();
        for (Group g : groups.values()) {
            gs.put(String.valueOf(g.id), J.obj("name", g.name, "zones", J.arr(g.zones)));
        }
        Map<String, Object> sc = new LinkedHashMap<>();
        for (Item s : scenaries.values()) {
            sc.put(String.valueOf(s.id), J.obj("name", s.name));
        }
        Map<String, Object> os = new LinkedHashMap<>();
        for (Item o : outs.values()) {
            os.put(String.valueOf(o.id), J.obj("name", o.name, "deviceid", "0"));
        }
        Map<String, Object> z24 = new LinkedHashMap<>();
        for (Zone z : zones.values()) {
            if (z.type == ZT_24H) {
                z24.put(String.valueOf(z.id), J.obj("name", z.name, "type", z.type, "options", J.arr(0)));
            }
        }
        return J.obj("groups", gs, "scenaries", sc, "outs", os, "zones24", z24);
    }

    /** cameras getlstu data.cameras (CamerasFragment.CameraTask). */
    Map<String, Object> cameraList() {
        Map<String, Object> cs = new LinkedHashMap<>();
        for (Camera c : cameras.values()) {
            List<Object> allowed = new ArrayList<>();
            for (DeviceUser u : users.values()) {
                if (u.cameras.contains(c.id)) {
                    allowed.add(u.id);
                }
            }
            cs.put(String.valueOf(c.id), J.obj("title", c.title, "type", c.type, "props", J.obj("link", c.link),
                    "users", allowed));
        }
        return cs;
    }

    /** misto getcurrentconsole data (MonitoringInfo). */
    Map<String, Object> monitoring() {
        LocalDate today = LocalDate.now();
        String contract = "C-" + serial;
        return J.obj(
                "console_id", "17",
                "name", "Stand-in monitoring, central desk",
                "email", "desk@monitoring.example",
                "address", "1 Example street, Kyiv",
                "site", "https://monitoring.example",
                "organization", J.obj("code", "12345678", "short_name", "Monitoring LLC",
                        "full_name", "Stand-in Monitoring Limited Liability Company",
                        "address", "1 Example street, Kyiv"),
                "phones", J.arr("+380440000001", "+380440000002"),
                "payment_card", J.obj("payment_organization_name", "Monitoring LLC",
                        "payment_organization_code", "12345678", "iban", "UA000000000000000000000000000",
                        "bank_id", "300000", "payment_purpose", "Security monitoring, contract " + contract,
                        "link_to_pay", "https://pay.monitoring.example/?pa=" + serial),
                "billing", billing(today, contract),
                "dc", J.obj("did", String.valueOf(did), "cnum", "M" + serial),
                "blacklist", debtSince == null ? null : J.obj("did", String.valueOf(did), "reason", "1",
                        "text", "", "date", debtSince.toString()));
    }

    private List<Object> billing(LocalDate today, String contract) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, Double> c : contracts.entrySet()) {
            out.add(J.obj("did", String.valueOf(did), "pa", c.getKey(),
                    "pd", today.plusDays(10).toString(), "fee", "250", "period", "monthly", "currency", "UAH",
                    "balance", String.format(Locale.US, "%.2f", c.getValue()),
                    "cn", out.isEmpty() ? contract : contract + "-" + (out.size() + 1),
                    "cd", iso(created).substring(0, 10), "csd", iso(created).substring(0, 10),
                    "cfd", today.plusYears(1).toString()));
        }
        return out;
    }

    /** The company books contract {@code pa} (a new one opens): in debt from today, paid off lifts the blacklist. */
    void book(String pa, double balance) {
        contracts.put(pa, balance);
        boolean debt = contracts.values().stream().anyMatch(b -> b < 0);
        debtSince = !debt ? null : debtSince != null ? debtSince : LocalDate.now();
    }

    // ---- journal -----------------------------------------------------------------------------------------------

    void log(long nowMs, String action, int uid, int src, List<Object> elements, String color) {
        journal.add(J.obj("timestamp", nowMs / 1000, "action", action, "uid", uid, "src", src,
                "elements", elements, "color", color));
    }

    /** Journal entries of one local day, "yyyy-MM-dd". */
    List<Map<String, Object>> journalOf(String date) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> e : journal) {
            long s = ((Number) e.get("timestamp")).longValue();
            String d = Instant.ofEpochSecond(s).atZone(ZoneId.systemDefault()).toLocalDate().toString();
            if (d.equals(date)) {
                out.add(e);
            }
        }
        return out;
    }
}

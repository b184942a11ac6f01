/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: the cloud belongs to the panel maker and commands real alarm panels, so it is not rebuilt. This is a plain
 * stand-in that lets the project's code run:
 *   - HTTP auth endpoint (JDK com.sun.net.httpserver): POST http://localhost:5011/fireauth, body idToken=<token of
 *     the sign-in stand-in> → {"result":0,"jwt":..,"data":{"uid":..}} (AuthTask);
 *   - socket.io server (netty-socketio 1.7.19, Engine.IO 3 / Socket.IO 2, what socket.io-client 1.0.2 speaks) on
 *     http://localhost:5010: every request event (authenticate, manage, control, config, cameras, hubxcfg, misto)
 *     is answered through its ack with {status, ...}; commands push `events` messages.
 * Both bind to 127.0.0.1 only. State is in memory (see Api, Panel, Account, DeviceUser). One line per request,
 * reply and push is printed to System.out.
 *
 * Run: java -cp <test classpath> standin.cloud.CloudServer [socketPort [authPort]]   (defaults 5010 5011)
 * In-process: CloudServer cloud = CloudServer.start(); ... cloud.stop();
 */
package standin.cloud;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public final class CloudServer {

    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_SOCKET_PORT = 5010;
    public static final int DEFAULT_AUTH_PORT = 5011;
    public static final String AUTH_PATH = "/fireauth";

    /** The request events the app emits (the tasks' getChannelName). */
    private static final String[] EVENTS = {
            "authenticate", "manage", "control", "config", "cameras", "hubxcfg", "misto"};

    private final int socketPort;
    private final int authPort;
    private final Map<String, Api.Conn> conns = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-standin-push");
        t.setDaemon(true);
        return t;
    });
    private final Api api = new Api(this::schedulePush);
    private SocketIOServer io;
    private HttpServer http;

    private CloudServer(int socketPort, int authPort) {
        this.socketPort = socketPort;
        this.authPort = authPort;
    }

    /** Starts on the ports of the app's settings (socket_io_url :5010, auth_url :5011/fireauth). */
    public static CloudServer start() {
        return start(DEFAULT_SOCKET_PORT, DEFAULT_AUTH_PORT);
    }

    public static CloudServer start(int socketPort, int authPort) {
        CloudServer s = new CloudServer(socketPort, authPort);
        try {
            s.startHttp();
            s.startSocketIo();
        } catch (IOException | RuntimeException e) {
            s.stop();
            throw new IllegalStateException("cloud stand-in failed to start: " + e, e);
        }
        log("listening: socket.io http://localhost:" + socketPort + ", auth http://localhost:" + authPort + AUTH_PATH);
        return s;
    }

    public int socketPort() {
        return socketPort;
    }

    public int authPort() {
        return authPort;
    }

    public String socketIoUrl() {
        return "http://localhost:" + socketPort;
    }

    public String authUrl() {
        return "http://localhost:" + authPort + AUTH_PATH;
    }

    /** A token in the sign-in stand-in's format, for tests: "standin." + base64url(JSON) + ".unsigned". */
    public static String idToken(String uid, String email, String name, boolean emailVerified) {
        return "standin." + J.b64url(J.str(J.obj("uid", uid, "email", email, "name", name,
                "email_verified", emailVerified))) + ".unsigned";
    }

    /** Panel side, for tests: zone {@code zoneId} of panel {@code did} breaks (alarm event `zbreak`). */
    public void zoneAlarm(int did, int zoneId) {
        api.zoneAlarm(did, zoneId);
    }

    /** Panel side, for tests: a disarmed zone is opened and so not ready (`updpzones`); an armed one alarms. */
    public void zoneOpen(int did, int zoneId) {
        api.zoneOpen(did, zoneId);
    }

    /** Panel side, for tests: the zone is normal again (event `znormna`). */
    public void zoneNormal(int did, int zoneId) {
        api.zoneNormal(did, zoneId);
    }

    /** Panel side, for tests: the panel goes offline / comes back (events `offline` / `online`). */
    public void setOnline(int did, boolean online) {
        api.setOnline(did, online);
    }

    /** Panel side, for tests: its main supply fails or comes back (events `supplyfault` / `supplyrestore`). */
    public void supplyFault(int did, boolean fault) {
        api.supplyFault(did, fault);
    }

    /** Panel side, for tests: the panel is of hardware generation {@code gen} (info.ver.gen; 3 unless set). */
    public void generation(int did, int gen) {
        api.generation(did, gen);
    }

    /** Monitoring company side, for tests: the panel is taken off (or put back on) remote monitoring (getdevcfg
     *  system.pcn). */
    public void monitoring(int did, boolean on) {
        api.monitoring(did, on);
    }

    /** For tests: the panel was added {@code days} days ago, and its journal holds those days. */
    public void backdate(int did, int days) {
        api.backdate(did, days);
    }

    /** Cloud side, for tests: the server token of the account with this e-mail expires; requests on its
     *  connections and an authenticate with it answer status 50, a token the auth endpoint issues later works. */
    public void expireToken(String email) {
        api.expireToken(email);
    }

    /** For tests: how many requests of this action (manage/control "action", else the event; AUTH_PATH for the
     *  auth endpoint) the app sent. */
    public int asked(String action) {
        synchronized (api) {
            return api.asked.getOrDefault(action, 0);
        }
    }

    /** Monitoring company side, for tests: contract {@code pa} of panel {@code did} now has {@code balance}
     *  (a new account opens another contract; a debt blacklists the panel, misto getcurrentconsole). */
    public void bookContract(int did, String pa, double balance) {
        api.bookContract(did, pa, balance);
    }

    public synchronized void stop() {
        if (io != null) {
            io.stop();
            io = null;
        }
        if (http != null) {
            http.stop(0);
            http = null;
        }
        timer.shutdownNow();
        log("stopped");
    }

    static void log(String line) {
        System.out.println("[cloud] " + line);
    }

    // ---- HTTP auth ---------------------------------------------------------------------------------------------

    private void startHttp() throws IOException {
        http = HttpServer.create(new InetSocketAddress(HOST, authPort), 0);
        http.createContext(AUTH_PATH, this::onAuth);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    private void onAuth(HttpExchange ex) throws IOException {
        try (ex) {
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            log("<- http " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, J.obj("result", -1, "error", J.obj("code", 405, "message", "POST only")));
                return;
            }
            String token = null;
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("idToken")) {
                    token = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            try {
                reply(ex, 200, api.auth(token));
            } catch (RuntimeException e) {
                log("auth failed: " + e);
                reply(ex, 500, J.obj("result", -1, "error", J.obj("code", 500, "message", String.valueOf(e))));
            }
        }
    }

    private static void reply(HttpExchange ex, int code, Map<String, Object> json) throws IOException {
        String text = J.str(json);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        log("-> http " + code + " " + text);
    }

    // ---- socket.io ---------------------------------------------------------------------------------------------

    private void startSocketIo() {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(socketPort);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.addConnectListener(client -> {
            conns.put(key(client), new Api.Conn(key(client)));
            log("connect " + key(client));
        });
        io.addDisconnectListener(client -> {
            conns.remove(key(client));
            log("disconnect " + key(client));
        });
        for (String event : EVENTS) {
            io.addEventListener(event, Object.class, (client, data, ack) -> {
                Api.Conn conn = conns.computeIfAbsent(key(client), Api.Conn::new);
                @SuppressWarnings("unchecked")
                Map<String, Object> req = data instanceof Map ? (Map<String, Object>) data : null;
                log("<- " + event + " " + who(conn) + J.str(data));
                Map<String, Object> reply = api.handle(conn, event, req);
                log("-> " + event + " " + who(conn) + J.str(reply));
                if (ack.isAckRequested()) {
                    ack.sendAckData(reply);
                }
            });
        }
        io.start();
    }

    private static String key(SocketIOClient client) {
        return client.getSessionId().toString();
    }

    private static String who(Api.Conn conn) {
        return conn.uid == null ? "" : "[uid " + conn.uid + "] ";
    }

    /** Pushes `events` to every connection whose account has the panel, after delayMs. */
    private void schedulePush(int did, long delayMs, Supplier<Map<String, Object>> event) {
        try {
            timer.schedule(() -> {
                try {
                    Map<String, Object> e;
                    synchronized (api) {
                        e = event.get();
                    }
                    SocketIOServer server = io;
                    if (e == null || server == null) {
                        return;
                    }
                    for (SocketIOClient client : server.getAllClients()) {
                        Api.Conn conn = conns.get(key(client));
                        if (conn != null && api.follows(conn, did)) {
                            Map<String, Object> copy = api.forAccount(conn, e);
                            log("=> events " + who(conn) + J.str(copy));
                            client.sendEvent("events", copy);
                        }
                    }
                } catch (RuntimeException ex) {
                    log("push failed: " + ex);
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // stopped
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int socketPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_SOCKET_PORT;
        int authPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_AUTH_PORT;
        CloudServer server = start(socketPort, authPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}

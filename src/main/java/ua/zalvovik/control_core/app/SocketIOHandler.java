/*
 * Keeps one Socket.IO connection to the alarm server, signs it in and turns its events into
 * listener callbacks. connect creates the socket on first use and registers handlers. On connect
 * it sends the jwt on the authenticate channel; after an OK ack it fetches the Firebase
 * installation id and messaging token and sends an identity message on manage. Only an OK reply to
 * that message moves the state to CONNECTED. State changes are posted to state listeners on the
 * main looper, while socket listeners are called directly on the calling thread. The inner network
 * callback tears the socket down when the last network is lost and reconnects with the saved url
 * and token when a network appears.
 */
package ua.zalvovik.control_core.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.zalvovik.control_core.BuildConfig;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.NovaStatusCode;

/**
 * An enum with a single constant, so the whole process shares one socket, one state and one set of
 * listeners.
 */
public enum SocketIOHandler {
    INSTANCE;

    /**
     * Used only when connect gets a null url while no socket exists yet.
     */
    public static final String URL_PROD = "https://app.alarm-cloud.example:5010";
    /**
     * Event names; authenticate and manage carry the two sign-in steps in connect, while events
     * and filedownload are server pushes handled there.
     */
    private static final String CHANNEL_AUTH = "authenticate";
    public static final String CHANNEL_CONFIG = "config";
    public static final String CHANNEL_MANAGE = "manage";
    public static final String CHANNEL_EVENTS = "events";
    public static final String CHANNEL_CAMERAS = "cameras";
    public static final String CHANNEL_HUB_CONFIG = "hubxcfg";
    public static final String CHANNEL_CONTROL = "control";
    private static final String CHANNEL_FILE_DOWNLOAD = "filedownload";
    private static final String EVENT_NOTIFICATION = "notification";
    /**
     * Copy-on-write sets let listeners be added or removed while notifyListeners or
     * changeConnectionState iterate over them, since iteration runs on a snapshot.
     */
    private final Set<OnSocketIoListener> listeners = new CopyOnWriteArraySet<>();
    private final SystemNetworkListener networkCallback = new SystemNetworkListener();

    /**
     * Created lazily by connect and set to null by disconnect, so the next connect builds a fresh
     * socket.
     */
    private Socket socket;
    /**
     * Url and token of the last connect that reached socket.connect. SystemNetworkListener reuses
     * them to reconnect, and disconnect clears them.
     */
    private ConnectionInfo currentConnectionInfo;
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<>();
    /**
     * Sent as sw in the identity message; it stays 0 until setVersion is called.
     */
    private int  versionCode;
    /**
     * Posts state callbacks to the main thread, whatever thread changed the state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * UNKNOWN only until the first change; no code sets it back.
     */
    private State state = State.UNKNOWN;

    void setVersion(int versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * Does nothing while a connect is in progress, the socket is connected or no network is known.
     * If a socket already exists, url is not used to build it, and a null url is then stored as is
     * in the ConnectionInfo.
     */
    public void connect(String token, String url) {
        try {
            if (this.socket == null) {
                if (url == null) { // if user wants to use default server url
                    url = URL_PROD;
                }
                this.socket = IO.socket(url);
            }
            // Returning here leaves currentConnectionInfo as it was, so a later network callback
            // can only retry an earlier connection.
            if (state == State.CONNECTING || socket.connected() || !networkCallback.networkAvailable) {
                // if socket connecting or connected or we don't have network, no action should be done
                return;
            }
            // Removes every handler an earlier connect put on a reused socket, so the handlers
            // below are never attached twice.
            socket.off();
            // Set before connecting, so a second connect call made meanwhile returns at the check
            // above.
            changeConnectionState(State.CONNECTING);
            // Captured here so the retries in the identity chain keep the url even after
            // disconnect clears currentConnectionInfo.
            ConnectionInfo info = new ConnectionInfo(url, token);
            // onConnected fires before any authentication; CONNECTED state comes only after the
            // identity reply.
            socket.on(Socket.EVENT_CONNECT, objects -> {
                log("SOCKET CONNECTED");
                notifyListeners(SocketIOHandler.OnSocketIoListener::onConnected);
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("action", "jwt");
                    payload.put("jwt", token);
                    sendMessage(CHANNEL_AUTH, payload, (status, rawStatus, response) -> {
                        if (status == NovaStatusCode.OK) {
                            log("SOCKET AUTHENTICATED");
                            // Installation id and messaging token are fetched one after the other.
                            // A failure of either disconnects, which nulls the socket, and calls
                            // connect again so a new socket is built from info.url.
                            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    String uuid = task.getResult();
                                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> {
                                        if (task1.isSuccessful()) {
                                            String fcmToken = task1.getResult();
                                            try {
                                                JSONObject payload1 = new JSONObject();
                                                payload1.put("action", "identity");
                                                payload1.put("os", 6);
                                                payload1.put("sw",
                                                        versionCode);
                                                payload1.put("gadget", Build.BRAND + " " + Build.MODEL);
                                                payload1.put("uuid", uuid);
                                                // Two-letter ISO language code of the default
                                                // locale, such as "en".
                                                payload1.put("lang", Locale.getDefault().getLanguage());
                                                payload1.put("token", fcmToken);
                                                sendMessage(CHANNEL_MANAGE, payload1, (status1, rawStatus1, response1) -> {
                                                    // Logged for every identity ack, including failed
                                                    // ones.
                                                    log("SOCKET IDENTIFIED");
                                                    if (status1 == NovaStatusCode.OK) {
                                                        changeConnectionState(State.CONNECTED);
                                                        // optJSONObject gives null when data is missing or
                                                        // not an object, so listeners must accept null.
                                                        notifyListeners(listener -> listener.onAuthenticated(response1.optJSONObject("data")));
                                                    }
                                                    else {
                                                        // A refused identity disconnects without retrying;
                                                        // state listeners see DISCONNECTED, and no socket
                                                        // listener callback fires here.
                                                        disconnect();
                                                    }
                                                });
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                disconnect();
                                                connect(token, info.url);
                                            }
                                        }
                                        else {
                                            disconnect();
                                            connect(token, info.url);
                                        }
                                    });
                                }
                                else {
                                    disconnect();
                                    connect(token, info.url);
                                }
                            });

                        } else {
                            log("SOCKET AUTHENTICATION FAILED: " + status.name());
                            // Expired token codes are skipped here because sendMessage's ack
                            // handler disconnects and calls onTokenExpired for them right after
                            // this callback returns.
                            if (status != NovaStatusCode.JWT_TOKEN_EXPIRED && status != NovaStatusCode.DEVICE_TOKEN_EXPIRED) {
                                disconnect();
                                notifyListeners(listener -> listener.onFailedAuthenticate(status));
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }).on(Socket.EVENT_DISCONNECT, args -> {
                // If the network was lost first, changeConnectionState keeps NO_CONNECTION instead
                // of this.
                changeConnectionState(State.DISCONNECTED);
                log("SOCKET DISCONNECTED");
                notifyListeners(SocketIOHandler.OnSocketIoListener::onDisconnected);
            }).on(Socket.EVENT_ERROR, args -> {
                log("SOCKET ERROR");
                changeConnectionState(State.DISCONNECTED);
                notifyListeners(SocketIOHandler.OnSocketIoListener::onError);
            }).on(Socket.EVENT_RECONNECT_ATTEMPT, args -> {
                changeConnectionState(State.CONNECTING);
                log("SOCKET RECONNECT ATTEMPT");
            }).on(Socket.EVENT_RECONNECT, args -> {
                log("SOCKET RECONNECT");
                notifyListeners(SocketIOHandler.OnSocketIoListener::onReconnect);
            }).on(Socket.EVENT_CONNECT_ERROR, args -> {
                log("SOCKET CONNECT ERROR");
                // A connect error leaves the state CONNECTING rather than DISCONNECTED, so the UI
                // shows the client still trying, while listeners get onError.
                changeConnectionState(State.CONNECTING);
                notifyListeners(SocketIOHandler.OnSocketIoListener::onError);
            }).on(CHANNEL_EVENTS, args -> {
                // Pushes whose first argument is not a JSON object are ignored. Missing objid, uid
                // and src fall back to -1 and a missing did to 0; objid is read as an int and
                // widened to long.
                if (args[0] instanceof JSONObject) {
                    log("SOCKET MESSAGE EVENT " + args[0]);
                    JSONObject jsonObject = (JSONObject)args[0];
                    long objId = jsonObject.optInt("objid", -1);
                    int did = jsonObject.optInt("did");
                    int uid = jsonObject.optInt("uid", -1);
                    JSONArray arr = jsonObject.optJSONArray("elements");
                    String actionName = jsonObject.optString("action");
                    IJournalItem.Source source = IJournalItem.Source.byCode(jsonObject.optInt("src", -1));
                    String ashowIcon = jsonObject.optString("ashow_icon");
                    String ashowTitle = jsonObject.optString("ashow_title");
                    String ashowBody = jsonObject.optString("ashow_body");
                    boolean ashowShow = jsonObject.optInt("ah", 0) == 1;
                    // Notification content exists only when icon, title and body are all
                    // non-empty; for example ah of 1 with an empty body still gives null.
                    NotificationUtils.NotificationContent notificationContent = ashowIcon.isEmpty() || ashowTitle.isEmpty() || ashowBody.isEmpty() ? null : new NotificationUtils.NotificationContent(ashowIcon, ashowTitle, ashowBody, ashowShow);
                    ua.zalvovik.control_core.models.Action action = ua.zalvovik.control_core.models.Action.byName(actionName);
                    notifyListeners(listener -> listener.onEventReceived(did, objId, arr, action, source, uid, notificationContent));
                }
            }).on(CHANNEL_FILE_DOWNLOAD, args -> {
                // The server's ack arrives as the last argument and is passed on, so the listener
                // decides when to acknowledge each slice.
                if (args[0] instanceof JSONObject && args[args.length - 1] instanceof Ack) {
                    try {
                        JSONObject json = (JSONObject)args[0];
                        Ack ack = (Ack)args[args.length - 1];
                        int size = json.optInt("size");
                        // json.get throws JSONException when data is absent; the catch below then
                        // drops the slice without acking it.
                        byte[] data = (byte[]) json.get("data");
                        notifyListeners(listener -> listener.onConfigSliceReceived(size, data, ack));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            socket.connect();
            // Stored only after socket.connect, so a connect that returned early or failed keeps
            // the previous value.
            currentConnectionInfo = info;
        } catch (URISyntaxException e) {
            // IO.socket rejects a malformed url; the socket stays null and the cleared info stops
            // the network callback from retrying it.
            e.printStackTrace();
            currentConnectionInfo = null;
        }
    }

    /**
     * Prints only in debug builds.
     */
    private void log(String text) {
        if (BuildConfig.DEBUG) {
            System.out.println(text);
        }
    }

    /**
     * A no-op when no socket exists. Callers that want to reconnect later must save
     * currentConnectionInfo first, as onLost does.
     */
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
            changeConnectionState(State.DISCONNECTED);
            currentConnectionInfo = null;
        }
    }

    /**
     * Returns false without emitting when there is no connected socket, and the callback is then
     * never called. A non-object ack gives UNKNOWN, -1 and an empty object, while a missing status
     * field maps to the NETWORK_ERROR code.
     */
    public boolean sendMessage(String channelName, JSONObject msg, SocketResponse response) {
        if (socket != null && socket.connected()) {
            socket.emit(channelName, new Object[]{msg}, args -> {
                System.out.println("SOCKET ACK: " + args[0]);
                if (args[0] instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject)args[0];
                    int rawStatus = jsonObject.optInt("status", NovaStatusCode.NETWORK_ERROR.getCode());
                    NovaStatusCode status = NovaStatusCode.getStatus(rawStatus);
                    response.onAckReceived(status, rawStatus, jsonObject);
                    // Runs after the caller's callback, so the caller sees the expired status
                    // before the socket is dropped and listeners are told.
                    if (status == NovaStatusCode.JWT_TOKEN_EXPIRED || status == NovaStatusCode.DEVICE_TOKEN_EXPIRED) {
                        disconnect();
                        notifyListeners(listener -> listener.onTokenExpired(status));
                    }
                }
                else {
                    response.onAckReceived(NovaStatusCode.UNKNOWN, -1, new JSONObject());
                }
            });
            // payload may carry the jwt or the push token, so only the channel is printed
            System.out.println("SOCKET MESSAGE SENT TO " + channelName);
            return true;
        }
        else {
            return false;
        }
    }

    public void addConnectionStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * With notify set, the listener gets the current state at once on the calling thread, not
     * through the main-thread handler.
     */
    public void addConnectionStateListener(StateListener listener, boolean notify) {
        addConnectionStateListener(listener);
        if (notify) {
            listener.onConnectionStateChanged(state);
        }
    }

    public void removeConnectionStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Seeds networkAvailable from the active network before registering, because connect checks
     * it. API 23 and later use getActiveNetwork; older versions need a connected or connecting
     * NetworkInfo.
     */
    void registerNetworkCallback(Context context) {
        ConnectivityManager conMar = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = conMar.getActiveNetwork();
            networkCallback.networkAvailable = activeNetwork != null;
        }
        else {
            NetworkInfo activeNetwork = conMar.getActiveNetworkInfo();
            networkCallback.networkAvailable = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        if (!networkCallback.networkAvailable) {
            changeConnectionState(State.NO_CONNECTION);
        }
        // Emptied because the system reports each matching network again through onAvailable after
        // registration.
        networkCallback.networks.clear();
        // A network qualifies with any of these three transports as long as it offers internet.
        conMar.registerNetworkCallback(new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), networkCallback);
    }

    /**
     * Must get the same callback instance that was registered, which the final field ensures.
     */
    void unregisterNetworkCallback(Context context) {
        ConnectivityManager conMar = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        conMar.unregisterNetworkCallback(networkCallback);
    }

    public boolean isConnecting() {
        return state == State.CONNECTING;
    }

    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /**
     * Calls listeners directly on the current thread, often the socket's event thread, unlike
     * state listeners.
     */
    private void notifyListeners(SocketIOHandler.Action<OnSocketIoListener> action) {
        for (SocketIOHandler.OnSocketIoListener listener : listeners) {
            action.doAction(listener);
        }
    }

    /**
     * Returns this for chaining; adding the same listener twice keeps one entry.
     */
    public SocketIOHandler addListener(OnSocketIoListener listener) {
        listeners.add(listener);
        return this;
    }

    public void removeListener(SocketIOHandler.OnSocketIoListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param state new connection state
     */
    void changeConnectionState(State state) {
        // For example, onLost sets DISCONNECTED through disconnect and then NO_CONNECTION; the
        // socket's later disconnect event would otherwise overwrite NO_CONNECTION.
        if (this.state == State.NO_CONNECTION && state == State.DISCONNECTED) { // missing network state is kept over a plain disconnect
            return;
        }
        // Only real changes are posted, and each post captures its own state, so listeners receive
        // the states in order on the main thread.
        if (state != this.state) {
            this.state = state;
            for (StateListener listener : stateListeners) {
                handler.post(() -> listener.onConnectionStateChanged(state));
            }
        }
    }

    @FunctionalInterface
    private interface Action<T> {
        void doAction(T t);
    }

    public enum State {
        UNKNOWN,
        NO_CONNECTION,
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Compared by value over url and token.
     */
    public static class ConnectionInfo {
        private final String url;
        private final String token;

        public ConnectionInfo(String url, String token) {
            this.url = url;
            this.token = token;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ConnectionInfo that = (ConnectionInfo) o;
            return Objects.equals(url, that.url) && Objects.equals(token, that.token);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, token);
        }
    }

    public interface StateListener {
        void onConnectionStateChanged(State state);
    }

    /**
     * An inner class so its callbacks can reach the enum's state, connection info, connect and
     * disconnect.
     */
    public class SystemNetworkListener extends ConnectivityManager.NetworkCallback {
        boolean networkAvailable;
        /**
         * Networks now up; for example with Wi-Fi and cellular both up, losing Wi-Fi leaves
         * cellular and changes nothing.
         */
        private final Set<Network> networks = new CopyOnWriteArraySet<>();
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            networks.remove(network);
            if (!networks.isEmpty()) {
                return;
            }
            networkAvailable = false;
            // Saved because disconnect clears it; restoring it lets onAvailable reconnect with the
            // same url and token.
            ConnectionInfo tmp = currentConnectionInfo;
            disconnect();
            currentConnectionInfo = tmp;
            changeConnectionState(State.NO_CONNECTION);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            networks.add(network);
            networkAvailable = true;
            // Runs for every network that appears; connect itself returns early when a connection
            // is already in progress or up.
            if (currentConnectionInfo != null) {
                connect(currentConnectionInfo.token, currentConnectionInfo.url);
            }
        }
    }

    /**
     * Called on the thread that delivers the ack.
     */
    public interface SocketResponse {
        void onAckReceived(NovaStatusCode status, int rawStatus, JSONObject response);
    }

    /**
     * Adapter with empty methods, so a subclass overrides only the callbacks it needs;
     * onConfigSliceReceived keeps its empty default.
     */
    public static class SimpleOnSocketListener implements SocketIOHandler.OnSocketIoListener {
        @Override public void onAuthenticated(JSONObject response) { }
        @Override public void onFailedAuthenticate(NovaStatusCode status) { }
        @Override public void onConnected() { }
        @Override public void onDisconnected() { }
        @Override public void onTokenExpired(NovaStatusCode status) { }
        @Override public void onEventReceived(int did, long objId, JSONArray values, ua.zalvovik.control_core.models.Action action, IJournalItem.Source source, int uid, NotificationUtils.NotificationContent notificationContent) { }
        @Override public void onReconnect() { }
        @Override public void onError() { }

    }

    public interface OnSocketIoListener extends EventReceivedListener, ConfigDownloadListener {

        void onAuthenticated(JSONObject response);

        void onFailedAuthenticate(NovaStatusCode status);

        void onConnected();

        void onDisconnected();

        void onTokenExpired(NovaStatusCode status);

        void onReconnect();

        void onError();

    }

    public interface ConfigDownloadListener {
        /**
         * The empty default never calls the ack, so listeners that take file slices must override
         * it.
         */
        default void onConfigSliceReceived(int size, byte[] slice, Ack ack) { }
    }

    public interface EventReceivedListener {

        /**
         * Parameters arrive in the order parsed by the events handler in connect, with -1 for a
         * missing objid or uid.
         */
        void onEventReceived(int did, long objId, JSONArray values, ua.zalvovik.control_core.models.Action action, IJournalItem.Source source, int user, NotificationUtils.NotificationContent notificationContent);

    }
}

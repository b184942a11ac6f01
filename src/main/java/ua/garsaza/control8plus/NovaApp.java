/*
 * Application subclass that keeps the signed-in user's credentials and chosen auto-connect object
 * id, and handles socket authentication events. Both values are read lazily from SharedPreferences
 * once, cached in fields, and written back on change. Per-user preference keys get the current
 * user's uid as a prefix. A single socket listener fetches the auto-connect id after
 * authentication; when authentication fails or the token expires, it renews the server token and
 * reconnects, or logs out. doLogout wipes stored device codes, cached devices, credentials, the
 * system account and the Firebase session, then restarts at StartMenuActivity.
 */
package ua.garsaza.control8plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;
import org.json.JSONObject;

import ua.garsaza.control8plus.auth.NovaAuthUtils;
import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.auth.AuthProcessingActivity;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.NovaStatusCode;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;

public class NovaApp extends Application {

    public static final String AUTH_PREFS = "Auth";
    public static final String CREDENTIALS_KEY = "credentials";
    public static final String TERMS_OF_SERVICE_LINK_KEY = "terms_of_service_link";

    private static final String ENCR_DEV = "encr_dev";
    private static final String AUTO_CONNECT_ID_KEY = "auto_connect_device_id";

    /**
     * Set only in onCreate; it is null until then, so getInstance returns null and getContext
     * throws a NullPointerException before that point.
     */
    private static NovaApp sInstance;
    /**
     * Static so that a later Application instance can find and remove the listener an earlier one
     * registered on the shared SocketIOHandler.
     */
    private static SocketIOHandler.OnSocketIoListener sSocketListener;

    private final Gson gson = new Gson();

    private UserCredentials mCredentials;
    /**
     * Separates "not read yet" from "read, nothing stored", so a missing preference is read once
     * and not on every call.
     */
    private boolean mCredentialsLoaded;
    /**
     * -1 means no auto-connect object; the field is only meaningful while mAutoConnectIdLoaded is
     * true.
     */
    private int mAutoConnectId = -1;
    private boolean mAutoConnectIdLoaded;

    public static NovaApp getInstance() {
        return sInstance;
    }

    public static Context getContext() {
        return sInstance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        // before the core onCreate: what it starts may already reach NovaApp.getInstance()
        sInstance = this;
        super.onCreate();

        // Until values are fetched and activated, Remote Config getters return these XML defaults,
        // so the getters below work from the first launch.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        // SocketIOHandler outlives an Application instance (tests create one per run): keep a single listener
        if (sSocketListener != null) {
            SocketIOHandler.INSTANCE.removeListener(sSocketListener);
        }
        sSocketListener = new SocketIOHandler.SimpleOnSocketListener() {
            @Override
            public void onAuthenticated(JSONObject response) {
                updateAutoConnectId();
            }

            @Override
            public void onFailedAuthenticate(NovaStatusCode status) {
                renewServerToken();
            }

            @Override
            public void onTokenExpired(NovaStatusCode status) {
                renewServerToken();
            }
        };
        SocketIOHandler.INSTANCE.addListener(sSocketListener);
    }

    // ---------------------------------------------------------------- credentials

    public synchronized UserCredentials getCredentials() {
        // The flag is set before parsing, so a corrupted JSON is not parsed again on later calls;
        // the user stays signed out until setCredentials is called.
        if (mCredentials == null && !mCredentialsLoaded) {
            mCredentialsLoaded = true;
            String json = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).getString(CREDENTIALS_KEY, null);
            if (json != null) {
                try {
                    mCredentials = gson.fromJson(json, UserCredentials.class);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                    mCredentials = null;
                }
            }
        }
        return mCredentials;
    }

    public synchronized void setCredentials(UserCredentials credentials) {
        // The old uid is captured before the field is overwritten, so the check below can tell
        // whether the user changed.
        final String oldUid = mCredentials != null ? mCredentials.getUidExternal() : null;
        mCredentials = credentials;
        mCredentialsLoaded = true;

        SharedPreferences.Editor editor = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit();
        if (credentials != null) {
            editor.putString(CREDENTIALS_KEY, gson.toJson(credentials));
        } else {
            editor.remove(CREDENTIALS_KEY);
        }
        // apply writes asynchronously; the fields are already updated, so callers in this process
        // see the new value at once.
        editor.apply();

        // If the same uid signs in again, the cached id is kept. A different uid or a null
        // credential resets it and clears the loaded flag, so the next getAutoConnectId reads the
        // key prefixed with the new uid.
        if (credentials == null || !TextUtils.equals(oldUid, credentials.getUidExternal())) {
            // the auto-connect object belongs to the previous user
            mAutoConnectId = -1;
            mAutoConnectIdLoaded = false;
        }
    }

    /**
     * The cloud refused the server token: asks the auth endpoint for a new one, as {@code StartMenuActivity} does
     * when it has none, and connects again with it; when the renewal is refused, logs out.
     */
    private void renewServerToken() {
        UserCredentials credentials = getCredentials();
        if (credentials == null) {
            return;
        }
        AuthUtils.updateAccountUserData(this, credentials, new AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials>() {
            @Override
            public void onTaskSucceeded(AuthTask task, UserCredentials newCredentials) {
                setCredentials(newCredentials);
                // Reconnects with the internal token from the renewed credentials, which the
                // success listener in AuthUtils has already stored in the account.
                SocketIOHandler.INSTANCE.connect(newCredentials.getTokenInternal(), NovaAuthUtils.getSocketIoUrl(NovaApp.this));
            }

            @Override
            public void onTaskFailed(AuthTask task) {
                // If no such activity is found, doLogout falls back to the application context.
                doLogout(getActivity(MainMenuActivity.class));
            }
        });
    }

    /**
     * Signs the user out completely and returns to the login screen.
     * Mirrors {@code MainMenuActivity.onAccountsUpdated}, which does the same when the account is removed from the system settings.
     */
    public void doLogout(Activity activity) {
        // An activity context can start StartMenuActivity in its own task. The application context
        // needs FLAG_ACTIVITY_NEW_TASK.
        final Context context = activity != null ? activity : this;

        if (activity instanceof OnAccountsUpdateListener) {
            // the activity goes away with the account; it must not react to the removal after the credentials are cleared
            AccountManager.get(activity).removeOnAccountsUpdatedListener((OnAccountsUpdateListener) activity);
        }

        SharedPreferences encrypted = getSharedPreferences(ENCR_DEV, MODE_PRIVATE);
        SharedPreferences.Editor encryptedEditor = encrypted.edit();
        // This loop must run before clearUserDevices, which empties the list it reads. It must
        // also run before setCredentials(null), because obtainPrefsKey needs the uid to build the
        // same prefixed keys the codes were stored under.
        for (Device dev : DataManager.INSTANCE.getCachedUserDevices(this)) {
            String key = String.valueOf(dev.getId());
            // Removes the key-store entry whose alias is the device id, so the encrypted code can
            // no longer be decrypted.
            CryptUtils.removeEntry(key);
            encryptedEditor.remove(obtainPrefsKey(key));
        }
        encryptedEditor.apply();

        DataManager.INSTANCE.clearUserDevices(this);
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("WRONG_PASSWORD_ATTEMPTS").apply();

        // Also resets the cached auto-connect id, because the credentials become null.
        setCredentials(null);

        Account account = AuthUtils.getAccount(this);
        if (account != null) {
            // Drops the system account, so AuthUtils.getAccount returns null and the next launch
            // cannot sign in automatically.
            AccountManager.get(this).removeAccountExplicitly(account);
        }

        FirebaseAuth.getInstance().signOut();
        SocketIOHandler.INSTANCE.disconnect();

        Intent intent = new Intent(context, StartMenuActivity.class);
        intent.putExtra("auto_connect_device_id", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public String obtainPrefsKey(String key) {
        UserCredentials credentials = getCredentials();
        String uid = credentials != null ? credentials.getUidExternal() : null;
        // For example, uid "u1" with key "42" gives "u1_42". With no credentials or an empty uid,
        // the key "42" is used unchanged and is shared by all users.
        if (TextUtils.isEmpty(uid)) {
            return key;
        }
        return uid + "_" + key;
    }

    // ---------------------------------------------------------------- remote config

    public String getTermsOfServiceLink() {
        String link = FirebaseRemoteConfig.getInstance().getString(TERMS_OF_SERVICE_LINK_KEY);
        // An empty remote value is returned as null, so callers test for null rather than for an
        // empty string.
        return TextUtils.isEmpty(link) ? null : link;
    }

    public boolean getConfigBooleanValue(String key) {
        return FirebaseRemoteConfig.getInstance().getBoolean(key);
    }

    public long getConfigLongValue(String key) {
        return FirebaseRemoteConfig.getInstance().getLong(key);
    }

    // ---------------------------------------------------------------- auto connect

    /**
     * @return the object chosen by the user for connecting right after login, or -1
     */
    public synchronized int getAutoConnectId() {
        // The key depends on the current uid, so this cache is valid only for the user it was
        // loaded for; setCredentials clears the flag when the user changes.
        if (!mAutoConnectIdLoaded) {
            mAutoConnectIdLoaded = true;
            mAutoConnectId = PreferenceManager.getDefaultSharedPreferences(this)
                    .getInt(obtainPrefsKey(AUTO_CONNECT_ID_KEY), -1);
        }
        return mAutoConnectId;
    }

    private synchronized void setAutoConnectId(int id) {
        // Zero and negative ids are normalised to -1, so "none" has a single stored value.
        mAutoConnectId = id > 0 ? id : -1;
        mAutoConnectIdLoaded = true;
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(obtainPrefsKey(AUTO_CONNECT_ID_KEY), mAutoConnectId)
                .apply();
    }

    /** Asks the server for the auto-connect object of the signed-in user (rprops / getgentrance). */
    private void updateAutoConnectId() {
        if (getCredentials() == null) {
            return;
        }
        // The parser returns -1 rather than null when there is no valid id, so a successful reply
        // without a valid id also stores -1 and clears a previous choice.
        new ObtainAutoConnectTask()
                .setSuccessfulListener((task, id) -> {
                    if (id != null) {
                        setAutoConnectId(id);
                    }
                })
                .execute();
    }

    // ---------------------------------------------------------------- core hooks

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Activity> Class<T> getActivityClassForNotifications() {
        // Notifications open the main menu. The unchecked cast only satisfies the generic
        // signature of the core hook.
        return (Class<T>) MainMenuActivity.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Activity> Class<T> getActivityClassForAppUpdate() {
        // App update prompts return to the start screen, which also handles authentication (see
        // getAuthProcessingActivity).
        return (Class<T>) StartMenuActivity.class;
    }

    @Override
    public int getAppVersion() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public Class<? extends AuthProcessingActivity> getAuthProcessingActivity() {
        return StartMenuActivity.class;
    }

    @Override
    public String getAuthUrl() {
        return getString(R.string.auth_url);
    }

    /**
     * The access code of an object was changed (event {@code codechg}): the stored code is no longer valid.
     */
    @Override
    public void onCodeChangedMessage(int id) {
        String key = String.valueOf(id);
        // Removes the device's key and its uid-prefixed encrypted code, using the same key scheme
        // as doLogout, so the changed code has to be entered again.
        CryptUtils.removeEntry(key);
        getSharedPreferences(ENCR_DEV, MODE_PRIVATE)
                .edit()
                .remove(obtainPrefsKey(key))
                .apply();

        Device device = DataManager.INSTANCE.getDevice();
        // Only the device currently held by DataManager is flagged; other devices just lose their
        // stored code.
        if (device != null && device.getId() == id) {
            device.setPasswordChanged(true);
        }
    }

    /**
     * No own texts for raw server codes: the message of {@code NovaStatusCode} is used.
     */
    @Override
    public String getErrorString(int id) {
        return null;
    }

    /**
     * Socket request for the user's auto-connect object, sent on the manage channel. It yields a
     * positive id or -1.
     */
    private static class ObtainAutoConnectTask extends AbstractSocketTask<Integer> {

        @Override
        public JSONObject onCreateRequest() throws JSONException {
            JSONObject request = new JSONObject();
            request.put("action", "rprops");
            request.put("do", "getgentrance");
            return request;
        }

        @Override
        public Integer onParseSuccessfulResult(JSONObject json) {
            // For example, data {"did":" 17 "} gives 17. "0" gives -1, and "abc" gives -1 through
            // the NumberFormatException. A missing "did" gives an empty string from optString,
            // which also ends as -1.
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return -1;
            }
            String did = data.optString("did");
            try {
                int id = Integer.parseInt(did.trim());
                return id > 0 ? id : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        @Override
        public String getChannelName() {
            // The request goes on the manage channel, not the default one.
            return SocketIOHandler.CHANNEL_MANAGE;
        }
    }
}

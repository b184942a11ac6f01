package ua.zalvovik.control_core.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.control_core.tasks.AbstractSocketTask;
import ua.zalvovik.control_core.tasks.AuthTask;

/**
 * The signed-in cloud account is kept as an Android account of type {@code R.string.account_type}:
 * name = e-mail, password = password hash, user data {@code "credentials"} = the {@link UserCredentials} as JSON.
 */
public final class AuthUtils {

    private static final String TAG = "AuthUtils";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String CONFIRM_EMAIL_URL = "https://cloud.example/confirm_password?email=";
    private static final Gson GSON = new Gson();

    private AuthUtils() {
    }

    public interface AuthenticateListener {
        void onSuccessTokenReceived(UserCredentials credentials);

        void onFailReceiveToken();
    }

    @NonNull
    private static String getAccountType(@NonNull Context context) {
        return context.getString(R.string.account_type);
    }

    /**
     * @return the stored account, {@code null} if nobody is signed in
     */
    @Nullable
    public static Account getAccount(@NonNull Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(getAccountType(context));
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * @return the credentials stored with the account, {@code null} if there are none
     */
    @Nullable
    public static UserCredentials getCredentials(@NonNull Context context, @Nullable Account account) {
        if (account == null) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(context);
        UserCredentials credentials = null;
        String json = accountManager.getUserData(account, KEY_CREDENTIALS);
        if (json != null) {
            try {
                credentials = GSON.fromJson(json, UserCredentials.class);
            } catch (JsonParseException e) {
                Log.e(TAG, "Stored credentials are corrupted", e);
            }
        }
        if (credentials == null) {
            String password = accountManager.getPassword(account);
            if (password != null) {
                credentials = new UserCredentials.Builder(account.name, password).build();
            }
        }
        return credentials;
    }

    /**
     * Stores the credentials as the only account of the app (an account with another e-mail is replaced).
     */
    public static void addAccount(@NonNull Context context, @NonNull UserCredentials credentials) {
        AccountManager accountManager = AccountManager.get(context);
        String accountType = getAccountType(context);
        Account account = new Account(credentials.getEmail(), accountType);
        for (Account other : accountManager.getAccountsByType(accountType)) {
            if (!other.equals(account)) {
                accountManager.removeAccountExplicitly(other);
            }
        }
        if (!accountManager.addAccountExplicitly(account, credentials.getPassword(), null)) {
            accountManager.setPassword(account, credentials.getPassword());
        }
        accountManager.setUserData(account, KEY_CREDENTIALS, GSON.toJson(credentials));
    }

    /**
     * Signs in automatically with the stored account: makes sure Firebase is signed in as that account and
     * refreshes the Firebase ID token. The credentials passed to the listener carry the stored
     * {@code tokenInternal}/{@code uidInternal} ({@code null} if the auth server has not been asked yet).
     * Callbacks come on the main thread; {@code onFailReceiveToken} when there is no account or the
     * account is no longer valid.
     */
    public static void authenticate(@NonNull Activity activity, @Nullable Account account, @NonNull AuthenticateListener listener) {
        final UserCredentials credentials = getCredentials(activity, account);
        if (credentials == null || TextUtils.isEmpty(credentials.getEmail()) || TextUtils.isEmpty(credentials.getPassword())) {
            listener.onFailReceiveToken();
            return;
        }
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser user = auth.getCurrentUser();
        if (user != null && (credentials.getUidExternal() == null || credentials.getUidExternal().equals(user.getUid()))) {
            refreshToken(user, credentials, listener);
        } else {
            if (user != null) {
                auth.signOut();
            }
            auth.signInWithEmailAndPassword(credentials.getEmail(), credentials.getPassword())
                    .addOnSuccessListener(authResult -> {
                        FirebaseUser signedIn = authResult.getUser() != null ? authResult.getUser() : auth.getCurrentUser();
                        if (signedIn != null) {
                            refreshToken(signedIn, credentials, listener);
                        } else {
                            listener.onFailReceiveToken();
                        }
                    })
                    .addOnFailureListener(e -> onTokenFailed(e, credentials, listener));
        }
    }

    private static void refreshToken(@NonNull FirebaseUser user, @NonNull UserCredentials credentials, @NonNull AuthenticateListener listener) {
        user.getIdToken(true)
                .addOnSuccessListener(result -> {
                    credentials.setToken(result.getToken());
                    listener.onSuccessTokenReceived(credentials);
                })
                .addOnFailureListener(e -> onTokenFailed(e, credentials, listener));
    }

    private static void onTokenFailed(Exception e, UserCredentials credentials, AuthenticateListener listener) {
        Log.e(TAG, "Failed to get the Firebase token", e);
        if (e instanceof FirebaseAuthException || credentials.getTokenInternal() == null) {
            // the account is no longer valid (deleted, disabled, password changed) or was never completed
            listener.onFailReceiveToken();
        } else {
            // e.g. no network: go on with the stored session
            listener.onSuccessTokenReceived(credentials);
        }
    }

    /**
     * Same as {@link #updateAccountUserData(Context, UserCredentials, boolean, AbstractSocketTask.OnTaskListener)}
     * without forcing the Firebase ID token refresh.
     */
    public static void updateAccountUserData(@NonNull Context context, @NonNull UserCredentials credentials,
                                             @Nullable AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials> listener) {
        updateAccountUserData(context, credentials, false, listener);
    }

    /**
     * Gets a Firebase ID token ({@code forceRefresh}: a new one, else the cached one while it is valid), asks the
     * auth server ({@link Application#getAuthUrl()}) for {@code tokenInternal}/{@code uidInternal}, which are set on
     * {@code credentials}, and stores the result in the account. On failure the listener gets the task, whose
     * {@link AuthTask#getError()} holds the server error if any.
     */
    public static void updateAccountUserData(@NonNull Context context, @NonNull UserCredentials credentials, boolean forceRefresh,
                                             @Nullable AbstractSocketTask.OnTaskListener<AuthTask, UserCredentials> listener) {
        final Application app = (Application) context.getApplicationContext();
        final AuthTask task = new AuthTask(app.getAppVersion(), credentials);
        task.setUrl(app.getAuthUrl());
        task.setSuccessfullyListener((authTask, result) -> {
            addAccount(app, result != null ? result : credentials);
            if (listener != null) listener.onTaskSucceeded(authTask, result);
        }).setFailedListener(authTask -> {
            if (listener != null) listener.onTaskFailed(authTask);
        });

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            if (credentials.getToken() != null) {
                task.execute();
            } else if (listener != null) {
                listener.onTaskFailed(task);
            }
            return;
        }
        user.getIdToken(forceRefresh)
                .addOnSuccessListener(result -> {
                    credentials.setToken(result.getToken());
                    task.execute();
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to get the Firebase token", e);
                    if (listener != null) listener.onTaskFailed(task);
                });
    }

    /**
     * Sends the e-mail verification letter; its link leads back to the app ({@code .../confirm_password?email=}).
     */
    public static void sendConfirmationEmail(@NonNull Context context, @Nullable FirebaseUser user, @Nullable OnSuccessListener<Void> listener) {
        if (user == null) {
            return;
        }
        ActionCodeSettings settings = ActionCodeSettings.newBuilder()
                .setUrl(CONFIRM_EMAIL_URL + Uri.encode(user.getEmail() != null ? user.getEmail() : ""))
                .setIOSBundleId("com.example.ios_app")
                .setAndroidPackageName(context.getPackageName(), true, null)
                .build();
        final Context appContext = context.getApplicationContext();
        user.sendEmailVerification(settings)
                .addOnSuccessListener(aVoid -> {
                    if (listener != null) listener.onSuccess(aVoid);
                })
                .addOnFailureListener(e -> {
                    Log.e(TAG, "Failed to send the verification e-mail", e);
                    Toast.makeText(appContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                });
    }
}

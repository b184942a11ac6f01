/*
 * An abstract application base that tracks started activities through lifecycle callbacks and uses
 * them to judge whether the app is in the foreground. Going from no live tracked activity to one
 * registers the socket handler's network callback, and the last stop unregisters it. onCreate sets
 * the socket version and initialises the transaction manager before the callbacks are attached,
 * then sets the auth language and notification channels. Subclasses supply the activity classes,
 * version, preference keys, auth URL and message strings.
 */
package ua.zalvovik.control_core.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;

import com.google.firebase.auth.FirebaseAuth;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import ua.zalvovik.control_core.auth.AuthProcessingActivity;

public abstract class Application extends android.app.Application {

    private final ActivityCallback callback = new ActivityCallback();
    /**
     * Keyed by activity class and held weakly, so there is at most one entry per class and a
     * destroyed activity is not kept alive. When a second instance of a class starts, it replaces
     * the first.
     */
    private final Map<Class<? extends Activity>, WeakReference<Activity>> activities = new HashMap<>();

    @Override
    public void onCreate() {
        SocketIOHandler.INSTANCE.setVersion(getAppVersion());
        TransactionManager.INSTANCE.init(this);
        registerActivityLifecycleCallbacks(callback);
        super.onCreate();
        FirebaseAuth.getInstance().useAppLanguage();

        // Ensure that needed NotificationChannel is created
        NotificationUtils.INSTANCE.registerNotificationChannels(this);
    }

    /**
     * True from onActivityStarted until onActivityStopped for that instance, not only while the
     * activity is resumed.
     */
    public <A extends Activity> boolean isActivityResumed(Class<A> activityClass) {
        return getActivity(activityClass) != null;
    }

    public <A extends Activity> A getActivity(Class<A> activityClass) {
        WeakReference<Activity> weakRef = activities.get(activityClass);
        //noinspection unchecked
        return weakRef != null ? (A) weakRef.get() : null;
    }

    /**
     * An entry whose referent was collected counts as absent, so stale entries never keep the app
     * in the foreground.
     */
    public boolean isForeground() {
        for (Map.Entry<Class<? extends Activity>, WeakReference<Activity>> entry : activities.entrySet()) {
            if (entry.getValue().get() != null) {
                return true;
            }
        }
        return false;
    }

    public PendingIntent getPendingIntentForNotifications(Bundle data) {
        Intent i = new Intent().setClass(this, getActivityClassForNotifications());
        if (data != null) {
            i.putExtras(data);
        }
        // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
        // overwrite the extras of an earlier notification's intent unless the codes collide.
        return PendingIntent.getActivity(this,
                new Random().nextInt(),
                i,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public boolean isBiometricAvailable() {
        return BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
    }

    public abstract <T extends Activity> Class<T> getActivityClassForNotifications();

    public abstract <T extends Activity> Class<T> getActivityClassForAppUpdate();

    public abstract int getAppVersion();

    public abstract Class<? extends AuthProcessingActivity> getAuthProcessingActivity();

    public abstract String obtainPrefsKey(String key);

    public abstract String getAuthUrl();

    public abstract void onCodeChangedMessage(int id);

    public abstract String getErrorString(int id);

    private class ActivityCallback implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(@NonNull android.app.Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull android.app.Activity activity) {
            // Checked before the put, so this registers only when no live activity is tracked yet.
            if (!isForeground()) {
                SocketIOHandler.INSTANCE.registerNetworkCallback(Application.this);
            }
            activities.put(activity.getClass(), new WeakReference<>(activity));
        }

        @Override
        public void onActivityResumed(@NonNull android.app.Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull android.app.Activity activity) {

        }

        @Override
        public void onActivityStopped(android.app.Activity activity) {
            Class<? extends Activity> cls = activity.getClass();
            WeakReference<android.app.Activity> activityRef = activities.get(cls);
            // The identity check keeps an older instance's stop from removing the entry of a newer
            // instance of the same class.
            if (activityRef != null && activityRef.get() == activity) {
                activityRef.clear();
                activities.remove(cls);
            }
            // Runs after the removal, so the callback is unregistered once the last tracked
            // activity has stopped.
            if (!isForeground()) {
                SocketIOHandler.INSTANCE.unregisterNetworkCallback(Application.this);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull android.app.Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull android.app.Activity activity) {

        }
    }

}

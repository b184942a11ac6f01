/*
 * Builds and posts every system notification for alarms, faults, arming and disarming, automatics,
 * scenarios, failed actions, tamper restores and app updates, each on its own notification
 * channel. registerNotificationChannels has to run before any posting on Android 8.0 and later,
 * because each builder names a channel ID that must already exist there. Each send method first
 * checks that notifications are enabled or that the POST_NOTIFICATIONS permission is granted. It
 * then builds a PendingIntent from a Bundle through Application.getPendingIntentForNotifications
 * and posts under a random ID, so notifications stack rather than replace one another. Alarm
 * methods pick between an insistent full-screen-style alert, a launched AlarmActivity and an
 * ordinary alarm notification, and getDevice with its static cache supplies the zone and group
 * names they need.
 */
package ua.zalvovik.control_core.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;

import ua.zalvovik.control_core.R;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.Device;
import ua.zalvovik.control_core.models.Group;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;

/**
 * Single-instance enum that holds all notification logic; callers go through INSTANCE, and the
 * device cache is static, so every caller sees the same cached devices.
 */
public enum NotificationUtils {
    INSTANCE;

    //region Constants
    private static final String TAG = NotificationUtils.class.getCanonicalName();

    /**
     * Suffix added to the alarm channel IDs. Android fixes a channel's sound and importance once
     * the channel exists, so changed alarm sound settings only take effect under a new channel ID.
     */
    private static final String CURRENT_CHANNEL_VERSION = "_v2";
    /**
     * Suffixes of earlier alarm channel IDs that registerNotificationChannels deletes; the empty
     * entry covers the ID with no suffix at all.
     */
    private static final String[] PREVIOUS_VERSIONS = {"", "_v1"};

    /**
     * These keys go into the Bundle handed to getPendingIntentForNotifications, so the screen
     * opened from a notification can tell the device and whether it came from a fault or an alarm.
     */
    public static final String DEVICE_ID_KEY = "device_id";
    public static final String FAULT_KEY = "fault_key";
    public static final String ALARM_KEY = "alarm_key";
    /**
     * Extra set to true on the intent built by showAppUpdateNotification for the app-update
     * activity.
     */
    public static final String INSTALL_UPDATE_KEY = "install_update";

    private static final String CHANNEL_FAULT = "channel_fault";
    private static final String CHANNEL_ARM_DISARM = "channel_managing";
    private static final String CHANNEL_AUTOMATICS = "channel_automatics";
    private static final String CHANNEL_ALARM = "channel_alarm";
    /**
     * Written out literally, so it equals CHANNEL_ALARM + CURRENT_CHANNEL_VERSION only while the
     * version stays "_v2"; the increased-alarm ID below is derived from the constant instead.
     */
    private static final String CHANNEL_ALARM_WITH_VERSION = "channel_alarm_v2";
    private static final String CHANNEL_ALARM_INCREASED = "channel_alarm_increased";
    private static final String CHANNEL_ALARM_INCREASED_WITH_VERSION = "channel_alarm_increased" + CURRENT_CHANNEL_VERSION;
    private static final String CHANNEL_DEFAULT = "channel_default";

    /**
     * Fixed notification ID for the update notice, so a repeated call replaces the earlier update
     * notification instead of adding another.
     */
    public static final int NEW_VERSION_REQUEST_CODE = 24542;
    //endregion

    private static final Map<Integer, Device> sCachedDevices = new HashMap<>();

    /**
     * Creates the six channels the send methods post to, and deletes superseded versions of the
     * two alarm channels first. Calling this on every start is harmless: createNotificationChannel
     * on an existing ID keeps the user's sound and importance settings and only refreshes the
     * name.
     */
    public void registerNotificationChannels(@NonNull Context context) {
        // Channels exist only from API 26; on older versions the priority, sound and defaults set
        // on each builder take their place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Custom alarm sound served through the app's own content authority; both alarm
                // channels use it.
                Uri uri = getResourceUri(context);

                // Removes "channel_alarm_increased" and "channel_alarm_increased_v1" if present,
                // so the user sees only the current looped-alarm channel in system settings.
                for (String version : PREVIOUS_VERSIONS) {
                    String channelId = CHANNEL_ALARM_INCREASED + version;
                    NotificationChannel oldChannel = notificationManager
                            .getNotificationChannel(channelId);
                    if (oldChannel != null) {
                        notificationManager.deleteNotificationChannel(oldChannel.getId());
                    }
                }
                // Looped-alarm channel used by the full-screen branch of the alarm methods, which
                // also set FLAG_INSISTENT on their notifications.
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ALARM_INCREASED_WITH_VERSION,
                        context.getString(R.string.play_alarms_looped),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setBypassDnd(true);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // USAGE_ALARM with the alarm stream lets the sound follow the alarm volume rather
                // than the notification volume.
                channel.setSound(uri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build());

                notificationManager.createNotificationChannel(channel);

                // Same cleanup for the regular alarm channel: "channel_alarm" and
                // "channel_alarm_v1" are deleted before the "_v2" channel is created.
                for (String version : PREVIOUS_VERSIONS) {
                    String channelId = CHANNEL_ALARM + version;
                    NotificationChannel oldChannel = notificationManager
                            .getNotificationChannel(channelId);
                    if (oldChannel != null) {
                        notificationManager.deleteNotificationChannel(oldChannel.getId());
                    }
                }
                channel = new NotificationChannel(
                        CHANNEL_ALARM_WITH_VERSION,
                        context.getString(R.string.alarms),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setBypassDnd(true);
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                // The regular alarm channel uses the same sound file, but on the notification
                // stream with an event usage, so notification volume governs it.
                channel.setSound(uri, new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .build());

                notificationManager.createNotificationChannel(channel);
                // The remaining four channels set no custom sound, so they use the system default
                // sound at high importance.
                channel = new NotificationChannel(
                        CHANNEL_FAULT,
                        context.getString(R.string.faults),
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationManager.createNotificationChannel(channel);
                channel = new NotificationChannel(
                        CHANNEL_ARM_DISARM,
                        context.getString(R.string.arm_disarm),
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationManager.createNotificationChannel(channel);
                channel = new NotificationChannel(
                        CHANNEL_AUTOMATICS,
                        context.getString(R.string.auto),
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationManager.createNotificationChannel(channel);
                channel = new NotificationChannel(
                        CHANNEL_DEFAULT,
                        context.getString(R.string.notifications_system),
                        NotificationManager.IMPORTANCE_HIGH
                );

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Posts a fault notification on the fault channel. Nothing happens when content is null or
     * when the permission check fails.
     */
    void sendNotificationFault(Application application, int deviceId, boolean anyNotification, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        // Here both conditions must hold: notifications enabled and POST_NOTIFICATIONS granted.
        // Most other send methods accept either one.
        if (content != null
                && nm.areNotificationsEnabled()
                && ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Bundle args = new Bundle();
            // FAULT_KEY marks the opened screen as coming from a fault, next to the device ID.
            args.putBoolean(FAULT_KEY, true);
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application.getPendingIntentForNotifications(args);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_FAULT);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(content.title)
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setShowWhen(true)
                    .setContentIntent(resultPendingIntent);
            // A fresh random ID each time means faults pile up as separate notifications rather
            // than updating one.
            nm.notify(- new Random().nextInt(), builder.build());
        }
    }

    /**
     * Raises an alarm for one device. When the activity used for notifications is not in front and
     * content.fullScreen is set, API 28+ gets an insistent notification with a Cancel action, and
     * older versions get AlarmActivity launched directly. In every other case a normal alarm
     * notification is posted on the regular alarm channel.
     */
    void sendNotificationAlarm(Application app, int deviceId, List<String> alarmsList, NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        if (content != null
                && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            final NotificationCompat.Builder builder;
            // One random ID serves as the notification ID, the broadcast request code and the
            // notification_id extra, so the Cancel action can cancel exactly this notification.
            int alarmId = new Random().nextInt();
            // Checks whether the app's own screen is showing; if it is, the quieter notification
            // in the else branch is used even for full-screen content.
            if (!app.isActivityResumed(app.getActivityClassForNotifications()) && content.fullScreen) {
                // Greater than O_MR1 means API 28 and above.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    Bundle args = new Bundle();
                    args.putBoolean(ALARM_KEY, true);
                    args.putInt(DEVICE_ID_KEY, deviceId);
                    PendingIntent resultPendingIntent = app
                            .getPendingIntentForNotifications(args);

                    // Explicit broadcast to CancelNotificationBroadcast, carrying the ID of the
                    // notification it should dismiss.
                    Intent abortIntent = new Intent().setClass(app, CancelNotificationBroadcast.class);
                    abortIntent.putExtra("notification_id", alarmId);
                    // Using alarmId as request code gives each alarm its own PendingIntent; with
                    // one shared code, FLAG_UPDATE_CURRENT would overwrite the extra of an earlier
                    // alarm's Cancel action.
                    PendingIntent foreStopIntent = PendingIntent.getBroadcast(app, alarmId,
                            abortIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    builder = new NotificationCompat.Builder(app, CHANNEL_ALARM_INCREASED_WITH_VERSION);
                    builder.setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_logo_notify)
                            .setTicker(content.title)
                            .setContentTitle(content.title)
                            .setContentText(content.body)
                            .setLargeIcon(getLargeIconDrawable(app, content))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSound(getResourceUri(app), AudioManager.STREAM_ALARM)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentIntent(resultPendingIntent)
                            .addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel
                                    , app.getString(android.R.string.cancel), foreStopIntent));

                    Notification notification = builder.build();
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or
                    // opened; it is set on the built Notification because the builder chain here
                    // does not set it.
                    notification.flags |= Notification.FLAG_INSISTENT;

                    nm.notify(alarmId, notification);
                } else {
                    // On API 27 and below no notification is posted; the alarm screen is started
                    // directly. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the
                    // Application context, and NO_HISTORY keeps the screen off the back stack.
                    Intent intent = new Intent(app, AlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The cast only works for list types that are Serializable, such as ArrayList
                    // and Collections.emptyList.
                    intent.putExtra("alarms", (Serializable) alarmsList);
                    intent.putExtra("device_id", deviceId);
                    app.startActivity(intent);
                }
            } else {
                // App in front, or content not full-screen: a one-shot alarm notification on the
                // regular alarm channel, with no Cancel action.
                Bundle args = new Bundle();
                args.putBoolean(ALARM_KEY, true);
                args.putInt(DEVICE_ID_KEY, deviceId);
                PendingIntent resultPendingIntent = app
                        .getPendingIntentForNotifications(args);

                builder = new NotificationCompat.Builder(app, CHANNEL_ALARM_WITH_VERSION);
                builder.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setTicker(content.title)
                        .setContentTitle(content.title)
                        .setContentText(content.body)
                        .setLargeIcon(getLargeIconDrawable(app, content))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(getResourceUri(app), AudioManager.STREAM_NOTIFICATION)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(resultPendingIntent);
                nm.notify(alarmId, builder.build());
            }
        }
    }

    /**
     * Posts a tamper-restored notice on the default channel. Its PendingIntent carries no Bundle,
     * so the opened screen gets no device ID.
     */
    public void sendNotificationTamperRestored(Application application, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_DEFAULT);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(null);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(content.title)
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            // Positive random ID, unlike the negated IDs used by most other methods; both come
            // from the full int range.
            nm.notify(new Random().nextInt(), builder.build());
        }
    }

    /**
     * Turns the drawable name in content.icon into the large icon. getIdentifier returns 0 for an
     * unknown name, which falls through to ic_system_notify. Seven names are matched;
     * ic_automatics_off and ic_restore map to themselves.
     */
    private static Bitmap getLargeIconDrawable(Application application, NotificationContent content) {
        int resId = application.getResources().getIdentifier(content.icon, "drawable",
                application.getPackageName());
        // Each matched list icon is swapped for its notification variant, e.g. "ic_fault" resolves
        // to R.drawable.ic_fault and ends up as ic_faults_notify.
        if (resId == R.drawable.ic_fault) {
            resId = R.drawable.ic_faults_notify;
        } else if (resId == R.drawable.ic_automatics) {
            resId = R.drawable.ic_automatics_notify;
        } else if (resId == R.drawable.ic_automatics_off) {
            resId = R.drawable.ic_automatics_off;
        } else if (resId == R.drawable.ic_armed) {
            resId = R.drawable.ic_arm_notify;
        } else if (resId == R.drawable.ic_disarmed) {
            resId = R.drawable.ic_disarm_notify;
        } else if (resId == R.drawable.ic_alarm) {
            resId = R.drawable.ic_alarms_notify;
        } else if (resId == R.drawable.ic_restore) {
            resId = R.drawable.ic_restore;
        } else {
            resId = R.drawable.ic_system_notify;
        }
        return BitmapFactory.decodeResource(application.getResources(), resId);
    }

    /**
     * Alarm variant that first builds a readable zone line for AlarmActivity, then follows the
     * same three-way choice as sendNotificationAlarm.
     */
    void sendNotificationAlarmZones(Application app, int deviceId, Action action, List<Integer> zonesId, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {

            List<String> alarmsList = new ArrayList<>();
            // May come from the live device, the static cache or DataManager's stored copy; null
            // is allowed and leaves the default zone names in place.
            Device device = getDevice(app, deviceId);
            List<String> zones = new ArrayList<>();
            // Each zone starts with the default name plus its number and is replaced by the
            // device's own title when the state holds that zone. Example: zonesId [3, 5] with only
            // zone 5 titled "Kitchen" gives the default ZONE name followed by " 3", and then
            // "Kitchen".
            for (Integer zoneId : zonesId) {
                String zoneName = app.getString(SystemItem.SystemItemType.ZONE.defaultName) + " " + zoneId;
                if (device != null) {
                    SystemState state = device.getState();
                    if (state != null) {
                        SystemItem zone = state.getSystemItem(SystemItem.SystemItemType.ZONE, zoneId);
                        if (zone != null) {
                            zoneName = zone.getTitle(app);
                        }
                    }
                }
                zones.add(zoneName);
            }
            // One entry: the action's label, a space, and the comma-joined zone names, e.g. label
            // + " Zone 3, Kitchen". An empty zonesId leaves just the label and a trailing space.
            alarmsList.add(app.getString(action.resId) + " " + TextUtils.join(", ", zones));

            final NotificationCompat.Builder builder;
            int alarmId = new Random().nextInt();
            // Same foreground and full-screen test as in sendNotificationAlarm; only the
            // AlarmActivity path on API 27 and below uses alarmsList.
            if (!app.isActivityResumed(app.getActivityClassForNotifications()) && content.fullScreen) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                    Bundle args = new Bundle();
                    args.putBoolean(ALARM_KEY, true);
                    args.putInt(DEVICE_ID_KEY, deviceId);
                    PendingIntent resultPendingIntent = app
                            .getPendingIntentForNotifications(args);

                    // The Cancel broadcast is tied to this alarm through alarmId, exactly as in
                    // sendNotificationAlarm.
                    Intent abortIntent = new Intent().setClass(app, CancelNotificationBroadcast.class);
                    abortIntent.putExtra("notification_id", alarmId);
                    PendingIntent foreStopIntent = PendingIntent.getBroadcast(app, alarmId,
                            abortIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    builder = new NotificationCompat.Builder(app, CHANNEL_ALARM_INCREASED_WITH_VERSION);
                    builder.setAutoCancel(true)
                            .setSmallIcon(R.drawable.ic_logo_notify)
                            .setTicker(content.title)
                            .setContentTitle(content.title)
                            .setContentText(content.body)
                            .setLargeIcon(getLargeIconDrawable(app, content))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSound(getResourceUri(app), AudioManager.STREAM_ALARM)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setContentIntent(resultPendingIntent)
                            .addAction(new NotificationCompat.Action(android.R.drawable.ic_menu_close_clear_cancel
                                    , app.getString(android.R.string.cancel), foreStopIntent));

                    Notification notification = builder.build();
                    notification.flags |= Notification.FLAG_INSISTENT;

                    nm.notify(alarmId, notification);
                } else {
                    Intent intent = new Intent(app, AlarmActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("alarms", (Serializable) alarmsList);
                    intent.putExtra("device_id", deviceId);
                    app.startActivity(intent);
                }
            } else if (!alarmsList.isEmpty()) {
                Bundle args = new Bundle();
                args.putBoolean(ALARM_KEY, true);
                args.putInt(DEVICE_ID_KEY, deviceId);
                PendingIntent resultPendingIntent = app
                        .getPendingIntentForNotifications(args);

                builder = new NotificationCompat.Builder(app, CHANNEL_ALARM_WITH_VERSION);
                builder.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setTicker(content.title)
                        .setContentTitle(content.title)
                        .setContentText(content.body)
                        .setLargeIcon(getLargeIconDrawable(app, content))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSound(getResourceUri(app), AudioManager.STREAM_NOTIFICATION)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(resultPendingIntent);
                nm.notify(alarmId, builder.build());
            }
        }
    }

    /**
     * Posts a disarm notice on the arm/disarm channel. It is also the target of
     * sendNotificationDisarmedZones when the zones belong to a known group.
     */
    public void sendNotificationDisarmed(Application application, int deviceId, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null
                && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ARM_DISARM);
            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(application.getString(R.string.unset))
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            // Negated random ID, so repeated disarms stack as separate notifications.
            nm.notify(- new Random().nextInt(), builder.build());
        }
    }

    /**
     * Disarm notice for a set of zone IDs. If the device's state has at least one group containing
     * any of those zones, the call goes to sendNotificationDisarmed. Otherwise, including an
     * unknown device or missing state, the same notification is built inline.
     */
    void sendNotificationDisarmedZones(Application application, int deviceId, JSONArray zones, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            // Device lookup only decides which path to take; both paths post with the same
            // channel, ticker and content.
            Device device = getDevice(application, deviceId);
            if (device != null
                    && device.getState() != null
                    && !device.getState().getItemsList(SystemItem.SystemItemType.GROUP, item -> {
                // Predicate given to getItemsList for GROUP items: true as soon as the group
                // contains any zone from the array. optInt yields 0 for an entry that is not a
                // number, so such an entry is tested as zone 0.
                for (int i = 0; i < zones.length(); i++) {
                    if (((Group) item).isContainsZone(zones.optInt(i))) {
                        return true;
                    }
                }
                return false;
            }).isEmpty()) {
                // This call repeats the permission check, which already passed above.
                sendNotificationDisarmed(application, deviceId, content);
            } else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ARM_DISARM);
                Bundle args = new Bundle();
                args.putInt(DEVICE_ID_KEY, deviceId);
                PendingIntent resultPendingIntent = application
                        .getPendingIntentForNotifications(args);

                builder.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_logo_notify)
                        .setTicker(application.getString(R.string.unset))
                        .setContentTitle(content.title)
                        .setContentText(content.body)
                        .setLargeIcon(getLargeIconDrawable(application, content))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                        .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(resultPendingIntent);
                nm.notify(-new Random().nextInt(), builder.build());
            }
        }
    }

    /**
     * Automatics notice on the automatics channel at default priority; apart from that it matches
     * the disarm notice, with the "auto" string as ticker.
     */
    void sendNotificationAutomatics(Application application, int deviceId, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_AUTOMATICS);
            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(application.getString(R.string.auto))
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent);
            nm.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Scenario notice; it shares the automatics channel and ticker with sendNotificationAutomatics
     * and is built identically.
     */
    void sendNotificationScenario(Application application, int deviceId, NotificationUtils.NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_AUTOMATICS);
            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(application.getString(R.string.auto))
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(resultPendingIntent);
            nm.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Reports a command that a system item did not carry out. Title, body and channel depend on
     * the item type, and the text ends with the item's own title. A null item posts nothing.
     */
    void sendNotificationFailedAction(Application application, int deviceId, SystemItem item) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (item != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            // Defaults used for any type other than those handled below: "failure" plus "!" as
            // title, an empty body and the arm/disarm channel.
            String title = application.getString(R.string.failure) + "!";
            String body = "";
            Boolean pendingOn = item.getPendingOn();
            // A group only gets specific text when it has a pending target state: true means
            // arming failed, false means disarming failed. Null keeps the generic title.
            if (item.getType() == SystemItem.SystemItemType.GROUP && pendingOn != null) {
                title = application.getString(pendingOn ? R.string.arm_failed : R.string.disarm_failed);
                body = application.getString(R.string.group);
            }
            String channel = CHANNEL_ARM_DISARM;
            // Relays and outputs get the switch-failed title and go to the automatics channel
            // instead of arm/disarm.
            if (item.getType() == SystemItem.SystemItemType.RELAY) {
                title = application.getString(R.string.switch_failed);
                body = application.getString(R.string.relay);
                channel = CHANNEL_AUTOMATICS;
            }
            if (item.getType() == SystemItem.SystemItemType.OUT) {
                title = application.getString(R.string.switch_failed);
                body = application.getString(R.string.out);
                channel = CHANNEL_AUTOMATICS;
            }

            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, channel);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setLargeIcon(BitmapFactory.decodeResource(application.getResources(),
                            R.drawable.ic_alarms_notify))
                    .setContentText(body + ": " + item.getTitle(application))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            nm.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Entry point for content of unknown kind: an icon name resolving to ic_alarm is routed to
     * sendNotificationAlarm with an empty alarm list, and anything else becomes a default-channel
     * notification.
     */
    public void sendDefaultNotification(Application application, int deviceId, NotificationUtils.NotificationContent content) {
        if (content == null) return;
        int resId = application.getResources().getIdentifier(content.icon, "drawable",
                application.getPackageName());
        if (resId == R.drawable.ic_alarm) {
            // The empty list reaches AlarmActivity unchanged if the API 27 full-screen path is
            // taken.
            sendNotificationAlarm(application, deviceId, Collections.emptyList(), content);
        } else {
            sendDefaultNotification(application, content.title, content.body, getLargeIconDrawable(application, content));
        }
    }

    /**
     * Default-channel notification from plain strings and a ready bitmap. No device ID is passed,
     * so the opened screen gets a null Bundle.
     */
    public void sendDefaultNotification(Application application, String title, String body, Bitmap iconDrawable) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(application);
        if (manager.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(null);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_DEFAULT);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(title)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setLargeIcon(iconDrawable)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            manager.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Arm notice on the arm/disarm channel with the device ID in the intent. content is read
     * without a null check here, so callers must pass non-null content.
     */
    public void sendDefaultNotificationArm(Application application,
                                           int deviceId, NotificationContent content) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(application);
        if (manager.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ARM_DISARM);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(content.title)
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            manager.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Same notification as sendDefaultNotificationArm, but a null content posts nothing.
     */
    public void sendDefaultNotificationArmDone(Application application, int deviceId, NotificationContent content) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(application);
        if (content != null && (nm.areNotificationsEnabled()
                || ActivityCompat.checkSelfPermission(application, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)) {
            Bundle args = new Bundle();
            args.putInt(DEVICE_ID_KEY, deviceId);
            PendingIntent resultPendingIntent = application
                    .getPendingIntentForNotifications(args);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(application, CHANNEL_ARM_DISARM);
            builder.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_logo_notify)
                    .setTicker(content.title)
                    .setContentTitle(content.title)
                    .setContentText(content.body)
                    .setLargeIcon(getLargeIconDrawable(application, content))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content.body))
                    .setDefaults(NotificationCompat.BADGE_ICON_LARGE | Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(resultPendingIntent);
            nm.notify(-new Random().nextInt(), builder.build());
        }
    }

    /**
     * Shows the "update ready" notice under a fixed ID; tapping it, or its action labelled with
     * buildTag, opens the app's update activity with INSTALL_UPDATE_KEY set.
     */
    public void showAppUpdateNotification(Application app, String buildTag) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(app);
        // Returns early only when notifications are disabled and the permission is also missing;
        // either one alone lets it continue.
        if (!nm.areNotificationsEnabled() && ActivityCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;

        Intent intent = new Intent().setClass(app, app.getActivityClassForAppUpdate());
        Bundle b = new Bundle();
        b.putBoolean(INSTALL_UPDATE_KEY, true);
        intent.putExtras(b);
        // FLAG_IMMUTABLE exists only from API 23, hence the version test. With request code 0 and
        // FLAG_UPDATE_CURRENT, a later call reuses the same PendingIntent and refreshes its
        // extras.
        PendingIntent pIntent = PendingIntent.getActivity(app, 0, intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // No content title is set, so only the ticker and content text describe the update.
        Notification noti = new NotificationCompat.Builder(app, CHANNEL_DEFAULT)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_logo_notify)
                .setTicker(app.getString(R.string.app_update_ready_ticker))
                .setContentText(app.getString(R.string.app_update_ready_content))
                .setDefaults(NotificationCompat.FLAG_ONLY_ALERT_ONCE | Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pIntent)
                .addAction(new NotificationCompat.Action(0, buildTag, pIntent))
                .build();
        // Reusing NEW_VERSION_REQUEST_CODE replaces any earlier update notice rather than stacking
        // it.
        nm.notify(NEW_VERSION_REQUEST_CODE, noti);
    }

    /**
     * Finds a device by ID for zone and group lookups. The current device from DataManager wins if
     * its ID is non-zero and matches; otherwise the static cache is tried, then DataManager's
     * stored copy, which is then cached. Returns null when none is found.
     */
    public Device getDevice(Context context, int deviceId) {
        Device device = DataManager.INSTANCE.getDevice();
        // An ID of 0 on the current device counts as no usable device, so the cache is consulted
        // even when deviceId is 0.
        if (device == null || device.getId() == 0 || device.getId() != deviceId) {
            device = sCachedDevices.get(deviceId);
            if (device == null) {
                // The stored copy is looked up by the ID as a string, e.g. 42 becomes "42".
                device = DataManager.INSTANCE.getCachedDevice(context, String.valueOf(deviceId));
                if (device != null) {
                    // Stored under the loaded device's own ID. If that ID differs from deviceId,
                    // the lookup below returns null or a different cached entry rather than this
                    // device.
                    sCachedDevices.put(device.getId(), device);
                }
                // Cache entries are never removed here; only updateDevice or a later load under
                // the same ID replaces them.
                return sCachedDevices.get(deviceId);
            }
        }
        return device;
    }

    /**
     * Replaces the cached copy for this device's ID, so later alarm and disarm lookups see the
     * newer state when the device is not the current one.
     */
    public void updateDevice(Device device) {
        sCachedDevices.put(device.getId(), device);
    }

    public Uri getResourceUri(Context context) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + context.getPackageName() + ".assets/sci_fi_squeeze_alarm.mp3");
    }

    /**
     * Immutable holder for one notification's icon name, title, body and full-screen wish, read
     * directly by the send methods.
     */
    public static class NotificationContent {
        final String icon;
        final String title;
        final String body;
        final boolean fullScreen;

        /**
         * The fullScreenExclude argument is stored as fullScreen, and the alarm methods read it as
         * a request for the full-screen path.
         */
        public NotificationContent(String icon, String title, String body, boolean fullScreenExclude) {
            this.icon = icon;
            this.title = title;
            this.body = body;
            this.fullScreen = fullScreenExclude;
        }
    }

}

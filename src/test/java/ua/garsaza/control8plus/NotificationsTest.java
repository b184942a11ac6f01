/*
 * Robolectric tests that drive the app through its login screen, device list and panel menu
 * against the cloud server that Host.start returns, covering notification settings, exclusions,
 * and the notifications that socket events, push messages, the alarm screen and the update notice
 * produce. The static controllers are shared state: login fills lobby, and connect fills menu and
 * destroys lobby, so login must run before connect. Each check waits with Host.idleUntil, polling
 * a condition while the looper runs. Notifications are found in the shadow NotificationManager by
 * their exact EXTRA_TEXT, and preferences are changed by clicking their rows, as a user would.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.SeekBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ua.garsaza.control8plus.ui.fragments.prefs.NotificationsGlobalPreferenceFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.NotificationsPreferenceFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.exclusions.ExclusionsListFragment;
import com.google.firebase.messaging.RemoteMessage;

import standin.cloud.CloudServer;
import ua.zalvovik.control_core.app.AlarmActivity;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.FcmListenerService;
import ua.zalvovik.control_core.app.NotificationUtils;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.app.TransactionManager;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;

/** Notification preferences, exclusions and alerts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    /**
     * Channel of an alarm raised from a socket event while the app is open; the looped alarm from
     * a push message is expected on "channel_alarm_increased_v2" instead.
     */
    private static final String ALARM = "channel_alarm_v2";

    /** The lobby {@link #login} started and the menu activity {@link #connect} opened. */
    private static ActivityController<StartMenuActivity> lobby;
    /**
     * Paused and stopped to stand for a closed app, and recreated in the exclusions test; it keeps
     * the controller of the last connect call.
     */
    private static ActivityController<MainMenuActivity> menu;

    /** Drawer user header → Notification settings; switches load from getgnotify and save with setgnotify. */
    @Test
    public void globalPreferencesLoadAndSave() {
        Host.start();
        Host.newAccount("notif.c1@example.com", "secret1", "Nina");
        StartMenuActivity activity = login("notif.c1@example.com", "secret1");
        PreferenceFragmentCompat prefs = openGlobalPrefs(activity);
        Host.show(activity, "notif_global");
        // Starting values come from the server's getgnotify: alarms on and looping off.
        assertTrue(checked(prefs, "notifications_alarms"));
        assertFalse(checked(prefs, "notifications_is_looped"));

        // Each click flips one switch; reopenGlobalPrefs then builds a new fragment, so the
        // asserted values are those reloaded from the server, not the old preference objects.
        clickPref(prefs, "Faults");
        clickPref(prefs, "Play alarms in a loop");
        prefs = reopenGlobalPrefs(activity);
        assertFalse(checked(prefs, "notifications_faults"));
        assertTrue(checked(prefs, "notifications_is_looped"));

        // turning alarms off asks first: Cancel keeps them, "Yes" turns them and the looped alarm off
        clickPref(prefs, "Alarms");
        // The confirmation is searched among every text in the dialog window; the same list is the
        // assertion message, so a failure prints what was shown.
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString(),
                Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(activity.getString(R.string.you_sure_alarms_off)));
        // Cancel is checked on the same fragment without reopening: the switch must still read on.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(checked(prefs, "notifications_alarms"));
        clickPref(prefs, "Alarms");
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        prefs = reopenGlobalPrefs(activity);
        // After "Yes", alarms and looping read off; faults stays off from the earlier click, and
        // system notifications, never touched, stay on.
        assertFalse(checked(prefs, "notifications_alarms"));
        assertFalse(checked(prefs, "notifications_is_looped"));
        assertFalse(checked(prefs, "notifications_faults"));
        assertTrue(checked(prefs, "notifications_system"));
    }

    /** Settings → Object → Notifications: the panel's own switches (getnotify/setnotify) and the offline timeout. */
    @Test
    public void panelPreferencesAndOfflineTimeout() {
        Host.start();
        Host.newAccount("notif.c3@example.com", "secret1", "Petro");
        StartMenuActivity start = login("notif.c3@example.com", "secret1");
        Host.addPanel(start, "670000003", "Dacha", "0003");
        // The code given to addPanel is used again here, which gives the full panel settings,
        // including the offline timeout that a guest (see makeExclusion) lacks.
        MainMenuActivity activity = connect(start, "Dacha", "0003");
        PreferenceFragmentCompat prefs = openPanelPrefs(activity);
        Host.show(activity, "notif_panel");
        assertTrue(checked(prefs, "notifications_automatics"));
        // Turning Automation off is checked only after the settings are reopened.
        clickPref(prefs, "Automation");

        clickPref(prefs, activity.getString(R.string.timeout_offline_dialog_title));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(3);
        dialogButton(DialogInterface.BUTTON_POSITIVE);

        // Going back and reopening reloads the panel's switches from getnotify.
        activity.getSupportFragmentManager().popBackStack();
        prefs = openPanelPrefs(activity);
        assertFalse(checked(prefs, "notifications_automatics"));
        assertTrue(checked(prefs, "notifications_alarms"));
        assertTrue(String.valueOf(prefs.findPreference("prefs_offline_timeout").getSummary()),
                String.valueOf(prefs.findPreference("prefs_offline_timeout").getSummary()).endsWith("\n4"));
    }

    /**
     * A guest's panel notifications have no offline timeout; changing them makes an exclusion,
     * listed under the global settings, opened, reset alone (its dialog outliving a recreated screen) and reset all
     * at once.
     */
    @Test
    public void exclusionsListOpenResetOneResetAll() {
        Host.start();
        Host.newAccount("notif.c2@example.com", "secret1", "Olha");
        StartMenuActivity start = login("notif.c2@example.com", "secret1");
        Host.addPanel(start, "670000002", "Office", "0002");
        // The code "2580" differs from the "0002" given to addPanel, so this user works the panel
        // as a guest, whose changed settings become an exclusion.
        MainMenuActivity activity = connect(start, "Office", "2580");
        makeExclusion(activity);

        PreferenceFragmentCompat global = openGlobalPrefs(activity);
        // Singular for one ("1 exclusion"), plural for none ("0 exclusions"), as asserted after
        // the resets.
        assertEquals("1 exclusion", String.valueOf(global.findPreference("exclusions").getSummary()));
        ExclusionsListFragment list = openExclusions(activity, global);
        Host.show(activity, "notif_exclusions");
        // The row's texts are the panel title and the kinds still on; faults is missing because
        // makeExclusion turned it off.
        assertEquals(Arrays.asList("Office", "On: alarms, arming and disarming, automation, system notifications"),
                Host.texts(((RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(0)));

        ((RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(0).performClick();
        // Opening the row shows that panel's own switches, with faults off and alarms on.
        PreferenceFragmentCompat one = loaded(activity, NotificationsPreferenceFragment.class);
        assertFalse(checked(one, "notifications_faults"));
        assertTrue(checked(one, "notifications_alarms"));
        activity.getSupportFragmentManager().popBackStack();
        list = loaded(activity, ExclusionsListFragment.class);

        // reset one: the list empties and closes; the global settings count none
        list.getView().findViewById(R.id.edit_done_button).performClick();
        ((RecyclerView) list.getView().findViewById(R.id.list)).getChildAt(0).findViewById(R.id.image_reset)
                .performClick();
        // Idling lets the reset dialog be shown before the activity is recreated.
        ShadowLooper.idleMainLooper();
        // recreate returns a new activity; the dialog fragment is restored into it, so clickIos
        // must look it up by tag on the new instance, not on the old one.
        activity = menu.recreate().get(); // the system recreates the screen under the open dialog
        clickIos(activity, "ResetOneDialog");
        global = loaded(activity, NotificationsGlobalPreferenceFragment.class);
        assertEquals("0 exclusions", String.valueOf(global.findPreference("exclusions").getSummary()));
        // With no exclusions left, the entry is disabled as well as counting zero.
        assertFalse(global.findPreference("exclusions").isEnabled());

        // reset all
        activity.getSupportFragmentManager().popBackStack();
        makeExclusion(activity);
        list = openExclusions(activity, openGlobalPrefs(activity));
        list.getView().findViewById(R.id.edit_done_button).performClick();
        // In edit mode this button resets every exclusion at once, behind its own dialog.
        list.getView().findViewById(R.id.reset_button).performClick();
        clickIos(activity, "resetAllDialog");
        global = loaded(activity, NotificationsGlobalPreferenceFragment.class);
        assertEquals("0 exclusions", String.valueOf(global.findPreference("exclusions").getSummary()));
    }

    /**
     * App open: the panel's and the commands' `events` on the socket update the state and notify on the channel of
     * their kind with the server's text; a command never confirmed (the connection drops) fails after 40 s.
     */
    @Test
    public void socketEventsNotifyWhileOpen() {
        CloudServer cloud = Host.start();
        // Granted before anything is posted, since POST_NOTIFICATIONS is a runtime permission on
        // newer Android levels and the checks read posted notifications.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.newAccount("notif.c4@example.com", "secret1", "Ivan");
        StartMenuActivity start = login("notif.c4@example.com", "secret1");
        Host.addPanel(start, "670000004", "Home", "0004");
        MainMenuActivity activity = connect(start, "Home", "0004");

        // One pushed alarm both posts a notification and changes zone 5's state in DataManager,
        // which is asserted below.
        cloud.zoneAlarm(670000004, 5);
        Notification alarm = waitForNotification("Alarm: Smoke detector");
        assertEquals(ALARM, alarm.getChannelId());
        // The title is the panel's title; the text is the server's text, which is how
        // waitForNotification found it.
        assertEquals("Home", alarm.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(StateEnum.ZONE_ALARM_BROKEN, DataManager.INSTANCE.getState()
                .getSystemItem(SystemItem.SystemItemType.ZONE, 5).getState());

        toggleGroup(activity, "House");
        assertEquals("channel_managing", waitForNotification("House armed by Administrator").getChannelId());

        // Going offline posts on the default channel and also clears the device's online flag.
        cloud.setOnline(670000004, false);
        assertEquals("channel_default", waitForNotification("Panel is offline").getChannelId());
        assertFalse(DataManager.INSTANCE.getDevice().isOnline());
        cloud.setOnline(670000004, true);
        waitForNotification("Panel is online");

        // disarming is answered, then the connection drops before the panel confirms: 40 s later it has failed
        View house = row(activity.getWindow().getDecorView(), "House").findViewById(R.id.switch_btn);
        // Started before the click so that it is already polling when the command enters the
        // pending map.
        Thread drop = dropConnectionWhenAnswered();
        house.performClick();
        // The thread ends once it has disconnected, which it does at the latest after its own 5 s
        // limit.
        Host.idleUntil(() -> !drop.isAlive(), 5000);
        // TransactionManager times commands by System.currentTimeMillis() on its own 5-s poller: the looper's clock does
        // not move it, so the 40 s pass for real here. The drop ended the spinner (MainMenuActivity): "Failure!"
        Host.idleUntil(() -> notification(": House") != null, 50000);
        // The failure's text is exactly ": House" (notification compares whole strings), while its
        // title is the failure string plus "!".
        Notification failed = notification(": House");
        assertEquals(activity.getString(ua.zalvovik.control_core.R.string.failure) + "!",
                failed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("channel_managing", failed.getChannelId());
    }

    /**
     * App closed: the same payload comes as a push message to FcmListenerService (left alone while the app is
     * open): looped alarms, each with its own Cancel action and extras, a fault, the access-code change.
     */
    @Test
    public void pushMessagesNotifyWhileClosed() {
        Host.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.newAccount("notif.fcm@example.com", "secret1", "Taras");
        StartMenuActivity start = login("notif.fcm@example.com", "secret1");
        Host.addPanel(start, "670000005", "Flat", "0005");
        connect(start, "Flat", "0005");
        // The service is built directly and fed messages by hand, so no Firebase connection is
        // involved.
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        // Zone 2's alarm; the same message is delivered twice, first with the app open and then
        // with it closed.
        RemoteMessage alarm = push("zbreak", "[2]", "ic_alarm", "Alarm: Hall motion", "1");
        fcm.onMessageReceived(alarm);
        Host.idleFor(300);
        // While the menu activity is resumed, the service posts nothing for this message.
        assertNull(notification("Alarm: Hall motion"));

        // After pause and stop the app counts as closed, and the same message now notifies.
        menu.pause().stop(); // the app is closed
        fcm.onMessageReceived(alarm);
        Notification looped = waitForNotification("Alarm: Hall motion");
        fcm.onMessageReceived(push("zbreak", "[1]", "ic_alarm", "Alarm: Entrance door", "1"));
        Notification next = waitForNotification("Alarm: Entrance door");
        assertEquals("channel_alarm_increased_v2", looped.getChannelId());
        assertEquals("Flat", looped.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or opened: the
        // looped alarm.
        assertTrue((looped.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals("Cancel", looped.actions[0].title.toString());
        try {
            // Runs the Cancel action as a tap would; idling the main looper afterwards lets its
            // receiver clear the notification.
            looped.actions[0].actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
        assertNull(notification("Alarm: Hall motion"));
        assertNotNull(notification("Alarm: Entrance door")); // each alarm's Cancel stops only that alarm

        // A fault and an access-code change use different channels and "0" in place of the alarms'
        // "1".
        fcm.onMessageReceived(push("ascfault", "[]", "ic_fault", "ASC fault", "0"));
        assertEquals("channel_fault", waitForNotification("ASC fault").getChannelId());
        fcm.onMessageReceived(push("codechg", "[]", "ic_system", "Access code changed", "0"));
        assertEquals("channel_default", waitForNotification("Access code changed").getChannelId());
        // Checked after the fault is posted: the Entrance door alarm's intent still carries the
        // alarm flag and not the fault flag.
        Intent opens = shadowOf(next.contentIntent).getSavedIntent(); // the fault's extras are not the alarm's
        assertTrue(opens.getBooleanExtra(NotificationUtils.ALARM_KEY, false));
        assertFalse(opens.getBooleanExtra(NotificationUtils.FAULT_KEY, false));
        // The codechg message also marks the device's access code as changed.
        assertTrue(DataManager.INSTANCE.getDevice().isPasswordChanged());
    }

    /**
     * AlarmActivity, as NotificationUtils starts it (Android 8.1 and older), lists the alarm and loops the alarm
     * sound that AssetsProvider serves; the app-update notification opens the start screen with install_update.
     */
    @Test
    public void alarmScreenAndAppUpdateNotification() throws Exception {
        Host.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The sound URI is opened through the content resolver, and its length must equal that of
        // the bundled asset file.
        Uri sound = NotificationUtils.INSTANCE.getResourceUri(app);
        try (AssetFileDescriptor fd = app.getContentResolver().openAssetFileDescriptor(sound, "r")) {
            assertEquals(app.getAssets().openFd("sci_fi_squeeze_alarm.mp3").getLength(), fd.getLength());
        }
        // Gives the shadow player a 3000 ms duration for this data source, so the activity can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Built the way the overview of this test says NotificationUtils builds it: a list of
        // alarm texts and the device id as extras.
        Intent intent = new Intent(app, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("alarms", new ArrayList<>(Arrays.asList("Zone break Hall motion")))
                .putExtra("device_id", 670000006);
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // The screen shows the object id and numbers the alarms, each line ending in a newline.
        assertTrue(Host.show(alarm, "notif_alarm_activity").containsAll(Arrays.asList("Object: 670000006",
                "1. Zone break Hall motion\n")));
        // The player is a private field of the activity, read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(alarm, "mediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // Closing both finishes the screen and stops the sound.
        alarm.findViewById(R.id.alarm_close_button).performClick();
        assertTrue(alarm.isFinishing());
        assertFalse(player.isPlaying());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationUtils.INSTANCE.showAppUpdateNotification((ua.zalvovik.control_core.app.Application) app, "Install");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the request code it was posted under, and its content
        // intent is read back.
        Intent open = shadowOf(shadowOf(nm).getNotification(NotificationUtils.NEW_VERSION_REQUEST_CODE).contentIntent)
                .getSavedIntent();
        assertEquals(StartMenuActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("install_update", false));
        // Opening the start screen with install_update removes the update notification, as the
        // null check below shows.
        Robolectric.buildActivity(StartMenuActivity.class, open).setup();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(nm).getNotification(NotificationUtils.NEW_VERSION_REQUEST_CODE));
    }

    // ---- helpers ------------------------------------------------------------------------------------------------

    private static PreferenceFragmentCompat openGlobalPrefs(FragmentActivity activity) {
        // The user header opens a list dialog in which item 1 is the notification settings.
        activity.findViewById(R.id.drawer_user).performClick();
        ShadowLooper.idleMainLooper();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row's view comes from the adapter, so the click works even if the list has not laid
        // out its children.
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        return loaded(activity, NotificationsGlobalPreferenceFragment.class);
    }

    /** Waits until the main fragment is one of this class, resumed, its loading dialog gone (the server answered). */
    private static <F extends Fragment> F loaded(FragmentActivity activity, Class<F> type) {
        // Resumed and no LoadingDialog showing together mean the fragment's server request has
        // been answered; both are checked again on each poll.
        Host.idleUntil(() -> type.isInstance(shown(activity)) && shown(activity).isResumed()
                && ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof LoadingDialog && d.isShowing()), 10000);
        return type.cast(shown(activity));
    }

    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** As Host.login (the app logs in on its login screen), keeping the activity's controller. */
    private static StartMenuActivity login(String email, String password) {
        // The controller is kept so that connect can destroy the lobby later.
        lobby = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = lobby.get();
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
        Host.waitForDeviceList(activity);
        return activity;
    }

    /** Opens the panel from the device list with this code (Host.openPanel). */
    private static MainMenuActivity connect(StartMenuActivity activity, String title, String code) {
        menu = Host.openPanel(activity, title, code);
        // The lobby finished when it opened the menu; its controller takes it the rest of the way
        // through its lifecycle.
        lobby.pause().stop().destroy(); // it finished when it opened the menu
        return menu.get();
    }

    /** A guest's panel notifications (no offline-timeout setting) with faults turned off: an exclusion. */
    private static void makeExclusion(MainMenuActivity activity) {
        PreferenceFragmentCompat prefs = openPanelPrefs(activity);
        // A guest has no offline-timeout preference, which is what makes the change below an
        // exclusion.
        assertEquals(null, prefs.findPreference("prefs_offline_timeout"));
        clickPref(prefs, "Faults");
        Host.idleFor(300);
        // Pops the whole back stack, so the next step starts from the menu's first screen.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ShadowLooper.idleMainLooper();
    }

    private static ExclusionsListFragment openExclusions(FragmentActivity activity, PreferenceFragmentCompat global) {
        clickPref(global, "Exclusions");
        ExclusionsListFragment list = loaded(activity, ExclusionsListFragment.class);
        // Waits until at least one row is bound, since the callers read child 0.
        Host.idleUntil(() -> ((RecyclerView) list.getView().findViewById(R.id.list)).getChildCount() > 0, 5000);
        return list;
    }

    /** Clicks the first (action) button of the iOS-style dialog fragment with this tag. */
    private static void clickIos(FragmentActivity activity, String tag) {
        ShadowLooper.idleMainLooper();
        // button1 is the dialog's first, action button; idling before and after lets it appear and
        // then finish its work.
        Host.fragment(activity, tag).getView().findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The connection drops as soon as the cloud has answered a command (the app keeps it as a pending transaction),
     * before the panel's confirmation is pushed (300 ms later): watched off the main thread, which may be busy.
     */
    private static Thread dropConnectionWhenAnswered() {
        // The pending-command map is read once by reflection; the thread watches the same map
        // object.
        Map<?, ?> pending = ReflectionHelpers.getField(TransactionManager.INSTANCE, "transactions");
        Thread t = new Thread(() -> {
            // Yields until a command is pending or 5 s pass, then disconnects in either case.
            long end = System.currentTimeMillis() + 5000;
            while (pending.isEmpty() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            SocketIOHandler.INSTANCE.disconnect();
        });
        t.start();
        return t;
    }

    /** A push message with the payload of the cloud's `events` for the panel "Flat". */
    private static RemoteMessage push(String action, String elements, String icon, String body, String ah) {
        // Keys and values follow the cloud's `events` payload for the panel "Flat"; only action,
        // elements, icon, body and ah change between calls.
        Map<String, String> data = new HashMap<>();
        data.put("did", "670000005");
        data.put("objid", "-1");
        data.put("uid", "-1");
        data.put("src", "0");
        data.put("action", action);
        data.put("elements", elements);
        data.put("ashow_icon", icon);
        data.put("ashow_title", "Flat");
        data.put("ashow_body", body);
        data.put("ah", ah);
        return new RemoteMessage.Builder("cloud@fcm.googleapis.com").setData(data).build();
    }

    /** Waits for the notification showing this text. */
    private static Notification waitForNotification(String text) {
        // Waits up to 10 s, then looks the notification up once more to return it.
        Host.idleUntil(() -> notification(text) != null, 10000);
        return notification(text);
    }

    private static Notification notification(String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Only EXTRA_TEXT is compared, as a whole string; the first match in the manager's list
        // wins, and null means no match.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            CharSequence shown = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && text.equals(shown.toString())) {
                return n;
            }
        }
        return null;
    }

    /** Flips the switch of the group's row on the Guard tab. */
    private static void toggleGroup(MainMenuActivity activity, String title) {
        // Uses this class's row, which matches any text in the row's subtree, not only its title.
        View row = row(activity.getWindow().getDecorView(), title);
        row.findViewById(R.id.switch_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The list row (a RecyclerView child) that shows this text. */
    private static View row(View view, String text) {
        // A view counts as the row when its direct parent is a RecyclerView, it is shown, and some
        // text inside it equals the given text; children are searched depth first, in order.
        if (view.getParent() instanceof RecyclerView && view.isShown() && Host.texts(view).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Drawer Settings → Object → Notifications. */
    private static PreferenceFragmentCompat openPanelPrefs(MainMenuActivity activity) {
        activity.findViewById(R.id.drawer_settings).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "SettingsFragment") != null
                && Host.fragment(activity, "SettingsFragment").isResumed(), 5000);
        ListView settings = (ListView) Host.fragment(activity, "SettingsFragment").getView();
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            // Every adapter item equal to the "object" string is clicked; the list's other items
            // are left alone.
            if (activity.getString(R.string.object).equals(settings.getAdapter().getItem(i))) {
                settings.performItemClick(settings.getAdapter().getView(i, null, settings), i, i);
            }
        }
        // Waits until the object screen shows its notifications entry before clicking it.
        Host.idleUntil(() -> activity.findViewById(R.id.prefs_notifications) != null, 5000);
        activity.findViewById(R.id.prefs_notifications).performClick();
        return loaded(activity, NotificationsPreferenceFragment.class);
    }

    private static PreferenceFragmentCompat reopenGlobalPrefs(FragmentActivity activity) {
        activity.getSupportFragmentManager().popBackStack();
        // Waiting for the old fragment to go keeps loaded from returning it in place of the new
        // one.
        Host.idleUntil(() -> Host.fragment(activity, "NotificationsGlobalPreferenceFragment") == null, 5000);
        return openGlobalPrefs(activity);
    }

    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(PreferenceFragmentCompat prefs, String key) {
        // Works only for switch or checkbox preferences; the key must exist in the fragment.
        return ((TwoStatePreference) prefs.findPreference(key)).isChecked();
    }

    /** Clicks the row of the preference list that shows this title. */
    private static void clickPref(PreferenceFragmentCompat prefs, String title) {
        // Only the list's attached children are searched, so a preference scrolled out of view
        // ends in the AssertionError, which lists the texts that were shown.
        ViewGroup list = prefs.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                // Idling after the click lets the save request or the confirmation dialog appear
                // before the caller goes on.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + title + " in " + Host.texts(list));
    }
}

package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import standin.cloud.CloudServer;
import ua.garsaza.control8plus.ui.fragments.managing.SecurityGroupsFragment;
import ua.garsaza.control8plus.ui.views.CustomSwitchCompat;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.JournalItem;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.SystemItem;
import ua.zalvovik.control_core.models.SystemState;
import ua.zalvovik.control_core.models.Zone;
import ua.zalvovik.control_core.utils.JournalDBHelper;

/** Managing a panel: the jobs of MainMenuActivity and MainFragment's tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageTest {

    private static ActivityController<MainMenuActivity> opened;

    /** The open panel closes with each test. */
    @After
    public void endProcess() {
        if (opened != null && !opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        opened = null;
    }

    /**
     * A group is armed and disarmed with its switch, in progress until the `events` push; a broken zone makes the
     * panel refuse (142): the bypass dialog lists the zone and "Arm anyway" resends with bypass.
     */
    @Test
    public void armDisarmAndBypass() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.arm@example.com", "640000001", "Cottage", "0001");
        assertEquals("Security off", subtitle(activity, "House"));

        toggle(activity, "House");
        boolean[] spinning = new boolean[1];
        Host.idleUntil(() -> {
            spinning[0] |= row(activity, "House").findViewById(R.id.blocking_spinner).getVisibility() == View.VISIBLE;
            return "Security fully".equals(subtitle(activity, "House"))
                    && row(activity, "House").findViewById(R.id.blocking_spinner).getVisibility() == View.GONE;
        }, 10000);
        assertTrue("in progress shown", spinning[0]);
        toggle(activity, "House");
        Host.idleUntil(() -> "Security off".equals(subtitle(activity, "House"))
                && row(activity, "House").findViewById(R.id.blocking_spinner).getVisibility() == View.GONE, 10000);

        cloud.zoneOpen(640000001, 3);
        Host.idleFor(500);
        toggle(activity, "House");
        Host.idleUntil(() -> Host.fragment(activity, "BYPASS_DIALOG") != null, 5000);
        AlertDialog bypass = (AlertDialog) ((DialogFragment) Host.fragment(activity, "BYPASS_DIALOG")).getDialog();
        assertEquals("Not ready zones: Living room window ",
                ((TextView) bypass.findViewById(android.R.id.message)).getText().toString());
        bypass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "Security partly".equals(subtitle(activity, "House")), 10000);
        Host.show(activity, "manage_bypassed");
    }

    /** The user's rights: without the right to bypass the panel's 143 lists the zones; no disarm right, no disarm. */
    @Test
    public void armingRefusedByRights() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.rights@example.com", "640000002", "Shed", "3691");
        cloud.zoneOpen(640000002, 4);
        Host.idleFor(500);
        toggle(activity, "Garage");
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals("Arming failed zones not ready: Garage door", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        cloud.zoneNormal(640000002, 4);
        Host.idleFor(500);
        toggle(activity, "Garage");
        Host.idleUntil(() -> "Security fully".equals(subtitle(activity, "Garage")), 10000);
        Host.idleFor(800);
        toggle(activity, "Garage");
        assertEquals("No permissions", ShadowToast.getTextOfLatestToast());
        Host.idleFor(800);
        assertEquals("Security fully", subtitle(activity, "Garage"));
    }

    /**
     * "I am home" arming from the group's house icon.
     * Expanding a group asks its zones' states (getzstates) and lists them as the `updpzones` push leaves them;
     * The zones without a group have their own page (getzlststates). When the panel's groups are gone (a new
     * getdevcfg), its zones take the first page. A v2 zone with no extended bit set stays v2 in the cache.
     */
    @Test
    public void groupZonesAndZonesWithoutGroup() throws Exception {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.zones@example.com", "640000003", "Flat", "0003");
        cloud.zoneOpen(640000003, 2);
        Host.idleFor(500);
        row(activity, "House").findViewById(R.id.regular_list_card).performClick();
        Host.idleUntil(() -> find(row(activity, "House"), "3. Living room window") != null, 5000);
        View house = row(activity, "House");
        Host.show(activity, "manage_zones");
        assertEquals("[1. Entrance door, Security off, 2. Hall motion, Security off, 3. Living room window, "
                + "Security off]", Host.texts(house.findViewById(R.id.zones_list)).toString());
        assertEquals(StateEnum.ZONE_DISARMED_NOT_READY_BROKEN,
                DataManager.INSTANCE.getState().getSystemItem(SystemItem.SystemItemType.ZONE, 2).getState());

        // "I am home" arms the group but its "I am home" zones (2 and 3)
        cloud.zoneNormal(640000003, 2);
        Host.idleUntil(() -> DataManager.INSTANCE.getState().getSystemItem(SystemItem.SystemItemType.ZONE, 2)
                .getState() == StateEnum.ZONE_DISARMED_NORM, 5000);
        row(activity, "House").findViewById(R.id.icon_i_am_home).performClick();
        Host.idleUntil(() -> "I am home".equals(subtitle(activity, "House")), 5000);
        assertEquals("[1. Entrance door, Security fully, 2. Hall motion, Security off, 3. Living room window, "
                + "Security off]", Host.texts(row(activity, "House").findViewById(R.id.zones_list)).toString());
        Host.idleFor(800);
        row(activity, "House").findViewById(R.id.icon_i_am_home).performClick();
        Host.idleUntil(() -> "Security off".equals(subtitle(activity, "House")), 5000);

        ViewPager pager = activity.findViewById(R.id.view_pager_security);
        pager.setCurrentItem(1);
        Host.idleFor(500);
        assertEquals("Security off", subtitle(activity, "Smoke detector"));

        DataManager.INSTANCE.getDevice().updateState(SystemState.fromJson(640000003,
                new JSONObject("{zones: {'1': {name: 'Entrance door'}, '5': {name: 'Smoke detector'}}}")));
        Host.idleUntil(() -> pager.getCurrentItem() == 0 && subtitle(activity, "Entrance door") != null, 5000);
        Host.show(activity, "manage_groups_gone");
        assertFalse(FragmentManager.findFragment(pager).getChildFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof SecurityGroupsFragment));
        assertEquals(View.GONE, activity.findViewById(R.id.indicator_container).getVisibility());

        Zone zone = DataManager.INSTANCE.getState().getSystemItem(SystemItem.SystemItemType.ZONE, 1);
        zone.setAdditionalStateMasked(0);
        DataManager.INSTANCE.saveCachedDevice(activity, DataManager.INSTANCE.getDevice());
        zone = DataManager.INSTANCE.getCachedDevice(activity, "640000003").getState()
                .getSystemItem(SystemItem.SystemItemType.ZONE, 1);
        assertTrue(zone.isV2Protocol());
    }

    /**
     * An output is switched on (and still reads on after a refresh, getdevstatus) and off, a relay's switch waits
     * for the panel's answer; a scenario is run and stopped, its state asked again (getsstates).
     */
    @Test
    public void outputsAndScenarios() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.auto@example.com", "640000004", "Barn", "0004");
        androidx.viewpager.widget.ViewPager tabs = activity.findViewById(R.id.view_pager_orion4);
        tabs.setCurrentItem(1);
        Host.idleFor(300);
        Host.first(row(activity, "Garden lights"), CustomSwitchCompat.class).performClick();
        Host.idleUntil(() -> "On".equals(subtitle(activity, "Garden lights")), 5000);
        tabs.setCurrentItem(0);
        Host.idleFor(300);
        int asked = cloud.asked("getdevstatus");
        SwipeRefreshLayout pulled = pullDown(activity);
        Host.idleUntil(() -> cloud.asked("getdevstatus") == asked + 1 && !pulled.isRefreshing(), 5000);
        tabs.setCurrentItem(1);
        Host.idleFor(300);
        assertEquals("On", subtitle(activity, "Garden lights"));
        Host.first(row(activity, "Garden lights"), CustomSwitchCompat.class).performClick();
        Host.idleUntil(() -> "Off".equals(subtitle(activity, "Garden lights")), 5000);
        Host.first(row(activity, "Boiler"), CustomSwitchCompat.class).performClick(); // a relay: done when answered
        SystemItem boiler = DataManager.INSTANCE.getDevice().getState().getSystemItem(SystemItem.SystemItemType.RELAY, 3);
        assertTrue(boiler.isInProgress());
        Host.idleUntil(() -> !boiler.isInProgress(), 5000);

        assertEquals(View.INVISIBLE, row(activity, "Night lights").findViewById(R.id.icon_list_group).getVisibility());
        row(activity, "Watering").findViewById(R.id.icon_list_group).performClick();
        Host.idleUntil(() -> "Is running".equals(subtitle(activity, "Watering")), 5000);
        Host.show(activity, "manage_automatics");
        row(activity, "Watering").findViewById(R.id.icon_list_group).performClick();
        Host.idleUntil(() -> "Ready to start".equals(subtitle(activity, "Watering")), 5000);
    }

    /**
     * A pushed zone alarm shows the toolbar's alarm icon and the Attention tab, which the icon opens; the zone's
     * return to normal takes both away. The journal tab lists today's events from getdevev, kept in SQLite.
     */
    @Test
    public void alarmsAndJournal() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.alarm@example.com", "640000005", "Villa", "0005");
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.main_toolbar))
                .getMenu();
        assertFalse(menu.findItem(R.id.action_main_alarms).isVisible());
        cloud.zoneAlarm(640000005, 5);
        Host.idleUntil(() -> menu.findItem(R.id.action_main_alarms).isVisible(), 5000);
        menu.findItem(R.id.action_main_alarms).getActionView().performClick();
        Host.idleFor(500);
        List<String> shown = Host.show(activity, "manage_attention");
        assertTrue(shown.toString(), shown.contains("ALARM") && shown.contains("Smoke detector"));
        assertEquals("Security alert", subtitle(activity, "Smoke detector"));

        cloud.zoneNormal(640000005, 5);
        Host.idleUntil(() -> !menu.findItem(R.id.action_main_alarms).isVisible(), 5000);
        Host.idleFor(300);
        assertFalse(Host.show(activity, "manage_normal").contains("ALARM"));

        androidx.viewpager.widget.ViewPager tabs = activity.findViewById(R.id.view_pager_orion4);
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        Host.idleUntil(() -> find(activity.getWindow().getDecorView(), "Smoke detector - Zones norm") != null, 5000);
        List<String> journal = Host.show(activity, "manage_journal");
        assertTrue(journal.toString(), journal.indexOf("Smoke detector - Zones norm")
                < journal.indexOf("Smoke detector - Zones break"));
        JournalDBHelper db = new JournalDBHelper(NovaApp.getInstance(), NovaApp.getInstance().obtainPrefsKey("640000005"));
        List<JournalItem.DateWrapper> days = db.getAllCachedDates();
        assertEquals(1, days.size());
        assertTrue(days.get(0).isToday());
        assertTrue(db.getDate(days.get(0).getName()).getValue().size() >= 2);
    }

    /**
     * Pulling the groups' list down asks the state again (getdevstatus).
     * Back from the background the access code is asked again (entrance "always"), the socket reconnects and
     * getdevstatus brings what happened meanwhile; a wrong code sends the user back to the device list.
     */
    @Test
    public void sessionResumesWithCodeAndRefreshedState() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.resume@example.com", "640000006", "Dacha", "0006");
        int asked = cloud.asked("getdevstatus");
        SwipeRefreshLayout pulled = pullDown(activity);
        Host.idleUntil(() -> cloud.asked("getdevstatus") == asked + 1 && !pulled.isRefreshing(), 5000);
        opened.pause().stop();
        Host.idleFor(300);
        cloud.zoneAlarm(640000006, 5); // nobody listens: the app learns it on resume
        opened.restart().resume();
        Host.idleUntil(() -> Host.fragment(activity, "password_fragment") != null, 5000);
        enterCode((DialogFragment) Host.fragment(activity, "password_fragment"), "0006");
        Host.idleUntil(() -> "Security alert".equals(((TextView) activity.findViewById(R.id.toolbar_subtitle))
                .getText().toString()), 10000);
        assertEquals("Security alert", subtitle(activity, "Smoke detector"));

        opened.pause().stop();
        Host.idleFor(300);
        opened.restart().resume();
        Host.idleUntil(() -> Host.fragment(activity, "password_fragment") != null, 5000);
        enterCode((DialogFragment) Host.fragment(activity, "password_fragment"), "1111");
        Host.idleUntil(() -> "Access code not correct".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("choose_device", false));
    }

    /** The drawer's "All objects" goes back to the device list, from which another panel is opened. */
    @Test
    public void switchesToAnotherPanel() {
        Host.start();
        MainMenuActivity activity = session("manage.switch@example.com", "640000007", "Home", "0007");
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.main_menu_drawer))
                .openDrawer(androidx.core.view.GravityCompat.START);
        activity.findViewById(R.id.drawer_all_objects).performClick();
        Host.idleFor(200);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        opened.pause().stop().destroy();
        opened = null;
        StartMenuActivity list = Robolectric.buildActivity(StartMenuActivity.class, next).setup().get();
        Host.waitForDeviceList(list);
        Host.addPanel(list, "640000008", "Office", "0008");
        MainMenuActivity office = connect(list, "Office", "0008");
        assertEquals("Office", ((TextView) office.findViewById(R.id.toolbar_title)).getText().toString());
    }

    /**
     * The Video tab lists the panel's cameras (getlstu) and plays one through the player: no stream there shows
     * "stream failed", once it answers "try again" plays it; fullscreen opens FullscreenCameraActivity.
     */
    @Test
    public void videoTabPlaysCamera() throws java.io.IOException {
        Host.start();
        MainMenuActivity activity = session("manage.video@example.com", "640000009", "Kiosk", "0009");
        androidx.viewpager.widget.ViewPager tabs = activity.findViewById(R.id.view_pager_orion4);
        tabs.setCurrentItem(2);
        Host.idleUntil(() -> find(activity.getWindow().getDecorView(), "Front door") != null, 5000);
        View camera = find(activity.getWindow().getDecorView(), "Front door");
        while (camera.findViewById(R.id.play_video_btn) == null) {
            camera = (View) camera.getParent();
        }
        View card = camera;
        assertEquals("Camera 1", ((TextView) card.findViewById(R.id.subtitle)).getText().toString());
        card.findViewById(R.id.play_video_btn).performClick();
        Host.idleUntil(() -> card.findViewById(R.id.stream_failed).getVisibility() == View.VISIBLE, 8000);
        Host.show(activity, "manage_video_failed");

        try (java.net.ServerSocket stream = new java.net.ServerSocket(8554, 5,
                java.net.InetAddress.getByName("127.0.0.1"))) {
            card.findViewById(R.id.try_again_btn).performClick();
            Host.idleUntil(() -> ((org.videolan.libvlc.MediaPlayer) card.getTag(R.id.media_player_tag))
                    .getPlayerState() == org.videolan.libvlc.Media.State.Playing, 8000);
            Host.idleFor(200);
            assertEquals(View.GONE, card.findViewById(R.id.stream_failed).getVisibility());
            assertEquals(View.GONE, card.findViewById(R.id.play_video_btn).getVisibility());
            card.performClick();
            card.findViewById(R.id.enter_fullscreen).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(FullscreenCameraActivity.class.getName(), next.getComponent().getClassName());
            FullscreenCameraActivity full = Robolectric.buildActivity(FullscreenCameraActivity.class, next).setup().get();
            Host.idleFor(500);
            assertTrue(Host.show(full, "manage_video_fullscreen").contains("Front door"));
        }
    }

    /**
     * The panel's failed main supply, pushed (supplyfault), shows the toolbar's fault icon, which opens the
     * Attention tab listing it; arming is refused for it (144) until "Arm anyway" resends with bypass; the supply's
     * restore takes the icon away.
     */
    @Test
    public void faultsInAttentionAndBypass() {
        CloudServer cloud = Host.start();
        MainMenuActivity activity = session("manage.fault@example.com", "640000010", "Lodge", "0010");
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.main_toolbar))
                .getMenu();
        cloud.supplyFault(640000010, true);
        Host.idleUntil(() -> menu.findItem(R.id.action_main_faults).isVisible(), 5000);
        menu.findItem(R.id.action_main_faults).getActionView().performClick();
        Host.idleFor(500);
        List<String> shown = Host.show(activity, "manage_faults");
        assertTrue(shown.toString(), shown.contains("Supply type basic - Supply state general fault"));

        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.view_pager_orion4)).setCurrentItem(0);
        Host.idleFor(300);
        toggle(activity, "House");
        Host.idleUntil(() -> Host.fragment(activity, "BYPASS_DIALOG") != null, 5000);
        AlertDialog bypass = (AlertDialog) ((DialogFragment) Host.fragment(activity, "BYPASS_DIALOG")).getDialog();
        assertEquals(activity.getString(R.string.faults_exist),
                ((TextView) bypass.findViewById(android.R.id.message)).getText().toString());
        bypass.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "Security fully".equals(subtitle(activity, "House")), 10000);

        cloud.supplyFault(640000010, false);
        Host.idleUntil(() -> !menu.findItem(R.id.action_main_faults).isVisible(), 5000);
    }

    /**
     * A panel on the account for two days has three days in its journal; a finished day is fetched (getdevev)
     * when first opened, then shown from the SQLite cache without asking again, while today is asked each time.
     */
    @Test
    public void journalFetchesFinishedDayOnce() {
        CloudServer cloud = Host.start();
        Host.newAccount("manage.days@example.com", "secret1", "Manager");
        Host.addPanel(Host.login("manage.days@example.com", "secret1"), "640000011", "Chalet", "0011");
        cloud.backdate(640000011, 2);
        MainMenuActivity activity = connect(Host.relaunch(), "Chalet", "0011");
        androidx.viewpager.widget.ViewPager tabs = activity.findViewById(R.id.view_pager_orion4);
        tabs.setCurrentItem(tabs.getAdapter().getCount() - 1);
        Host.idleFor(500);
        ExpandableListView list = activity.findViewById(R.id.list_journal);
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        int asked = cloud.asked("getdevev");
        clickGroup(list, 1); // yesterday
        Host.idleUntil(() -> cloud.asked("getdevev") == asked + 1 && list.isGroupExpanded(1)
                && list.getExpandableListAdapter().getChildrenCount(1) > 0, 5000);
        list.setSelectedGroup(1);
        Host.idleFor(200);
        List<String> yesterday = Host.show(activity, "manage_journal_yesterday");
        assertTrue(yesterday.toString(), yesterday.toString().contains("House - Armed done Remotely"));
        clickGroup(list, 1);
        clickGroup(list, 1);
        Host.idleFor(500);
        assertEquals(asked + 1, cloud.asked("getdevev"));
        assertTrue(list.isGroupExpanded(1));
        assertEquals(yesterday, Host.texts(activity.getWindow().getDecorView()));
        clickGroup(list, 0);
        clickGroup(list, 0);
        Host.idleUntil(() -> cloud.asked("getdevev") == asked + 2, 5000);
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    /** A new account logs in, adds the panel (admin code) and connects to it with the given code. */
    private static MainMenuActivity session(String email, String serial, String title, String code) {
        Host.newAccount(email, "secret1", "Manager");
        StartMenuActivity lobby = Host.login(email, "secret1");
        Host.addPanel(lobby, serial, title, serial.substring(5));
        return connect(lobby, title, code);
    }

    /** Opens the panel from the device list with this code and waits for its groups. */
    private static MainMenuActivity connect(StartMenuActivity lobby, String title, String code) {
        opened = Host.openPanel(lobby, title, code);
        MainMenuActivity activity = opened.get();
        Host.idleUntil(() -> find(activity.getWindow().getDecorView(), "House") != null, 10000);
        return activity;
    }

    /** Types the code on the access-code dialog's keypad and confirms it. */
    private static void enterCode(DialogFragment dialog, String code) {
        Host.typeCode(dialog.getDialog().getWindow().getDecorView(), code);
    }

    /** The shown text view with this text, or null. */
    private static TextView find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (child of a RecyclerView) that shows this title. */
    private static View row(MainMenuActivity activity, String title) {
        View v = find(activity.getWindow().getDecorView(), title);
        while (v != null && !(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String subtitle(MainMenuActivity activity, String title) {
        View row = row(activity, title);
        return row == null ? null : ((TextView) row.findViewById(R.id.list_item_state)).getText().toString();
    }

    /** The user draws a finger down over the shown list (pull-to-refresh). */
    private static SwipeRefreshLayout pullDown(MainMenuActivity activity) {
        SwipeRefreshLayout swipe = Host.first(activity.getWindow().getDecorView(), SwipeRefreshLayout.class);
        long t = android.os.SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 50, 0));
        for (int y = 70; y <= 900; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 200, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 200, 900, 0));
        assertTrue(swipe.isRefreshing());
        try { // the spinner's move into place, which then hands on to the listener, runs as frames are drawn: not here
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return swipe;
    }

    /** Taps the journal's day header. */
    private static void clickGroup(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                list.getItemIdAtPosition(flat));
        Host.idleFor(200);
    }

    private static void toggle(MainMenuActivity activity, String title) {
        row(activity, title).findViewById(R.id.switch_btn).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}

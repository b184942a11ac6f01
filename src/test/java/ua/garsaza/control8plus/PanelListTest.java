/*
 * Tests the lobby's device list by driving the app with clicks and touch events against the
 * CloudServer. Each test starts the server, creates an account, logs in with Host.login and adds
 * panels with Host.addPanel, then uses the list, search, swipe menu, add-device wizard and
 * access-code keypad. Views from the shared core library are looked up by resource name with
 * coreId. Activities the lobby starts are taken from the shadow activity's queue into the static
 * field started and built by hand in mainMenu. The @After method clears the camera.picture
 * property and started, so neither carries over between tests.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;
import ua.garsaza.control8plus.ui.fragments.devices.DeviceListFragment;

/** The lobby's panel jobs on the device list, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelListTest {
    /** The camera's picture goes with each test. */
    @After
    public void endProcess() {
        // Set only by addsPanelFromQrCodeWithFactoryCodeAndChangesIt, to the QR image the camera
        // returns.
        System.clearProperty("camera.picture");
        // A test may leave an intent in started that was never taken, so it is cleared for the
        // next test.
        started = null;
    }

    /** The list comes from getdevlst, the search filters it, and without network it comes from the cache. */
    @Test
    public void listsPanelsFiltersThemAndKeepsThemOffline() {
        Host.start();
        Host.newAccount("list.d1@example.com", "secret1", "Dora");
        StartMenuActivity activity = Host.login("list.d1@example.com", "secret1");
        Host.addPanel(activity, "630000011", "Cottage", "0011");
        Host.addPanel(activity, "630000012", "Office", "0012");
        // Both titles come from the server's list.
        assertTrue(Host.panelTitles(activity).containsAll(List.of("Cottage", "Office")));

        SearchView search = search(activity);
        // false sets the text without submitting it; the list filters as the query changes, and
        // "off" matches only the title Office.
        search.setQuery("off", false);
        ShadowLooper.idleMainLooper();
        Host.idleUntil(() -> !Host.panelTitles(activity).contains("Cottage"), 3000);
        assertTrue(Host.panelTitles(activity).contains("Office"));
        // A serial is matched too, so this query keeps only Cottage.
        search.setQuery("630000011", false);
        Host.idleUntil(() -> Host.panelTitles(activity).contains("Cottage")
                && !Host.panelTitles(activity).contains("Office"), 3000);
        search.setQuery("", false);
        // With the query cleared, both panels return.
        Host.idleUntil(() -> Host.panelTitles(activity).size() >= 2, 3000);

        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // The first network callback the app registered is called directly to report the network
        // lost.
        ConnectivityManager.NetworkCallback network = shadowOf(cm).getNetworkCallbacks().iterator().next();
        network.onLost(cm.getActiveNetwork());
        try {
            Host.idleUntil(() -> activity.findViewById(R.id.connection_state_layout).isShown(), 5000);
            Host.idleFor(500);
            // Shows the no-network banner while the list, taken from the cache, still has both
            // panels.
            List<String> texts = Host.show(activity, "list_d1_offline");
            assertTrue(texts.toString(), texts.contains(activity.getString(R.string.no_network)));
            assertTrue(Host.panelTitles(activity).toString(),
                    Host.panelTitles(activity).containsAll(List.of("Cottage", "Office")));
        } finally {
            // Restoring the network in finally clears the banner even if an assertion above
            // failed.
            network.onAvailable(cm.getActiveNetwork());
            Host.idleUntil(() -> !activity.findViewById(R.id.connection_state_layout).isShown(), 10000);
        }
    }

    /** The panel going offline/online flips its item; another event refreshes it through getdevone. */
    @Test
    public void itemFollowsPanelEvents() {
        CloudServer cloud = Host.start();
        Host.newAccount("list.d2@example.com", "secret1", "Dan");
        StartMenuActivity activity = Host.login("list.d2@example.com", "secret1");
        Host.addPanel(activity, "630000021", "Barn", "0021");
        // A newly added panel is shown as disarmed.
        assertEquals(activity.getString(R.string.security_off), status(activity, "Barn"));

        cloud.setOnline(630000021, false);
        // Offline items show an "Offline since" status.
        Host.idleUntil(() -> status(activity, "Barn").startsWith("Offline since"), 5000);
        cloud.setOnline(630000021, true);
        Host.idleUntil(() -> status(activity, "Barn").equals(activity.getString(R.string.security_off)), 5000);
        cloud.zoneAlarm(630000021, 1);
        // The zone alarm is an event other than online or offline, so the item is refreshed and
        // shows the alert status.
        Host.idleUntil(() -> status(activity, "Barn").equals(activity.getString(R.string.security_alert)), 5000);
        Host.show(activity, "list_d2_alarm");
    }

    /** Swiping an item left uncovers "i", which lists the panel's title, model and firmware. */
    @Test
    public void swipeShowsPanelInfo() {
        Host.start();
        Host.newAccount("list.d3@example.com", "secret1", "Ida");
        StartMenuActivity activity = Host.login("list.d3@example.com", "secret1");
        Host.addPanel(activity, "630000031", "Dacha", "0031");
        // The item must be swiped open before its buttons can be tapped.
        View item = swipeLeft(activity, "Dacha");
        item.findViewById(R.id.device_item_info).performClick();
        ShadowLooper.idleMainLooper();
        List<String> texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.object) + ": Dacha"));
        // The model string comes from the server's data for this panel.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.model) + ": NOVA L"));
    }

    /** Swipe, delete, confirm: deldev; the list (refetched from the cloud) no longer has the panel. */
    @Test
    public void swipeDeletesPanel() {
        Host.start();
        Host.newAccount("list.d4@example.com", "secret1", "Del");
        StartMenuActivity activity = Host.login("list.d4@example.com", "secret1");
        Host.addPanel(activity, "630000041", "Shed", "0041");
        Host.addPanel(activity, "630000042", "Flat", "0042");
        openPanel(activity, "Shed", "0041"); // leaves its code stored, encrypted
        // The key is built with obtainPrefsKey from the serial; the test only checks that it is
        // present and then gone.
        String key = NovaApp.getInstance().obtainPrefsKey("630000041");
        android.content.SharedPreferences codes = activity.getSharedPreferences("encr_dev", Context.MODE_PRIVATE);
        Host.idleUntil(() -> codes.contains(key), 5000);

        // A new lobby is built because the first one finishes when it opens the panel.
        StartMenuActivity lobby = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        Host.waitForDeviceList(lobby);
        View item = swipeLeft(lobby, "Shed");
        item.findViewById(R.id.device_item_del).performClick();
        ShadowLooper.idleMainLooper();
        // button1 is the delete confirmation.
        Host.clickInDialog(android.R.id.button1);
        Host.idleUntil(() -> !Host.panelTitles(lobby).contains("Shed"), 10000);
        assertTrue(Host.panelTitles(lobby).contains("Flat"));
        // Deleting the panel also removes its stored code.
        assertFalse(codes.contains(key));
        // a fresh start of the app asks the cloud again
        StartMenuActivity again = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        Host.waitForDeviceList(again);
        assertFalse(Host.panelTitles(again).contains("Shed"));
    }

    /** The serial scanned from a QR code, installer mode, the factory code button, and the offered code change. */
    @Test
    public void addsPanelFromQrCodeWithFactoryCodeAndChangesIt() throws Exception {
        Host.start();
        Host.newAccount("list.d5@example.com", "secret1", "Ada");
        StartMenuActivity activity = Host.login("list.d5@example.com", "secret1");
        // Host.qrPng writes a PNG of the text, and its path is set where the camera picks up its
        // picture.
        System.setProperty("camera.picture", Host.qrPng("SN:630000051", "list_d5_qr").getAbsolutePath());
        // The scanner button needs the camera permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        activity.findViewById(R.id.floating_add_button).performClick();
        Host.idleUntil(() -> activity.findViewById(coreId(activity, "add_device_serial_scanner")) != null, 5000);
        activity.findViewById(coreId(activity, "add_device_serial_scanner")).performClick();
        EditText serial = activity.findViewById(coreId(activity, "add_device_serial"));
        Host.idleUntil(() -> serial.getText().length() > 0, 10000);
        // The scanned text's "SN:" prefix is stripped, and only the serial lands in the field.
        assertEquals("630000051", serial.getText().toString());
        next(activity);
        ((EditText) activity.findViewById(coreId(activity, "add_device_name"))).setText("Garage");
        next(activity);
        // Skipping the photo step goes straight to the role choice.
        activity.findViewById(coreId(activity, "add_device_photo_later")).performClick();
        ShadowLooper.idleMainLooper();
        // Chooses installer mode before moving on to the code step.
        activity.findViewById(coreId(activity, "add_device_installer_mode")).performClick();
        next(activity);
        Host.idleUntil(() -> Host.fragment(activity, "add_device_code_fragment") != null, 5000);
        View keypad = Host.fragment(activity, "add_device_code_fragment").getView();
        // The factory-code button asks for confirmation before filling in the code.
        keypad.findViewById(coreId(activity, "enter_pass_factory_code")).performClick();
        ShadowLooper.idleMainLooper();
        Host.clickInDialog(coreId(activity, "confirm_button"));
        // OK submits the factory code; the wizard then offers fingerprint use.
        keypad.findViewById(coreId(activity, "enter_pass_btn_ok")).performClick();
        ShadowLooper.idleMainLooper();
        Host.clickInDialog(coreId(activity, "cancel_button")); // the fingerprint: later
        // added: the change of the factory code is offered
        Host.idleUntil(() -> Host.fragment(activity, "AddDeviceFragment") == null, 15000);
        // The offer to change the factory code is accepted.
        Host.clickInDialog(coreId(activity, "confirm_button"));
        DialogFragment change = (DialogFragment) Host.fragment(activity, "change_pass_dialog");
        assertNotNull(change);
        ShadowToast.reset();
        // The new code is typed twice; both entries must be 4455.
        typeCode(change, "4455");
        typeCode(change, "4455");
        // Success shows the data_saved toast and closes the dialog; the wait needs both.
        Host.idleUntil(() -> activity.getString(R.string.data_saved).equals(ShadowToast.getTextOfLatestToast())
                && Host.fragment(activity, "change_pass_dialog") == null, 10000);
        Host.waitForDeviceList(activity);
        assertTrue(Host.panelTitles(activity).contains("Garage"));
        // the installer's code is now the new one
        Activity main = openPanel(activity, "Garage", "4455");
        assertTrue(Host.show(main, "list_d5_main").contains("House"));
    }

    /** A wrong code shows the attempts left; the right one opens the panel with its groups. */
    @Test
    public void connectsWithAccessCode() {
        Host.start();
        Host.newAccount("list.d6@example.com", "secret1", "Con");
        StartMenuActivity activity = Host.login("list.d6@example.com", "secret1");
        Host.addPanel(activity, "630000061", "Villa", "0061");

        tapPanel(activity, "Villa");
        // 1111 is not the panel's code, so the first failure leaves 4 attempts.
        typeCode(enterCodeDialog(activity), "1111");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        // The toast joins the error text and the attempts left with one space.
        assertEquals(activity.getString(R.string.access_code_not_correct) + " "
                + activity.getString(R.string.attempts_left, 4), ShadowToast.getTextOfLatestToast());

        Activity main = openPanel(activity, "Villa", "0061");
        List<String> texts = Host.show(main, "list_d6_main");
        // House and Garage are the groups the server reports for the panel.
        assertTrue(texts.toString(), texts.containsAll(List.of("House", "Garage")));
    }

    /** With a fingerprint: consent given when adding; the stored code, decrypted after the sensor, connects. */
    @Test
    public void connectsWithFingerprint() {
        Host.start();
        Host.newAccount("list.d6f@example.com", "secret1", "Fin");
        StartMenuActivity activity = Host.login("list.d6f@example.com", "secret1");
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(true);

        // Biometrics were enabled above so the wizard offers fingerprint use.
        activity.findViewById(R.id.floating_add_button).performClick();
        Host.idleUntil(() -> activity.findViewById(coreId(activity, "add_device_serial")) != null, 5000);
        ((EditText) activity.findViewById(coreId(activity, "add_device_serial"))).setText("630000062");
        next(activity);
        ((EditText) activity.findViewById(coreId(activity, "add_device_name"))).setText("Lodge");
        next(activity);
        activity.findViewById(coreId(activity, "add_device_photo_later")).performClick();
        ShadowLooper.idleMainLooper();
        next(activity); // administrator
        Host.idleUntil(() -> Host.fragment(activity, "add_device_code_fragment") != null, 5000);
        // The keypad fragment's own view is filled with the code 0062, and OK is pressed.
        typeCode(Host.fragment(activity, "add_device_code_fragment"), "0062");
        Host.clickInDialog(coreId(activity, "confirm_button")); // use the fingerprint: yes
        Host.idleUntil(() -> Host.fragment(activity, "AddDeviceFragment") == null, 15000);
        Host.clickInDialog(coreId(activity, "cancel_button")); // change the factory code: not now
        Host.waitForDeviceList(activity);
        // Consent is stored in default preferences under a key built from "use_fingerprint_" plus
        // the serial; it defaults to false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                NovaApp.getInstance().obtainPrefsKey("use_fingerprint_630000062"), false));

        tapPanel(activity, "Lodge");
        DialogFragment dialog = enterCodeDialog(activity);
        // With consent stored, the code dialog shows the fingerprint button.
        assertTrue(dialog.getView().findViewById(coreId(activity, "enter_pass_btn_fingerprint")).isShown());
        // The prompt starts without a tap, so the test waits for it and then succeeds it.
        Host.idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 5000);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // On success the lobby starts the menu activity, which mainMenu takes and builds.
        Activity main = mainMenu(activity);
        assertTrue(Host.show(main, "list_d6_fingerprint").contains("House"));
    }

    /** An offline panel with a cached state opens read-only through the offline warning. */
    @Test
    public void opensOfflinePanelFromCache() {
        CloudServer cloud = Host.start();
        Host.newAccount("list.d7@example.com", "secret1", "Off");
        StartMenuActivity activity = Host.login("list.d7@example.com", "secret1");
        Host.addPanel(activity, "630000071", "Chalet", "0071");
        // Opening the panel once stores its state, which is what lets it open offline later.
        openPanel(activity, "Chalet", "0071");
        cloud.setOnline(630000071, false);

        // A new lobby is built because the first one finishes when it opens the panel.
        StartMenuActivity lobby = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        Host.waitForDeviceList(lobby);
        Host.idleUntil(() -> status(lobby, "Chalet").startsWith("Offline since"), 5000);
        tapPanel(lobby, "Chalet");
        Host.idleUntil(() -> Host.fragment(lobby, "OfflineDeviceWarningFragment") != null, 5000);
        DialogFragment warning = (DialogFragment) Host.fragment(lobby, "OfflineDeviceWarningFragment");
        List<String> texts = Host.texts(warning.getView());
        assertTrue(texts.toString(), texts.contains("Chalet"));
        // Proceed goes past the warning and opens the panel from its cached state.
        warning.getView().findViewById(R.id.proceed).performClick();
        Activity main = mainMenu(lobby);
        assertTrue(Host.show(main, "list_d7_offline_main").contains("House"));
    }

    /** The access-code dialog's hint opens the forgotten-code help. */
    @Test
    public void forgotCodeHelp() {
        Host.start();
        Host.newAccount("list.d8@example.com", "secret1", "Fog");
        StartMenuActivity activity = Host.login("list.d8@example.com", "secret1");
        Host.addPanel(activity, "630000081", "Cabin", "0081");
        tapPanel(activity, "Cabin");
        // The hint sits on the access-code dialog's view.
        enterCodeDialog(activity).getView().findViewById(coreId(activity, "forgot_password")).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "forgot_code_dialog") != null, 3000);
        ShadowLooper.idleMainLooper();
        List<String> texts = Host.texts(Host.fragment(activity, "forgot_code_dialog").getView());
        assertTrue(texts.toString(), texts.contains(activity.getString(ua.zalvovik.control_core.R.string.access_to_object_blocked)));
        // The help replaces the code dialog, so password_fragment is gone.
        assertTrue(Host.fragment(activity, "password_fragment") == null);
    }

    /** Each wrong code costs an attempt; when none are left the panel is banned and refuses to open. */
    @Test
    public void wrongCodesBanThePanel() {
        Host.start();
        Host.newAccount("list.ban@example.com", "secret1", "Ban");
        StartMenuActivity activity = Host.login("list.ban@example.com", "secret1");
        Host.addPanel(activity, "630000091", "Kiosk", "0091");
        // Attempts go 4, 3, 2, 1: each wrong code lowers the count shown at the end of the toast
        // by one.
        for (int left = 4; left >= 1; left--) {
            wrongCode(activity, "Kiosk");
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
                    .endsWith(activity.getString(R.string.attempts_left, left)));
        }
        // The fifth wrong code gets the banned message instead of a count.
        wrongCode(activity, "Kiosk");
        assertEquals(activity.getString(R.string.error_device_banned), ShadowToast.getTextOfLatestToast());

        ((DeviceListFragment) Host.fragment(activity, "DeviceListFragment")).onRefresh(); // pulled down
        Host.idleFor(1000);
        // A banned panel shows an error dialog and never opens the code keypad.
        tapPanel(activity, "Kiosk");
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.error_device_banned)));
        assertTrue(Host.fragment(activity, "password_fragment") == null);
    }

    /** Adding a panel: Next stays off for a short serial, a serial already in the list, and a name under 3 letters. */
    @Test
    public void wizardRefusesBadSerialAndName() {
        Host.start();
        Host.newAccount("list.wiz@example.com", "secret1", "Wiz");
        StartMenuActivity activity = Host.login("list.wiz@example.com", "secret1");
        Host.addPanel(activity, "630000092", "Depot", "0092");
        activity.findViewById(R.id.floating_add_button).performClick();
        Host.idleUntil(() -> activity.findViewById(coreId(activity, "add_device_serial")) != null, 5000);
        EditText serial = activity.findViewById(coreId(activity, "add_device_serial"));
        View next = activity.findViewById(coreId(activity, "add_device_commit_button"));
        // Eight digits are too short; the nine-digit serials below are the ones accepted.
        serial.setText("63000009");
        assertFalse(next.isEnabled());
        // This serial is already in the list, so Next stays off and the error text shows.
        serial.setText("630000092");
        assertFalse(next.isEnabled());
        assertTrue(activity.findViewById(coreId(activity, "add_device_serial_error")).isShown());
        serial.setText("630000093");
        assertTrue(next.isEnabled());
        next(activity);
        EditText name = activity.findViewById(coreId(activity, "add_device_name"));
        // Two letters keep Next off; three turn it on.
        name.setText("ab");
        assertFalse(next.isEnabled());
        name.setText("abc");
        assertTrue(next.isEnabled());
    }

    // ---- helpers --------------------------------------------------------------------------------------------

    private static Activity openPanel(StartMenuActivity lobby, String title, String code) {
        // Gives the menu activity 1 s to load before it is returned.
        Activity main = Host.openPanel(lobby, title, code).get();
        Host.idleFor(1000);
        return main;
    }

    /** Takes the activity the lobby started and builds it as the phone would; waits for its first screen. */
    private static Activity mainMenu(StartMenuActivity lobby) {
        // Waits up to 15 s for the lobby to start an activity, then takes the intent and clears
        // started for the next call.
        Host.idleUntil(() -> started(lobby), 15000);
        Intent intent = started;
        started = null;
        // The intent's text is the failure message, and an intent with no component fails with
        // null.
        assertEquals(intent.toString(), MainMenuActivity.class.getName(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName());
        // Robolectric does not start activities on its own, so the menu activity is built from the
        // lobby's intent and given 1.5 s to show its first screen.
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        Host.idleFor(1500);
        return main;
    }

    /**
     * The toast is cleared first so the wait below sees only this attempt's toast.
     */
    private static void wrongCode(StartMenuActivity activity, String title) {
        ShadowToast.reset();
        tapPanel(activity, title);
        typeCode(enterCodeDialog(activity), "1111");
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    }

    /**
     * Holds the last intent taken from the lobby's started queue until mainMenu uses it.
     */
    private static Intent started;

    /**
     * Intents are taken from the queue until one is not a permission request. For example, a queue
     * holding a permission request and then the menu intent skips the first and keeps the second.
     * An intent already held stops the loop at once, and an empty queue leaves started null and
     * returns false.
     */
    private static boolean started(Activity activity) {
        while (started == null || "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity(); // the system's permission request: not the app's
            if (started == null) {
                break;
            }
        }
        return started != null;
    }

    private static void tapPanel(StartMenuActivity activity, String title) {
        Host.idleFor(500); // the list ignores a second tap within 500 ms
        item(activity, title).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static DialogFragment enterCodeDialog(StartMenuActivity activity) {
        // The code keypad appears under the tag password_fragment once the tap is processed.
        Host.idleUntil(() -> Host.fragment(activity, "password_fragment") != null, 5000);
        return (DialogFragment) Host.fragment(activity, "password_fragment");
    }

    /** Types a code on a keypad (the access-code dialog or the wizard's) and presses OK. */
    private static void typeCode(Fragment keypad, String code) {
        Host.typeCode(keypad.getView(), code);
    }

    private static void next(StartMenuActivity activity) {
        // add_device_commit_button is the wizard's Next on every step.
        activity.findViewById(coreId(activity, "add_device_commit_button")).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int coreId(Context context, String name) {
        // Resolves the name in the app's own package; 0 means no such id.
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    private static View item(StartMenuActivity activity, String title) {
        // Only laid-out rows are children of the RecyclerView, so an item off screen is not found.
        RecyclerView list = activity.findViewById(R.id.devices_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView t = child.findViewById(R.id.device_item_title);
            // Titles are compared exactly, so a partial title does not match.
            if (t.getText().toString().equals(title)) {
                return child;
            }
        }
        throw new AssertionError("no item " + title + " in " + Host.panelTitles(activity));
    }

    private static String status(StartMenuActivity activity, String title) {
        return ((TextView) item(activity, title).findViewById(R.id.device_item_status)).getText().toString();
    }

    private static SearchView search(StartMenuActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        // The search view is the action view of the toolbar's search menu item.
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.appSearchBar);
        SearchView searchView = (SearchView) menuItem.getActionView();
        searchView.setIconified(false); // the search icon tapped
        ShadowLooper.idleMainLooper();
        return searchView;
    }

    /** Drags an item to the left with the finger, as ItemTouchHelper sees it; returns the item uncovered. */
    private static View swipeLeft(StartMenuActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.devices_list);
        View item = item(activity, title);
        // The drag stays at the item's vertical centre. It starts at 80% of the list width and
        // moves left by 7% in each of ten steps, 16 ms apart, ending at 10%; on a 1000-pixel list,
        // x goes from 800 to 100.
        float y = item.getTop() + item.getHeight() / 2f;
        float x = list.getWidth() * 0.8f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            x -= list.getWidth() * 0.07f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE, x, y, 0));
            // Drawing after each move lets any swipe handling done while drawing apply the
            // movement before the next event.
            drawList(list);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x, y, 0));
        drawList(list);
        // The release lets the item settle before its scroll offset is checked.
        Host.idleFor(300);
        View swiped = item(activity, title);
        // An uncovered item has scrolled left, so its scrollX is positive.
        assertTrue("scrollX " + swiped.getScrollX(), swiped.getScrollX() > 0);
        Host.show(activity, "list_swiped_" + title);
        return swiped;
    }

    private static void drawList(RecyclerView list) {
        ShadowLooper.idleMainLooper();
        // Bitmap sides are at least 1, because createBitmap rejects a zero width or height before
        // the list is laid out.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, list.getWidth()),
                Math.max(1, list.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        list.draw(new android.graphics.Canvas(b));
    }
}

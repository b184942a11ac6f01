/*
 * Robolectric tests, rendered with native graphics, that drive the app's wireless-device screens
 * against the CloudServer returned by Host.start. Each test signs up a fresh account, adds and
 * opens a panel, and goes to Settings, Wireless devices. It then clicks through the list, details,
 * blink, signal test, calibration, activation and removal screens, waiting on a condition after
 * every step before it asserts. The static field opened carries the activity controller from
 * connect to endProcess, which tears it down. Helpers find the fragment in main_fragment, list
 * rows by their title text, and the current step inside calibration.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessDeviceFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.WirelessDeviceListFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.activation.WirelessDeviceActivationFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.blink.WirelessDeviceBlinkFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.calibration.WirelessDeviceCalibrationFailedFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.calibration.WirelessDeviceCalibrationFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.calibration.WirelessDeviceCalibrationNextFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.calibration.WirelessDeviceCalibrationSuccessFragment;
import ua.garsaza.control8plus.ui.fragments.wireless.signal_test.WirelessDeviceSignalTestFragment;

/** Settings, Wireless devices, through the cloud stand-in's panel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WirelessTest {
    /**
     * Static because the static helper connect fills it; endProcess destroys the activity and sets
     * it back to null, so no test starts with a live activity from the one before.
     */
    private static ActivityController<MainMenuActivity> opened;

    /** The open panel closes with each test. */
    @After
    public void endProcess() {
        // Only an activity not yet destroyed is driven through pause, stop and destroy, in that
        // lifecycle order.
        if (opened != null && !opened.get().isDestroyed()) {
            opened.pause().stop().destroy();
        }
        opened = null;
        // scannedDeviceInFarSlotTestsLowAndFailsCalibration sets this property, and system
        // properties are process-wide, so left set it would reach every later test in the same
        // JVM.
        System.clearProperty("camera.picture");
    }

    /** The list (getinfobrief): each slot with its device's state; a slot with a serial to activate; empty slots. */
    @Test
    public void listShowsEachDeviceWithItsState() {
        MainMenuActivity menu = openWireless("wrl.list@example.com", "660000001");
        // Only the tail from the first row's title is compared, so whatever the screen shows above
        // the list does not matter. The order is exact: a title, type and temperature for each
        // device that reports one, a title and type for the others, the serial and Activate for
        // the slot awaiting activation, then (No name) and Add for each of the two empty slots.
        List<String> texts = Host.show(menu, "wireless_list");
        assertEquals(List.of("X-Motion hall", "X-Motion", "21\u00b0", "X-Shift window", "X-Shift", "21\u00b0",
                "X-Key", "X-Key", "X-Siren", "X-Siren", "E32756CD01", "Activate", "(No name)", "Add", "(No name)",
                "Add"), texts.subList(texts.indexOf("X-Motion hall"), texts.size()));
        View motion = wirelessRow(menu, "X-Motion hall");
        ImageView signal = motion.findViewById(R.id.wireless_device_signal);
        ImageView battery = motion.findViewById(R.id.wireless_device_battery);
        assertTrue(signal.isShown() && battery.isShown());
        // getCreatedFromResId tells which drawable resource each ImageView was given, here the
        // level-4 signal and battery icons.
        assertEquals(R.drawable.ic_wireless_signal_4, shadowOf(signal.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_wireless_battery_4, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // The off icon stays hidden while the device is on; detailsFindSignalTestAndSwitchOff
        // checks that it appears after switching off.
        assertFalse(motion.findViewById(R.id.wireless_device_off_icon).isShown());
    }

    /** Details (getinfo + getdevcfg.wrl), find by blinking, the signal test with its wrlquality result, on/off. */
    @Test
    public void detailsFindSignalTestAndSwitchOff() {
        MainMenuActivity menu = openWireless("wrl.details@example.com", "660000002");
        openDevice(menu, "X-Motion hall");
        List<String> details = Host.show(menu, "wireless_details");
        assertTrue(details.toString(), details.containsAll(List.of("X-Motion", "S/N DE2756CD02",
                "Firmware version 1.0.7", "Name", "X-Motion hall", "online", "21\u00b0", "closed",
                "Motion sensor", "On", "Sensitivity", "Medium", "Find device", "Signal test", "Turn off")));

        // Clearing earlier toasts lets the null check below see only toasts raised by the blink
        // request.
        ShadowToast.reset();
        menu.findViewById(R.id.find_component).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceBlinkFragment, 5000);
        List<String> blink = Host.show(menu, "wireless_blink");
        assertTrue(blink.toString(), blink.containsAll(List.of("X-Motion", "S/N DE2756CD02", "Watch the indication")));
        // The loading dialog going away marks the blink request as answered, so a null latest
        // toast afterwards means no error was shown.
        Host.idleUntil(() -> !loadingShown(), 5000); // the blink request is answered
        assertNull(ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.wireless_blink_cancel_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);

        menu.findViewById(R.id.connection_test).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceSignalTestFragment, 5000);
        menu.findViewById(R.id.wireless_next_btn).performClick();
        // This wait is longer than the screen waits because the level text only appears once the
        // test result comes back.
        Host.idleUntil(() -> screen(menu).contains("High signal level"), 10000);
        List<String> test = Host.show(menu, "wireless_signal_test");
        assertTrue(test.toString(), test.containsAll(List.of("High signal level", "-40 dB", "Done")));
        menu.findViewById(R.id.wireless_signal_test_cancel_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);

        menu.findViewById(R.id.onoff).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                5000);
        Host.clickInDialog(R.id.button1); // "Turn off"
        // Waiting for Turn on ensures the switch-off round trip finished before the texts are
        // checked; Find device is then no longer offered.
        Host.idleUntil(() -> screen(menu).contains("Turn on"), 10000);
        List<String> off = Host.show(menu, "wireless_switched_off");
        assertTrue(off.toString(), off.containsAll(List.of("State", "Off")));
        assertFalse(off.contains("Find device"));
        menu.onBackPressed();
        // The row must exist before the next condition is evaluated, because that condition
        // dereferences the row without a null check.
        Host.idleUntil(() -> wirelessRow(menu, "X-Motion hall") != null, 10000);
        Host.idleUntil(() -> wirelessRow(menu, "X-Motion hall").findViewById(R.id.wireless_device_off_icon).isShown(),
                5000);
    }

    /** X-Shift calibration (calibrate, wrlcalibration) to its success screen, then a key fob removed completely. */
    @Test
    public void calibratesXShiftAndRemovesKeyFob() {
        MainMenuActivity menu = openWireless("wrl.calib@example.com", "660000003");
        openDevice(menu, "X-Shift window");
        menu.findViewById(R.id.calibrate).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceCalibrationFragment, 5000);
        menu.findViewById(R.id.wireless_next_btn).performClick();
        // top stays null until the newest calibration step is resumed and has a view, so this wait
        // keeps the click from reaching a step that is not yet built.
        Host.idleUntil(() -> top(menu) != null, 5000);
        assertTrue(Host.texts(top(menu).getView()).contains("Close window or door"));
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        // A plain X-Shift has one stage, so its first success screen already shows the
        // second-stage title, and its button leads back to the details.
        Host.idleUntil(() -> top(menu) instanceof WirelessDeviceCalibrationSuccessFragment, 10000);
        List<String> success = Host.show(menu, "wireless_xshift_calibrated");
        assertTrue(success.toString(), success.contains(menu.getString(R.string.wireless_calibrate_succeeded_title_2)));
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);

        menu.onBackPressed();
        openDevice(menu, "X-Key");
        // clickMenuItem fires the activity's options item, the same path as a tap on the toolbar's
        // remove action.
        shadowOf(menu).clickMenuItem(R.id.remove_item);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                5000);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(Host.texts(dialog).contains("Remove key fob X-Key?"));
        // openWireless defaults to generation 3, where only complete removal is offered;
        // removesDeviceForATimeOnSecondGenerationPanel checks the opposite on generation 2.
        assertFalse(dialog.findViewById(R.id.remove_temporarily).isShown()); // a 3rd generation panel
        Host.clickInDialog(R.id.remove_completely);
        // The X-Motion hall check ensures the list is actually loaded; without it, a missing X-Key
        // row would also pass while the list was still empty.
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceListFragment
                && wirelessRow(menu, "X-Motion hall") != null && wirelessRow(menu, "X-Key") == null, 10000);
        assertEquals("Successfully done", ShadowToast.getTextOfLatestToast());
        List<String> list = Host.show(menu, "wireless_key_removed");
        // The removed key fob's slot becomes empty, so the list now shows three Add entries,
        // against two in listShowsEachDeviceWithItsState.
        assertEquals(3, Collections.frequency(list, "Add"));
    }

    /** A new device typed into an empty slot (addws, countdown, wrladded; left for Info and back, it starts again),
     *  then its X-Shift+ calibration in two stages (calibratep, wrlcalibrationp); a cancelled activation stops
     *  (stop) and leaves the slot as it was. */
    @Test
    public void activatesTypedXShiftPlusCalibratesItInTwoStagesAndCancelsAnother() {
        MainMenuActivity menu = openWireless("wrl.activate@example.com", "660000004");
        // rows returns the empty slots in the RecyclerView's child order, so get(0) is the first
        // empty slot on screen.
        List<View> empty = rows(menu, "(No name)");
        empty.get(0).performClick();
        AlertDialog add = latestAlert();
        EditText serial = add.findViewById(R.id.wireless_serial);
        // The positive button stays disabled for a two-character serial and an eight-character
        // one, and also for a ten-character serial beginning 00; it is enabled only by E511223344.
        serial.setText("E5");
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        serial.setText("E5112233");
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        serial.setText("0011223344"); // no device type
        assertFalse(add.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        serial.setText("E511223344");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Requiring the loading dialog to be gone as well means the countdown screen is fully up
        // rather than still loading.
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceActivationFragment
                && screen(menu).contains("Activation in progress") && !loadingShown(), 5000);
        List<String> progress = Host.show(menu, "wireless_activation_countdown");
        assertTrue(progress.toString(), progress.containsAll(List.of("X-Shift+", "S/N E511223344", "Cancel")));
        // Leaving for Info and popping back recreates the activation screen, and the wait below
        // checks that it shows the countdown again.
        menu.findViewById(R.id.drawer_info).performClick(); // away and back: the activation starts again
        Host.idleUntil(() -> Host.fragment(menu, "InfoFragment") != null, 5000);
        menu.getSupportFragmentManager().popBackStack();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceActivationFragment
                && screen(menu).contains("Activation in progress") && !loadingShown(), 5000);
        Host.idleUntil(() -> screen(menu).contains("Successfully activated"), 10000);
        Host.show(menu, "wireless_activated");
        menu.findViewById(R.id.progress_cancel).performClick(); // "OK"
        // The activated device appears under the title X-Shift+ 5, and this row is what openDevice
        // looks for next.
        Host.idleUntil(() -> wirelessRow(menu, "X-Shift+ 5") != null, 10000);

        openDevice(menu, "X-Shift+ 5");
        menu.findViewById(R.id.calibrate).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceCalibrationFragment, 5000);
        menu.findViewById(R.id.wireless_next_btn).performClick();
        Host.idleUntil(() -> top(menu) != null, 5000);
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        Host.idleUntil(() -> top(menu) instanceof WirelessDeviceCalibrationSuccessFragment, 10000);
        // The first stage ends on a success screen with the first-stage title and a Next button,
        // not with Finish.
        List<String> stage1 = Host.show(menu, "wireless_xshiftplus_stage1");
        assertTrue(stage1.toString(), stage1.containsAll(List.of(
                menu.getString(R.string.wireless_calibrate_succeeded_title_1), "Next")));
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        // Next leads to a further step with the ventilation-mode text, whose button starts the
        // second stage.
        Host.idleUntil(() -> top(menu) instanceof WirelessDeviceCalibrationNextFragment
                && Host.texts(top(menu).getView()).contains("Set window door ventilation mode"), 5000);
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        Host.idleUntil(() -> top(menu) instanceof WirelessDeviceCalibrationSuccessFragment, 10000);
        // The second stage is read with Host.texts on the step's own view rather than the whole
        // screen.
        List<String> stage2 = Host.texts(top(menu).getView());
        assertTrue(stage2.toString(), stage2.containsAll(List.of(
                menu.getString(R.string.wireless_calibrate_succeeded_title_2), "Finish")));
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);

        menu.onBackPressed();
        // X-Siren is the slot that shows a serial and Activate in the first test, so a click on it
        // starts an activation.
        Host.idleUntil(() -> wirelessRow(menu, "X-Siren") != null, 10000);
        wirelessRow(menu, "X-Siren").performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceActivationFragment
                && screen(menu).contains("Activation in progress") && !loadingShown(), 5000);
        menu.findViewById(R.id.progress_cancel).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceListFragment, 5000);
        Host.idleFor(2500); // past the moment the device would have answered
        ((WirelessDeviceListFragment) current(menu)).onRefresh();
        Host.idleFor(500);
        View siren = wirelessRow(menu, "X-Siren");
        // The slot still offers Activate, which shows the cancelled activation left it as it was.
        assertEquals("Activate", ((TextView) siren.findViewById(R.id.wireless_device_activate)).getText().toString());
    }

    /** A device scanned from its QR code into the far slot: its signal test shows a low level and its X-Shift
     *  calibration fails (wrlcalibration 65535) to the failure screen. */
    @Test
    public void scannedDeviceInFarSlotTestsLowAndFailsCalibration() throws Exception {
        MainMenuActivity menu = openWireless("wrl.far@example.com", "660000005");
        // The property is set to the path of a PNG that Host.qrPng builds from the QR text, before
        // the barcode button is pressed; endProcess clears it again.
        System.setProperty("camera.picture", Host.qrPng("SN:DF0300AB12NOVA", "wireless_qr").getAbsolutePath());
        // CAMERA is granted to the app under test before the scan starts.
        shadowOf(menu.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        List<View> empty = rows(menu, "(No name)");
        // get(1) picks the second empty slot in child order, the far one this test is named for.
        empty.get(1).performClick();
        AlertDialog add = latestAlert();
        add.findViewById(R.id.barcode_btn).performClick();
        EditText serial = add.findViewById(R.id.wireless_serial);
        Host.idleUntil(() -> serial.getText().length() > 0, 10000);
        // From the scanned text SN:DF0300AB12NOVA the field receives only DF0300AB12, without the
        // SN: prefix and the trailing characters.
        assertEquals("DF0300AB12", serial.getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Unlike the typed activation, this one is not checked mid-countdown; the test waits
        // straight for the success text.
        Host.idleUntil(() -> screen(menu).contains("Successfully activated"), 10000);
        menu.findViewById(R.id.progress_cancel).performClick();
        Host.idleUntil(() -> wirelessRow(menu, "X-Shift 6") != null, 10000);

        openDevice(menu, "X-Shift 6");
        menu.findViewById(R.id.connection_test).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceSignalTestFragment, 5000);
        menu.findViewById(R.id.wireless_next_btn).performClick();
        Host.idleUntil(() -> screen(menu).contains("Low signal level"), 10000);
        // The far device reports -70 dB and a low level, compared with -40 dB and a high level in
        // detailsFindSignalTestAndSwitchOff.
        assertTrue(Host.show(menu, "wireless_far_signal").contains("-70 dB"));
        menu.findViewById(R.id.wireless_signal_test_cancel_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);

        menu.findViewById(R.id.calibrate).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceCalibrationFragment, 5000);
        menu.findViewById(R.id.wireless_next_btn).performClick();
        Host.idleUntil(() -> top(menu) != null, 5000);
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        // Here the calibration ends on the failure fragment, not the success one; its
        // wireless_calibrate_btn leads back to the details, as the wait below shows.
        Host.idleUntil(() -> top(menu) instanceof WirelessDeviceCalibrationFailedFragment, 10000);
        List<String> failed = Host.show(menu, "wireless_calibration_failed");
        assertTrue(failed.toString(), failed.containsAll(List.of(
                menu.getString(R.string.wireless_calibrate_failed_title),
                menu.getString(R.string.wireless_calibrate_failed_hint), "Done", "Repeat")));
        top(menu).getView().findViewById(R.id.wireless_calibrate_btn).performClick();
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment, 5000);
    }

    /** A panel of the 2nd generation also offers removing a device for a time (unsub): it keeps its serial in the
     *  slot, to be activated again. */
    @Test
    public void removesDeviceForATimeOnSecondGenerationPanel() {
        // The extra argument makes this a generation-2 panel, where temporary removal is
        // available.
        MainMenuActivity menu = openWireless("wrl.gen2@example.com", "660000006", 2);
        openDevice(menu, "X-Motion hall");
        shadowOf(menu).clickMenuItem(R.id.remove_item);
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                5000);
        // Hidden on generation 3, this option is shown and used on generation 2.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.remove_temporarily).isShown());
        Host.clickInDialog(R.id.remove_temporarily);
        // After temporary removal the row keeps its title, so the wait looks for it to be present,
        // not gone.
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceListFragment
                && wirelessRow(menu, "X-Motion hall") != null, 10000);
        assertEquals("Successfully done", ShadowToast.getTextOfLatestToast());
        Host.show(menu, "wireless_removed_for_a_time");
        View motion = wirelessRow(menu, "X-Motion hall");
        // The slot still holds the device's serial, so it now offers Activate instead of showing
        // state icons.
        assertEquals("Activate", ((TextView) motion.findViewById(R.id.wireless_device_activate)).getText().toString());
    }

    // ---- the way in ---------------------------------------------------------------------------------------------

    /** A new account adds the panel, taps it, enters the admin code and opens Settings, Wireless devices. */
    private static MainMenuActivity openWireless(String email, String serial) {
        // Generation 3 is the default for every test that does not pass one.
        return openWireless(email, serial, 3);
    }

    private static MainMenuActivity openWireless(String email, String serial, int generation) {
        MainMenuActivity menu = connect(email, serial, generation);
        menu.findViewById(R.id.drawer_settings).performClick();
        // listView stays null until the settings fragment's root ListView is in main_fragment.
        Host.idleUntil(() -> listView(menu) != null, 5000);
        ListView settings = listView(menu);
        for (int i = 0; i < settings.getCount(); i++) {
            // The entry is matched against the app's wireless_devices string; when none matches,
            // the loop clicks nothing.
            if (menu.getString(R.string.wireless_devices).equals(settings.getItemAtPosition(i))) {
                settings.performItemClick(settings.getChildAt(i), i, i);
                break;
            }
        }
        // Every panel used in these tests has an X-Motion hall device, so this row's presence
        // marks the wireless list as loaded.
        Host.idleUntil(() -> wirelessRow(menu, "X-Motion hall") != null, 10000);
        return menu;
    }

    private static MainMenuActivity connect(String email, String serial, int generation) {
        CloudServer cloud = Host.start();
        Host.newAccount(email, "secret1", "Wes");
        StartMenuActivity start = Host.login(email, "secret1");
        // For a nine-digit serial, substring(5) is its last four characters, and the same value is
        // passed to openPanel below.
        Host.addPanel(start, serial, "Home " + serial, serial.substring(5));
        // Only a non-default generation needs the cloud changed, and Host.relaunch then supplies
        // the start activity used to open the panel.
        if (generation != 3) {
            // The cloud keys the generation by the panel serial as an int; nine digits fit within
            // the int range.
            cloud.generation(Integer.parseInt(serial), generation);
            start = Host.relaunch();
        }
        // Kept in the static field so endProcess can tear down this activity after the test.
        opened = Host.openPanel(start, "Home " + serial, serial.substring(5));
        return opened.get();
    }

    private static ListView listView(MainMenuActivity menu) {
        Fragment f = menu.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        // Null unless the fragment's root view is itself a ListView, so the caller can poll it
        // until Settings is shown.
        return f != null && f.getView() instanceof ListView ? (ListView) f.getView() : null;
    }

    /** The row of the wireless list whose title is the given one. */
    private static View wirelessRow(MainMenuActivity menu, String title) {
        // Every step returns null rather than failing, so the method can sit inside wait
        // conditions before the list exists.
        Fragment f = menu.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        if (f == null || f.getView() == null) {
            return null;
        }
        RecyclerView list = f.getView().findViewById(R.id.list);
        if (list == null) {
            return null;
        }
        // Only rows currently laid out as children are searched, so a row scrolled off screen is
        // not found; rows without a title view are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.wireless_device_title);
            if (t != null && title.equals(t.getText().toString())) {
                return row;
            }
        }
        return null;
    }

    private static void openDevice(MainMenuActivity menu, String title) {
        Host.idleUntil(() -> wirelessRow(menu, title) != null, 10000);
        wirelessRow(menu, title).performClick();
        // All four parts must hold: the details fragment is current, the title is shown, a line
        // beginning "S/N " is present, and the swipe refresh has stopped, so the device data has
        // loaded.
        Host.idleUntil(() -> current(menu) instanceof WirelessDeviceFragment
                && screen(menu).contains(title) && screen(menu).stream().anyMatch(t -> t.startsWith("S/N "))
                && !((SwipeRefreshLayout) menu.findViewById(R.id.swipe_refresh)).isRefreshing(), 10000);
    }

    private static Fragment current(MainMenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** The step shown on top inside the calibration screen. */
    private static Fragment top(MainMenuActivity menu) {
        Fragment f = current(menu);
        if (!(f instanceof WirelessDeviceCalibrationFragment)) {
            return null;
        }
        // The newest calibration step is the last fragment in the child fragment manager.
        List<Fragment> steps = f.getChildFragmentManager().getFragments();
        Fragment last = steps.isEmpty() ? null : steps.get(steps.size() - 1);
        // A step counts only once it is resumed and has a view; until then, or outside
        // calibration, the method returns null.
        return last != null && last.isResumed() && last.getView() != null ? last : null;
    }

    private static List<String> screen(MainMenuActivity menu) {
        return Host.texts(menu.getWindow().getDecorView());
    }

    private static boolean loadingShown() {
        // Only the latest dialog is checked, so any dialog shown after the loading dialog hides it
        // from this check.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof LoadingDialog && d.isShowing();
    }

    private static AlertDialog latestAlert() {
        // The cast below is made only after the latest dialog is both an AlertDialog and showing.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 5000);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<View> rows(MainMenuActivity menu, String title) {
        // Unlike wirelessRow, nothing here is checked for null, so it is called only while the
        // wireless list is shown; it returns every matching row in child order.
        RecyclerView list = current(menu).getView().findViewById(R.id.list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.wireless_device_title);
            if (title.equals(t.getText().toString())) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }
}

/*
 * Drives the settings screens of a connected panel end to end under Robolectric with native
 * graphics, using the CloudServer returned by Host.start. Each test creates an account and a
 * panel, enters the panel through the device list's access-code dialog, then clicks real views and
 * waits with Host.idleUntil on shown text, fragment tags or toasts rather than on callbacks.
 * Robolectric only records the activities an app starts, so nextStarted takes the intent from the
 * shadow and the helpers build the next activity themselves. Several finder helpers return null
 * while their screen is not current, so they can be polled inside those waits.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;


import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;
import ua.garsaza.control8plus.ui.fragments.cameras.CameraListFragment;
import ua.garsaza.control8plus.ui.fragments.cameras.CameraListLinkFragment;
import ua.garsaza.control8plus.ui.fragments.prefs.NovaAccessCodePreferenceFragment;
import ua.zalvovik.control_core.auth.CryptUtils;
import ua.zalvovik.control_core.fragments.EnterCodeDialog;

/** Settings of the current panel: object data, safety, device, users, video monitoring. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Test
    public void objectDataNameAliasNotesAndPhoto() {
        // Every test here calls Host.start first, before any account or panel exists, and
        // setBiometrics next, which decides whether typeCodeAndOpen must answer a fingerprint
        // prompt.
        Host.start();
        setBiometrics(false);
        // Panel 650000001 is added under the name Cottage with access code "0001", and this
        // account connects to it.
        MainMenuActivity main = connect("s1@example.com", "650000001", "Cottage");
        openSettings(main);
        openSetting(main, "Object");
        // The alias field shows the name given in connect once the object data has loaded; waiting
        // for it keeps the edits below from racing that first load.
        Host.idleUntil(() -> "Cottage".equals(text(main, R.id.alias_value)), 5000);

        editField(main, R.id.name_value, "Summer house");
        Host.idleUntil(() -> "Summer house".equals(text(main, R.id.name_value)), 5000); // read back by getdevabout
        editField(main, R.id.alias_value, "My dacha");
        Host.idleUntil(() -> "My dacha".equals(text(main, R.id.alias_value)), 5000);
        // The toolbar title follows the alias, not the name field.
        assertEquals("My dacha", text(main, R.id.toolbar_title));
        editField(main, R.id.notes_value, "Key under the mat");
        Host.idleUntil(() -> "Key under the mat".equals(text(main, R.id.notes_value)), 5000);
        // Read only after the notes wait, so this is the toast of the last save.
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());

        // Granting both permissions first lets the photo dialog start the camera without a
        // permission request getting in the way.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        main.findViewById(R.id.settings_object_photo).performClick();
        Host.idleUntil(() -> Host.fragment(main, "photo_dialog") != null, 5000);
        Dialog sheet = ((DialogFragment) Host.fragment(main, "photo_dialog")).getDialog();
        sheet.findViewById(ua.zalvovik.control_core.R.id.dialog_photo_take_photo).performClick();
        // The take-photo button must have started an activity for result; its intent is reused
        // below to deliver the result.
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.RED);
        // Expected upload path: the external uid of the signed-in user and the serial under
        // images/devicesV2. Checking that it is absent first makes the later wait prove that this
        // capture wrote it.
        File stored = new File(storageDir(), "images/devicesV2/"
                + NovaApp.getInstance().getCredentials().getUidExternal() + "_650000001.jpg");
        assertFalse(stored.exists());
        // The bitmap goes back in the "data" extra, where ACTION_IMAGE_CAPTURE returns a
        // thumbnail.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        Host.idleUntil(stored::exists, 5000);
        Host.show(main, "object_prefs");
    }

    @Test
    public void safetyAlwaysAskAndAutoConnectAtNextSignIn() {
        Host.start();
        setBiometrics(false);
        MainMenuActivity main = connect("s2@example.com", "650000002", "Flat");
        Fragment safety = openSafety(main);
        // A newly added panel starts with the code asked every time and auto-connect off.
        assertTrue(switchOf(safety, "enter_pass_always").isChecked());
        assertFalse(switchOf(safety, "auto_connect").isChecked());
        // setBiometrics(false) above hides the fingerprint switch instead of disabling it.
        assertFalse(switchOf(safety, "use_fingerprint").isVisible()); // no biometrics on this phone

        // Each click toggles one switch, so both flip from their defaults checked above.
        clickPreference(safety, "Always ask for the access code");
        clickPreference(safety, "Connect to this object automatically");
        Host.idleFor(1000);
        // Leaving and reopening the security screen creates a new fragment; the wait demands an
        // instance other than the old one, so the asserts read values loaded again rather than the
        // old screen's state.
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(300);
        main.findViewById(R.id.prefs_security).performClick();
        Host.idleUntil(() -> safety(main) != null && safety(main) != safety && safety(main).isResumed()
                && switchOf(safety(main), "auto_connect").isEnabled(), 5000);
        Host.idleFor(500); // read back from the cloud: getentrance, getgentrance
        assertFalse(switchOf(safety(main), "enter_pass_always").isChecked());
        assertTrue(switchOf(safety(main), "auto_connect").isChecked());

        // log out and sign in again: the lobby asks this panel's access code by itself, and connects
        main.findViewById(R.id.drawer_user).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 with id 2 picks the third entry of the list dialog opened from the drawer's
        // user row.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        Host.idleFor(300);
        StartMenuActivity lobby = Host.login("s2@example.com", "secret1");
        // With auto-connect now on, the lobby shows the access-code dialog without a panel being
        // tapped.
        assertTrue(Host.fragment(lobby, "password_fragment") instanceof EnterCodeDialog);
        // "0002" is the code connect gave to panel 650000002.
        MainMenuActivity again = typeCodeAndOpen(lobby, "0002");
        assertEquals("Flat", text(again, R.id.toolbar_title));
    }

    @Test
    public void safetyChangeOwnCodeReencryptsStoredCodeAndFingerprintOff() {
        Host.start();
        setBiometrics(true);
        MainMenuActivity main = connect("s3@example.com", "650000003", "Shop");
        // The encrypted code is kept in the "encr_dev" preferences under this key; with biometrics
        // on, typeCodeAndOpen accepted the fingerprint prompt, so an entry is expected.
        String key = NovaApp.getInstance().obtainPrefsKey("650000003");
        SharedPreferences stored = main.getSharedPreferences("encr_dev", Context.MODE_PRIVATE);
        Host.idleUntil(() -> stored.contains(key), 5000);
        // Decrypting with the serial must give back the code connect used, "0003".
        assertEquals("0003", CryptUtils.decrypt(main, "650000003", stored.getString(key, "")));
        Fragment safety = openSafety(main);
        assertTrue(switchOf(safety, "use_fingerprint").isChecked());

        clickPreference(safety, "Change access code");
        Host.idleUntil(() -> Host.fragment(main, "change_pass_dialog") != null, 5000);
        // Three codes in turn on the same dialog: the current one, the new one and its repeat.
        typeCode(main, "change_pass_dialog", "0003");
        typeCode(main, "change_pass_dialog", "1357");
        typeCode(main, "change_pass_dialog", "1357");
        Host.idleUntil(() -> "Data saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // The stored entry must be encrypted again with the new code, not just left in place.
        Host.idleUntil(() -> "1357".equals(CryptUtils.decrypt(main, "650000003", stored.getString(key, ""))), 5000);

        // Turning fingerprint off must also delete the stored encrypted code.
        clickPreference(safety, "Use fingerprint");
        assertFalse(switchOf(safety, "use_fingerprint").isChecked());
        Host.idleUntil(() -> !stored.contains(key), 2000);

        // the cloud holds the new code: back in the device list it opens the panel
        main.findViewById(R.id.drawer_all_objects).performClick();
        // The drawer's all-objects item starts the lobby; startedLobby builds it and waits for its
        // device list.
        StartMenuActivity lobby = startedLobby(main);
        // Opening with "1357" proves the cloud accepted the change, not only the local store.
        MainMenuActivity reopened = enterPanel(lobby, "1357");
        assertEquals("Shop", text(reopened, R.id.toolbar_title));
    }

    @Test
    public void deviceStateRebootAndSimBalanceAsInstaller() {
        CloudServer cloud = Host.start();
        setBiometrics(false);
        // A separate account name and a direct Host.addPanel call instead of connect, so this user
        // enters with the serial rather than the panel code "0004".
        Host.newAccount("s4@example.com", "secret1", "Fitter");
        StartMenuActivity start = Host.login("s4@example.com", "secret1");
        Host.addPanel(start, "650000004", "Office", "0004");
        MainMenuActivity main = enterPanel(start, "650000004"); // the installer's code: the whole serial
        openSettings(main);
        // The installer's settings list has no video-monitoring item.
        assertFalse(Host.texts(Host.fragment(main, "SettingsFragment").getView()).contains("Video monitoring"));
        // The supply fault is set on the server before the Device screen opens, so the screen's
        // first read already carries it.
        cloud.supplyFault(650000004, true);
        openSetting(main, "Device");
        Host.idleUntil(() -> "Norm state".equals(text(main, R.id.battery_value)), 5000);
        List<String> shown = Host.show(main, "device_prefs");
        // shown.toString() is the failure message, so a failing check prints every text seen.
        assertTrue(shown.toString(), shown.containsAll(List.of("NOVA L", "S/N 650000004", "Connected", "Closed",
                "Supply state general fault")));
        assertTrue(shown.toString(), shown.contains("Firmware version 3.9.4"));

        main.findViewById(R.id.reboot_btn).performClick();
        Host.idleUntil(() -> Host.fragment(main, "RebootDeviceDialog") != null, 5000);
        ((DialogFragment) Host.fragment(main, "RebootDeviceDialog")).getDialog()
                .findViewById(R.id.reboot_device).performClick();
        // The reboot result is seen only as a toast.
        Host.idleUntil(() -> "Successfully done".equals(ShadowToast.getTextOfLatestToast()), 5000);

        main.findViewById(R.id.check_balance_btn).performClick();
        // The SIM chooser appears first; the number for SIM 1 comes from the panel's data.
        Host.idleUntil(() -> main.findViewById(R.id.button_sim1) != null, 5000);
        assertEquals("+380500000001", text(main, R.id.phone_number_sim1));
        main.findViewById(R.id.button_sim1).performClick();
        Host.idleUntil(() -> main.findViewById(R.id.ussd_container) != null, 5000);
        // The USSD code typed in the dialog must be copied into the phone_number field used by the
        // request.
        editField(main, R.id.ussd_container, "*111#");
        assertEquals("*111#", text(main, R.id.phone_number));
        main.findViewById(R.id.button_check_balance).performClick();
        Host.idleUntil(() -> !text(main, R.id.balance_result).isEmpty(), 5000); // the `balance` event
        // The result line combines amount, currency, phone number and USSD code.
        assertEquals("Balance 87.30 UAH (+380500000001, *111#)", text(main, R.id.balance_result));
    }

    @Test
    public void usersListWithPhotoInviteCodeRenameAndRemove() throws Exception {
        Host.start();
        setBiometrics(false);
        // The friend needs a cloud account first, or the invite by e-mail below would have no one
        // to link.
        cloudAccount("s5friend@example.com", "Friend"); // an account that signed in on its own phone
        MainMenuActivity main = connect("s5@example.com", "650000005", "Dacha");
        // The admin's photo is stored by Firebase uid, so the file is written where the app
        // downloads from before the users list opens.
        String fbid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        File photo = new File(storageDir(), "images/usersV2/" + fbid + ".jpg");
        photo.getParentFile().mkdirs();
        Bitmap face = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        face.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            face.compress(Bitmap.CompressFormat.JPEG, 90, out); // the admin's profile photo
        }
        openSettings(main);
        openSetting(main, "Users");
        Host.idleUntil(() -> userRow(main, "s5@example.com") != null, 5000);
        List<String> list = Host.texts(main.findViewById(R.id.users_list));
        // Roles and access types are checked as row texts, so the list must show them under each
        // user.
        assertTrue(list.toString(), list.containsAll(List.of("Administrator", "Installer", "Guest", "Keypad user",
                "Administrator: Remotely", "User: Locally")));
        ImageView adminIcon = userRow(main, "s5@example.com").findViewById(R.id.user_image);
        // The icon turns into a BitmapDrawable only once the photo written above is downloaded.
        Host.idleUntil(() -> adminIcon.getDrawable() instanceof BitmapDrawable, 5000); // downloaded from storage
        Host.show(main, "users_list");

        openUser(main, "Guest");
        assertTrue(main.findViewById(R.id.invite_btn).isShown());
        // The e-mail row is hidden for an uninvited guest, and subtitle returns null for hidden
        // rows.
        assertEquals(null, subtitle(main, R.id.admin_users_email));
        main.findViewById(R.id.invite_btn).performClick();
        Host.idleUntil(() -> Host.fragment(main, "invite_user") != null, 5000);
        AlertDialog invite = (AlertDialog) ((DialogFragment) Host.fragment(main, "invite_user")).getDialog();
        // Host.first takes the first EditText in the dialog's views, the address field.
        Host.first(invite.getWindow().getDecorView(), EditText.class).setText("s5friend@example.com");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "s5friend@example.com".equals(subtitle(main, R.id.admin_users_email)), 5000);
        assertEquals("Data saved", ShadowToast.getTextOfLatestToast());

        // Gives the guest code 2468; the keypad user is given the same code later to test refusal.
        setUserCode(main, "2468");
        Host.idleUntil(() -> "Successfully done".equals(ShadowToast.getTextOfLatestToast()), 5000);

        editField(main, R.id.admin_users_name, "Guest Anna");
        Host.idleUntil(() -> "Guest Anna".equals(subtitle(main, R.id.admin_users_name)), 5000);

        // Going back reloads the users list, which now shows the invited friend's e-mail.
        main.getSupportFragmentManager().popBackStack(); // the list, read again
        Host.idleUntil(() -> userRow(main, "s5friend@example.com") != null, 5000);
        assertTrue(Host.texts(main.findViewById(R.id.users_list)).contains("Guest Anna"));
        openUser(main, "Keypad user");
        // The panel refuses a code already held by another user.
        setUserCode(main, "2468"); // now the guest's code: the panel refuses it
        Host.idleUntil(() -> "Access code not correct".equals(ShadowToast.getTextOfLatestToast()), 5000);
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(300);

        // The guest now shows under the new name set above.
        openUser(main, "Guest Anna");
        shadowOf(main).clickMenuItem(R.id.remove_item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "Successfully done".equals(ShadowToast.getTextOfLatestToast()), 5000);
        // After removal the page is back to an uninvited user, with the invite button shown again.
        assertTrue(main.findViewById(R.id.invite_btn).isShown());
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(300);
        Host.idleUntil(() -> userRow(main, "s5@example.com") != null, 5000);
        // Null means no visible row shows the friend's e-mail.
        assertEquals(null, userRow(main, "s5friend@example.com"));
    }

    @Test
    public void userEditRoleAccessRightsGroupsOutsScenariosZones() {
        Host.start();
        setBiometrics(false);
        MainMenuActivity main = connect("s6@example.com", "650000006", "Garage");
        openSettings(main);
        openSetting(main, "Users");
        openUser(main, "Administrator");
        // The panel's only administrator cannot be demoted; the role must stay Administrator after
        // the refusal.
        pick(main, R.id.admin_users_role, "User"); // the only administrator: refused
        Host.idleUntil(() -> "One admin at least".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals("Administrator", subtitle(main, R.id.admin_users_role));
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(300);

        openUser(main, "Guest");
        pick(main, R.id.admin_users_role, "Administrator");
        Host.idleUntil(() -> "Administrator".equals(subtitle(main, R.id.admin_users_role)), 5000);
        // Local-only access hides the invite button, unlike the remote access of the guest
        // earlier.
        pick(main, R.id.admin_users_access_type, "Locally");
        Host.idleUntil(() -> "Locally".equals(subtitle(main, R.id.admin_users_access_type)), 5000);
        assertFalse(main.findViewById(R.id.invite_btn).isShown());
        pick(main, R.id.admin_users_rights, "Zone bypass");
        // pick toggles the chosen items only, so the subtitle keeps the rights already set and
        // adds Zone bypass.
        Host.idleUntil(() -> "Arming, Disarming, Zone bypass".equals(subtitle(main, R.id.admin_users_rights)), 5000);
        pick(main, R.id.admin_users_groups, "2. Garage");
        Host.idleUntil(() -> "House, Garage".equals(subtitle(main, R.id.admin_users_groups)), 5000);
        pick(main, R.id.admin_users_outs, "2. Gate");
        Host.idleUntil(() -> "Garden lights, Gate".equals(subtitle(main, R.id.admin_users_outs)), 5000);
        pick(main, R.id.admin_users_scenarios, "2. Watering");
        Host.idleUntil(() -> "Night lights, Watering".equals(subtitle(main, R.id.admin_users_scenarios)), 5000);
        pick(main, R.id.admin_users_24h_zones, "5. Smoke detector");
        // 24-hour zones start empty, so only the picked zone is listed.
        Host.idleUntil(() -> "Smoke detector".equals(subtitle(main, R.id.admin_users_24h_zones)), 5000);

        // Going back and reopening the guest makes the checks below read values loaded again, not
        // the edited screen.
        main.getSupportFragmentManager().popBackStack(); // read back from the cloud
        Host.idleFor(300);
        openUser(main, "Guest");
        Host.show(main, "user_for_admin");
        assertEquals("Administrator", subtitle(main, R.id.admin_users_role));
        assertEquals("Locally", subtitle(main, R.id.admin_users_access_type));
        assertEquals("Arming, Disarming, Zone bypass", subtitle(main, R.id.admin_users_rights));
        assertEquals("House, Garage", subtitle(main, R.id.admin_users_groups));
        assertEquals("Garden lights, Gate", subtitle(main, R.id.admin_users_outs));
        assertEquals("Night lights, Watering", subtitle(main, R.id.admin_users_scenarios));
        assertEquals("Smoke detector", subtitle(main, R.id.admin_users_24h_zones));
    }

    @Test
    public void videoMonitoringCamerasAddEditDeleteAndUserLink() {
        Host.start();
        setBiometrics(false);
        MainMenuActivity main = connect("s7@example.com", "650000007", "Yard");
        openSettings(main);
        openSetting(main, "Video monitoring");
        // The panel starts with one camera, Front door.
        Host.idleUntil(() -> cameraTitles(main).equals(List.of("Front door")), 5000);

        ViewGroup screen = (ViewGroup) current(main).getView();
        // The add button is taken as the last child of the fragment's root view.
        screen.getChildAt(screen.getChildCount() - 1).performClick(); // the add button
        Host.idleFor(300);
        ((EditText) main.findViewById(R.id.add_camera_title)).setText("ab");
        ((EditText) main.findViewById(R.id.add_camera_link)).setText("http://10.0.0.5/stream");
        main.findViewById(R.id.add_camera_button).performClick();
        assertEquals("The name must be at least 3 characters long",
                String.valueOf(((TextInputLayout) main.findViewById(R.id.add_camera_title_layout)).getError()));
        assertTrue(String.valueOf(((TextInputLayout) main.findViewById(R.id.add_camera_link_layout)).getError())
                .startsWith("Enter a correct RTSP link"));
        ((EditText) main.findViewById(R.id.add_camera_title)).setText("Garage cam");
        ((EditText) main.findViewById(R.id.add_camera_link)).setText("rtsp://10.0.0.5:554/stream1");
        main.findViewById(R.id.add_camera_button).performClick();
        // The new camera is listed after the existing one.
        Host.idleUntil(() -> cameraTitles(main).equals(List.of("Front door", "Garage cam")), 5000);

        clickCamera(main, "Garage cam");
        // Clicking a camera opens the same form, filled with its saved link.
        assertEquals("rtsp://10.0.0.5:554/stream1", text(main, R.id.add_camera_link));
        ((EditText) main.findViewById(R.id.add_camera_title)).setText("Garage camera");
        main.findViewById(R.id.add_camera_button).performClick();
        Host.idleUntil(() -> cameraTitles(main).equals(List.of("Front door", "Garage camera")), 5000);

        ListView cameras = cameraList(main);
        int front = cameraTitles(main).indexOf("Front door");
        // The long-click listener is called directly with the child at the title's index, which
        // assumes the index of a visible row equals its adapter position.
        cameras.getOnItemLongClickListener().onItemLongClick(cameras, cameras.getChildAt(front), front, front);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> cameraTitles(main).equals(List.of("Garage camera")), 5000);
        Host.show(main, "camera_list");

        // which cameras the guest may watch: Users → Guest → Video monitoring
        openSettings(main);
        openSetting(main, "Users");
        openUser(main, "Guest");
        main.findViewById(R.id.admin_users_video_monitoring).performClick();
        Host.idleUntil(() -> linkRow(main, "Garage camera") != null, 5000);
        // The check arrow hidden means the guest may not watch this camera yet.
        assertFalse(linkRow(main, "Garage camera").findViewById(R.id.ok_arrow).isShown());
        ListView links = main.findViewById(R.id.property_list);
        // Position and id 0 assume Garage camera, the only camera left, is the first row.
        links.performItemClick(linkRow(main, "Garage camera"), 0, 0);
        Host.idleUntil(() -> "Data saved".equals(ShadowToast.getTextOfLatestToast()), 5000);
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(300);
        // Reopening must show the arrow from the saved link, not from the screen's own state.
        main.findViewById(R.id.admin_users_video_monitoring).performClick(); // read back from the cloud
        Host.idleUntil(() -> linkRow(main, "Garage camera") != null
                && linkRow(main, "Garage camera").findViewById(R.id.ok_arrow).isShown(), 5000);
    }

    @Test
    public void settingsRulesShortNameVersionGateCodeMistakesAndGuestView() {
        Host.start();
        setBiometrics(false);
        MainMenuActivity main = connect("s8@example.com", "650000008", "Barn");
        openSettings(main);
        openSetting(main, "Object");
        Host.idleUntil(() -> "Barn".equals(text(main, R.id.alias_value)), 5000);
        main.findViewById(R.id.name_value).performClick(); // a name of 2 letters cannot be saved
        ShadowLooper.idleMainLooper();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.first(rename.getWindow().getDecorView(), EditText.class).setText("Ba");
        // The OK button turns disabled as soon as the name has fewer than three letters.
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        rename.dismiss();

        openSettings(main); // an administrator of a monitored (PCN) panel: reboot, but no SIM balance
        openSetting(main, "Device");
        Host.idleUntil(() -> "Norm state".equals(text(main, R.id.battery_value)), 5000);
        assertTrue(main.findViewById(R.id.reboot_btn).isShown());
        assertFalse(main.findViewById(R.id.check_balance_btn).isShown());

        // the remote config asks a newer firmware (3.9.5) for editing users: the user's page is read-only
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of("min_supported_version_for_user_edit_gen3", 395));
        openSettings(main);
        openSetting(main, "Users");
        openUser(main, "Guest");
        // A hidden arrow on the name row marks the user's page read-only.
        assertFalse(main.findViewById(R.id.admin_users_name).findViewById(R.id.icon_arrow).isShown());
        main.findViewById(R.id.admin_users_groups).performClick();
        Host.idleFor(300);
        // Clicking a property of a read-only page opens no property editor.
        assertEquals(null, Host.fragment(main, "ChangeUserPropertyFragment"));

        Fragment safety = openSafety(main); // own code: the two new codes differ
        clickPreference(safety, "Change access code");
        Host.idleUntil(() -> Host.fragment(main, "change_pass_dialog") != null, 5000);
        typeCode(main, "change_pass_dialog", "0008");
        typeCode(main, "change_pass_dialog", "1111");
        typeCode(main, "change_pass_dialog", "2222");
        // Two different new codes are refused with a toast.
        assertEquals("Access code not match", ShadowToast.getTextOfLatestToast());
        clickPreference(safety, "Change access code"); // a wrong current code: back to the device list
        Host.idleUntil(() -> Host.fragment(main, "change_pass_dialog") != null, 5000);
        // A wrong current code closes the panel and starts the lobby.
        typeCode(main, "change_pass_dialog", "9999");
        StartMenuActivity lobby = startedLobby(main);

        // enterPanel taps the first panel again, now with the guest's code.
        MainMenuActivity guest = enterPanel(lobby, "2580"); // the guest's code: a plain user
        openSettings(guest);
        ListView items = (ListView) Host.fragment(guest, "SettingsFragment").getView();
        // Host.texts of the list must equal exactly these three items in this order.
        assertEquals(List.of("Object", "Device", "Wireless devices"), Host.texts(items));
        openSetting(guest, "Device");
        Host.idleUntil(() -> "Norm state".equals(text(guest, R.id.battery_value)), 5000);
        // A plain user sees neither reboot nor SIM balance.
        assertFalse(guest.findViewById(R.id.reboot_btn).isShown());
        assertFalse(guest.findViewById(R.id.check_balance_btn).isShown());
    }

    /** A new account signs in, adds the panel (administrator) and connects to it with its access code. */
    private static MainMenuActivity connect(String email, String serial, String name) {
        Host.newAccount(email, "secret1", "Owner");
        StartMenuActivity start = Host.login(email, "secret1");
        // The access code is the serial's last four digits: "650000001".substring(5) gives "0001".
        Host.addPanel(start, serial, name, serial.substring(5));
        return enterPanel(start, serial.substring(5));
    }

    /** Taps the (first) panel of the device list, enters the code on the keypad, opens the panel's main menu. */
    private static MainMenuActivity enterPanel(StartMenuActivity start, String code) {
        RecyclerView list = start.findViewById(R.id.devices_list);
        // Child 0 is the first row shown, so the caller's panel must be first in the list.
        list.getChildAt(0).performClick();
        return typeCodeAndOpen(start, code);
    }

    /** Enters the code in the access-code dialog shown by the device list and opens the main menu it starts. */
    private static MainMenuActivity typeCodeAndOpen(StartMenuActivity start, String code) {
        Host.idleUntil(() -> Host.fragment(start, "password_fragment") != null, 5000);
        typeCode(start, "password_fragment", code);
        // With biometrics available, a dialog offers fingerprint for this panel and is accepted;
        // without it no dialog is waited for.
        if (NovaApp.getInstance().isBiometricAvailable()) { // "use fingerprint for this panel?": yes
            Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing(), 10000);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Intent intent = nextStarted(start, MainMenuActivity.class);
        // Robolectric only records the started intent, so the main menu is built here from it and
        // set up through resume.
        MainMenuActivity main = Robolectric.buildActivity(MainMenuActivity.class, intent).setup().get();
        Host.idleUntil(() -> Host.fragment(main, "main_fragment") != null, 10000);
        return main;
    }

    /** Types a code on the keypad of an access-code dialog (EnterCodeDialog) and presses OK. */
    private static void typeCode(FragmentActivity activity, String tag, String code) {
        Host.typeCode(((DialogFragment) Host.fragment(activity, tag)).getDialog().getWindow().getDecorView(), code);
    }

    /** The next activity of this class that an activity started (other ones, e.g. a permission request, passed). */
    private static Intent nextStarted(Activity from, Class<?> type) {
        // A one-element array lets the lambda pass the found intent out.
        Intent[] found = new Intent[1];
        Host.idleUntil(() -> {
            Intent next;
            // Drains the shadow's queue of started activities, dropping intents of other classes
            // and those with no component, until one matches.
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Builds the activity another one started (as the phone would), e.g. the lobby after "All objects". */
    private static StartMenuActivity startedLobby(Activity from) {
        Intent intent = nextStarted(from, StartMenuActivity.class);
        StartMenuActivity start = Robolectric.buildActivity(StartMenuActivity.class, intent).setup().get();
        Host.waitForDeviceList(start);
        return start;
    }

    /** Clicks the row of a preference screen showing this title. */
    private static void clickPreference(Fragment screen, String title) {
        RecyclerView list = ((PreferenceFragmentCompat) screen).getListView();
        // Only attached rows are searched, so the title must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The failure lists every text seen, to show what the screen offered.
        throw new AssertionError("no " + title + " in " + Host.texts(list));
    }

    private static SwitchPreference switchOf(Fragment screen, String key) {
        // The generic findPreference returns null for an unknown key and casts to SwitchPreference
        // on return.
        return ((PreferenceFragmentCompat) screen).findPreference(key);
    }

    /** Settings → Object → Security. */
    private static Fragment openSafety(MainMenuActivity main) {
        openSettings(main);
        openSetting(main, "Object");
        main.findViewById(R.id.prefs_security).performClick();
        Host.idleUntil(() -> safety(main) != null && safety(main).isResumed(), 5000);
        // Callers read the switches' checked state right after, so both must be enabled before
        // returning.
        Host.idleUntil(() -> switchOf(safety(main), "enter_pass_always").isEnabled()
                && switchOf(safety(main), "auto_connect").isEnabled(), 5000);
        return safety(main);
    }

    private static Fragment safety(MainMenuActivity main) {
        // Returns the main fragment only while it is the access-code preference screen, else null,
        // so waits can poll it.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof
                NovaAccessCodePreferenceFragment ? main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                : null;
    }

    /** An account of the cloud that signed in on its own phone (its ID token sent to the auth endpoint). */
    private static void cloudAccount(String email, String name) throws Exception {
        // Sends the ID token as a form field in a POST to the server's auth endpoint.
        HttpURLConnection http = (HttpURLConnection) new URL(Host.start().authUrl()).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        String token = CloudServer.idToken("fb-" + email, email, name, true);
        http.getOutputStream().write(("idToken=" + URLEncoder.encode(token, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Any status other than 200 fails the test here.
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /** The row of the users list that shows this text (name or e-mail), or null. */
    private static View userRow(MainMenuActivity main, String text) {
        ListView list = main.findViewById(R.id.users_list);
        // A missing list counts as no row, so the method can be polled before the users screen is
        // shown.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps a user of the users list: the user's page. */
    private static void openUser(MainMenuActivity main, String name) {
        Host.idleUntil(() -> userRow(main, name) != null, 5000);
        ListView list = main.findViewById(R.id.users_list);
        // getPositionForView converts the row found by text into its adapter position for the item
        // click.
        int position = list.getPositionForView(userRow(main, name));
        list.performItemClick(userRow(main, name), position, position);
        // Waits until the user's page shows its name row, the sign that the page opened.
        Host.idleUntil(() -> main.findViewById(R.id.admin_users_name) != null
                && main.findViewById(R.id.admin_users_name).isShown(), 5000);
    }

    /** The value shown under a title on the user's page. */
    private static String subtitle(MainMenuActivity main, int rowId) {
        View row = main.findViewById(rowId);
        // Returns null for a hidden row, so callers can assert that a row is not shown.
        return row.isShown() ? ((TextView) row.findViewById(R.id.subtitle)).getText().toString() : null;
    }

    private static Fragment current(MainMenuActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /** The list of the video-monitoring settings (CameraListFragment). */
    private static ListView cameraList(MainMenuActivity main) {
        Fragment screen = current(main);
        // Null until the camera list is current and its view exists, so cameraTitles returns an
        // empty list meanwhile.
        if (!(screen instanceof CameraListFragment) || screen.getView() == null) {
            return null;
        }
        // Expects a SwipeRefreshLayout as the root's first child and takes its first ListView
        // child.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) ((ViewGroup) screen.getView()).getChildAt(0);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ListView) {
                return (ListView) refresh.getChildAt(i);
            }
        }
        return null;
    }

    private static List<String> cameraTitles(MainMenuActivity main) {
        ListView list = cameraList(main);
        List<String> out = new ArrayList<>();
        // Only attached rows are read, so all cameras must fit on screen.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.camera_item_title)).getText().toString());
        }
        return out;
    }

    private static void clickCamera(MainMenuActivity main, String title) {
        ListView list = cameraList(main);
        // A title not shown gives -1, and getChildAt(-1) then returns null.
        int position = cameraTitles(main).indexOf(title);
        list.performItemClick(list.getChildAt(position), position, position);
        // The edit form is open once its title field exists.
        Host.idleUntil(() -> main.findViewById(R.id.add_camera_title) != null, 5000);
    }

    /** A row of the user's camera list (CameraListLinkFragment), or null. */
    private static View linkRow(MainMenuActivity main, String title) {
        if (!(current(main) instanceof CameraListLinkFragment)) {
            return null;
        }
        // The link list shares the property_list id with the property editor, so it is searched
        // inside the current fragment's view.
        ListView list = current(main).getView().findViewById(R.id.property_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The user's page: taps a property, toggles these items of its list (getdevace), goes back: saved. */
    private static void pick(MainMenuActivity main, int rowId, String... titles) {
        main.findViewById(rowId).performClick();
        Host.idleUntil(() -> Host.fragment(main, "ChangeUserPropertyFragment") != null
                && Host.fragment(main, "ChangeUserPropertyFragment").isResumed(), 5000);
        ListView list = Host.fragment(main, "ChangeUserPropertyFragment").getView().findViewById(R.id.property_list);
        for (String title : titles) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.texts(list.getChildAt(i)).contains(title)) {
                    // Every row showing the title is clicked, with the adapter's item id; a title
                    // shown in two rows toggles both.
                    list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                }
            }
        }
        // Going back from the editor triggers the save, then a short idle lets it start.
        main.getSupportFragmentManager().popBackStack();
        Host.idleFor(200);
    }

    /** The user's page: access code → new code twice. */
    private static void setUserCode(MainMenuActivity main, String code) {
        main.findViewById(R.id.admin_users_access_code).performClick();
        // The new code is asked in two dialogs in turn, change_code_u1 and then change_code_u2.
        Host.idleUntil(() -> Host.fragment(main, "change_code_u1") != null, 5000);
        typeCode(main, "change_code_u1", code);
        Host.idleUntil(() -> Host.fragment(main, "change_code_u2") != null, 5000);
        typeCode(main, "change_code_u2", code);
    }

    /** Whether the phone has a fingerprint sensor with a finger enrolled. */
    private static void setBiometrics(boolean available) {
        android.hardware.biometrics.BiometricManager manager = RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class);
        // The shadow of the platform BiometricManager sets both whether authentication is possible
        // and which authenticator type is reported.
        ShadowBiometricManager shadow = Shadow.extract(manager);
        shadow.setCanAuthenticate(available);
        // Strong biometrics when available, no authenticator type (0) otherwise.
        shadow.setAuthenticatorType(available ? BiometricManager.Authenticators.BIOMETRIC_STRONG : 0);
    }

    /** Taps an editable field of a settings screen, types the new value and confirms. */
    private static void editField(MainMenuActivity main, int id, String value) {
        main.findViewById(id).performClick();
        // Idling runs the click, so the edit dialog exists before getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = Host.first(dialog.getWindow().getDecorView(), EditText.class);
        field.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again runs the OK handler, so the save starts before the caller waits.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Null when the view is not in the current layout.
        return view == null ? null : view.getText().toString();
    }

    /** The folder of the storage stand-in's bucket (files the app uploaded). */
    private static File storageDir() {
        String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
        // A non-empty DIR_PROPERTY system property picks the folder; otherwise firebase-storage
        // under the system temp folder is used.
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        return new File(root, "nova-local");
    }

    /** Drawer → Settings. */
    private static void openSettings(MainMenuActivity main) {
        main.findViewById(R.id.drawer_settings).performClick();
        // Waits for the settings fragment to be resumed, not only added, before its list is read.
        Host.idleUntil(() -> Host.fragment(main, "SettingsFragment") != null
                && Host.fragment(main, "SettingsFragment").isResumed(), 5000);
    }

    /** Taps an item of the Settings list by its title. */
    private static void openSetting(MainMenuActivity main, String title) {
        ListView list = (ListView) Host.fragment(main, "SettingsFragment").getView();
        // Items are compared as strings through the adapter, but the click uses the attached child
        // at the same index, so the item must be on screen.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Host.idleFor(300);
                return;
            }
        }
        // Reached only when no item title equals the one asked for.
        throw new AssertionError("no " + title + " in settings");
    }
}

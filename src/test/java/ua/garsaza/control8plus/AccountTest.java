/*
 * Drives StartMenuActivity under Robolectric through the account flows: typed and automatic
 * sign-in, server-token renewal, logout, e-mail and phone registration, e-mail confirmation,
 * password reset and e-mail change. Each test calls Host.start() first, seeds accounts through
 * Host.newAccount or newUnverifiedAccount, then clicks views by id and waits with Host.idleUntil.
 * The tests read process-wide singletons (NovaApp.getInstance(), SocketIOHandler.INSTANCE,
 * DataManager.INSTANCE, FirebaseAuth.getInstance()) and Robolectric's recorded dialogs, toasts and
 * started intents. When the app restarts itself, the test takes the started intent with
 * nextStartedActivity and hands it back through controller.newIntent. Firebase passwords are
 * always UserCredentials.hash(email, password), never the typed text.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;
import ua.garsaza.control8plus.ui.fragments.devices.DeviceListFragment;
import ua.garsaza.control8plus.ui.fragments.user.NovaRegisterFragment;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.app.SocketIOHandler;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.fragments.RegisterFragment;
import ua.zalvovik.control_core.models.UserCredentials;

/** The lobby's account jobs: sign in (automatic and by hand), register, confirm the e-mail, reset the password, log out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

    /** The login screen signs in with e-mail and password; the account is stored and the device list shown. */
    @Test
    public void logsInOnLoginScreen() {
        Host.start();
        Host.newAccount("acct.login@example.com", "secret1", "Lena");
        StartMenuActivity activity = Host.login("acct.login@example.com", "secret1");
        List<String> texts = Host.show(activity, "acct_login_device_list");
        assertNotNull(Host.fragment(activity, "DeviceListFragment"));
        // The stored AccountManager account is named by the e-mail.
        assertEquals("acct.login@example.com", AuthUtils.getAccount(activity).name);
        // tokenInternal stays null until the auth server has answered, so a non-null value shows
        // that login reached it.
        assertNotNull(NovaApp.getInstance().getCredentials().getTokenInternal());
        // texts.toString() is the failure message, so a failed check prints every string on
        // screen.
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.app_name)));
        // The drawer shows the name given to Host.newAccount, not the e-mail.
        assertEquals("Lena", ((TextView) activity.findViewById(R.id.drawer_user_name)).getText().toString());
    }

    /** A wrong password shows the login error; nothing is stored (the unverified e-mail has its own test). */
    @Test
    public void loginRefusesWrongPassword() {
        Host.start();
        Host.newAccount("acct.wrong@example.com", "secret1", "Olga");
        StartMenuActivity activity = startAtLogin();
        typeLogin(activity, "acct.wrong@example.com", "secret2");
        // Waits up to 5000 ms for the error alert, since the sign-in answer arrives
        // asynchronously.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals(activity.getString(R.string.error_failed_to_login), alertMessage());
        // The password field is cleared after a refused login, while the e-mail stays.
        assertEquals("", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
        assertNull(AuthUtils.getAccount(activity));
    }

    /** A stored account signs in by itself at the next start and goes straight to the device list. */
    @Test
    public void relaunchSignsInWithStoredAccount() {
        Host.start();
        Host.newAccount("acct.auto@example.com", "secret1", "Ivan");
        // loginController keeps the controller so the first activity can be paused, stopped and
        // destroyed below.
        ActivityController<StartMenuActivity> first = loginController("acct.auto@example.com", "secret1");
        Host.addPanel(first.get(), "610000002", "Garage", "0002");
        first.pause().stop().destroy(); // the app is closed
        // The second activity is built fresh and nothing is typed, so reaching the device list can
        // only come from the stored account.
        StartMenuActivity second = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        Host.waitForDeviceList(second);
        assertNull(Host.fragment(second, "LoginFragment"));
        // A connected socket shows that the stored credentials were renewed far enough to get a
        // server token.
        assertTrue(SocketIOHandler.INSTANCE.isConnected());
        assertEquals("acct.auto@example.com", NovaApp.getInstance().getCredentials().getEmail());
        List<String> texts = Host.show(second, "acct_relaunch");
        // Exactly one "Garage" shows the panel is listed once, not twice from the cache and the
        // server.
        assertEquals(texts.toString(), 1, texts.stream().filter("Garage"::equals).count());
    }

    /** When the stored account is no longer accepted (deleted meanwhile) the app logs out to the login screen. */
    @Test
    public void relaunchWithRejectedAccountLogsOut() {
        Host.start();
        Host.newAccount("acct.gone@example.com", "secret1", "Petro");
        ActivityController<StartMenuActivity> first = loginController("acct.gone@example.com", "secret1");
        first.pause().stop().destroy();
        // Only the Firebase user is deleted; the AccountManager account made by the first login is
        // left behind.
        FirebaseAuth.getInstance().getCurrentUser().delete(); // deleted from another device
        ActivityController<StartMenuActivity> second = Robolectric.buildActivity(StartMenuActivity.class).setup();
        // The app starts a new StartMenuActivity instead of showing the list; Robolectric only
        // records that start, so the test delivers it at the next step.
        Intent relogin = nextStartedActivity(second.get());
        assertEquals(StartMenuActivity.class.getName(), relogin.getComponent().getClassName());
        second.newIntent(relogin);
        Host.idleUntil(() -> Host.fragment(second.get(), "LoginFragment") != null, 5000);
        assertNull(AuthUtils.getAccount(second.get()));
        // Both the stored account and the in-memory credentials must be cleared by the forced
        // logout.
        assertNull(NovaApp.getInstance().getCredentials());
    }

    /**
     * A server token the cloud refuses is renewed through one request to the auth endpoint and the list
     * comes back online; when the auth endpoint refuses the renewal (at the next start), the app logs out.
     */
    @Test
    public void refusedServerTokenIsRenewedElseLogsOut() {
        // Host.start returns the CloudServer whose asked(path) counts requests per path, used here
        // for the auth endpoint.
        CloudServer cloud = Host.start();
        Host.newAccount("acct.token@example.com", "secret1", "Marta");
        ActivityController<StartMenuActivity> controller = loginController("acct.token@example.com", "secret1");
        StartMenuActivity activity = controller.get();
        Host.addPanel(activity, "610000003", "Shop", "0003");
        DeviceListFragment list = (DeviceListFragment) Host.fragment(activity, "DeviceListFragment");
        String oldToken = NovaApp.getInstance().getCredentials().getTokenInternal();
        // The baseline is taken after login, so later counts measure renewal requests only.
        int asked = cloud.asked(CloudServer.AUTH_PATH);
        // After expireToken the cloud refuses the current server token of this e-mail.
        cloud.expireToken("acct.token@example.com");
        list.onRefresh(); // the list asks again and is answered 50
        // Both conditions are needed: the counter rising proves a renewal was asked, the socket
        // reconnecting proves the new token works; up to 10000 ms.
        Host.idleUntil(() -> cloud.asked(CloudServer.AUTH_PATH) > asked && SocketIOHandler.INSTANCE.isConnected(), 10000);
        // The extra second lets any further renewal request arrive, so the exact count below
        // catches repeated renewals.
        Host.idleFor(1000);
        List<String> texts = Host.show(activity, "acct_token_renewed");
        // Exactly one request: with asked = 3, the count must be 4, not 5 or more.
        assertEquals(asked + 1, cloud.asked(CloudServer.AUTH_PATH));
        // No list entry may start with the offline label once the token is renewed.
        assertTrue(texts.toString(), texts.contains("Shop")
                && texts.stream().noneMatch(t -> t.startsWith(activity.getString(R.string.offline))));
        assertNotEquals(oldToken, NovaApp.getInstance().getCredentials().getTokenInternal());
        // The renewed token must also be written into the stored account, so the next start reads
        // it instead of the refused one.
        assertEquals(NovaApp.getInstance().getCredentials().getTokenInternal(),
                AuthUtils.getCredentials(activity, AuthUtils.getAccount(activity)).getTokenInternal());

        // Drains intents left from the first activity, so nextStartedActivity on the second
        // activity returns the relogin intent and not an older one.
        while (Shadows.shadowOf(activity).getNextStartedActivity() != null) {
            // earlier starts
        }
        controller.pause().stop().destroy(); // the app is closed; the e-mail is changed elsewhere, not confirmed yet
        // The Firebase e-mail changes while the stored account keeps the old one, so the renewal
        // below is made with an e-mail the auth endpoint refuses.
        FirebaseAuth.getInstance().getCurrentUser().updateEmail("acct.token2@example.com");
        // The token must be refused again to force a renewal at the next start.
        cloud.expireToken("acct.token@example.com");
        ActivityController<StartMenuActivity> second = Robolectric.buildActivity(StartMenuActivity.class).setup();
        second.newIntent(nextStartedActivity(second.get())); // the auth endpoint refused the renewal: logged out
        Host.idleUntil(() -> Host.fragment(second.get(), "LoginFragment") != null, 5000);
        // Two requests since the baseline: the successful renewal above and this refused one.
        assertEquals(asked + 2, cloud.asked(CloudServer.AUTH_PATH));
        assertNull(AuthUtils.getAccount(second.get()));
        assertNull(NovaApp.getInstance().getCredentials());
    }

    /** Log out from the drawer: account, credentials and cached panels gone, the login screen back alone. */
    @Test
    public void logsOutFromDrawer() {
        Host.start();
        Host.newAccount("acct.out@example.com", "secret1", "Taras");
        ActivityController<StartMenuActivity> controller = loginController("acct.out@example.com", "secret1");
        StartMenuActivity activity = controller.get();
        Host.addPanel(activity, "610000001", "Dacha", "0001");
        // A non-empty cache here gives the emptiness check after logout its meaning.
        assertFalse(DataManager.INSTANCE.getCachedUserDevices(activity).isEmpty());
        activity.findViewById(R.id.drawer_user).performClick();
        Host.idleFor(100);
        // Clicking the drawer user opens an androidx AlertDialog whose list holds the account
        // actions.
        ListView items = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(2), 2, 2); // "Log out"
        Intent login = nextStartedActivity(activity);
        int clearing = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK; // no signed-in screen stays
        assertEquals(clearing, login.getFlags() & clearing);
        // The login intent is delivered to the same controller, so the same activity object shows
        // the login screen.
        controller.newIntent(login);
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 5000);
        Host.show(activity, "acct_logged_out");
        assertNull(AuthUtils.getAccount(activity));
        assertEquals(0, AccountManager.get(activity).getAccounts().length);
        assertNull(NovaApp.getInstance().getCredentials());
        // FirebaseAuth must be signed out too, not only the local account.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(DataManager.INSTANCE.getCachedUserDevices(activity).isEmpty());
        assertTrue(activity.findViewById(R.id.login_email).isShown());
    }

    /** E-mail path (the remote-config default): register with a photo; the mail goes out, the photo to storage. */
    @Test
    public void registersByEmailWithPhoto() {
        Host.start();
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        openRegistration(activity);
        // Camera and image permissions are granted up front, so choosing the camera does not stop
        // at a permission request.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.registration_user_photo).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(ua.zalvovik.control_core.R.id.dialog_photo_take_photo).performClick();
        // startedWithAction skips other recorded starts until the camera intent, which the result
        // must answer.
        Intent camera = startedWithAction(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Bitmap shot = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // The result carries a 120x90 blue bitmap under the "data" extra, the thumbnail form an
        // ACTION_IMAGE_CAPTURE result uses.
        Shadows.shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        String chooser = RegisterFragment.RegisterUserPhotoDialog.class.getName();
        // The photo chooser dialog closing shows the photo was taken in.
        Host.idleUntil(() -> Host.fragment(activity, chooser) == null, 5000);
        fillRegistration(activity, "Mykola", "acct.reg@example.com", "+380501112233", "secret1");
        Host.show(activity, "acct_register_form");
        activity.findViewById(R.id.registration_button).performClick();
        controller.newIntent(nextStartedActivity(activity)); // onRegistrationFinished restarts the activity
        // followMailedLink returns the link it followed, checked below.
        String link = Host.followMailedLink(controller, "acct.reg@example.com");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The e-mail is URL-encoded in the query, '@' becoming %40.
        assertTrue(link.startsWith("https://cloud.example/confirm_password?email=acct.reg%40example.com"));
        assertEquals("acct.reg@example.com", AuthUtils.getAccount(activity).name);
        assertEquals("Mykola", NovaApp.getInstance().getCredentials().getName());
        assertNotNull(NovaApp.getInstance().getCredentials().getTokenInternal());
        // The storage path matches UserCredentials.getImageFile: images/usersV2/<uid>.jpg, with
        // the uid of the new Firebase user.
        Task<StorageMetadata> photo = FirebaseStorage.getInstance()
                .getReferenceFromUrl(activity.getString(ua.zalvovik.control_core.R.string.storage_url))
                .child("images").child("usersV2").child(uid + ".jpg").getMetadata();
        Host.idleUntil(photo::isComplete, 5000);
        // A size above zero shows the bitmap bytes were uploaded, not just an empty object
        // created.
        assertTrue(photo.isSuccessful() && photo.getResult().getSizeBytes() > 0);
    }

    /** Phone path (remote-config flag on): the SMS code dialog takes the texted code, then the account is made. */
    @Test
    public void registersByPhoneWithSmsCode() {
        Host.start();
        // The flag is set before the activity is built, so the registration form follows the phone
        // path.
        setPhoneRegistration(true);
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        openRegistration(activity);
        fillRegistration(activity, "Oksana", "acct.phone@example.com", "+380502223344", "secret1");
        activity.findViewById(R.id.registration_button).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "SmsVerificationDialog") != null, 5000);
        // smsCode reads the code from the FirebaseAuth log, so the correct code is entered.
        enterSmsCode(smsCode("+380502223344"));
        controller.newIntent(nextStartedActivity(activity));
        Host.followMailedLink(controller, "acct.phone@example.com");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The verified number is linked to the same user that holds the e-mail.
        assertEquals("+380502223344", user.getPhoneNumber());
        assertEquals("acct.phone@example.com", user.getEmail());
        assertEquals("acct.phone@example.com", AuthUtils.getAccount(activity).name);
    }

    /** Registration rules: a wrong SMS code is refused; an e-mail already registered is refused (e-mail path). */
    @Test
    public void registrationRefusesWrongSmsCodeAndTakenEmail() {
        Host.start();
        // This existing account supplies the taken e-mail for the second half.
        Host.newAccount("acct.taken@example.com", "secret1", "Roman");
        setPhoneRegistration(true);
        StartMenuActivity activity = startAtLogin();
        openRegistration(activity);
        fillRegistration(activity, "Roman", "acct.other@example.com", "+380503334455", "secret1");
        activity.findViewById(R.id.registration_button).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "SmsVerificationDialog") != null, 5000);
        String code = smsCode("+380503334455");
        // The wrong code always differs from the real one: with a real code of "000000" it enters
        // "111111", otherwise "000000".
        enterSmsCode(code.equals("000000") ? "111111" : "000000");
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        assertEquals(activity.getString(ua.zalvovik.control_core.R.string.invalid_verification_code), alertMessage());
        // A refused code must not create a Firebase user.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // After dismissal the latest alert is still this one, which is why the wait below checks
        // isShowing rather than non-null.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Turning the flag off sends the next attempt down the e-mail path, where a taken e-mail
        // is refused.
        setPhoneRegistration(false);
        ((EditText) activity.findViewById(R.id.registration_email)).setText("acct.taken@example.com");
        activity.findViewById(R.id.registration_button).performClick();
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        assertEquals(activity.getString(ua.zalvovik.control_core.R.string.email_already_exists), alertMessage());
        // The refused e-mail is cleared from the field.
        assertEquals("", ((EditText) activity.findViewById(R.id.registration_email)).getText().toString());
        assertNull(AuthUtils.getAccount(activity));
    }

    /**
     * An account whose e-mail is not confirmed is refused at login with the offer to send the mail
     * again; the mailed link, opened on the phone, brings the app back with a toast and the e-mail filled in.
     */
    @Test
    public void unconfirmedEmailIsConfirmedByMailedLink() {
        Host.start();
        // The account exists in FirebaseAuth but nobody is signed in, so the app starts at the
        // login screen.
        newUnverifiedAccount("acct.confirm@example.com", "secret1");
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        typeLogin(activity, "acct.confirm@example.com", "secret1");
        // The wait is for an androidx AlertDialog, the type the not-confirmed dialog is cast to.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog, 5000);
        androidx.appcompat.app.AlertDialog notConfirmed = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(notConfirmed.getWindow().getDecorView())
                .contains(activity.getString(ua.zalvovik.control_core.R.string.email_not_confirmed)));
        // A refused login stores no account, even with the right password.
        assertNull(AuthUtils.getAccount(activity));
        notConfirmed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // send the e-mail again
        ShadowLooper.idleMainLooper();
        // The link is taken without following it, so the test opens it separately on the running
        // controller.
        String link = Host.mailedLink("acct.confirm@example.com");

        Host.openLink(controller, link);
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null, 5000);
        // Opening the confirmation link shows the success toast and leaves the login screen with
        // the e-mail filled in.
        assertEquals(activity.getString(R.string.registered_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals("acct.confirm@example.com", ((EditText) activity.findViewById(R.id.login_email)).getText().toString());
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret1");
        activity.findViewById(R.id.login_btn).performClick();
        Host.waitForDeviceList(activity);
        assertEquals("acct.confirm@example.com", AuthUtils.getAccount(activity).name);
    }

    /** Forgotten password: the reset mail, its link opens the new-password page; the new password then signs in. */
    @Test
    public void resetsForgottenPasswordByMailedLink() {
        Host.start();
        Host.newAccount("acct.reset@example.com", "secret1", "Daryna");
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        // Opens the forgot-password screen from login and submits the e-mail.
        requestReset(activity, "acct.reset@example.com");
        assertEquals(activity.getString(R.string.proceed_to_email_restore_pass), ShadowToast.getTextOfLatestToast());
        // Page 2 of the reset screen shows after the mail is sent.
        assertTrue(activity.findViewById(R.id.forgotten_page_2).isShown());
        String link = Host.mailedLink("acct.reset@example.com");
        // The reset link carries the URL-encoded e-mail and a code parameter.
        assertTrue(link, link.startsWith("https://cloud.example/reset_password?email=acct.reset%40example.com&code="));

        Host.openLink(controller, link);
        Host.idleUntil(() -> activity.findViewById(R.id.forgotten_page_3) != null
                && activity.findViewById(R.id.forgotten_page_3).isShown(), 5000);
        Host.show(activity, "acct_new_password");
        setNewPassword(activity, "newpass7");
        // Waits for the login fragment to be resumed, not just added, so the toast and the login
        // below act on the live screen.
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null
                && Host.fragment(activity, "LoginFragment").isResumed(), 5000);
        assertEquals(activity.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The new password signs in, so the reset replaced the old hash.
        typeLogin(activity, "acct.reset@example.com", "newpass7");
        Host.waitForDeviceList(activity);
        assertEquals("acct.reset@example.com", AuthUtils.getAccount(activity).name);
    }

    /** Password reset rules: a reset for an unknown e-mail is refused; a link already used does not set the password again. */
    @Test
    public void passwordResetRefusesUnknownEmailAndUsedLink() {
        Host.start();
        Host.newAccount("acct.reset2@example.com", "secret1", "Yurii");
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        requestReset(activity, "acct.nobody@example.com");
        // The toast passes on the auth error text for an unknown e-mail.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("no user record"));
        // The flow stays on page 1, so the same e-mail field is reused below.
        assertTrue(activity.findViewById(R.id.forgotten_page_1).isShown());

        ((EditText) activity.findViewById(R.id.forgotten_enter_email)).setText("acct.reset2@example.com");
        activity.findViewById(R.id.forgotten_next_button).performClick();
        ShadowLooper.idleMainLooper();
        String link = Host.mailedLink("acct.reset2@example.com");
        Host.openLink(controller, link);
        Host.idleUntil(() -> activity.findViewById(R.id.forgotten_page_3) != null
                && activity.findViewById(R.id.forgotten_page_3).isShown(), 5000);
        setNewPassword(activity, "newpass7");
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 5000);
        // Opening the used link still shows page 3; the refusal comes only when the new password
        // is submitted.
        Host.openLink(controller, link); // the same link once more
        Host.idleUntil(() -> activity.findViewById(R.id.forgotten_page_3) != null
                && activity.findViewById(R.id.forgotten_page_3).isShown(), 5000);
        setNewPassword(activity, "other77");
        // The used link's code is refused on the second submit.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().contains("out of band code is invalid"));
        // The hash of "newpass7" still signs in, so the refused second reset left the first one in
        // place.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("acct.reset2@example.com",
                UserCredentials.hash("acct.reset2@example.com", "newpass7")).isSuccessful());
    }

    /**
     * An account left unconfirmed (its mail never followed) gets the verification dialog at start; from it the
     * e-mail is changed, the mail goes to the new address, and once its link is followed the app signs in with it.
     */
    @Test
    public void changesEmailOfUnverifiedAccount() {
        Host.start();
        newUnverifiedAccount("acct.typo@example.con", "secret1");
        // This hash is the Firebase password of the account.
        String hash = UserCredentials.hash("acct.typo@example.con", "secret1");
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("acct.typo@example.con", hash)
                .getResult().getUser().getUid();
        // Credentials built with only e-mail, hash and uid: no name, Firebase token or server
        // token.
        UserCredentials stored = new UserCredentials.Builder("acct.typo@example.con", hash).setUid(uid).build();
        AuthUtils.addAccount(RuntimeEnvironment.getApplication(), stored); // as registration leaves it
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        // At start the app finds the stored account unverified and shows the verification dialog;
        // up to 10000 ms.
        Host.idleUntil(() -> Host.fragment(activity, "MailVerificationDialog") != null, 10000);
        ShadowLooper.idleMainLooper();
        List<String> texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The confirmation message is formatted with the stored e-mail, so it names the address
        // the mail went to.
        assertTrue(texts.toString(), texts.contains(activity.getString(ua.zalvovik.control_core.R.string.email_confirmation_msg, "acct.typo@example.con")));
        Host.clickInDialog(ua.zalvovik.control_core.R.id.change_email);
        Host.idleUntil(() -> Host.fragment(activity, "change_email_fragment") != null, 5000);
        // The change-email screen shows the current e-mail before anything is typed.
        assertEquals("acct.typo@example.con", ((TextView) activity.findViewById(R.id.profile_user_email_current_value)).getText().toString());
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.change_email_commit_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.findViewById(R.id.new_email).isShown());
        ((EditText) activity.findViewById(R.id.new_email)).setText("acct.typo@example.com");
        activity.findViewById(R.id.change_email_commit_btn).performClick();
        controller.newIntent(nextStartedActivity(activity)); // the screen closes and restarts the activity
        Host.followMailedLink(controller, "acct.typo@example.com");
        // The stored account, the Firebase user and the server token all move to the new e-mail.
        assertEquals("acct.typo@example.com", AuthUtils.getAccount(activity).name);
        assertEquals("acct.typo@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertNotNull(NovaApp.getInstance().getCredentials().getTokenInternal());
    }

    /** The update check at start asks the real Play Core, which cannot reach Play here: no update, no crash. */
    @Test
    public void updateCheckWithoutPlayOffersNothing() {
        Host.start();
        StartMenuActivity activity = startAtLogin();
        Host.idleFor(300);
        // Play Core logs its error code, and the test waits 300 ms before reading the log.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(item -> item.msg.contains("onError(-9)"))); // Play: API not available
        Intent started;
        // Every intent started during start-up must be a permission request; an update flow would
        // fail here.
        while ((started = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction()); // notifications only
        }
        // No update notification is posted either.
        assertTrue(Shadows.shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // The login screen stays visible after the failed check.
        assertTrue(activity.findViewById(R.id.login_email).isShown());
    }

    // ---------------------------------------------------------------- helpers

    private static StartMenuActivity startAtLogin() {
        // Builds and sets up a new activity, then waits up to 10000 ms for the login fragment.
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        return activity;
    }

    /**
     * Fills both login fields and clicks; it does not idle, so callers wait for the outcome they
     * expect.
     */
    private static void typeLogin(StartMenuActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
    }

    /** As Host.login, keeping the activity's controller (to deliver intents and end it). */
    private static ActivityController<StartMenuActivity> loginController(String email, String password) {
        // Same steps as startAtLogin plus typeLogin, but the controller is returned so tests can
        // deliver intents to the activity and end it.
        ActivityController<StartMenuActivity> controller = Robolectric.buildActivity(StartMenuActivity.class).setup();
        StartMenuActivity activity = controller.get();
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        typeLogin(activity, email, password);
        Host.waitForDeviceList(activity);
        return controller;
    }

    /**
     * Opens registration from the login screen and waits for the fragment tagged
     * "register_fragment".
     */
    private static void openRegistration(StartMenuActivity activity) {
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        activity.findViewById(R.id.register_btn).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "register_fragment") != null, 5000);
    }

    /**
     * Both password fields get the same text and the terms box is ticked, the inputs that enable
     * the button.
     */
    private static void fillRegistration(StartMenuActivity activity, String name, String email, String phone, String password) {
        ((EditText) activity.findViewById(R.id.registration_name)).setText(name);
        ((EditText) activity.findViewById(R.id.registration_email)).setText(email);
        ((EditText) activity.findViewById(R.id.registration_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.registration_password)).setText(password);
        ((EditText) activity.findViewById(R.id.registration_password_repeat)).setText(password);
        ((CheckBox) activity.findViewById(R.id.terms_checkbox)).setChecked(true);
        // The enabled check makes a form rule failure show here instead of as a click that does
        // nothing.
        assertTrue(activity.findViewById(R.id.registration_button).isEnabled());
    }

    /**
     * Works on the latest dialog, so the SMS dialog must be the one shown last.
     */
    private static void enterSmsCode(String code) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(ua.zalvovik.control_core.R.id.enter_code_edittext)).setText(code);
        dialog.findViewById(ua.zalvovik.control_core.R.id.enter_code_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The remote-config flag that chooses the phone path of the registration. */
    private static void setPhoneRegistration(boolean on) {
        // Sets the remote-config default for the key NovaRegisterFragment reads.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(NovaRegisterFragment.USE_PHONE_VALIDATION_ON_REGISTRATION, on));
    }

    /**
     * Waits for login, opens the forgot-password fragment, enters the e-mail and presses next.
     */
    private static void requestReset(StartMenuActivity activity, String email) {
        Host.idleUntil(() -> Host.fragment(activity, "LoginFragment") != null, 10000);
        activity.findViewById(R.id.forgot_password_btn).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "forgotten_password_fragment") != null, 5000);
        ((EditText) activity.findViewById(R.id.forgotten_enter_email)).setText(email);
        activity.findViewById(R.id.forgotten_next_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Both new-password fields get the same text before next is pressed.
     */
    private static void setNewPassword(StartMenuActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.forgotten_enter_new_pass1)).setText(password);
        ((EditText) activity.findViewById(R.id.forgotten_enter_new_pass2)).setText(password);
        activity.findViewById(R.id.forgotten_next_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** An account of the sign-in stand-in whose e-mail was never confirmed (no mail followed). */
    private static void newUnverifiedAccount(String email, String password) {
        // The account is created with the hashed password like real registration, then signed out,
        // so no one is signed in and no mail has been followed.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, UserCredentials.hash(email, password));
        FirebaseAuth.getInstance().signOut();
    }

    /** The code of the last SMS the sign-in stand-in "sent" to this number. */
    private static String smsCode(String phone) {
        // Stays null when no log line matches, which the assertion below reports.
        String code = null;
        // Scans every FirebaseAuth log line; a later match overwrites an earlier one, so the last
        // SMS wins.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            if (item.msg.startsWith("SMS to " + phone)) {
                // Keeps the six digits before "is your verification code": "SMS to +380502223344:
                // 123456 is your verification code" gives "123456"; a line that does not fit the
                // pattern is kept whole.
                code = item.msg.replaceAll(".*: (\\d{6}) is your verification code.*", "$1");
            }
        }
        assertNotNull("no SMS to " + phone, code);
        return code;
    }

    private static Intent startedWithAction(StartMenuActivity activity, String action) {
        // Waits until at least one start is recorded, up to 5000 ms.
        Host.idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null, 5000);
        Intent intent;
        // Each intent read here is consumed, matching or not, so skipped starts are gone
        // afterwards.
        while ((intent = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        // Raised when the queue runs empty without the action.
        throw new AssertionError("not started: " + action);
    }

    /**
     * Waits up to 5000 ms for a start, then consumes and returns one intent.
     */
    private static Intent nextStartedActivity(StartMenuActivity activity) {
        Host.idleUntil(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null, 5000);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a CharSequence message into a String and a null message into
        // "null".
        return String.valueOf(Shadows.shadowOf(dialog).getMessage());
    }
}

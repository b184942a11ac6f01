/*
 * Robolectric tests that drive the profile screen of StartMenuActivity through its real views and
 * dialogs. Each test calls Host.start, creates an account, logs in and opens the profile through
 * openProfile, then changes one thing: the name, the photo, the password, the e-mail, the phone,
 * or the account itself by deleting it. It then checks the screen, FirebaseAuth and the stored
 * account credentials. The private helpers at the end locate the dialogs and fragments by tag and
 * read SMS codes from the FirebaseAuth log. They skip permission requests when looking for started
 * activities and compute where the uploaded photo is stored. After a click, the main looper is
 * idled or polled with Host.idleUntil, so posted UI work has run before the next view lookup.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ua.garsaza.control8plus.ui.fragments.user.UserProfileFragment;
import ua.zalvovik.control_core.auth.AuthUtils;
import ua.zalvovik.control_core.models.UserCredentials;

/** The user profile (drawer user header, Profile): name, photo, password, e-mail, phone, deleting the account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Remote Config key that gates changing the phone number; tests switch it on with
     * setDefaultsAsync, and one test first asserts that it reads false before any default is set
     * here.
     */
    private static final String PHONE_FLAG = "use_phone_validation_on_registration_android";

    @Test
    public void changesDisplayName() {
        Host.start();
        Host.newAccount("prof.name@example.com", "secret1", "Olga");
        StartMenuActivity activity = Host.login("prof.name@example.com", "secret1");
        openProfile(activity);
        activity.findViewById(R.id.profile_user_photo_name_value).performClick();
        // The name editor is an androidx AlertDialog, so the cast and its getButton calls depend
        // on the dialog being the appcompat kind, unlike the framework dialogs used for password
        // errors below.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = Host.first(dialog.getWindow().getDecorView(), EditText.class);
        // Two characters must leave the positive button disabled; setText fires the dialog's text
        // watcher at once, so the check needs no looper idle.
        name.setText("Ol");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()); // too short
        name.setText("Olena");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The drawer header is updated only after the name change completes, so its text is polled
        // for up to 10000 ms before the profile row and FirebaseAuth are compared.
        Host.idleUntil(() -> "Olena".equals(text(activity, R.id.drawer_user_name)), 10000);
        Host.show(activity, "profile_name");
        assertEquals("Olena", text(activity, R.id.profile_user_photo_name_value));
        assertEquals("Olena", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
    }

    @Test
    public void picksPhotoFromGalleryThenDeletesIt() throws Exception {
        Host.start();
        Host.newAccount("prof.photo@example.com", "secret1", "Petro");
        StartMenuActivity activity = Host.login("prof.photo@example.com", "secret1");
        // Granting both permissions up front keeps any permission request from coming before the
        // gallery chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        openProfile(activity);
        // An 800x600 JPEG in the cache directory serves as the picked gallery image; its size is
        // what makes the later 400x300 check meaningful.
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.profile_user_photo).performClick();
        ShadowLooper.idleMainLooper();
        clickInPhotoDialog(activity, ua.zalvovik.control_core.R.id.dialog_photo_gallery);
        // startedForResult skips permission requests, so this returns the chooser that the gallery
        // option starts.
        Intent chooser = startedForResult(activity);
        // The chooser wraps the real pick intent in EXTRA_INTENT; the typed getParcelableExtra
        // overload needs API 33 or newer on the Robolectric SDK.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Delivering a file Uri as the chooser's result is how the picked image reaches the
        // activity's result handling.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The path depends on the current user's uid, so it is computed while still signed in.
        File stored = storedPhoto();
        // Both the uploaded object and a bitmap in the drawer header must appear; either alone
        // would not prove the whole pick-upload-display path ran.
        Host.idleUntil(() -> stored.isFile() && drawerIcon(activity) instanceof BitmapDrawable, 10000);
        Host.show(activity, "profile_photo");
        Bitmap shown = ((BitmapDrawable) drawerIcon(activity)).getBitmap();
        // inJustDecodeBounds makes decodeFile read only the stored file's header, filling outWidth
        // and outHeight without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stored.getPath(), bounds);
        // Worked numbers: 800/2 = 400 and 600/2 = 300, so both the stored file and the displayed
        // bitmap must be half the source size in each dimension.
        assertEquals("400x300 400x300", bounds.outWidth + "x" + bounds.outHeight + " "
                + shown.getWidth() + "x" + shown.getHeight()); // 800x600 sampled down by 2

        activity.findViewById(R.id.profile_user_photo).performClick();
        ShadowLooper.idleMainLooper();
        // The same photo dialog offers deletion; afterwards the stored object, the bitmap in the
        // header and the local image file from the credentials must all be gone.
        clickInPhotoDialog(activity, ua.zalvovik.control_core.R.id.dialog_photo_delete);
        Host.idleUntil(() -> !stored.exists() && !(drawerIcon(activity) instanceof BitmapDrawable), 10000);
        assertFalse(NovaApp.getInstance().getCredentials().getImageFile(activity).exists());
    }

    @Test
    public void takesPhotoWithCameraOnceAllowed() {
        Host.start();
        Host.newAccount("prof.camera@example.com", "secret1", "Ivan");
        StartMenuActivity activity = Host.login("prof.camera@example.com", "secret1");
        openProfile(activity);
        activity.findViewById(R.id.profile_user_photo).performClick();
        ShadowLooper.idleMainLooper();
        clickInPhotoDialog(activity, ua.zalvovik.control_core.R.id.dialog_photo_take_photo);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the first requested permission is checked to be CAMERA; the results array below
        // denies every entry it carries.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // A refusal must end with the no_camera_permission toast and with no activity started for
        // a result besides the permission request itself.
        assertEquals(activity.getString(ua.zalvovik.control_core.R.string.no_camera_permission),
                ShadowToast.getTextOfLatestToast());
        assertNull(startedForResult(activity));

        // After granting, the photo dialog is used again; clickInPhotoDialog waits for it, so the
        // refusal must not have closed it for good.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES);
        clickInPhotoDialog(activity, ua.zalvovik.control_core.R.id.dialog_photo_take_photo);
        Intent camera = startedForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A 120x90 red bitmap in the "data" extra mimics the thumbnail a camera app returns for
        // ACTION_IMAGE_CAPTURE.
        Bitmap thumbnail = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.RED);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        File stored = storedPhoto();
        Host.idleUntil(() -> stored.isFile() && drawerIcon(activity) instanceof BitmapDrawable, 10000);
        Bitmap shown = ((BitmapDrawable) drawerIcon(activity)).getBitmap();
        // The displayed size stays 120x90, unlike the halved gallery image, so this small
        // thumbnail is shown without being sampled down.
        assertEquals("120x90", shown.getWidth() + "x" + shown.getHeight());
        // JPEG compression shifts colours slightly, so the centre pixel (60, 45) is checked
        // against ranges: red above 200, green and blue below 50.
        int pixel = shown.getPixel(60, 45); // the camera's red picture, through JPEG
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
    }

    @Test
    public void changesPassword() {
        Host.start();
        Host.newAccount("prof.pass@example.com", "secret1", "Marta");
        StartMenuActivity activity = Host.login("prof.pass@example.com", "secret1");
        openProfile(activity);
        changePassword(activity, "secret1", "better2", "better2");
        // The data_saved toast signals that the change finished; the sign-in checks below are read
        // right after it.
        Host.idleUntil(() -> activity.getString(R.string.data_saved).equals(ShadowToast.getTextOfLatestToast()), 10000);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
        // Firebase gets UserCredentials.hash(email, password), never the typed password, so both
        // checks hash first; isSuccessful is read without waiting, so these asserts pass only if
        // the returned Task is already complete.
        assertFalse(auth.signInWithEmailAndPassword("prof.pass@example.com",
                UserCredentials.hash("prof.pass@example.com", "secret1")).isSuccessful());
        assertTrue(auth.signInWithEmailAndPassword("prof.pass@example.com",
                UserCredentials.hash("prof.pass@example.com", "better2")).isSuccessful());
        // The account stored on the device must hold the new hash as well, or the app's next
        // automatic sign-in would send the old one.
        assertEquals(UserCredentials.hash("prof.pass@example.com", "better2"),
                AuthUtils.getCredentials(activity, AuthUtils.getAccount(activity)).getPassword());
    }

    @Test
    public void passwordChangeRefusesMistakes() {
        Host.start();
        Host.newAccount("prof.pass2@example.com", "secret1", "Taras");
        StartMenuActivity activity = Host.login("prof.pass2@example.com", "secret1");
        openProfile(activity);
        // A confirmation that does not match and a new password that is too short are refused
        // before any server call, so their toasts are checked right after the looper idles.
        changePassword(activity, "secret1", "better2", "better3");
        assertEquals(activity.getString(R.string.passwords_not_match), ShadowToast.getTextOfLatestToast());
        changePassword(activity, "secret1", "short", "short");
        assertEquals(activity.getString(R.string.password_too_short), ShadowToast.getTextOfLatestToast());
        // A wrong old password is refused only by the sign-in service, so its toast is polled for
        // up to 5000 ms.
        changePassword(activity, "wrong99", "better2", "better2");
        Host.idleUntil(() -> activity.getString(R.string.error_password).equals(ShadowToast.getTextOfLatestToast()),
                5000);
        // After all three refusals the original password must still sign in, proving that none of
        // them changed it.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("prof.pass2@example.com",
                UserCredentials.hash("prof.pass2@example.com", "secret1")).isSuccessful());
    }

    /** Taps "Password change" and fills in its dialog. */
    private static void changePassword(StartMenuActivity activity, String old, String pass, String confirm) {
        // The password row opens an androidx AlertDialog with three fields: old password, new
        // password and its confirmation.
        activity.findViewById(R.id.profile_user_photo_password_value).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.profile_old_pass)).setText(old);
        ((EditText) dialog.findViewById(R.id.profile_new_pass)).setText(pass);
        ((EditText) dialog.findViewById(R.id.profile_new_pass1)).setText(confirm);
        // The looper idles after the positive click, so checks that run without a server call have
        // already shown their toast when the caller looks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changesEmail() {
        Host.start();
        Host.newAccount("prof.mail@example.com", "secret1", "Roman");
        StartMenuActivity activity = Host.login("prof.mail@example.com", "secret1");
        openProfile(activity);
        activity.findViewById(R.id.profile_user_photo_email_value).performClick();
        // The e-mail change is a screen rather than a dialog, so the test waits for its commit
        // button to exist.
        Host.idleUntil(() -> activity.findViewById(R.id.change_email_commit_btn) != null, 5000);
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        activity.findViewById(R.id.change_email_commit_btn).performClick();
        // Committing the right password reveals the second step, where the new address is typed
        // with the same commit button.
        Host.idleUntil(() -> activity.findViewById(R.id.change_email_2_step).isShown(), 5000);
        ((EditText) activity.findViewById(R.id.new_email)).setText("prof.mail@example.com");
        // Typing the current address must keep commit disabled.
        assertFalse(activity.findViewById(R.id.change_email_commit_btn).isEnabled()); // the same e-mail
        ((EditText) activity.findViewById(R.id.new_email)).setText("prof.mail2@example.com");
        activity.findViewById(R.id.change_email_commit_btn).performClick();
        // A successful change finishes the activity; the intent it started next is used below to
        // build a fresh StartMenuActivity.
        Host.idleUntil(activity::isFinishing, 5000);
        assertEquals("prof.mail2@example.com", FirebaseAuth.getInstance().getCurrentUser().getEmail());

        ActivityController<StartMenuActivity> restarted = Robolectric.buildActivity(StartMenuActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        // The new address has to be verified through its mailed link before the drawer shows it.
        Host.followMailedLink(restarted, "prof.mail2@example.com"); // the new address is verified by its link
        assertEquals("prof.mail2@example.com", text(restarted.get(), R.id.drawer_email));
        FirebaseAuth.getInstance().signOut();
        // The hash takes the e-mail as input, so after the change the same password signs in only
        // when hashed with the new address.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("prof.mail2@example.com",
                UserCredentials.hash("prof.mail2@example.com", "secret1")).isSuccessful());
    }

    @Test
    public void wrongPasswordsOnEmailChangeWarnThenLogOut() {
        Host.start();
        Host.newAccount("prof.mail3@example.com", "secret1", "Yurii");
        StartMenuActivity activity = Host.login("prof.mail3@example.com", "secret1");
        openProfile(activity);
        // The first two wrong passwords produce the plain error, and the third produces the
        // warning that the next mistake logs out.
        String[] expected = {
                activity.getString(R.string.error_password),
                activity.getString(R.string.error_password),
                activity.getString(R.string.wrong_password_warning)};
        for (String message : expected) {
            enterEmailChangePassword(activity, "wrong99");
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
            // Each dialog is dismissed and the profile must resume before the next attempt, so
            // every try starts from the same screen.
            Host.idleUntil(() -> Host.fragment(activity, "UserProfileFragment").isResumed(), 5000);
        }
        // The fourth wrong password logs out: StartMenuActivity is started again, and the
        // credentials, the device account and the Firebase user are all cleared.
        enterEmailChangePassword(activity, "wrong99");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartMenuActivity.class.getName(), next.getComponent().getClassName());
        assertNull(NovaApp.getInstance().getCredentials());
        assertNull(AuthUtils.getAccount(activity));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // the counter went with the logout: the next account's first wrong password only gets "Wrong password"
        Host.newAccount("prof.mail4@example.com", "secret1", "Zoia");
        // A second account proves the wrong-password counter was reset by the logout: its first
        // mistake again shows only the plain error dialog.
        StartMenuActivity other = Host.login("prof.mail4@example.com", "secret1");
        openProfile(other);
        enterEmailChangePassword(other, "wrong99");
        android.app.AlertDialog first = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        assertEquals(other.getString(R.string.error_password),
                ((TextView) first.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void changesPhoneWithSmsCode() {
        Host.start();
        newAccountWithPhone("prof.phone@example.com", "secret1", "Oksana", "+380501110001");
        // The flag is set as a default value, so the profile built by openProfile below already
        // sees phone changes switched on.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(PHONE_FLAG, true)); // as the console sets it
        StartMenuActivity activity = Host.login("prof.phone@example.com", "secret1");
        openProfile(activity);
        assertEquals("+380501110001", text(activity, R.id.profile_user_photo_phone_value));
        enterPhoneChangePassword(activity, "secret1");
        Host.idleUntil(() -> activity.findViewById(R.id.change_phone_2_step).isShown(), 5000);
        // The second step starts with only a prefix filled in, which is too short, so commit stays
        // disabled until a full number is typed.
        assertEquals("+380", text(activity, R.id.new_phone_number));
        assertFalse(activity.findViewById(R.id.change_phone_commit_btn).isEnabled()); // too short a number
        ((EditText) activity.findViewById(R.id.new_phone_number)).setText("+380671110002");
        activity.findViewById(R.id.change_phone_commit_btn).performClick();
        // The code is read from the FirebaseAuth log entry written for the new number, as a user
        // would read it from the SMS.
        typeSmsCode(activity, smsCode("+380671110002"));
        // Success is shown in a framework AlertDialog, so the test waits until that kind of dialog
        // is the latest and is showing.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        android.app.AlertDialog done = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.phone_changed_successfully),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "UserProfileFragment").isResumed(), 5000);
        // The new number must reach the profile row, the Firebase user and the device account's
        // stored credentials.
        assertEquals("+380671110002", text(activity, R.id.profile_user_photo_phone_value));
        assertEquals("+380671110002", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
        assertEquals("+380671110002", AuthUtils.getCredentials(activity, AuthUtils.getAccount(activity)).getPhone());
    }

    @Test
    public void phoneChangeNeedsTheFlagAndTheRightSmsCode() {
        Host.start();
        newAccountWithPhone("prof.phone2@example.com", "secret1", "Bohdan", "+380501110003");
        StartMenuActivity activity = Host.login("prof.phone2@example.com", "secret1");
        // Nothing here has set a default yet, so the flag reads false from the app's bundled
        // defaults.
        assertFalse(NovaApp.getInstance().getConfigBooleanValue(PHONE_FLAG)); // remote_config_defaults.xml
        openProfile(activity);
        assertTrue(activity.findViewById(R.id.profile_user_photo_phone_value).isShown());
        assertFalse(activity.findViewById(R.id.profile_user_photo_phone_value).isClickable());
        // With the flag off, the phone is still shown but cannot be tapped, and its chevron is
        // hidden but keeps its space (INVISIBLE rather than GONE).
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.profile_user_photo_phone_chevron).getVisibility());

        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.of(PHONE_FLAG, true));
        // The profile reads the flag when it is built, so after switching the flag it is popped
        // and opened again.
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        openProfile(activity);
        assertTrue(activity.findViewById(R.id.profile_user_photo_phone_value).isClickable());
        enterPhoneChangePassword(activity, "secret1");
        Host.idleUntil(() -> activity.findViewById(R.id.change_phone_2_step).isShown(), 5000);
        ((EditText) activity.findViewById(R.id.new_phone_number)).setText("+380671110004");
        activity.findViewById(R.id.change_phone_commit_btn).performClick();
        String code = smsCode("+380671110004");
        // Worked case: any six digits differing from the real code are wrong; if the real code is
        // "000000", "111111" is typed, otherwise "000000".
        typeSmsCode(activity, code.equals("000000") ? "111111" : "000000");
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        // A wrong code must show invalid_verification_code and leave the number it had before.
        assertEquals(activity.getString(ua.zalvovik.control_core.R.string.invalid_verification_code), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("+380501110003", FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    /** An account of the sign-in stand-in with a verified e-mail and a phone number confirmed by SMS. */
    private static void newAccountWithPhone(String email, String password, String name, String phone) {
        // Host.newAccount leaves no signed-in user, so this signs in with the hashed password to
        // attach a phone, then signs out again so Host.login starts clean.
        Host.newAccount(email, password, name);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithEmailAndPassword(email, UserCredentials.hash(email, password));
        // The anonymous callback cannot assign a local variable, so a one-element array carries
        // the verification id out of onCodeSent.
        String[] id = new String[1];
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS).setActivity(Robolectric.buildActivity(Activity.class).get())
                .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                        // Any verification failure fails the test at once, rather than leaving the
                        // id null and failing later with a less clear error.
                        throw new AssertionError(e);
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        id[0] = verificationId;
                    }
                }).build());
        // The callbacks run on the main looper, so it is idled before the id is read.
        ShadowLooper.idleMainLooper();
        // The credential pairs the captured id with the code logged for this number; the update
        // must already report success when checked.
        assertTrue(auth.getCurrentUser().updatePhoneNumber(PhoneAuthProvider.getCredential(id[0], smsCode(phone)))
                .isSuccessful());
        auth.signOut();
    }

    /** The code of the last SMS the sign-in stand-in "sent" to the number (its log, tag FirebaseAuth). */
    private static String smsCode(String phone) {
        String code = null;
        // Every log entry with the FirebaseAuth tag is scanned, and each match overwrites the
        // last, so repeated sends to one number yield the most recent code.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuth")) {
            // Pattern.quote escapes the phone's leading "+", which would otherwise be a regex
            // quantifier; the group takes exactly six digits before "is your".
            Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ".*: (\\d{6}) is your").matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        // No matching entry fails the test with the number in the message.
        assertNotNull("no SMS to " + phone, code);
        return code;
    }

    /** Types the code into the SMS dialog and confirms it. */
    private static void typeSmsCode(StartMenuActivity activity, String code) {
        // The SMS dialog is a DialogFragment; both the fragment and its Dialog must exist before
        // its views can be looked up.
        Host.idleUntil(() -> Host.fragment(activity, "SmsVerificationDialog") != null
                && ((DialogFragment) Host.fragment(activity, "SmsVerificationDialog")).getDialog() != null, 5000);
        Dialog dialog = ((DialogFragment) Host.fragment(activity, "SmsVerificationDialog")).getDialog();
        ((EditText) dialog.findViewById(ua.zalvovik.control_core.R.id.enter_code_edittext)).setText(code);
        dialog.findViewById(ua.zalvovik.control_core.R.id.enter_code_confirm).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the phone in the profile and commits a password at the first step. */
    private static void enterPhoneChangePassword(StartMenuActivity activity, String password) {
        activity.findViewById(R.id.profile_user_photo_phone_value).performClick();
        // The same commit button serves both steps of the phone change, so its presence shows the
        // first step is ready.
        Host.idleUntil(() -> activity.findViewById(R.id.change_phone_commit_btn) != null, 5000);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.change_phone_commit_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deletesAccount() {
        Host.start();
        Host.newAccount("prof.delete@example.com", "secret1", "Vira");
        StartMenuActivity activity = Host.login("prof.delete@example.com", "secret1");
        // A panel is added before deletion so the later check can show that the cloud data went
        // with the account.
        Host.addPanel(activity, "620000001", "Dacha", "0001");
        openProfile(activity);
        confirmDeletion(activity, "secret1");
        // Confirming the password must lead to the last dialog, whose title asks whether the user
        // is sure.
        assertEquals(activity.getString(R.string.delete_account_are_you_sure), dialogTitle(activity, "DeleteUserLastDialog"));
        // button2 in the last dialog confirms the deletion; the successfully_done toast is polled
        // because the deletion finishes asynchronously.
        clickInDialogFragment(activity, "DeleteUserLastDialog", R.id.button2);
        Host.idleUntil(() -> activity.getString(R.string.successfully_done).equals(ShadowToast.getTextOfLatestToast()),
                10000);
        assertNull(NovaApp.getInstance().getCredentials());
        assertNull(AuthUtils.getAccount(activity));
        // After deletion, signing in with the same address and password is expected to reach an
        // empty account: the added panel must not come back.
        Host.start(); // the app starts anew

        StartMenuActivity again = Host.login("prof.delete@example.com", "secret1"); // a new cloud account
        assertFalse(Host.panelTitles(again).toString(), Host.panelTitles(again).contains("Dacha"));
    }

    @Test
    public void accountDeletionNeedsThePasswordAndCanBeCancelled() {
        Host.start();
        Host.newAccount("prof.delete2@example.com", "secret1", "Lesia");
        StartMenuActivity activity = Host.login("prof.delete2@example.com", "secret1");
        openProfile(activity);
        // A wrong password on the self-exclusion screen shows the framework error dialog and stops
        // there.
        confirmDeletion(activity, "wrong99");
        android.app.AlertDialog wrong = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_password),
                ((TextView) wrong.findViewById(android.R.id.message)).getText().toString());
        wrong.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "UserProfileFragment").isResumed(), 5000);

        confirmDeletion(activity, "secret1");
        // button3 in the last dialog cancels; the profile must resume and nothing must be deleted.
        clickInDialogFragment(activity, "DeleteUserLastDialog", R.id.button3);
        Host.idleUntil(() -> Host.fragment(activity, "UserProfileFragment").isResumed(), 5000);
        // The first queued intent is the permission request, which has no component; the second
        // check proves no other activity, such as a restart, was started.
        assertNull(shadowOf(activity).getNextStartedActivity().getComponent()); // only the permission request
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("prof.delete2@example.com", NovaApp.getInstance().getCredentials().getEmail());
    }

    /** Toolbar "delete", "next" in the first question, then the password on the self-exclusion screen. */
    private static void confirmDeletion(StartMenuActivity activity, String password) {
        // Deletion starts from the toolbar menu item, clicked through ShadowActivity.
        shadowOf(activity).clickMenuItem(R.id.remove_item);
        ShadowLooper.idleMainLooper();
        // button1 in the first question moves on to the self-exclusion screen, where the password
        // is asked.
        clickInDialogFragment(activity, "DeleteUserDialog", R.id.button1);
        Host.idleUntil(() -> Host.fragment(activity, "NovaSelfExclusionFragment") != null
                && Host.fragment(activity, "NovaSelfExclusionFragment").isResumed(), 5000);
        View screen = Host.fragment(activity, "NovaSelfExclusionFragment").getView();
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.commit_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickInDialogFragment(StartMenuActivity activity, String tag, int id) {
        // A DialogFragment's getView is its content view, so this waits for it to exist before
        // clicking the view with the given id.
        Host.idleUntil(() -> Host.fragment(activity, tag) != null && Host.fragment(activity, tag).getView() != null, 5000);
        Host.fragment(activity, tag).getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String dialogTitle(StartMenuActivity activity, String tag) {
        // Waits the same way as clickInDialogFragment, then reads the title view of the dialog's
        // content.
        Host.idleUntil(() -> Host.fragment(activity, tag) != null && Host.fragment(activity, tag).getView() != null, 5000);
        return ((TextView) Host.fragment(activity, tag).getView().findViewById(R.id.title)).getText().toString();
    }

    /** Taps the e-mail in the profile and commits a password at the first step. */
    private static void enterEmailChangePassword(StartMenuActivity activity, String password) {
        activity.findViewById(R.id.profile_user_photo_email_value).performClick();
        Host.idleUntil(() -> activity.findViewById(R.id.change_email_commit_btn) != null, 5000);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The looper idles after commit, so an error dialog that appears without a server round
        // trip is already the latest dialog for the caller.
        activity.findViewById(R.id.change_email_commit_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started for a result, past the permission requests (the system's own screen). */
    private static Intent startedForResult(StartMenuActivity activity) {
        // Each getNextStartedActivityForResult call removes one entry from the queue, so this loop
        // consumes and skips permission requests until it reaches another intent or runs out.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction()));
        // Null means nothing but permission requests was started, which the camera test expects
        // after a refusal.
        return started == null ? null : started.intent;
    }

    /** The object the storage stand-in keeps for the signed-in user's photo. */
    private static File storedPhoto() {
        // The storage root comes from the firebase.storage.dir system property when it is set and
        // non-empty, otherwise from a firebase-storage folder under java.io.tmpdir.
        String dir = System.getProperty("firebase.storage.dir");
        File root = dir != null && !dir.isEmpty() ? new File(dir)
                : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
        // Worked path: for uid U the object is root/nova-local/images/usersV2/U.jpg; with nobody
        // signed in getUid gives null and the name would not match any upload.
        return new File(root, "nova-local/images/usersV2/" + FirebaseAuth.getInstance().getUid() + ".jpg");
    }

    private static Drawable drawerIcon(StartMenuActivity activity) {
        // Tests tell a loaded photo from its absence by whether this drawable is a BitmapDrawable.
        return ((ImageView) activity.findViewById(R.id.drawer_user_icon)).getDrawable();
    }

    private static void clickInPhotoDialog(StartMenuActivity activity, int id) {
        // The photo choices live in the DialogFragment tagged photo_dialog; its view must exist
        // before a choice can be clicked.
        Host.idleUntil(() -> Host.fragment(activity, "photo_dialog") != null
                && Host.fragment(activity, "photo_dialog").getView() != null, 5000);
        Host.fragment(activity, "photo_dialog").getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the drawer, taps the user header and picks "Profile". */
    private static void openProfile(StartMenuActivity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.start_menu_drawer);
        // The drawer is opened first so its user header can receive the click.
        drawer.openDrawer(GravityCompat.START);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.drawer_user).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping the header shows a list chooser; its first item, position 0, opens the profile.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        // Checking both the type and the resumed state ensures the profile's views exist before
        // any findViewById.
        Host.idleUntil(() -> Host.fragment(activity, "UserProfileFragment") instanceof UserProfileFragment
                && Host.fragment(activity, "UserProfileFragment").isResumed(), 5000);
    }

    private static String text(StartMenuActivity activity, int id) {
        // EditText extends TextView, so this reads editable fields as well as labels.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

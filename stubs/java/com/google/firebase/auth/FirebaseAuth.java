/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. A sign-in service kept on this device (AuthStore, in the app's SharedPreferences):
 * accounts by e-mail with password, a uid made at creation, display name, phone and e-mail-verified; sign-in checks
 * the password; the signed-in account is kept across restarts. What the real service would mail or text
 * (verification mail, password-reset link with its code, SMS code) is written to android.util.Log with tag
 * "FirebaseAuth" so that a user can follow it. The verification mail's link, followed (the dynamic-links stand-in
 * hands its code to applyActionCode), marks the address it was sent to verified, once.
 * Mistakes fail the tasks with the exceptions and error codes the real service uses (ERROR_WRONG_PASSWORD,
 * ERROR_USER_NOT_FOUND, ERROR_EMAIL_ALREADY_IN_USE, ERROR_INVALID_VERIFICATION_CODE, ...).
 * Tasks are real play-services Tasks, completed at once; their listeners run on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import standin.firebase.FirebaseContext;

/**
 * Keeps one shared instance whose operations go through call, which holds AuthStore.LOCK around
 * each read and write of the stored accounts, reset codes, verification codes and pending phone
 * verifications, and wraps the outcome in a Task that is already complete. currentUser caches the
 * FirebaseUser for the stored current uid, and signIn, signOut, forget and getCurrentUser keep the
 * two in step. Codes made by the mail and SMS steps are JSON objects keyed by code or verification
 * id, and they are removed once used.
 */
public class FirebaseAuth {
    static final String TAG = "FirebaseAuth";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern PHONE = Pattern.compile("^\\+[1-9][0-9]{6,14}$");
    private static final long RESET_CODE_LIFETIME_MS = TimeUnit.HOURS.toMillis(1);
    private static final long SMS_CODE_LIFETIME_MS = TimeUnit.MINUTES.toMillis(15);
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;
    private volatile String languageCode;

    interface Action<T> {
        T run() throws FirebaseAuthException;
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            FirebaseContext.get(); // fails like the real one when Firebase was not initialized
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Runs an operation of the service under its lock: a successful task with its result, or a failed one. */
    static <T> Task<T> call(Action<T> action) {
        try {
            T result;
            synchronized (AuthStore.LOCK) {
                result = action.run();
            }
            return Tasks.forResult(result);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        } catch (RuntimeException e) {
            Log.e(TAG, "internal error", e);
            return Tasks.forException(new FirebaseAuthException("ERROR_INTERNAL_ERROR", String.valueOf(e)));
        }
    }

    public FirebaseUser getCurrentUser() {
        synchronized (AuthStore.LOCK) {
            AuthStore.Account account = AuthStore.byUid(AuthStore.currentUid());
            if (account == null) {
                if (AuthStore.currentUid() != null) {
                    AuthStore.setCurrentUid(null);
                }
                currentUser = null;
                return null;
            }
            if (currentUser == null || !currentUser.getUid().equals(account.uid)) {
                currentUser = new FirebaseUser(this, account);
            }
            return currentUser;
        }
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** Messages "sent" from now on are in the device's language (noted in the log). */
    public void useAppLanguage() {
        languageCode = Locale.getDefault().getLanguage();
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void signOut() {
        synchronized (AuthStore.LOCK) {
            AuthStore.setCurrentUid(null);
            currentUser = null;
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return call(() -> signIn(checkPassword(email, password)));
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return call(() -> {
            String e = checkEmailFormat(email);
            checkNewPassword(password);
            if (AuthStore.byEmail(e) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            AuthStore.Account a = new AuthStore.Account();
            a.uid = newUid();
            a.email = e;
            a.setPassword(password);
            AuthStore.save(a);
            return signIn(a);
        });
    }

    /** Signs in with an e-mail credential, or with a phone verification (making an account for a new number). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return call(() -> {
            if (credential instanceof EmailAuthCredential) {
                EmailAuthCredential c = (EmailAuthCredential) credential;
                return signIn(checkPassword(c.getEmail(), c.getPassword()));
            }
            if (credential instanceof PhoneAuthCredential) {
                String phone = consumePhoneVerification((PhoneAuthCredential) credential);
                AuthStore.Account a = AuthStore.byPhone(phone);
                if (a == null) {
                    a = new AuthStore.Account();
                    a.uid = newUid();
                    a.phone = phone;
                    AuthStore.save(a);
                }
                return signIn(a);
            }
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Unsupported credential.");
        });
    }

    public Task<Void> sendPasswordResetEmail(String email, ActionCodeSettings actionCodeSettings) {
        return call(() -> {
            String e = checkEmailFormat(email);
            AuthStore.Account a = AuthStore.byEmail(e);
            if (a == null) {
                throw userNotFound();
            }
            String code = FirebaseContext.randomId(48);
            JSONObject codes = AuthStore.object(AuthStore.RESET_CODES);
            try {
                codes.put(code, new JSONObject().put("uid", a.uid)
                        .put("expires", System.currentTimeMillis() + RESET_CODE_LIFETIME_MS));
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            AuthStore.putObject(AuthStore.RESET_CODES, codes);
            Log.i(TAG, "E-mail to " + a.email + language() + ": reset your password by following this link: "
                    + link(actionCodeSettings, code));
            return null;
        });
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        return call(() -> {
            JSONObject codes = AuthStore.object(AuthStore.RESET_CODES);
            JSONObject entry = code == null ? null : codes.optJSONObject(code);
            if (entry == null) {
                throw invalidActionCode();
            }
            if (entry.optLong("expires") < System.currentTimeMillis()) {
                codes.remove(code);
                AuthStore.putObject(AuthStore.RESET_CODES, codes);
                throw new FirebaseAuthInvalidCredentialsException("ERROR_EXPIRED_ACTION_CODE",
                        "The out of band code has expired.");
            }
            checkNewPassword(newPassword);
            AuthStore.Account a = AuthStore.byUid(entry.optString("uid"));
            if (a == null) {
                throw userNotFound();
            }
            a.setPassword(newPassword);
            AuthStore.save(a);
            codes.remove(code);
            AuthStore.putObject(AuthStore.RESET_CODES, codes);
            return null;
        });
    }

    /** Applies the code of a verification mail: the address it was sent to, if still the account's, is verified. */
    public Task<Void> applyActionCode(String code) {
        return call(() -> {
            JSONObject codes = AuthStore.object(AuthStore.VERIFY_CODES);
            JSONObject entry = code == null ? null : codes.optJSONObject(code);
            AuthStore.Account a = entry == null ? null : AuthStore.byUid(entry.optString("uid"));
            if (a == null || !entry.optString("email").equals(a.email)) {
                throw invalidActionCode();
            }
            codes.remove(code);
            AuthStore.putObject(AuthStore.VERIFY_CODES, codes);
            a.emailVerified = true;
            AuthStore.save(a);
            return null;
        });
    }

    void verifyPhoneNumber(PhoneAuthOptions options) {
        PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = options.callbacks;
        String phone = normalizePhone(options.phoneNumber);
        if (!PHONE.matcher(phone).matches()) {
            FirebaseAuthInvalidCredentialsException e = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect. "
                    + "Please enter the phone number in a format that can be parsed into E.164 format.");
            mainHandler.post(() -> callbacks.onVerificationFailed(e));
            return;
        }
        String verificationId = FirebaseContext.randomId(40);
        String code = String.format(Locale.ROOT, "%06d", FirebaseContext.randomInt(1_000_000));
        synchronized (AuthStore.LOCK) {
            JSONObject pending = AuthStore.object(AuthStore.PHONE_VERIFICATIONS);
            try {
                pending.put(verificationId, new JSONObject().put("phone", phone).put("code", code)
                        .put("expires", System.currentTimeMillis() + SMS_CODE_LIFETIME_MS));
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
            AuthStore.putObject(AuthStore.PHONE_VERIFICATIONS, pending);
        }
        Log.i(TAG, "SMS to " + phone + language() + ": " + code + " is your verification code.");
        PhoneAuthProvider.ForceResendingToken token = new PhoneAuthProvider.ForceResendingToken();
        // After a valid number only onCodeSent follows here. The real SDK may instead call
        // onVerificationCompleted through instant verification or SMS auto-retrieval, which this
        // stub never does, so the logged code typed back in is the only way through.
        mainHandler.post(() -> callbacks.onCodeSent(verificationId, token));
    }

    // ---- helpers shared with FirebaseUser (called under AuthStore.LOCK) ----

    private AuthResult signIn(AuthStore.Account account) {
        AuthStore.setCurrentUid(account.uid);
        FirebaseUser user = new FirebaseUser(this, account);
        currentUser = user;
        return () -> user;
    }

    /** Checks a phone credential against its pending verification and uses it up; returns the phone number. */
    static String consumePhoneVerification(PhoneAuthCredential credential) throws FirebaseAuthException {
        JSONObject pending = AuthStore.object(AuthStore.PHONE_VERIFICATIONS);
        JSONObject entry = pending.optJSONObject(credential.getVerificationId());
        if (entry == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                    "The verification ID used to create the phone auth credential is invalid.");
        }
        if (entry.optLong("expires") < System.currentTimeMillis()) {
            pending.remove(credential.getVerificationId());
            AuthStore.putObject(AuthStore.PHONE_VERIFICATIONS, pending);
            throw new FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED",
                    "The sms code has expired. Please re-send the verification code to try again.");
        }
        if (!entry.optString("code").equals(credential.getSmsCode() == null ? "" : credential.getSmsCode().trim())) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid. "
                            + "Please resend the verification code sms and be sure to use the verification code provided by the user.");
        }
        pending.remove(credential.getVerificationId());
        AuthStore.putObject(AuthStore.PHONE_VERIFICATIONS, pending);
        return entry.optString("phone");
    }

    static AuthStore.Account checkPassword(String email, String password) throws FirebaseAuthException {
        String e = checkEmailFormat(email);
        AuthStore.Account a = AuthStore.byEmail(e);
        if (a == null) {
            throw userNotFound();
        }
        if (!a.checkPassword(password)) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid or the user does not have a password.");
        }
        return a;
    }

    static String checkEmailFormat(String email) throws FirebaseAuthInvalidCredentialsException {
        String e = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        if (!EMAIL.matcher(e).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
        return e;
    }

    static void checkNewPassword(String password) throws FirebaseAuthInvalidCredentialsException {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    static FirebaseAuthInvalidUserException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    static FirebaseAuthInvalidCredentialsException invalidActionCode() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_ACTION_CODE",
                "The out of band code is invalid. This can happen if the code is malformed, expired, or has already been used.");
    }

    static String normalizePhone(String phone) {
        return phone == null ? "" : phone.replaceAll("[\\s\\-().]", "");
    }

    /** The link a mail carries: the continue URL with "code=<code>" appended. */
    static String link(ActionCodeSettings settings, String code) {
        // The real service's mails link to a Firebase-hosted action page that carries the code as
        // oobCode, but this link is the continue URL itself. With no settings or no URL it is just
        // "code=<code>", and a URL that already has a query gets "&" instead of "?".
        String url = settings != null && settings.getUrl() != null ? settings.getUrl() : "";
        if (url.isEmpty()) {
            return "code=" + code;
        }
        return url + (url.contains("?") ? "&" : "?") + "code=" + code;
    }

    String language() {
        return languageCode == null ? "" : " (language " + languageCode + ")";
    }

    private static String newUid() {
        return FirebaseContext.randomAlnum(28);
    }

    void forget(String uid) {
        if (uid.equals(AuthStore.currentUid())) {
            AuthStore.setCurrentUid(null);
        }
        if (currentUser != null && currentUser.getUid().equals(uid)) {
            currentUser = null;
        }
    }
}

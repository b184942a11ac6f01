/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. An account of the stand-in sign-in service (see FirebaseAuth). Like the real one,
 * the object holds a snapshot of the account: reload() refreshes it (e.g. e-mail-verified after the mail).
 */
package com.google.firebase.auth;

import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import standin.firebase.FirebaseContext;

/**
 * Each public operation runs through FirebaseAuth.call under the store lock and first looks the
 * account up by uid, so a deleted account fails with ERROR_USER_NOT_FOUND. Most operations that
 * change the account save it back and copy it into the snapshot fields with refresh.
 */
public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String uid;
    private volatile String email;
    private volatile String displayName;
    private volatile String phoneNumber;
    private volatile boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, AuthStore.Account account) {
        this.auth = auth;
        this.uid = account.uid;
        refresh(account);
    }

    private void refresh(AuthStore.Account a) {
        email = a.email;
        displayName = a.displayName;
        phoneNumber = a.phone;
        emailVerified = a.emailVerified;
    }

    private AuthStore.Account account() throws FirebaseAuthException {
        AuthStore.Account a = AuthStore.byUid(uid);
        if (a == null) {
            throw FirebaseAuth.userNotFound();
        }
        return a;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /**
     * The ID token: "standin." + base64url-no-padding(UTF-8 JSON {"uid","email","name","email_verified"}) +
     * ".unsigned", from the account as the service has it now.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored. The real SDK can return a cached token until it expires unless
        // this is true, whereas here every call builds a new token from the stored account.
        return FirebaseAuth.call(() -> {
            AuthStore.Account a = account();
            JSONObject claims = new JSONObject();
            try {
                claims.put("uid", a.uid);
                claims.put("email", a.email == null ? JSONObject.NULL : a.email);
                claims.put("name", a.displayName == null ? JSONObject.NULL : a.displayName);
                claims.put("email_verified", a.emailVerified);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            String body = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new GetTokenResult("standin." + body + ".unsigned");
        });
    }

    public Task<Void> reload() {
        return FirebaseAuth.call(() -> {
            refresh(account());
            return null;
        });
    }

    /** Checks the credential (e-mail and password, or a phone verification) against this account. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.call(() -> {
            AuthStore.Account mine = account();
            if (credential instanceof EmailAuthCredential) {
                EmailAuthCredential c = (EmailAuthCredential) credential;
                AuthStore.Account a = FirebaseAuth.checkPassword(c.getEmail(), c.getPassword());
                if (!a.uid.equals(mine.uid)) {
                    throw userMismatch();
                }
            } else if (credential instanceof PhoneAuthCredential) {
                String phone = FirebaseAuth.consumePhoneVerification((PhoneAuthCredential) credential);
                if (!phone.equals(mine.phone)) {
                    throw userMismatch();
                }
            } else {
                throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Unsupported credential.");
            }
            refresh(mine);
            return null;
        });
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.call(() -> {
            AuthStore.Account a = account();
            // Only the display name is applied. The real service also applies a photo URI set on
            // the request.
            if (request.isDisplayNameSet()) {
                a.displayName = request.getDisplayName();
            }
            AuthStore.save(a);
            refresh(a);
            return null;
        });
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.call(() -> {
            // The real service fails updatePassword, updateEmail and delete with
            // ERROR_REQUIRES_RECENT_LOGIN when the last sign-in is too old. This stub has no such
            // check, so they succeed at any time.
            AuthStore.Account a = account();
            FirebaseAuth.checkNewPassword(password);
            a.setPassword(password);
            AuthStore.save(a);
            return null;
        });
    }

    /** A new e-mail address is not verified yet. */
    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.call(() -> {
            AuthStore.Account a = account();
            String e = FirebaseAuth.checkEmailFormat(newEmail);
            AuthStore.Account other = AuthStore.byEmail(e);
            if (other != null && !other.uid.equals(uid)) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            if (!e.equals(a.email)) {
                a.email = e;
                a.emailVerified = false;
            }
            AuthStore.save(a);
            refresh(a);
            return null;
        });
    }

    public Task<Void> updatePhoneNumber(PhoneAuthCredential credential) {
        return FirebaseAuth.call(() -> {
            AuthStore.Account a = account();
            String phone = FirebaseAuth.consumePhoneVerification(credential);
            AuthStore.Account other = AuthStore.byPhone(phone);
            if (other != null && !other.uid.equals(uid)) {
                throw new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account.");
            }
            a.phone = phone;
            AuthStore.save(a);
            refresh(a);
            return null;
        });
    }

    /** Deletes the account; when it is the signed-in one, signs out. */
    public Task<Void> delete() {
        return FirebaseAuth.call(() -> {
            account();
            AuthStore.remove(uid);
            auth.forget(uid);
            return null;
        });
    }

    public Task<Void> sendEmailVerification() {
        return sendEmailVerification(null);
    }

    /**
     * "Mails" the verification link (the settings' URL with "code=..." appended) to the log, tag "FirebaseAuth";
     * following it verifies the address (FirebaseAuth.applyActionCode; reload() or a new sign-in shows it).
     */
    public Task<Void> sendEmailVerification(ActionCodeSettings actionCodeSettings) {
        return FirebaseAuth.call(() -> {
            AuthStore.Account a = account();
            if (a.email == null) {
                throw new FirebaseAuthException("ERROR_INVALID_RECIPIENT_EMAIL",
                        "The account has no e-mail address to send to.");
            }
            String code = FirebaseContext.randomId(48);
            JSONObject codes = AuthStore.object(AuthStore.VERIFY_CODES);
            try {
                codes.put(code, new JSONObject().put("uid", a.uid).put("email", a.email));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            AuthStore.putObject(AuthStore.VERIFY_CODES, codes);
            Log.i(FirebaseAuth.TAG, "E-mail to " + a.email + auth.language()
                    + ": verify your e-mail address by following this link: "
                    + FirebaseAuth.link(actionCodeSettings, code));
            return null;
        });
    }

    private static FirebaseAuthInvalidUserException userMismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.");
    }
}

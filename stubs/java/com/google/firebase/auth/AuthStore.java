/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which cannot run here: no Google
 * services, no Firebase project. The stand-in service's data, kept in the app's SharedPreferences
 * ("firebase_standin"): the accounts (by uid, looked up by e-mail or phone; passwords as salted SHA-256), the
 * signed-in uid, the pending password-reset codes and phone verifications.
 */
package com.google.firebase.auth;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.firebase.FirebaseContext;

final class AuthStore {
    static final Object LOCK = new Object();
    private static final String ACCOUNTS = "auth.accounts";
    private static final String CURRENT = "auth.current_uid";
    static final String RESET_CODES = "auth.reset_codes";
    static final String PHONE_VERIFICATIONS = "auth.phone_verifications";
    static final String VERIFY_CODES = "auth.verify_codes";

    private AuthStore() {
    }

    static final class Account {
        String uid;
        String email;
        String passwordHash;
        String displayName;
        String phone;
        boolean emailVerified;

        void setPassword(String password) {
            passwordHash = password == null ? null : hash(uid, password);
        }

        boolean checkPassword(String password) {
            return passwordHash != null && password != null && passwordHash.equals(hash(uid, password));
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("email", email == null ? JSONObject.NULL : email);
            o.put("password", passwordHash == null ? JSONObject.NULL : passwordHash);
            o.put("name", displayName == null ? JSONObject.NULL : displayName);
            o.put("phone", phone == null ? JSONObject.NULL : phone);
            o.put("email_verified", emailVerified);
            return o;
        }

        static Account fromJson(String uid, JSONObject o) {
            Account a = new Account();
            a.uid = uid;
            a.email = opt(o, "email");
            a.passwordHash = opt(o, "password");
            a.displayName = opt(o, "name");
            a.phone = opt(o, "phone");
            a.emailVerified = o.optBoolean("email_verified", false);
            return a;
        }
    }

    static String opt(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key, null);
    }

    private static SharedPreferences prefs() {
        return FirebaseContext.prefs();
    }

    static JSONObject object(String key) {
        try {
            return new JSONObject(prefs().getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static void putObject(String key, JSONObject value) {
        prefs().edit().putString(key, value.toString()).apply();
    }

    static Map<String, Account> accounts() {
        JSONObject all = object(ACCOUNTS);
        Map<String, Account> map = new LinkedHashMap<>();
        for (Iterator<String> it = all.keys(); it.hasNext(); ) {
            String uid = it.next();
            JSONObject o = all.optJSONObject(uid);
            if (o != null) {
                map.put(uid, Account.fromJson(uid, o));
            }
        }
        return map;
    }

    static Account byUid(String uid) {
        return uid == null ? null : accounts().get(uid);
    }

    static Account byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Account a : accounts().values()) {
            if (a.email != null && a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    static Account byPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (Account a : accounts().values()) {
            if (phone.equals(a.phone)) {
                return a;
            }
        }
        return null;
    }

    static void save(Account account) {
        JSONObject all = object(ACCOUNTS);
        try {
            all.put(account.uid, account.toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        putObject(ACCOUNTS, all);
    }

    static void remove(String uid) {
        JSONObject all = object(ACCOUNTS);
        all.remove(uid);
        putObject(ACCOUNTS, all);
    }

    static String currentUid() {
        return prefs().getString(CURRENT, null);
    }

    static void setCurrentUid(String uid) {
        if (uid == null) {
            prefs().edit().remove(CURRENT).apply();
        } else {
            prefs().edit().putString(CURRENT, uid).apply();
        }
    }

    /**
     * Salted SHA-256 with the uid as salt; the Firebase service itself hashes passwords with a
     * modified scrypt.
     */
    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), which cannot run here: no Google
 * services, no Firebase project, no server to fetch from. The values are the app's in-app defaults:
 * setDefaultsAsync(R.xml.remote_config_defaults) parses the resource
 * (<defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>) through context.getResources().getXml;
 * setDefaultsAsync(Map) sets them from a map; getString/getBoolean/getLong read them, with the real service's
 * fallbacks ("", false, 0) for unknown keys.
 * fetchAndActivate() has nothing to fetch and reports that no new values were activated.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import standin.firebase.FirebaseContext;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            FirebaseContext.get();
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Reads the defaults from an XML resource; the task fails when the resource cannot be parsed. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = FirebaseContext.get().getResources().getXml(resourceId)) {
            Map<String, String> read = new java.util.HashMap<>();
            String tag = null;
            String key = null;
            String value = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (ev == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
            }
            defaults.clear();
            defaults.putAll(read);
            return Tasks.forResult(null);
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "Cannot read defaults from resource " + resourceId, e);
            return Tasks.forException(e);
        }
    }

    /** Sets the in-app defaults from a map (as the real API: they replace the ones set before). */
    public Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        Map<String, String> read = new java.util.HashMap<>();
        for (Map.Entry<String, Object> e : defaultsMap.entrySet()) {
            read.put(e.getKey(), String.valueOf(e.getValue()));
        }
        defaults.clear();
        defaults.putAll(read);
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public String getString(String key) {
        String v = defaults.get(key);
        return v == null ? DEFAULT_VALUE_FOR_STRING : v;
    }

    public boolean getBoolean(String key) {
        String v = defaults.get(key);
        if (v != null) {
            if (TRUE.matcher(v.trim()).matches()) {
                return true;
            }
            if (!FALSE.matcher(v.trim()).matches()) {
                Log.w("FirebaseRemoteConfig", String.format(Locale.ROOT,
                        "Value '%s' of key '%s' is not a boolean", v, key));
            }
        }
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String v = defaults.get(key);
        if (v != null) {
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                Log.w("FirebaseRemoteConfig", "Value '" + v + "' of key '" + key + "' is not a long");
            }
        }
        return DEFAULT_VALUE_FOR_LONG;
    }
}

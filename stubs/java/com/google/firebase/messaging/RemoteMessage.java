/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which cannot run here: no Google
 * services, no Firebase project. A message with its data payload; a host builds one with
 * new RemoteMessage.Builder(to).setData(map).build() (or new RemoteMessage(bundle)) to deliver it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final String to;
    private final Map<String, String> data;

    /** A message from the extras of a MESSAGING_EVENT intent: every String extra is a data entry. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> d = new LinkedHashMap<>();
        String to = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object v = bundle.get(key);
                if ("google.to".equals(key)) {
                    to = v == null ? null : v.toString();
                } else if (v instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    d.put(key, (String) v);
                }
            }
        }
        this.to = to;
        this.data = Collections.unmodifiableMap(d);
    }

    private RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public Builder clearData() {
            data.clear();
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, data);
        }
    }
}

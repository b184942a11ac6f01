/*
 * Stand-in for the Nova cloud (auth endpoint + socket.io server that commands the alarm panels), which cannot be had
 * here: small JSON helpers. netty-socketio hands event data over as Map/List (Jackson); replies are built as
 * LinkedHashMap/ArrayList and serialized by Jackson.
 */
package standin.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class J {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private J() {
    }

    /** {@code obj("a", 1, "b", "x")} → ordered map. */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static List<Object> arr(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    static List<Object> arr(Collection<?> values) {
        return new ArrayList<>(values);
    }

    static Integer toInt(Object o) {
        if (o instanceof Number n) {
            return n.intValue();
        }
        if (o instanceof Boolean b) {
            return b ? 1 : 0;
        }
        if (o instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static int i(Map<?, ?> m, String key, int def) {
        Integer v = m == null ? null : toInt(m.get(key));
        return v == null ? def : v;
    }

    static boolean has(Map<?, ?> m, String key) {
        return m != null && m.containsKey(key) && m.get(key) != null;
    }

    static String s(Map<?, ?> m, String key, String def) {
        Object v = m == null ? null : m.get(key);
        return v == null ? def : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> m(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<?, ?> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v instanceof List ? (List<Object>) v : new ArrayList<>();
    }

    static int at(List<?> l, int index, int def) {
        if (l == null || index >= l.size()) {
            return def;
        }
        Integer v = toInt(l.get(index));
        return v == null ? def : v;
    }

    static List<Integer> ints(Object o) {
        List<Integer> out = new ArrayList<>();
        if (o instanceof Collection<?> c) {
            for (Object x : c) {
                Integer v = toInt(x);
                if (v != null) {
                    out.add(v);
                }
            }
        }
        return out;
    }

    static String str(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (Exception e) {
            return String.valueOf(o);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parse(String json) {
        try {
            Object o = MAPPER.readValue(json, Object.class);
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String b64url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    static String unb64url(String text) {
        return new String(Base64.getUrlDecoder().decode(text), StandardCharsets.UTF_8);
    }
}

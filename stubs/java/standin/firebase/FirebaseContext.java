/*
 * Part of the Firebase stand-ins (com.google.firebase.*), which cannot run here: no Google services, no Firebase
 * project. The real Firebase gets the application context through its FirebaseInitProvider; this holder keeps it
 * for the stand-ins, which persist their state in SharedPreferences and files of that context.
 */
package standin.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class FirebaseContext {
    /** SharedPreferences file of the Firebase stand-ins. */
    public static final String PREFS = "firebase_standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile Context appContext;

    private FirebaseContext() {
    }

    /** Called by FirebaseInitProvider.onCreate. */
    public static void set(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context get() {
        Context c = appContext;
        if (c == null) {
            // The provider did not run (e.g. providers not installed): ask the running application, as Android has it.
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    set((Context) app);
                    c = appContext;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // fall through
            }
        }
        if (c == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process: "
                    + "com.google.firebase.provider.FirebaseInitProvider has not run");
        }
        return c;
    }

    public static SharedPreferences prefs() {
        return get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Random URL-safe text of the given length (letters, digits, '-' and '_'). */
    public static String randomId(int length) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    /** Random text of letters and digits only. */
    public static String randomAlnum(int length) {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    public static int randomInt(int bound) {
        return RANDOM.nextInt(bound);
    }
}

/*
 * Maps the SIM card's country to a phone code by looking up the country in a string-array
 * resource, and falls back to "+380".
 */
package ua.zalvovik.control_core.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import ua.zalvovik.control_core.R;

public final class PhoneUtil {

    private PhoneUtil() {
    }

    /**
     * Returns the phone code of the SIM card's country, "+380" by default.
     */
    public static String getCountryPhoneCode(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return "+380";
        }
        // Upper-cased so that it can be compared with the ISO field of each entry.
        String iso = manager.getSimCountryIso().toUpperCase();
        String[] codesArray = context.getResources().getStringArray(R.array.CountryCodes);
        String defaultCode = "+380";
        for (String codeWithCountryName: codesArray) {
            // The first comma field is the code that gets returned, and the second field is
            // compared with the SIM ISO.
            String[] splitted = codeWithCountryName.split(",");
            if (splitted[1].trim().equals(iso.trim())) {
                defaultCode = splitted[0];
                // The first matching entry wins, and if no entry matches, the default is kept.
                break;
            }
        }
        return defaultCode;
    }
}

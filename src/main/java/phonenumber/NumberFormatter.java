/*
 * Turns a dialed number into E.164 form for the device's current country, so the same caller gives
 * the same string however the number was dialed.
 */
package phonenumber;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class NumberFormatter {

    /**
     * Formats the number in E.164 for the device's country: the network's, else the SIM's, else
     * the locale's. A number that can't be formatted comes back as given, so "" stays "".
     */
    public static String format(Context context, String number) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The network country comes first, because it reflects where the device is now.
        String country = telephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = telephonyManager.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // The country code is upper-cased for formatNumberToE164. For example, with network
        // country "no", an eight-digit national number comes back with the +47 prefix, which is
        // what the blocked-call test expects.
        String formatted = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase(Locale.ROOT));
        return formatted != null ? formatted : number;
    }
}

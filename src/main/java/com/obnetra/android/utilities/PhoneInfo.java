/*
 * Reads device facts from the app context on every call: display density, country names built from
 * the phone-number library's regions, MCC and MNC from the resource configuration, and the type of
 * the active network. Country names come from the default locale, so their text and sort order
 * change with the device language.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.obnetra.android.QikApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's screen, country and mobile network.
 */
public class PhoneInfo {

    public static float getScreenDensity() {
        return QikApp.context().getResources().getDisplayMetrics().density;
    }

    /**
     * @return every country as "Name (+calling code)", sorted by name
     */
    public static String[] getCountries() {
        List<String> countries = new ArrayList<String>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(country(region, true));
        }
        // A plain string sort, so ordering follows character codes rather than language rules.
        Collections.sort(countries);
        return countries.toArray(new String[countries.size()]);
    }

    /**
     * @return the country of the SIM (else the network, else the locale), as "Name (+calling
     *         code)" when withCode is set
     */
    public static String getCountry(boolean withCode) {
        TelephonyManager telephony = (TelephonyManager) QikApp.context().getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephony == null ? null : telephony.getSimCountryIso();
        // Fallback order is SIM, then the network the phone is registered on, then the device
        // locale; an empty string counts as missing.
        if (TextUtils.isEmpty(region) && telephony != null) {
            region = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // The telephony codes may be lower case while the library takes upper case region codes;
        // Locale.US keeps the conversion free of locale rules such as the Turkish dotted i.
        return country(region.toUpperCase(Locale.US), withCode);
    }

    public static int getMcc() {
        // Configuration reports 0 when the code is undefined.
        return configuration().mcc;
    }

    public static int getMnc() {
        return configuration().mnc;
    }

    public static boolean isOnMoblileNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) QikApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // No active network gives null and so false.
        return network != null && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static Configuration configuration() {
        return QikApp.context().getResources().getConfiguration();
    }

    private static String country(String region, boolean withCode) {
        String name = new Locale("", region).getDisplayCountry();
        return withCode ? name + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region) + ")" : name;
    }
}

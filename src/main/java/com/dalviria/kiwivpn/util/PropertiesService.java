/*
 * Reads the connection settings from the app's default shared preferences. Every getter looks the
 * value up again through MyApplication.getInstance(), so a change the settings screen writes is
 * seen on the next call, and the application instance must exist first.
 */
package com.dalviria.kiwivpn.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalviria.kiwivpn.MyApplication;

/**
 * The connection settings, read from the app's default preferences.
 */
public class PropertiesService {
    /**
     * Keys shared with the preference screen; the tests write AUTOMATIC_SWITCHING_SECONDS
     * directly.
     */
    public static final String CONNECT_ON_START = "connectOnStart";
    public static final String COUNTRY_PRIORITY = "countryPriority";
    public static final String SELECTED_COUNTRY = "selectedCountry";
    public static final String AUTOMATIC_SWITCHING = "automaticSwitching";
    public static final String AUTOMATIC_SWITCHING_SECONDS = "automaticSwitchingSeconds";

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    public static boolean getConnectOnStart() {
        return prefs().getBoolean(CONNECT_ON_START, false);
    }

    public static boolean getCountryPriority() {
        return prefs().getBoolean(COUNTRY_PRIORITY, false);
    }

    public static String getSelectedCountry() {
        // Null when no country has been chosen.
        return prefs().getString(SELECTED_COUNTRY, null);
    }

    public static boolean getAutomaticSwitching() {
        // Switching is on unless the user turned it off.
        return prefs().getBoolean(AUTOMATIC_SWITCHING, true);
    }

    public static int getAutomaticSwitchingSeconds() {
        // 40 seconds by default; ConnectionTest sets 2 or 8 to keep waits short.
        return prefs().getInt(AUTOMATIC_SWITCHING_SECONDS, 40);
    }
}

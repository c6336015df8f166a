// Stand-in for the PowerPreference library, which is not served here: the default preference file on SharedPreferences.
package com.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PowerPreference {
    private static Context context;

    public static void init(Context context) {
        PowerPreference.context = context.getApplicationContext();
    }

    public static Preference getDefaultFile() {
        return new Preference(context.getSharedPreferences(context.getPackageName() + "_power_preference", Context.MODE_PRIVATE));
    }

    public static class Preference {
        private final SharedPreferences preferences;

        Preference(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public int getInt(String key, int defaultValue) {
            return preferences.getInt(key, defaultValue);
        }

        public void setInt(String key, int value) {
            preferences.edit().putInt(key, value).apply();
        }
    }
}

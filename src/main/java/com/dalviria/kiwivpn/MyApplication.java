/*
 * Application subclass that stores itself in a static field on creation and then initializes
 * PowerPreference, Google Mobile Ads and Appnext, so other code can reach the instance and its
 * strings statically.
 */
package com.dalviria.kiwivpn;

import android.app.Application;
import android.content.Context;

import com.appnext.base.Appnext;
import com.google.android.gms.ads.MobileAds;
import com.preference.PowerPreference;

public class MyApplication extends Application {
    private static MyApplication instance;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PowerPreference.init(this);
        MobileAds.initialize(this);
        Appnext.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext( base);
    }

    public static String getResourceString(int id) {
        // Throws NullPointerException if called before onCreate has assigned instance.
        return instance.getString(id);
    }


    public static MyApplication getInstance() {
        return instance;
    }
}

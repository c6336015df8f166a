/*
 * Holds the ad setup sent by the backend and the connected server's details, all as static fields
 * that every screen reads and writes. saveData stores the raw response in the "ad_data"
 * preferences, and getData later parses it into the five ad unit ids. showAdMobBanner and
 * showAdMobNative then read those ids, so getData must run first or no ad view is added. The
 * connection fields are plain statics with no locking, and tests reset them after each case.
 */
package com.dalviria.kiwivpn;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;

import com.dalviria.kiwivpn.model.MYServer;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad configuration the backend sends (saveData/getData), the shared interstitial rotation
 * counter's key, and the details of the connected server that the screens show.
 */
public class ADHelper {
    /**
     * Key of the interstitial rotation counter; the tests read it from PowerPreference's default
     * file and expect it to wrap modulo 3.
     */
    public static final String PREF_AD_COUNTER = "ad_counter";
    private static final String PREFS = "ad_data";
    private static final String KEY_RESPONSE = "response";

    /**
     * Ad unit ids; each stays null until getData finds its key, and the value "NA" switches that
     * ad off in showAdMob.
     */
    public static String AMBanner, AMNative, AMInterstitial, FBInterstitial, ANInterstitial;

    /**
     * The server in use, or null while not connected; the screens read it to decide what to show.
     */
    public static MYServer connectedServer;
    public static boolean isConnected;
    /**
     * Display strings for the connected server, already formatted, for example serverPing as ": 12
     * ms".
     */
    public static String serverIP, serverCity, serverSessions, textHostName, serverPing, serverSpeed;
    public static int quality;

    /** Stores the backend's raw "success" response. */
    public static void saveData(Context context, String response) {
        // Overwrites any earlier response; apply() writes to disk in the background, so getData in
        // the same process still sees the new value at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_RESPONSE, response).apply();
    }

    /** Reads the stored response back into the ad unit ids; with nothing stored they stay null. */
    public static void getData(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String response = preferences.getString(KEY_RESPONSE, null);
        // Nothing saved yet: the ids keep whatever they held, which is null on a fresh start.
        if (response == null) {
            return;
        }
        try {
            // A malformed response throws here, before any field is assigned, so the earlier ids
            // are all kept.
            JSONObject obj = new JSONObject(response);
            // optString with a null fallback leaves a missing key as null, which showAdMob skips.
            AMBanner = obj.optString("am_banner", null);
            AMNative = obj.optString("am_native", null);
            AMInterstitial = obj.optString("am_interstitial", null);
            FBInterstitial = obj.optString("fb_interstitial", null);
            ANInterstitial = obj.optString("an_interstitial", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null with no network at all, which counts as unavailable.
        return info != null && info.isConnected();
    }

    public static void showAdMobBanner(Context context, LinearLayout container) {
        showAdMob(context, container, AMBanner, AdSize.BANNER);
    }

    public static void showAdMobNative(Context context, LinearLayout container) {
        showAdMob(context, container, AMNative, AdSize.MEDIUM_RECTANGLE);
    }

    private static void showAdMob(Context context, LinearLayout container, String unitId, AdSize size) {
        // No unit id yet, or the "NA" marker: nothing is added to the container.
        if (unitId == null || unitId.equals("NA")) {
            return;
        }
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(unitId);
        // Each call adds a new AdView, so calling twice on one container shows two ads.
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }
}

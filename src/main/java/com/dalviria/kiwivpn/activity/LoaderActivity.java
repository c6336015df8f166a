/*
 * Splash screen that downloads the VPN Gate server list as CSV into the cache directory, loads its
 * rows into the local database and then leaves for the next screen. The download and parse
 * callbacks never touch views directly. They post messages whose arg1 code the handler built in
 * onCreate turns into progress-bar updates and, at the end, a delayed navigation step.
 * Interstitials from several networks are loaded in onCreate, and a counter kept in preferences
 * picks which one is shown on the way out. Every show method ends in intentAfterInterstitial,
 * whether an ad is shown, missing or throws. The lifecycle methods toggle canLoadInterstitial,
 * which gates showing.
 */
package com.dalviria.kiwivpn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.appnext.ads.interstitial.Interstitial;
import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.callbacks.OnAdClosed;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.PropertiesService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.preference.PowerPreference;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class LoaderActivity extends Activity {
    /**
     * Static, but replaced with a new helper on every onCreate; the download, parse and
     * server-picking code all go through whichever instance was set last.
     */
    static DBHelper dbHelper;
    NumberProgressBar numberProgressBar;
    private Handler updateHandler;
    /**
     * Last download percentage from onProgress; it is only copied into the progress message.
     */
    private int percentDownload = 0;
    /**
     * Set true in onStart and false in onPause, onStop and onDestroy. onResume is not overridden,
     * so after a pause without a stop it stays false until the next onStart.
     */
    private boolean canLoadInterstitial = true;
    /**
     * Only assigned by showProgressDialog; every lifecycle callback and intentAfterInterstitial
     * dismiss it if it is showing.
     */
    private Dialog progressDialog;
    private Interstitial appNextInterstitial;
    private InterstitialAd adMobInterstitial;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    /**
     * Set only by loadAppLovinInterstitial, which must run before showAppLovinInterstitial reads
     * it.
     */
    AppLovinInterstitialAdDialog appLovinInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_loader);

        LinearLayout nativeAdLayout = findViewById(R.id.adView);
        // Reserves one eleventh of the screen height for the native ad, e.g. 2200 px tall gives a
        // 200 px minimum.
        int height = getResources().getDisplayMetrics().heightPixels / 11;
        nativeAdLayout.setMinimumHeight(height);
        nativeAdLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ADHelper.showAdMobNative(this, nativeAdLayout);

        numberProgressBar = findViewById(R.id.numberProgressBar);
        // Download messages carry a percentage, but parse messages carry a raw line count, so arg2
        // can go past this maximum during parsing.
        numberProgressBar.setMax(100);

        dbHelper = new DBHelper(LoaderActivity.this);
        // arg1: 0 = finished/error, 1 = download progress, 2 = parse progress,
        // 3 = parsing done, 4 = continue to the next screen
        updateHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.arg1) {
                    // An error fills the bar and shows the error text in arg2. No navigation
                    // message follows, so the screen stays here.
                    case 0:
                        numberProgressBar.setProgress(100);
                        // arg2 holds a string resource ID, so the resource-ID overload of makeText
                        // is used.
                        Toast.makeText(LoaderActivity.this, message.arg2, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        numberProgressBar.setProgress(message.arg2);
                        break;
                    case 2:
                        numberProgressBar.setProgress(message.arg2);
                        break;
                    case 3:
                        numberProgressBar.setProgress(100);
                        Message message1 = new Message();
                        message1.arg1 = 4;
                        // The half-second delay lets the full bar stay visible before the next
                        // screen opens.
                        updateHandler.sendMessageDelayed(message1, 500);
                        break;

                    case 4:
                        // Without connect-on-start the rotation always ends at StartVpnActivity.
                        if(!PropertiesService.getConnectOnStart()) {
                            Intent intent = new Intent(LoaderActivity.this, StartVpnActivity.class);
                            // Rotation example: stored 0 becomes 1 and shows AdMob, stored 1
                            // becomes 2 and shows Facebook, stored 2 becomes 3, shows AppNext and
                            // is saved back as 0, so the next launch starts over with AdMob.
                            int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
                            counter++;
                            if (counter == 1) {
                                showAdMobInterstitial(intent);
                            } else if (counter == 2) {
                                showFacebookInterstitial(intent);
                            } else if (counter >= 3) {
                                counter = 0;
                                showAppNextInterstitial(intent);
                            }
                            // Saved after the show call starts, so the next pass through this
                            // screen moves on to the next network.
                            PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);
                        } else {
                            // With connect-on-start, a server from the local table goes straight
                            // to QuickConnectionActivity. If none matches, the flow falls back to the
                            // normal screen with an ad.
                            MYServer randomServer = getRandomServer();
                            if (randomServer == null) {
                                Intent intent = new Intent(LoaderActivity.this, StartVpnActivity.class);
                                int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
                                counter++;
                                if (counter == 1) {
                                    showAdMobInterstitial(intent);
                                } else if (counter == 2) {
                                    showFacebookInterstitial(intent);
                                } else if (counter >= 3) {
                                    counter = 0;
                                    showAppNextInterstitial(intent);
                                }
                                PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);
                            } else {
                                // Both flags are true here; QuickConnectionActivity receives them
                                // as the fastConnection and autoConnection extras.
                                newConnecting(randomServer, true, true);
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // A null ID or the value "NA" skips a network. Its field then stays null, so its show
        // method throws inside its try block, and the catch goes straight to the next screen.
        if (ADHelper.AMInterstitial != null && !ADHelper.AMInterstitial.equals("NA")) {
            loadAdMobInterstitial();
        }
        if (ADHelper.FBInterstitial != null && !ADHelper.FBInterstitial.equals("NA")) {
            loadFacebookInterstitial();
        }
        if (ADHelper.ANInterstitial != null && !ADHelper.ANInterstitial.equals("NA")) {
            loadAppNextInterstitial();
        }

        // Once per screen: coming back to it does not download the list or move on again.
        downloadCSVFile("https://www.vpngate.net/api/iphone/", "vpngate.csv");
    }

    /**
     * Does nothing for a null server; otherwise it passes the server under its class's canonical
     * name together with the two flags.
     */
    public void newConnecting(MYServer server, boolean fastConnection, boolean autoConnection) {
        if (server != null) {
            Intent loadingInt = new Intent(LoaderActivity.this, QuickConnectionActivity.class);
            loadingInt.putExtra(MYServer.class.getCanonicalName(), server);
            loadingInt.putExtra("fastConnection", fastConnection);
            loadingInt.putExtra("autoConnection", autoConnection);
            startActivity(loadingInt);
        }
    }

    /**
     * With country priority on, the pick is limited to the selected country; otherwise null is
     * passed in place of a country.
     */
    public MYServer getRandomServer() {
        if (PropertiesService.getCountryPriority()) {
            return dbHelper.getGoodRandomServer(PropertiesService.getSelectedCountry());
        } else {
            return dbHelper.getGoodRandomServer(null);
        }
    }

    /**
     * Saves the response as filename under the cache directory with 60-second connect, read and
     * write timeouts. On success it hands the same name to parseCSVFile; on failure it posts an
     * error message.
     */
    private void downloadCSVFile(String url, String filename) {
        AndroidNetworking.download(url, getCacheDir().getPath(), filename)
                .setTag("downloadCSV")
                .setPriority(Priority.MEDIUM)
                .setOkHttpClient(new OkHttpClient().newBuilder()
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .build())
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // When the server sends no length, 1,200,000 bytes is assumed: 600,000
                        // bytes received gives 50, and a larger file such as 1,800,000 bytes gives
                        // 150.
                        if (totalBytes <= 0) {
                            totalBytes = 1200000;
                        }
                        // Multiplying as long before dividing keeps the percentage from
                        // overflowing or rounding to zero too early.
                        percentDownload = (int) ((100 * bytesDownloaded) / totalBytes);
                        Message message = new Message();
                        message.arg1 = 1;
                        message.arg2 = percentDownload;
                        updateHandler.sendMessage(message);
                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // The name must match the one given to downloadCSVFile in onCreate, since
                        // parsing reopens the file by that name in the cache directory.
                        parseCSVFile("vpngate.csv");
                    }

                    @Override
                    public void onError(ANError anError) {
                        Message message = new Message();
                        message.arg1 = 0;
                        // Error code 0 with a string resource; the handler shows it and the screen
                        // stays put.
                        message.arg2 = R.string.network_error;
                        updateHandler.sendMessage(message);
                    }
                });
    }

    /**
     * Reads the cached file line by line into the database and reports each line to the handler,
     * then posts code 3 after 200 ms. An open failure posts an error and leaves the reader null,
     * so nothing is read or cleared.
     */
    private void parseCSVFile(String filename) {
        String line = "";
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(getCacheDir().getPath() + "/" + filename));
        } catch (IOException e) {
            e.printStackTrace();
            Message message = new Message();
            message.arg1 = 0;
            message.arg2 = R.string.csv_file_error;
            updateHandler.sendMessage(message);
        }
        if (bufferedReader != null) {
            try {
                // The table is emptied before any row is read, so a failure partway leaves only
                // the rows stored up to that point.
                dbHelper.clearTable();
                int lineIndex = 0;
                while ((line = bufferedReader.readLine()) != null) {
                    // the first two lines are headers
                    if (lineIndex >= 2)
                        dbHelper.putLine(line, 0);
                    // Counts the header lines too, so the progress value is the number of lines
                    // read, not rows stored.
                    lineIndex++;
                    Message message = new Message();
                    message.arg1 = 2;
                    message.arg2 = lineIndex;
                    updateHandler.sendMessage(message);
                }
                Message message = new Message();
                message.arg1 = 3;
                // Posted only after the loop reaches end of file without an exception; the handler
                // then fills the bar and schedules navigation.
                updateHandler.sendMessageDelayed(message, 200);
            } catch (Exception e) {
                e.printStackTrace();
                Message message = new Message();
                message.arg1 = 0;
                message.arg2 = R.string.csv_file_error_parsing;
                updateHandler.sendMessage(message);
            } finally {
                try {
                    // The reader is known to be non-null here because this block only runs inside
                    // the null check.
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also keeps a show call that arrives after the screen is gone from displaying an ad.
        canLoadInterstitial = false;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A late navigation message while paused skips the ad and goes straight to the next
        // screen.
        canLoadInterstitial = false;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Same gating as onPause, for the case where the screen is fully hidden.
        canLoadInterstitial = false;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables interstitials when the screen becomes visible again and clears any dialog
        // left from before.
        canLoadInterstitial = true;
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Non-cancelable dialog with a transparent window background, so only the custom layout shows;
     * lifecycle methods and intentAfterInterstitial dismiss it.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);

        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
    }

    /**
     * Creates a new AdMob object on every call, replacing the field, so the listener set in
     * showAdMobInterstitial is dropped when a reload happens.
     */
    private void loadAdMobInterstitial() {
        final AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial = new InterstitialAd(this);
        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdOpened() {
            }
        });
        adMobInterstitial.setAdUnitId(ADHelper.AMInterstitial);

        // Checks the unit ID a second time, because reloads from the show path bypass the check in
        // onCreate.
        if (!adMobInterstitial.getAdUnitId().equals("NA"))
            adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Shows only when an ad is loaded and the screen may show one. The listener is set after
     * show() and reloads, then navigates, when the ad closes. Otherwise it reloads for next time
     * and navigates at once.
     */
    private void showAdMobInterstitial(final Intent intent) {
        try {
            if (adMobInterstitial.isLoaded() && canLoadInterstitial) {
                adMobInterstitial.show();
                adMobInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadAdMobInterstitial();
                        intentAfterInterstitial(intent);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        intentAfterInterstitial(intent);
                        super.onAdFailedToLoad(loadAdError);
                    }
                });
            } else {
                loadAdMobInterstitial();
                intentAfterInterstitial(intent);
            }
        } catch (Exception e) {
            intentAfterInterstitial(intent);
            e.printStackTrace();
        }
    }

    /**
     * Creates a new Facebook object for the placement and starts loading unless the placement is
     * "NA".
     */
    private void loadFacebookInterstitial() {
        fbInterstitial = new com.facebook.ads.InterstitialAd(this, ADHelper.FBInterstitial);
        if (!fbInterstitial.getPlacementId().equals("NA")) {
            fbInterstitial.loadAd();
            fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });
        }
    }

    /**
     * Same pattern as the AdMob path: navigation waits for dismissal or an error when the ad is
     * shown, and happens at once, with a reload, when it is not.
     */
    private void showFacebookInterstitial(final Intent intent) {
        try {
            if (fbInterstitial.isAdLoaded() && canLoadInterstitial) {
                fbInterstitial.show();
                fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        loadFacebookInterstitial();
                        intentAfterInterstitial(intent);
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        intentAfterInterstitial(intent);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
            } else {
                loadFacebookInterstitial();
                intentAfterInterstitial(intent);
            }
        } catch (Exception e) {
            intentAfterInterstitial(intent);
            e.printStackTrace();
        }
    }

    /**
     * Creates a new AppNext object for the placement and starts loading unless it is "NA".
     */
    private void loadAppNextInterstitial() {
        appNextInterstitial = new Interstitial(this, ADHelper.ANInterstitial);
        if (!appNextInterstitial.getPlacementID().equals("NA")) {
            appNextInterstitial.loadAd();
            appNextInterstitial.setOnAdLoadedCallback(new OnAdLoaded() {
                @Override
                public void adLoaded(String s, AppnextAdCreativeType appnextAdCreativeType) {
                }
            });
        }
    }

    /**
     * Navigates on close, after a reload, or on error. Unlike the AdMob and Facebook paths, an ad
     * that is not ready is not reloaded here.
     */
    private void showAppNextInterstitial(final Intent intent) {
        try {
            if (appNextInterstitial.isAdLoaded() && canLoadInterstitial) {
                appNextInterstitial.showAd();
                appNextInterstitial.setOnAdClosedCallback(new OnAdClosed() {
                    @Override
                    public void onAdClosed() {
                        loadAppNextInterstitial();
                        intentAfterInterstitial(intent);
                    }
                });
                appNextInterstitial.setOnAdErrorCallback(new OnAdError() {
                    @Override
                    public void adError(String s) {
                        intentAfterInterstitial(intent);
                    }
                });
            } else {
                intentAfterInterstitial(intent);
            }
        } catch (Exception e) {
            intentAfterInterstitial(intent);
            e.printStackTrace();
        }
    }

    /**
     * Requests the next interstitial from the shared SDK instance and creates the dialog that
     * showAppLovinInterstitial later checks and shows.
     */
    private void loadAppLovinInterstitial() {
        AppLovinSdk.getInstance(this).getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {

            }

            @Override
            public void failedToReceiveAd(int i) {

            }
        });
        appLovinInterstitialAd = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(this), this);
    }

    /**
     * No try block, so the dialog must already exist. Navigation waits for the ad to be hidden or
     * to fail, and happens at once if no ad is ready.
     */
    private void showAppLovinInterstitial(final Intent intent) {
        if (appLovinInterstitialAd.isAdReadyToDisplay()) {
            appLovinInterstitialAd.show();
            appLovinInterstitialAd.setAdLoadListener(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd appLovinAd) {

                }

                @Override
                public void failedToReceiveAd(int i) {
                    intentAfterInterstitial(intent);
                }
            });
            appLovinInterstitialAd.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd appLovinAd) {
                }

                @Override
                public void adHidden(AppLovinAd appLovinAd) {
                    intentAfterInterstitial(intent);
                }
            });
        } else {
            intentAfterInterstitial(intent);
        }
    }

    /**
     * Single exit point for every ad path. It closes any progress dialog before opening the next
     * screen with request code 100.
     */
    private void intentAfterInterstitial(Intent intent) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        // The loader is not finished, so returning from the next screen comes back here.
        startActivityForResult(intent, 100);
    }

}

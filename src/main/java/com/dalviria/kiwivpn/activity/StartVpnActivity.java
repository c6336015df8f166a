/*
 * Home screen with server-list, quick-connection, share, rate and privacy entries, a native ad in
 * the bottom container and interstitials preloaded in onCreate for each network whose ADHelper
 * unit id is set and not "NA". The two navigation buttons share one persisted counter that rotates
 * AdMob, Facebook and AppNext across clicks. Each show method either displays a loaded ad and
 * navigates when it closes or fails, or navigates at once. Every route ends in
 * intentAfterInterstitial. The lifecycle hooks flip canLoadInterstitial, so ads are displayed only
 * while the screen is started and resumed.
 */
package com.dalviria.kiwivpn.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;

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
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.ads.MoreAppActivity;
import com.dalviria.kiwivpn.bounceview.BounceView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.preference.PowerPreference;

public class StartVpnActivity extends AppCompatActivity {
    /**
     * The order is the popup's position index: 0 share, 1 rate, 2 privacy. It must stay aligned
     * with the switch in openPopupMenu.
     */
    String[] arr = {"Share App", "Rate Us", "Privacy Policy"};
    ImageView popUpMenu;
    AppCompatButton btnServerList, btnQuickConnection;

    private com.facebook.ads.InterstitialAd fbInterstitial;
    private InterstitialAd adMobInterstitial;
    private Interstitial appNextInterstitial;
    AppLovinInterstitialAdDialog appLovinInterstitialAd;
    private Dialog progressDialog;
    /**
     * Read by the show methods and rewritten by the lifecycle hooks; when false, a click navigates
     * without displaying an ad.
     */
    private boolean canLoadInterstitial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_vpn);

        LinearLayout adContainer = findViewById(R.id.adView);
        // The minimum height is one eleventh of the screen height, with integer division: a 2200
        // px display gives 200 px.
        adContainer.setMinimumHeight((getResources().getDisplayMetrics().heightPixels) / 11);
        adContainer.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ADHelper.showAdMobNative(this, adContainer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // Only a toast is shown; the screen still builds and ad loads are still attempted.
        if (!ADHelper.isNetworkAvailable(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
        }

        popUpMenu = findViewById(R.id.popUpMenu);
        popUpMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopupMenu(popUpMenu);
            }
        });

        btnServerList = findViewById(R.id.btnServerList);
        BounceView.addAnimTo(btnServerList);
        btnServerList.setOnClickListener(v -> {
            Intent intent = new Intent(StartVpnActivity.this, ServerListActivity.class);
            // The stored value plus one picks the network. From a stored 0 the click gives 1 and
            // AdMob, stored 1 gives 2 and Facebook, stored 2 gives 3 and AppNext and saves 0
            // again, so the cycle repeats every three clicks.
            int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0) + 1;
            if (counter == 1) {
                showAdMobInterstitial(intent);
            } else if (counter == 2) {
                showFacebookInterstitial(intent);
            } else if (counter >= 3) {
                showAppNextInterstitial(intent);
                counter = 0;
            }
            // The new value is saved even when the show call has already navigated synchronously.
            PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);
        });

        btnQuickConnection = findViewById(R.id.btnQuickConnection);
        BounceView.addAnimTo(btnQuickConnection);
        btnQuickConnection.setOnClickListener(v -> {
            Intent intent = new Intent(StartVpnActivity.this, QuickConnectionActivity.class);
            // Uses the same key as the server-list button, so both buttons advance one shared
            // cycle: server list and then quick connection gives AdMob and then Facebook.
            int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0) + 1;
            if (counter == 1) {
                showAdMobInterstitial(intent);
            } else if (counter == 2) {
                showFacebookInterstitial(intent);
            } else if (counter >= 3) {
                showAppNextInterstitial(intent);
                counter = 0;
            }
            PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);
        });

        AppCompatImageView ivShare = findViewById(R.id.ivShare);
        BounceView.addAnimTo(ivShare);
        ivShare.setOnClickListener(v -> {
            String shareBody = "Have a look at this amazing app, " + getString(R.string.app_name) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        });

        AppCompatImageView ivRate = findViewById(R.id.ivRate);
        BounceView.addAnimTo(ivRate);
        ivRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing can open the store link, the exception is swallowed and the tap does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {

                }
            }
        });

        AppCompatImageView ivPrivacy = findViewById(R.id.ivPrivacy);
        BounceView.addAnimTo(ivPrivacy);
        ivPrivacy.setOnClickListener(v -> {
            Intent intent = new Intent(StartVpnActivity.this, PrivacyPolicyActivity.class);
            startActivity(intent);
        });

        // A null id means no ad data has been loaded; "NA" turns that network off, so its load
        // method is never called and its field stays null.
        if (ADHelper.AMInterstitial != null) {
            if (!ADHelper.AMInterstitial.equals("NA")) {
                loadAdMobInterstitial();
            }
        }

        if (ADHelper.FBInterstitial != null) {
            if (!ADHelper.FBInterstitial.equals("NA")) {
                loadFacebookInterstitial();
            }
        }

        if (ADHelper.ANInterstitial != null) {
            if (!ADHelper.ANInterstitial.equals("NA")) {
                loadAppNextInterstitial();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent in = new Intent(StartVpnActivity.this, MoreAppActivity.class);
        startActivity(in);
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so back leads to MoreAppActivity, not to an earlier screen.
        finishAffinity();
    }

    public void openPopupMenu(ImageView popUpMenu) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_popup, null);

        ListView listView = popupView.findViewById(R.id.listView1);
        ArrayAdapter<String> adapter = new ArrayAdapter(getApplicationContext(), R.layout.list_item_menu, R.id.textdata, arr);
        listView.setAdapter(adapter);

        // focusable true together with the non-null background drawable below lets back or an
        // outside tap close the popup.
        final PopupWindow mDropdown = new PopupWindow(popupView, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, true);
        mDropdown.setBackgroundDrawable(new BitmapDrawable());
        mDropdown.setAnimationStyle(R.style.PauseDialogAnimation);
        // popUpMenu only supplies the window token; the popup sits at the window's top-right,
        // offset down by the checkbox_popup_y dimension.
        mDropdown.showAtLocation(popUpMenu, Gravity.TOP | Gravity.RIGHT, 0, (int) getResources().getDimension(R.dimen.checkbox_popup_y));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position,
                                    long id) {


                // Each case closes the popup after acting; a position outside 0–2 leaves it open.
                switch (position) {
                    case 0:
                        String shareBody = "Have a look at this amazing app, " + getString(R.string.app_name) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                        mDropdown.dismiss();
                        break;
                    case 1:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {

                        }

                        mDropdown.dismiss();
                        break;
                    case 2:
                        Intent intent = new Intent(StartVpnActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                        mDropdown.dismiss();
                        break;
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared in onPause, onStop and onDestroy and set again in onStart and onResume; each
        // hook also closes a progress dialog still showing.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        canLoadInterstitial = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        canLoadInterstitial = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void showProgressDialog() {
        // Each call replaces the field with a new non-cancelable dialog, which
        // intentAfterInterstitial and the lifecycle hooks dismiss.
        progressDialog = new Dialog(StartVpnActivity.this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null) {
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        progressDialog.show();
    }

    /*adMob interstitial*/
    private void loadAdMobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Every load builds a fresh InterstitialAd, which replaces the previous instance along
        // with its listener.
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
        if (!adMobInterstitial.getAdUnitId().equals("NA")) {
            adMobInterstitial.loadAd(adRequest);
        }
    }

    private void showAdMobInterstitial(Intent intent) {
        try {
            // If the ad is not loaded or the screen is not in front, it reloads and navigates at
            // once. When AdMob was never loaded the field is null, and the resulting exception is
            // caught and still navigates.
            if (adMobInterstitial.isLoaded() && canLoadInterstitial) {
                adMobInterstitial.show();

                // The listener is replaced after show(); closing reloads a fresh ad before
                // navigating.
                adMobInterstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadAdMobInterstitial();
                        intentAfterInterstitial(intent);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError i) {
                        intentAfterInterstitial(intent);
                        super.onAdFailedToLoad(i);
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

    /*FB interstitial*/

    private void loadFacebookInterstitial() {
        // Each call makes a new instance bound to the current placement id.
        fbInterstitial = new com.facebook.ads.InterstitialAd(this, ADHelper.FBInterstitial);
        if (!fbInterstitial.getPlacementId().equals("NA")) {
            fbInterstitial.loadAd();
            fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdClicked(Ad ad) {
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                }
            });
        }
    }

    private void showFacebookInterstitial(Intent intent) {
        try {
            // Same pattern as AdMob: a null field, because the Facebook id was "NA" or null,
            // throws and is caught, and the catch navigates.
            if (fbInterstitial.isAdLoaded() && canLoadInterstitial) {
                fbInterstitial.show();
                fbInterstitial.buildLoadAdConfig().withAdListener(new InterstitialAdListener() {
                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        intentAfterInterstitial(intent);
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        loadFacebookInterstitial();
                        intentAfterInterstitial(intent);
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

    /*app next interstitial*/

    private void loadAppNextInterstitial() {
        appNextInterstitial = new Interstitial(this, ADHelper.ANInterstitial);
        // Second guard on "NA", checked on the created object's placement id.
        if (!appNextInterstitial.getPlacementID().equals("NA")) {
            appNextInterstitial.loadAd();
            appNextInterstitial.setOnAdLoadedCallback(new OnAdLoaded() {
                @Override
                public void adLoaded(String bannerId, AppnextAdCreativeType adCreativeType) {
                }
            });
        }
    }

    private void showAppNextInterstitial(Intent intent) {
        try {
            // When no ad is ready this branch navigates without starting a new load; only the
            // close callback below reloads.
            if (appNextInterstitial.isAdLoaded() && canLoadInterstitial) {
                appNextInterstitial.showAd();
                // The close and error callbacks are set after showAd and both navigate, so the
                // user continues whether or not the ad plays.
                appNextInterstitial.setOnAdClosedCallback(new OnAdClosed() {
                    @Override
                    public void onAdClosed() {
                        //load next ads
                        loadAppNextInterstitial();
                        intentAfterInterstitial(intent);
                    }
                });

                appNextInterstitial.setOnAdErrorCallback(new OnAdError() {
                    @Override
                    public void adError(String bannerId) {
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

    /*AppLovin interstitial*/
    private void loadAppLovinInterstitial() {
        // Asks the shared SDK instance's ad service for the next interstitial with empty
        // listeners, then creates the display dialog bound to this activity.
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

    private void showAppLovinInterstitial(Intent intent) {
        // Navigation waits for the ad to be hidden or to fail loading, or happens at once when no
        // ad is ready; this path does not consult canLoadInterstitial.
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
                public void adDisplayed(AppLovinAd ad) {
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    intentAfterInterstitial(intent);
                }
            });
        } else {
            intentAfterInterstitial(intent);
        }
    }

    private void intentAfterInterstitial(Intent intent) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Every ad path navigates through here with request code 100, after any progress dialog
        // has been closed.
        startActivityForResult(intent, 100);
    }

}

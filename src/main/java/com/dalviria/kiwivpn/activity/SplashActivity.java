/*
 * Runs the launch sequence: it loads stored ad data, initialises the Facebook and AdMob SDKs and
 * the preference store, then requests the Wi-Fi and network-state permissions. Whether they are
 * granted or denied, after a 500 ms delay it either posts this app's name, package and version
 * code to the backend, or calls onExits when no network is available. The lowercased "status"
 * field of the reply picks the route, and network errors, unparsable replies and unknown statuses
 * all go through onExits. The request queue is created per call and stopped in onDestroy.
 */
package com.dalviria.kiwivpn.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.ads.AudienceNetworkAds;
import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.BuildConfig;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.permissionhelper.ActivityManagePermission;
import com.dalviria.kiwivpn.permissionhelper.PermissionResult;
import com.google.android.gms.ads.MobileAds;
import com.preference.PowerPreference;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. It initialises the ad SDKs and preferences, asks for network-state permissions,
 * and asks the backend for ad data. Every outcome except "update" then hands off to
 * LoaderActivity.
 */
public class SplashActivity extends ActivityManagePermission {

    private boolean canLoadInterstitial = true;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // Loads whatever ad data was stored on an earlier run first, so the ad fields already hold
        // values if the backend call later fails.
        ADHelper.getData(this); //Ads
        AudienceNetworkAds.initialize(this); //  initialize facebook ads
        MobileAds.initialize(this); //Initialize adMob
        // Sets up the preference store whose default file StartVpnActivity uses for its persisted
        // ad counter.
        PowerPreference.init(this); // Initialize Preference

        //Ask Permission
        askCompactPermissions(new String[]{
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
        }, new PermissionResult() {
            @Override
            public void permissionGranted() {
                // permission granted
                new Handler().postDelayed(() -> {
                    if (ADHelper.isNetworkAvailable(SplashActivity.this)) {
                        getID();
                    } else {
                        onExits();
                    }
                }, 500);
            }

            @Override
            public void permissionDenied() {
                // permission denied
                new Handler().postDelayed(() -> {
                    if (ADHelper.isNetworkAvailable(SplashActivity.this)) {
                        getID();
                    } else {
                        onExits();
                    }
                }, 500);
            }

            @Override
            public void permissionForeverDenied() {
                // permission foreverDenied
                // show message you can not work without internet permission and open app setting to let user allow network permission
                Toast.makeText(SplashActivity.this, "We can not work without internet!", Toast.LENGTH_SHORT).show();
                // The activity finishes before the settings screen opens, so this path never
                // reaches LoaderActivity.
                finish();
                openSettingsApp(SplashActivity.this);
            }
        });
    }

    private void getID() {
        // Volley delivers both the response and the error lambdas on the main thread, so they can
        // start activities directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://backend.example/android/api/getTikoID", response -> {
            try {
                JSONObject obj = new JSONObject(response);
                // The status is lowercased before comparing, so "SUCCESS" and "Success" both
                // match; a reply without "status" throws JSONException and ends in onExits.
                if ("success".equals(obj.getString("status").toLowerCase())) {
                    // Stores the whole raw response string, not just the parsed object.
                    ADHelper.saveData(SplashActivity.this, response);
                    // Re-reads what saveData just stored, so LoaderActivity starts with the
                    // fresh values.
                    ADHelper.getData(SplashActivity.this);
                    Intent i = new Intent();
                    i.setClass(SplashActivity.this, LoaderActivity.class);
                    i.putExtra("isStart", true);
                    startActivity(i);
                    finish();
                } else {
                    if ("update".equals(obj.getString("status").toLowerCase())) {
                        // A missing "package_name" throws JSONException and falls to onExits
                        // instead of showing the dialog; while the dialog is up, LoaderActivity is
                        // not started.
                        showDialog(SplashActivity.this, obj.getString("package_name"));
                    } else {
                        onExits();
                    }
                }

            } catch (JSONException e) {
                onExits();
            }
        }, error -> onExits()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("app_name", getString(R.string.app_name));
                params.put("package_name", getPackageName());
                // The build's version code, not read from the installed package info.
                params.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
                return params;
            }

            @Override
            public String getBodyContentType() {
                // Matches getParams, which Volley encodes as the form body of the POST.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue = Volley.newRequestQueue(SplashActivity.this);
        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue's threads live until it is stopped; getID may not have run.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    /**
     * Fallback route. It reloads whatever ad data is already stored and launches LoaderActivity
     * with the same "isStart" extra as the success path.
     */
    private void onExits() {
        ADHelper.getData(SplashActivity.this);
        Intent i = new Intent();
        i.setClass(SplashActivity.this, LoaderActivity.class);
        i.putExtra("isStart", true);
        startActivity(i);
        finish();
    }


    /**
     * setCancelable(true) lets back or an outside tap close the dialog without opening anything.
     */
    private void showDialog(Context context, final String package_name) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setCancelable(true);
        ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Please update the app");

        dialog.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                try {
                    // The server's "package_name" value is used as the whole URI to view; if no
                    // activity can handle it, the exception is caught and only printed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(package_name)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dialog.show();
    }
}

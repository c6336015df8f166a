/*
 * Runs the main VPN screen: it shows one server's details and starts or stops an OpenVPN tunnel to
 * it. onCreate reads countries and servers from the local database, sends IP lookups, picks a
 * random server from the last country's list, then posts a hand-off to the server list screen. A
 * connect runs prepareVpn, loadVpnProfile, startVpn and onActivityResult in that order, while a
 * WaitConnectionAsync timer checks later whether LEVEL_CONNECTED arrived. Status broadcasts copy
 * the server's details into static ADHelper fields, which onResume reads back. The status and
 * details buttons show one of three interstitials in turn, then open their screen.
 */
package com.dalviria.kiwivpn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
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
import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;
import com.dalviria.kiwivpn.util.PropertiesService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.preference.PowerPreference;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references and connection flags are per instance. The database helper, the bound VPN
 * service and the wait task are static, so every instance of this activity shares them.
 */
public class ServerListActivity extends Activity {

    /**
     * Intent extra key that onSelectCountry fills with the chosen country's short code.
     */
    public static final String EXTRA_COUNTRY = "country";
    /**
     * Action of the status broadcasts the receiver registered in onCreate listens for.
     * receiveStatus reads their "status" and "detailstatus" extras.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    /**
     * Request code for the VPN permission screen. onActivityResult starts the tunnel only when
     * this code comes back with RESULT_OK, and startVpn also passes it in directly when no
     * permission is needed.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Reassigned for each country in the onCreate loop, so afterwards it holds the servers of the
     * last country in countryList.
     */
    public static List<MYServer> countryServerList;
    /**
     * Static so that prepareStopVPN can cancel the timer started by prepareVpn or by the alert's
     * negative button.
     */
    public static WaitConnectionAsync waitConnection;
    /**
     * Both ends are inclusive: min 0 and max 4 give nextInt(5) + 0, so a value from 0 to 4. max
     * must be at least min, because a bound of zero or less makes nextInt throw
     * IllegalArgumentException.
     */
    public static int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }
    /**
     * Shared by the IP lookup callback and WaitConnectionAsync, which both run after onCreate has
     * set it.
     */
    static DBHelper dbHelper;
    /**
     * Set when the bind from onResume completes and cleared when the service disconnects. stopVpn
     * can reach the management interface only while it is non-null.
     */
    private static OpenVPNService mVPNService;
    /**
     * Servers of the last country in countryList. It supplies the random server, the retry pick in
     * showAlert and the list passed on by onSelectCountry.
     */
    List<MYServer> lastCountryServers;
    AppCompatButton btnDetails;
    ImageView imgConnect;
    ImageView btnConnect;
    AppCompatButton btnSelectServer;
    Button btnStatus;
    AppCompatButton btnRefresh;
    private ProgressBar connectingProgress;
    TextView txtServerCity;
    TextView serverSessions;
    TextView serverPing;
    TextView serverStatus;
    TextView serverSpeed;
    TextView serverIP;
    TextView textHostName;
    Context mContext;
    /**
     * Chosen at random in onCreate and in showAlert. initView copies it into currentServer.
     */
    MYServer randomserver;
    /**
     * Formatted ping and speed labels, rebuilt by initView and again when LEVEL_CONNECTED arrives.
     */
    String ping;
    String speed;
    ImageView popUpMenu;
    /**
     * Index into countryList. After the onCreate loop it is the last index, and both the delayed
     * runnable and the select button read it.
     */
    int sel_pos = 0;
    boolean hideCurrentConnection = false;

    /**
     * Menu labels. Their positions match the cases in openPopupMenu's item switch: 0 shares, 1
     * only closes the menu, 2 opens the privacy screen.
     */
    String[] arr = {"Share App", "More Apps", "Privacy Policy"};
    RelativeLayout layProgress;
    private List<MYServer> countryList;
    /**
     * initView sets both flags to true. WaitConnectionAsync reads fastConnection to choose between
     * stopping the tunnel and showing the retry alert.
     */
    private boolean autoConnection;
    private boolean fastConnection;
    /**
     * The server that the labels, checkStatus and the profile loader all use. Most methods
     * dereference it without a null check.
     */
    private MYServer currentServer = null;
    /**
     * Becomes true only on LEVEL_CONNECTED, and becomes false on any other non-NOTCONNECTED state
     * or in prepareStopVPN. WaitConnectionAsync uses it to decide whether the connection attempt
     * timed out.
     */
    private boolean statusConnection = false;
    /**
     * Built by loadVpnProfile and used later by onActivityResult to launch the tunnel, so the two
     * must run in that order.
     */
    private VpnProfile vpnProfile;
    private BroadcastReceiver br;
    /**
     * While true, WaitConnectionAsync skips the retry alert.
     */
    private boolean inBackground;
    private boolean isPause = false;

    /**
     * Bound in onResume and unbound in onPause. It keeps the service in the static mVPNService so
     * stopVpn can reach its management interface.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast holds only for a binder from OpenVPNService, which is the service onResume
            // binds to.
            mVPNService = ((OpenVPNService.LocalBinder) service).getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            mVPNService = null;
        }
    };
    private InterstitialAd adMobInterstitial;
    /**
     * True between onStart/onResume and onPause/onStop/onDestroy. The show methods display an ad
     * only while it is true and otherwise go straight to the target screen.
     */
    private boolean canLoadInterstitial = true;
    /**
     * Created only by showProgressDialog. Every lifecycle callback and intentAfterInterstitial
     * dismiss it if it is showing.
     */
    private Dialog progressDialog;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private Interstitial appNextInterstitial;
    AppLovinInterstitialAdDialog appLovinInterstitialAd;

    /**
     * Order matters in onCreate. Views are looked up before the database is read, and initView
     * sets currentServer before the auto-connect check reads it. The IP lookups are sent before
     * currentServer exists, but their response handler reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the platform rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_server_list);

        LinearLayout layout = findViewById(R.id.adView);
        // The banner area is at least one eleventh of the screen height, for example 200 px on a
        // 2200 px display.
        layout.setMinimumHeight(getResources().getDisplayMetrics().heightPixels / 11);
        layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        ADHelper.showAdMobBanner(this, layout);

        // The runnable reads countryList and sel_pos only when it runs, after onCreate has
        // returned, so it sees the list loaded below and the last index the loop leaves in
        // sel_pos. It then opens the server list and finishes this screen; with no countries
        // stored it does nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!countryList.isEmpty()) {
                    onSelectCountry(countryList.get(sel_pos));
                }
            }
        }, 100);

        // The listeners and initView below use these fields, so the lookups must follow
        // setContentView.
        popUpMenu = findViewById(R.id.popUpMenu);
        mContext = this;
        dbHelper = new DBHelper(this);
        btnConnect = findViewById(R.id.iv_connect);
        btnSelectServer = findViewById(R.id.btnSelectServer);
        btnStatus = findViewById(R.id.iv_status);
        btnRefresh = findViewById(R.id.btnRefresh);
        txtServerCity = findViewById(R.id.txtServerCity);
        serverSessions = findViewById(R.id.serverSessions);
        serverPing = findViewById(R.id.serverPing);
        serverStatus = findViewById(R.id.serverStatus);
        serverSpeed = findViewById(R.id.serverSpeed);
        serverIP = findViewById(R.id.serverIP);
        imgConnect = findViewById(R.id.imgConnect);
        textHostName = findViewById(R.id.textHostName);
        layProgress = findViewById(R.id.layProgress);
        btnDetails = findViewById(R.id.btnDetails);

        // openPopupMenu ignores its context argument and inflates with the application context
        // itself.
        popUpMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopupMenu(getApplicationContext(), popUpMenu);
            }
        });

        connectingProgress = findViewById(R.id.serverConnectingProgress);

        // One entry per country. An empty result skips the loop, leaves randomserver null and
        // makes both country hand-offs do nothing.
        countryList = dbHelper.getUniqueCountries();

        // After this loop, sel_pos is the last country's index and lastCountryServers holds that
        // country's servers. One IP lookup request is sent per country. With no country,
        // lastCountryServers stays null.
        for (int i = 0; i < countryList.size(); i++) {
            sel_pos = i;
            // countryServerList and lastCountryServers come from two separate queries for the same
            // code, so they are distinct lists.
            countryServerList = dbHelper
                    .getServersByCountryCode(countryList.get(i).getCountryShort());

            lastCountryServers = dbHelper
                    .getServersByCountryCode(countryList.get(i).getCountryShort());
            // One batch request per country, covering every server of that country.
            getIpInfo(lastCountryServers);

        }

        // With no server in the list, randomserver stays null and initView falls back to the
        // connected server.
        randomserver = lastCountryServers == null || lastCountryServers.isEmpty() ? null
                : lastCountryServers.get(getRandomNumber(0, lastCountryServers.size() - 1));
        // Replaces the helper created above with a new one on the same activity context.
        dbHelper = new DBHelper(mContext);
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };
        // Only broadcasts with BROADCAST_ACTION reach receiveStatus.
        registerReceiver(br, new IntentFilter(BROADCAST_ACTION));

        if (ADHelper.connectedServer == null) {
            serverStatus.setText(R.string.server_not_connected);
        }

        // initView may call onBackPressed and return with currentServer still null. The check
        // below guards on that before connecting.
        initView(getIntent());

        // A screen opened with no recorded connection but with a chosen server starts connecting
        // at once, without a tap.
        if (ADHelper.connectedServer == null && currentServer != null) {
            prepareVpn();
        }

        // With ADHelper.isConnected set, a tap stops the tunnel. Otherwise it also stops it if
        // checkStatus finds this server active. Only when neither holds does it start a
        // connection.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ADHelper.isConnected) {
                    stopVpn();
                } else {
                    if (checkStatus()) {
                        stopVpn();
                    } else {
                        prepareVpn();
                    }
                }
            }
        });
        btnSelectServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty countryList the button does nothing.
                if (!countryList.isEmpty()) {
                    onSelectCountry(countryList.get(sel_pos));
                }
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh restarts from LoaderActivity and closes this screen.
                Intent startLoader = new Intent(mContext, LoaderActivity.class);
                startActivity(startLoader);
                finish();
            }
        });
        btnStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ADHelper.connectedServer != null) {
                    final Intent intent = new Intent(mContext, QuickConnectionActivity.class);
                    // Stored 0 becomes 1 and shows AdMob, 1 becomes 2 and shows Facebook, and 2
                    // becomes 3, shows AppNext and is saved as 0. A stored value below 0 matches
                    // no branch, so no screen opens on that tap.
                    int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
                    counter++;

                    // rotate through the ad networks, starting over after the third
                    if (counter == 1) {
                        showAdMobInterstitial(intent);
                    } else if (counter == 2) {
                        showFacebookInterstitial(intent);
                    } else if (counter >= 3) {
                        showAppNextInterstitial(intent);
                        counter = 0;
                    }

                    // The details button uses the same preference key, so taps on either button
                    // advance one shared rotation.
                    PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);

                } else
                    Toast.makeText(mContext, "VPN not activated", Toast.LENGTH_SHORT).show();
            }
        });
        // Same shared counter rotation as the status button, but it ends on DetailsActivity and
        // shows a longer toast when nothing is connected.
        btnDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ADHelper.connectedServer != null) {
                    final Intent detailsIntent = new Intent(mContext, DetailsActivity.class);
                    int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
                    counter++;

                    if (counter == 1) {
                        showAdMobInterstitial(detailsIntent);
                    } else if (counter == 2) {
                        showFacebookInterstitial(detailsIntent);
                    } else if (counter >= 3) {
                        showAppNextInterstitial(detailsIntent);
                        counter = 0;
                    }

                    PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, counter);


                } else
                    Toast.makeText(getApplicationContext(), "Server Not Connected", Toast.LENGTH_LONG)
                            .show();
            }
        });

        // Each network loads only when its unit id is set and is not "NA". The load methods check
        // "NA" again on the object they create.
        if (ADHelper.AMInterstitial != null && !ADHelper.AMInterstitial.equals("NA"))
            loadAdMobInterstitial();
        if (ADHelper.FBInterstitial != null && !ADHelper.FBInterstitial.equals("NA"))
            loadFacebookInterstitial();
        if (ADHelper.ANInterstitial != null && !ADHelper.ANInterstitial.equals("NA"))
            loadAppNextInterstitial();
    }

    /**
     * Wraps one server into a one-element batch. onResume uses it when the current server has no
     * city yet.
     */
    protected void getIpInfo(MYServer server) {
        List<MYServer> servers = new ArrayList<>();
        servers.add(server);
        getIpInfo(servers);
    }

    /**
     * A null server does nothing. Otherwise the server and both flags go to QuickConnectionActivity, and
     * this screen finishes.
     */
    public void newConnecting(MYServer server, boolean fastConnection, boolean autoConnection) {
        if (server != null) {

            Intent intent = new Intent(this, QuickConnectionActivity.class);
            intent.putExtra(MYServer.class.getCanonicalName(), server);
            intent.putExtra("fastConnection", fastConnection);
            intent.putExtra("autoConnection", autoConnection);
            startActivity(intent);
            finish();

        }
    }

    /**
     * The list sent is always a copy of lastCountryServers, whatever country is passed; the
     * country only supplies EXTRA_COUNTRY. lastCountryServers is non-null here because both
     * callers first check that countryList is non-empty, and the onCreate loop assigns it for each
     * country.
     */
    private void onSelectCountry(MYServer country) {

        Intent intent = new Intent(getApplicationContext(), ServersListActivity.class);

        ArrayList<MYServer> list = new ArrayList<>();
        list.addAll(lastCountryServers);
        intent.putExtra("arraylist", list);

        intent.putExtra(EXTRA_COUNTRY, country.getCountryShort());
        startActivity(intent);
        finish();
    }

    /**
     * Builds one JSON object per server holding its IP and the device language, for example "en",
     * and posts them as one array. A JSONException leaves that server out of the body. The
     * response and the same server list go to dbHelper.setIpInfo, and only a true result refreshes
     * the city label. Errors are ignored, so the labels keep their values.
     */
    protected void getIpInfo(final List<MYServer> servers) {
        JSONArray obj = new JSONArray();
        for (MYServer server : servers) {
            JSONObject jsonServer = new JSONObject();
            try {
                jsonServer.put("query", server.getIp());
                jsonServer.put("lang", Locale.getDefault().getLanguage());
                obj.put(jsonServer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AndroidNetworking.post(getString(R.string.url_check_ip_batch))
                .addJSONArrayBody(obj)
                .setTag("getIpInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray result) {
                        if (dbHelper.setIpInfo(result, servers)) {
                            ipInfoResult();
                        }
                    }

                    @Override
                    public void onError(ANError error) {

                    }
                });

    }

    /**
     * Redraws the city label, underlined through the HTML u tag, from currentServer. currentServer
     * must be non-null when a response arrives.
     */
    protected void ipInfoResult() {
        txtServerCity.setText(Html.fromHtml("<u>" + currentServer.getCity() + "</u>"));
    }

    private void receiveStatus(Context context, Intent intent) {

        // Status and log text change only while the on-screen server is the active connection. The
        // "status" extra must name a ConnectionStatus constant, or valueOf throws.
        if (checkStatus()) {
            changeServerStatus(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
            serverStatus.setText(VpnStatus.getLastCleanLogMessage(getApplicationContext()));

        }
        // NOPROCESS is checked again after one second, without holding the main thread. The
        // screen is reset only if the VPN is still inactive then, so a short gap while the
        // service restarts leaves it alone.
        if (intent.getStringExtra("detailstatus").equals("NOPROCESS")) {
            new Handler().postDelayed(() -> {
                if (!VpnStatus.isVPNActive()) {

                    this.prepareStopVPN();
                }
            }, 1000);

        }
    }

    /**
     * Drives the screen from tunnel states: connected, not connected, or in progress.
     */
    private void changeServerStatus(VpnStatus.ConnectionStatus status) {

        switch (status) {
            case LEVEL_CONNECTED:
                statusConnection = true;
                this.connectingProgress.setVisibility(View.GONE);
                this.layProgress.setVisibility(View.GONE);
                // A ping of "45" yields ": 45 " followed by the ms string.
                ping = ": " + currentServer.getPing() + " " + getString(R.string.ms);
                // The speed string must parse as an int. It is divided by 1048576 (2 to the 20th)
                // and rounded up to three places, so 5000000 becomes 4.769.
                double bytesPerSecond = Integer.parseInt(currentServer.getSpeed());
                BigDecimal mbits = new BigDecimal(bytesPerSecond / 1048576.0);
                speed = ": " + String.valueOf(mbits.setScale(3, RoundingMode.UP).doubleValue()) + " "
                        + getString(R.string.mbps);
                // Saved in static ADHelper fields so that onResume, here or in a later instance,
                // can restore the labels without currentServer.
                ADHelper.serverIP = currentServer.getIp();
                ADHelper.serverCity = currentServer.getCity();
                ADHelper.serverSessions = currentServer.getNumVpnSessions();
                ADHelper.textHostName = currentServer.getHostName();
                ADHelper.serverPing = ping;
                ADHelper.serverSpeed = speed;
                ADHelper.quality = currentServer.getQuality();

                btnConnect.setImageResource(R.drawable.iv_disconnect);

                txtServerCity.setText(ADHelper.serverCity + "");
                serverIP.setText(ADHelper.serverIP + "");
                textHostName.setText(ADHelper.textHostName + "");
                serverSpeed.setText(ADHelper.serverSpeed + "");
                serverSessions.setText(ADHelper.serverSessions + "");
                serverPing.setText(ADHelper.serverPing + "");
                serverStatus.setText("Connected");
                // getIdentifier turns the icon name from ConnectionQuality into a drawable id in
                // this package, and returns 0 when no drawable has that name.
                imgConnect
                        .setImageResource(
                                this.getResources()
                                        .getIdentifier(ConnectionQuality.getConnectIcon(ADHelper.quality), "drawable",
                                                this.getPackageName()));
                ADHelper.isConnected = true;

                break;
            // Labels get the literal text "null". statusConnection is left as it was.
            case LEVEL_NOTCONNECTED:
                txtServerCity.setText("NOT CONNECTED");
                textHostName.setText("null");
                serverIP.setText("null");
                serverSpeed.setText("null");
                serverSessions.setText("null");
                serverPing.setText("null");
                serverStatus.setText("null");
                ADHelper.isConnected = false;
                btnConnect.setImageResource(R.drawable.iv_connect);
                break;

            // Every other state, such as connecting or waiting for the user, shows the progress
            // views and clears statusConnection.
            default:
                btnConnect.setImageResource(R.drawable.iv_disconnect);
                statusConnection = false;
                this.connectingProgress.setVisibility(View.VISIBLE);
                this.layProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Resets the screen and the shared connection state after the VPN process is gone.
     */
    private void prepareStopVPN() {
        statusConnection = false;
        if (waitConnection != null) {
            // cancel(false) does not interrupt the sleeping task. Because it is cancelled,
            // AsyncTask skips onPostExecute, so no timeout handling follows.
            waitConnection.cancel(false);
        }
        this.connectingProgress.setVisibility(View.GONE);
        this.layProgress.setVisibility(View.GONE);
        this.serverStatus.setText(R.string.server_not_connected);
        txtServerCity.setText("NOT CONNECTED");
        textHostName.setText("null");
        serverIP.setText("null");
        serverSpeed.setText("null");
        serverSessions.setText("null");
        serverPing.setText("null");
        btnConnect.setImageResource(R.drawable.iv_connect);
        ADHelper.isConnected = false;
        ADHelper.connectedServer = null;
    }

    /**
     * Asks whether to try another server. Yes stops the tunnel, draws a new random server from
     * lastCountryServers and connects again; lastCountryServers must be non-empty here. No starts
     * another wait cycle if the connection is still not up.
     */
    private void showAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.try_another_server_text))
                .setPositiveButton(getString(R.string.try_another_server_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        stopVpn();
                        randomserver = lastCountryServers.get(getRandomNumber(0, lastCountryServers.size() - 1));
                        prepareVpn();
                    }
                })
                .setNegativeButton(getString(R.string.try_another_server_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (!statusConnection) {
                            waitConnection = new WaitConnectionAsync();
                            waitConnection.execute();
                        }
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Chooses the server to show: randomserver first, then ADHelper.connectedServer. With neither,
     * it leaves through onBackPressed and currentServer stays null.
     */
    private void initView(Intent mIntent) {

        autoConnection = true;
        fastConnection = true;
        currentServer = randomserver;
        if (currentServer == null) {
            if (ADHelper.connectedServer == null) {
                onBackPressed();
                return;
            } else {
                currentServer = ADHelper.connectedServer;
            }
        }
        // Same ping and speed formatting as the LEVEL_CONNECTED branch of changeServerStatus.
        ping = ": " + currentServer.getPing() + " " + getString(R.string.ms);
        double bytesPerSecond = Integer.parseInt(currentServer.getSpeed());
        BigDecimal mbits = new BigDecimal(bytesPerSecond / 1048576.0);
        speed = ": " + String.valueOf(mbits.setScale(3, RoundingMode.UP).doubleValue()) + " " + getString(R.string.mbps);
        serverIP.setText(currentServer.getIp());
        txtServerCity.setText(Html.fromHtml("<u>" + currentServer.getCity() + "</u>"));
        serverSessions.setText(": " + currentServer.getNumVpnSessions());

        textHostName.setText(currentServer.getHostName() + "");

        imgConnect
                .setImageResource(
                        this.getResources()
                                .getIdentifier(ConnectionQuality.getConnectIcon(
                                        currentServer.getQuality()),
                                        "drawable", this.getPackageName()));
        this.serverPing.setText(ping);
        this.serverSpeed.setText(speed);

        // If the shown server is the live tunnel, the button offers disconnect and the status
        // shows the latest clean log line.
        if (this.checkStatus()) {
            btnConnect.setImageResource(R.drawable.iv_disconnect);
            serverStatus.setText(VpnStatus.getLastCleanLogMessage(getApplicationContext()));
        } else {

            btnConnect.setImageResource(R.drawable.iv_connect);
        }
    }

    /**
     * This is true only when the connected server has the same host name as the one on screen and
     * the VPN is active. It needs currentServer to be non-null.
     */
    private boolean checkStatus() {
        // The host name of the connected server must be non-null, since equals is called on it.
        if (ADHelper.connectedServer != null
                && ADHelper.connectedServer.getHostName().equals(currentServer.getHostName())) {
            return VpnStatus.isVPNActive();
        }
        return false;
    }

    /**
     * Marks the profile disconnected first. If the service is not bound, that mark is the only
     * effect.
     */
    private void stopVpn() {
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mVPNService != null && mVPNService.getManagement() != null) {
            mVPNService.getManagement().stopVPN(false);
        }
    }

    /**
     * The wait timer starts before startVpn, so time spent on the permission screen counts toward
     * the switching timeout. A profile that fails to load hides the progress views and shows a
     * toast.
     */
    private void prepareVpn() {
        this.connectingProgress.setVisibility(View.VISIBLE);
        this.layProgress.setVisibility(View.VISIBLE);
        if (loadVpnProfile()) {
            waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
            btnConnect.setImageResource(R.drawable.iv_disconnect);

            startVpn();
        } else {
            this.connectingProgress.setVisibility(View.GONE);
            this.layProgress.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.server_error_loading_profile),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The server's config data is Base64 text of an OpenVPN config. It is decoded, parsed,
     * converted to a profile named after the country and registered with ProfileManager. Only
     * IOException and ConfigParseError return false; invalid Base64 makes decode throw
     * IllegalArgumentException, which is not caught here.
     */
    private boolean loadVpnProfile() {
        byte[] data = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new InputStreamReader(new ByteArrayInputStream(data)));
            vpnProfile = cp.convertProfile();
            vpnProfile.mName = currentServer.getCountryLong();
            ProfileManager.getInstance(this).addProfile(vpnProfile);
            return true;
        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only RESULT_OK for START_VPN_PROFILE does anything. Other pairs, including request 100 from
     * intentAfterInterstitial or a refused permission, are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case START_VPN_PROFILE:
                        // connectedServer is set before launch, so checkStatus matches this server
                        // as soon as status broadcasts arrive.
                        ADHelper.connectedServer = currentServer;
                        VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                        break;
                }
                break;

        }
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN permission. In that case
     * onActivityResult is called directly, so both paths launch through the same code.
     */
    private void startVpn() {
        this.hideCurrentConnection = true;
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Records the waiting-for-user state in VpnStatus while the system permission screen
            // is open.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "",
                    R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                this.startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Sleeps for the configured switching time on a background thread, then checks the result on
     * the main thread. For example, with 10 seconds configured and no LEVEL_CONNECTED by then, the
     * server's IP is marked inactive.
     */
    public class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {

        private WaitConnectionAsync() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(PropertiesService.getAutomaticSwitchingSeconds());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!statusConnection) {
                if (currentServer != null) {
                    dbHelper.setInactive(currentServer.getIp());
                }
                // fastConnection is always true after initView, so the timeout stops the tunnel
                // unless that flag changes. The alert also needs automatic switching on and
                // inBackground false.
                if (fastConnection) {
                    stopVpn();
                } else {
                    if (PropertiesService.getAutomaticSwitching() && !inBackground) {
                        showAlert();
                    }
                }
            }
        }
    }

    /**
     * A focusable PopupWindow, pinned to the top-right corner of the window and offset down by a
     * dimension resource. The anchor only supplies the window, and the background drawable lets an
     * outside touch close the popup on older platform versions.
     */
    public void openPopupMenu(Context context, ImageView anchor) {
        LayoutInflater layoutInflater
                = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_popup, null);
        ListView listView = popupView.findViewById(R.id.listView1);
        ArrayAdapter adapter = new ArrayAdapter(getApplicationContext(), R.layout.list_item_menu, R.id.textdata, arr);
        listView.setAdapter(adapter);

        final PopupWindow mDropdown;

        mDropdown = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        mDropdown.setBackgroundDrawable(new BitmapDrawable());

        mDropdown.setAnimationStyle(R.style.PauseDialogAnimation);

        mDropdown.showAtLocation(anchor, Gravity.TOP | Gravity.RIGHT, 0, (int) getResources().getDimension(R.dimen.checkbox_popup_y));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            // The shared text is the app name and a store link built from this
                            // package name.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "Download " + getResources().getString(R.string.app_name) + " http://play.google.com/store/apps/details?id=" + getPackageName());
                            startActivity(Intent.createChooser(shareIntent, "Share Using"));
                        } catch (Exception e) {
                        }
                        mDropdown.dismiss();
                        break;
                    case 1:
                        mDropdown.dismiss();
                        break;
                    case 2:
                        Intent pPolicy = new Intent(ServerListActivity.this, PrivacyPolicyActivity.class);
                        startActivity(pPolicy);
                        mDropdown.dismiss();
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops later ad displays from this instance and closes any progress dialog.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with bindService in onResume.
        unbindService(mConnection);
        // Ads are not shown while the screen is paused; a show call goes straight to its target
        // screen instead.
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        canLoadInterstitial = false;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        // This needs currentServer to be set. initView leaves it null only on the path that
        // closes the screen.
        if (currentServer.getCity() == null) {
            // A server with no city yet gets a single-server IP lookup.
            getIpInfo(currentServer);
        }
        if (ADHelper.connectedServer != null
                && currentServer.getIp().equals(ADHelper.connectedServer.getIp())) {
            this.hideCurrentConnection = true;
            this.invalidateOptionsMenu();
        }
        // Binds on every resume, to match the unbind in onPause. BIND_AUTO_CREATE creates the
        // service if it is not running.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);


        // A tunnel that looked active is checked again after one second, without holding the
        // main thread. The early return skips restoring the labels from ADHelper below.
        if (checkStatus()) {
            // Runs one second later on the main thread. If the tunnel is down by then, the
            // connection record is cleared and the button shows connect.
            new Handler().postDelayed(() -> {
                if (!checkStatus()) {
                    ADHelper.connectedServer = null;
                    btnConnect.setImageResource(R.drawable.iv_connect);
                    this.serverStatus.setText(R.string.server_not_connected);
                }
            }, 1000);
            return;
        } else {
            // With a recorded connection that checkStatus does not confirm, the buttons stay in
            // the selected, disconnect state.
            if (ADHelper.connectedServer != null) {
                btnStatus.setSelected(true);
                btnConnect.setSelected(true);
                btnConnect.setImageResource(R.drawable.iv_disconnect);
            } else {
                btnStatus.setSelected(false);
                btnConnect.setSelected(false);
                btnConnect.setImageResource(R.drawable.iv_connect);
            }

        }

        // The saved ADHelper values come from the last LEVEL_CONNECTED. A field never set shows as
        // "null" because of the string concatenation.
        if (ADHelper.connectedServer != null) {
            txtServerCity.setText(ADHelper.serverCity + "");
            serverIP.setText(ADHelper.serverIP + "");
            textHostName.setText(ADHelper.textHostName + "");
            serverSpeed.setText(ADHelper.serverSpeed + "");
            serverSessions.setText(ADHelper.serverSessions + "");
            serverPing.setText(ADHelper.serverPing + "");
            imgConnect
                    .setImageResource(
                            this.getResources()
                                    .getIdentifier(ConnectionQuality.getConnectIcon(ADHelper.quality), "drawable",
                                            this.getPackageName()));
        }
        isPause = false;
        // Re-enables ads, which onPause had turned off.
        canLoadInterstitial = true;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-enables ads, which onStop had turned off.
        canLoadInterstitial = true;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * A dialog the user cannot dismiss, with a transparent window, closed by the lifecycle
     * callbacks or by intentAfterInterstitial.
     */
    private void showProgressDialog() {
        progressDialog = new Dialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        progressDialog.setCancelable(false);
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.show();
    }

    /**
     * Builds a new interstitial each call, replacing the previous one. Its first listener does
     * nothing beyond the defaults, and it loads only when the unit id is not "NA".
     */
    private void loadAdMobInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adMobInterstitial = new InterstitialAd(this);
        adMobInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

        });
        adMobInterstitial.setAdUnitId(ADHelper.AMInterstitial);
        if (!adMobInterstitial.getAdUnitId().equals("NA"))
            adMobInterstitial.loadAd(adRequest);
    }

    /**
     * Shows a loaded ad, then swaps in a listener that reloads and navigates on close or navigates
     * on failure. If no ad is ready, it reloads and navigates at once. If adMobInterstitial was
     * never created, the NullPointerException reaches the catch, which still opens the screen.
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
     * Creates and loads a new interstitial for the placement unless it is "NA". The listener's
     * callbacks take no action.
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
     * Same pattern as the AdMob show: navigate after dismissal or error, or at once with no ad
     * ready. Exceptions also lead to navigation.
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
     * Creates and loads a new AppNext interstitial unless the placement is "NA". Its loaded
     * callback does nothing.
     */
    private void loadAppNextInterstitial() {
        appNextInterstitial = new Interstitial(this, ADHelper.ANInterstitial);
        if (!appNextInterstitial.getPlacementID().equals("NA")) {
            appNextInterstitial.loadAd();

            appNextInterstitial.setOnAdLoadedCallback(new OnAdLoaded() {
                @Override
                public void adLoaded(String placementId, AppnextAdCreativeType adCreativeType) {

                }
            });
        }
    }

    /**
     * Unlike the other two shows, a not-ready ad navigates at once without reloading. After a
     * shown ad is closed, the next ad is loaded.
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
                    public void adError(String error) {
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
     * Asks the SDK's ad service to preload an interstitial, then creates the display dialog that
     * the show method checks.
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
     * appLovinInterstitialAd must already exist, since nothing here catches a null. A ready ad
     * navigates when hidden or when loading fails; otherwise it navigates at once.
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
        } else
            intentAfterInterstitial(intent);
    }

    /**
     * This screen is not finished, so it is still there when the user comes back. Request code 100
     * matches nothing in onActivityResult.
     */
    private void intentAfterInterstitial(Intent intent) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        startActivityForResult(intent, 100);
    }

}

/*
 * Shows one VPN server and lets the user connect to it or disconnect from it through the embedded
 * OpenVPN library. onCreate loads the countries from DBHelper, requests IP info for each country's
 * servers and picks a random server from the last country. initView then fills the screen, and
 * when no server is connected, prepareVpn decodes that server's base64 config into a profile,
 * starts a WaitConnectionAsync timer and asks for VPN permission before startOpenVpn runs.
 * Broadcasts sent with BROADCAST_ACTION reach receiveStatus, which updates the screen through
 * changeServerStatus and stores the connection details in static ADHelper fields so that later
 * instances can show them again in onResume. If the timer ends without LEVEL_CONNECTED, the server
 * is marked inactive and the VPN is stopped, or another random server is offered.
 */
package com.dalviria.kiwivpn.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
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
import com.dalviria.kiwivpn.ADHelper;
import com.dalviria.kiwivpn.R;
import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;
import com.dalviria.kiwivpn.util.PropertiesService;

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

public class QuickConnectionActivity extends Activity {
    /**
     * Action the receiver is registered for; receiveStatus reads a "status" extra holding a
     * ConnectionStatus constant name and a "detailstatus" extra from these broadcasts.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    /**
     * Extra key that carries the chosen country's short code to ServersListActivity.
     */
    public static final String EXTRA_COUNTRY = "country";
    /**
     * Request code for the system VPN consent screen; onActivityResult acts only on this code
     * together with RESULT_OK.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Static, so it outlives the instance that started it; prepareStopVPN cancels whichever timer
     * is pending, and showAlert and prepareVpn replace it.
     */
    public static WaitConnectionAsync waitConnection;
    /**
     * Reassigned on every pass of the loop in onCreate, so afterwards it holds the last country's
     * servers.
     */
    public static List<MYServer> countryServerList;
    static DBHelper dbHelper;
    /**
     * Set and cleared by mConnection; stopVpn reaches the management interface through it, and it
     * stays null until onServiceConnected has run.
     */
    private static OpenVPNService mVPNService;
    /**
     * Servers of the last country iterated in onCreate; it is the pool for random picks in
     * onCreate and showAlert and the list passed to ServersListActivity.
     */
    List<MYServer> lastCountryServers;
    MYServer randomserver;
    TextView txtServerCity, serverSessions, serverPing, serverStatus, serverSpeed, serverIP;
    String ping, speed;
    TextView textHostName;
    Button btnStatus;
    Button btnSelectServer;
    ProgressBar connectingProgress;
    RelativeLayout layProgress;
    ImageView btnConnect, imgConnect, popUpMenu;
    AppCompatButton btnDetails, btnRefresh;
    /**
     * Index into countryList; the loop in onCreate leaves it at the last index, so the select
     * button opens that country.
     */
    int sel_pos = 0;
    /**
     * Set when this screen's server is being connected or matches the connected one; here it is
     * only followed by invalidateOptionsMenu.
     */
    boolean hideCurrentConnection = false;
    private List<MYServer> countryList;
    private boolean autoConnection;
    /**
     * initView sets this to true; when it is true, a timed-out attempt stops the VPN instead of
     * offering a switch.
     */
    private boolean fastConnection;
    /**
     * Set in onPause; while it is true, the timer shows no dialog.
     */
    private boolean inBackground;
    private BroadcastReceiver br;
    private VpnProfile vpnProfile;
    /**
     * Server shown and connected by this screen; initView sets it, and checkStatus,
     * loadVpnProfile, changeServerStatus and onResume read it, so initView must run first.
     */
    private MYServer currentServer = null;
    /**
     * Popup menu labels; positions 0, 1 and 2 match the cases in openPopupMenu.
     */
    String[] arr = new String[]{"Share App", "More Apps", "Privacy Policy"};
    /**
     * True only after LEVEL_CONNECTED arrives; the timer and the dialog's negative button use it
     * to tell whether the attempt succeeded.
     */
    private boolean statusConnection = false;
    private boolean isPause = false;

    /**
     * Binding is made in onResume and undone in onPause, so mVPNService is usable only between
     * those two calls.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mVPNService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mVPNService = null;
        }
    };

    /**
     * Inclusive range: nextInt(max - min + 1) yields 0 to max - min, which is then shifted by min.
     * For min 0 and max 4 the results run from 0 to 4; if max is below min the bound is zero or
     * negative and nextInt throws IllegalArgumentException.
     */
    public static int getRandomNumber(int min, int max) {
        return (new Random()).nextInt((max - min) + 1) + min;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_quick_connection);

        LinearLayout adContainer = findViewById(R.id.adView);
        DisplayMetrics display = getResources().getDisplayMetrics();

        // The ad container is at least one eleventh of the screen height, so a 2200 px tall screen
        // gives 200 px.
        adContainer.setMinimumHeight(display.heightPixels/11);
        adContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        ADHelper.showAdMobBanner(this, adContainer);
        popUpMenu = findViewById(R.id.popUpMenu);
        dbHelper = new DBHelper(this);

        btnConnect = findViewById(R.id.iv_connect);
        btnSelectServer = findViewById(R.id.btnSelectServer);


        btnSelectServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no countries the button does nothing; otherwise it opens the country at
                // sel_pos.
                if (!countryList.isEmpty()) {
                    onSelectCountry(countryList.get(sel_pos));
                }
            }
        });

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

        popUpMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopupMenu(getApplicationContext(), popUpMenu);
            }
        });


        connectingProgress = findViewById(R.id.serverConnectingProgress);

        countryList = dbHelper.getUniqueCountries();

        // Each pass reloads both lists and sends one IP-info request for that country's servers,
        // so N countries give N requests, and only the last pass's list values remain in the
        // fields.
        for (int i = 0; i < countryList.size(); i++) {
            sel_pos = i;
            countryServerList = dbHelper.getServersByCountryCode(countryList.get(i).getCountryShort());
            lastCountryServers = dbHelper.getServersByCountryCode(countryList.get(i).getCountryShort());
            getIpInfo(lastCountryServers);
        }
        // Picks from the list left by the last loop pass, so it uses only the last country's
        // servers. With none, it stays null and initView falls back to the connected server.
        randomserver = lastCountryServers == null || lastCountryServers.isEmpty() ? null
                : lastCountryServers.get(getRandomNumber(0, lastCountryServers.size() - 1));
        dbHelper = new DBHelper(this);

        // Registered here and unregistered in onDestroy, so status broadcasts still arrive while
        // the activity is paused.
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };

        registerReceiver(br, new IntentFilter(
                BROADCAST_ACTION));

        // A missing ADHelper.connectedServer means this process recorded no connection, so the
        // status text starts as not connected.
        if (ADHelper.connectedServer == null) {
            serverStatus.setText(R.string.server_not_connected);
        }

        // Must run after randomserver is chosen and before prepareVpn, because loadVpnProfile
        // reads currentServer set here.
        initView(getIntent());

        // Connection starts automatically on open only when nothing is recorded as connected and
        // initView found a server to show.
        if (ADHelper.connectedServer == null && currentServer != null) {
            prepareVpn();
        }

        // Toggle: when a connection is recorded, or this server's session is active, the tap stops
        // the VPN; otherwise it starts a connection to currentServer.
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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


        // Refresh hands control back to LoaderActivity and closes this screen.
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(QuickConnectionActivity.this, LoaderActivity.class));
                finish();
            }
        });

        btnStatus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (ADHelper.connectedServer != null) {
                    // Opens a new instance without a server extra, so its initView uses a random
                    // server or falls back to the connected one.
                    startActivity(new Intent(QuickConnectionActivity.this, QuickConnectionActivity.class));

                } else {

                    Toast.makeText(QuickConnectionActivity.this, "VPN not activated", Toast.LENGTH_SHORT).show();

                }

            }
        });


        btnDetails.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                if (ADHelper.connectedServer != null) {
                    // The details screen opens only when a connected server is recorded.
                    startActivity(new Intent(QuickConnectionActivity.this, DetailsActivity.class));
                } else {
                    Toast.makeText(getApplicationContext(), "Server Not Connected", Toast.LENGTH_LONG).show();
                }

            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        // Pairs with bindService in onResume; each pause releases the binding that the next resume
        // makes again.
        unbindService(mConnection);
        isPause = true;
    }

    /**
     * Wraps one server in a list so that it goes through the batch request.
     */
    protected void getIpInfo(MYServer server) {
        List<MYServer> serverList = new ArrayList<>();
        serverList.add(server);
        getIpInfo(serverList);
    }

    /**
     * Builds one {query, lang} object per server, sends them all in one POST to
     * url_check_ip_batch, and on a response lets DBHelper.setIpInfo store the result before
     * ipInfoResult refreshes the city. onError does nothing, so the screen keeps its old text on
     * failure.
     */
    protected void getIpInfo(final List<MYServer> serverList) {
        JSONArray jsonArray = new JSONArray();
        for (MYServer server : serverList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("query", server.getIp());
                // Language is the device's default locale language, sent with every entry.
                jsonObject.put("lang", Locale.getDefault().getLanguage());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        AndroidNetworking.post(getString(R.string.url_check_ip_batch))
                .addJSONArrayBody(jsonArray)
                .setTag("getIpInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The screen is refreshed only when setIpInfo reports true.
                        if (dbHelper.setIpInfo(response, serverList)) {
                            ipInfoResult();
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                    }
                });
    }

    protected void ipInfoResult() {
        // Html.fromHtml turns the u tag into underlined text; currentServer's city is shown
        // whatever list the request carried.
        txtServerCity.setText(Html.fromHtml("<u>" + currentServer.getCity() + "</u>"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
    }

    /**
     * A null server does nothing. Otherwise the server, keyed by MYServer's canonical class name,
     * and both flags are passed to QuickConnectionActivity, and this activity finishes.
     */
    public void newConnecting(MYServer server, boolean fastConnection, boolean autoConnection) {
        if (server != null) {
            // Extras are read back by initView in the new instance under the same canonical class
            // name.
            Intent intent = new Intent(QuickConnectionActivity.this, QuickConnectionActivity.class);
            intent.putExtra(MYServer.class.getCanonicalName(), server);
            intent.putExtra("fastConnection", fastConnection);
            intent.putExtra("autoConnection", autoConnection);
            startActivity(intent);
            finish();
        }
    }

    private void onSelectCountry(MYServer country) {
        // Passes a copy of the last country's servers plus the given country code, then closes
        // this screen.
        Intent intent = new Intent(getApplicationContext(), ServersListActivity.class);
        // Send the complete list to the activity
        // country names the country from which to select the correct servers
        ArrayList<MYServer> mylist = new ArrayList<>();

        // Copied into an ArrayList because putExtra needs a Serializable list and the field's
        // declared type is only List.
        mylist.addAll(lastCountryServers);
        intent.putExtra("arraylist", mylist);
        intent.putExtra(EXTRA_COUNTRY, country.getCountryShort());
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the options menu so it reflects hideCurrentConnection.
        invalidateOptionsMenu(); // update menu

        // When no city is known yet, IP info is requested for just this server, and ipInfoResult
        // fills it in later.
        if (currentServer.getCity() == null) {
            getIpInfo(currentServer);
        }
        if (ADHelper.connectedServer != null) {
            // Servers are matched by IP here, while checkStatus matches them by host name.
            if (currentServer.getIp().equals(ADHelper.connectedServer.getIp())) {
                hideCurrentConnection = true;
                invalidateOptionsMenu();
            }
        }

        Intent intent1 = new Intent(this, OpenVPNService.class);
        intent1.setAction("de.blinkt.openvpn.START_SERVICE");
        // BIND_AUTO_CREATE creates the service if needed; the START_SERVICE action selects the
        // binding that returns OpenVPNService.LocalBinder.
        bindService(intent1, mConnection, Context.BIND_AUTO_CREATE);

        // If this server's session looks active, check again a second later without holding the
        // main thread. The early return skips the button and detail refresh below.
        if (checkStatus()) {
            // Wait for vpn to try to connect, then check again
            new Handler().postDelayed(() -> {
                // After one second, a session that is no longer active clears the recorded server
                // and resets the button and status text.
                if (!checkStatus()) {
                    // refresh disconnected
                    ADHelper.connectedServer = null;
                    btnConnect.setImageResource(R.drawable.iv_connect);
                    serverStatus.setText(R.string.server_not_connected);
                }
            }, 1000);
            return;
        }

        // Button images and selection follow whether any server is recorded as connected, not only
        // this one.
        if (ADHelper.connectedServer != null) {
            btnStatus.setSelected(true);
            btnConnect.setSelected(true);
            btnConnect.setImageResource(R.drawable.iv_disconnect);
        } else {
            btnStatus.setSelected(false);
            btnConnect.setSelected(false);
            btnConnect.setImageResource(R.drawable.iv_connect);
        }

        if (ADHelper.connectedServer != null) {
            // Values come from ADHelper statics, which changeServerStatus filled, so they survive
            // across instances of this activity.
            txtServerCity.setText("" + ADHelper.serverCity);
            serverIP.setText("" + ADHelper.serverIP);
            textHostName.setText("" + ADHelper.textHostName);
            serverSpeed.setText("" + ADHelper.serverSpeed);
            serverSessions.setText("" + ADHelper.serverSessions);
            serverPing.setText("" + ADHelper.serverPing);
            // The drawable is looked up by the name ConnectionQuality returns; getIdentifier gives
            // 0 if no such drawable exists.
            imgConnect.setImageResource(getResources()
                    .getIdentifier(ConnectionQuality.getConnectIcon(ADHelper.quality), "drawable", getPackageName()));

        }
        // Cleared at the end of onResume; the early return above leaves it set.
        isPause = false;
    }

    private void receiveStatus(Context context, Intent intent) {
        if (checkStatus()) {
            // Status changes are applied only when this screen's server is the active session;
            // valueOf throws if the extra is not a ConnectionStatus constant name.
            changeServerStatus(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
            // Shows the library's last log line as the status text.
            serverStatus.setText(VpnStatus.getLastCleanLogMessage((getApplicationContext())));

        }


        // NOPROCESS means no VPN process is running. After a one-second wait that does not hold
        // the main thread, the UI and connection state are reset only if the VPN is still inactive.
        if (intent.getStringExtra("detailstatus").equals("NOPROCESS")) {

            // The one-second delay gives the VPN a chance to come up before the screen is reset.
            new Handler().postDelayed(() -> {
                if (!VpnStatus.isVPNActive()) {

                    prepareStopVPN();
                }
            }, 1000);

        }

    }

    private void changeServerStatus(VpnStatus.ConnectionStatus connectionStatus) {
        // Switch over the broadcast status: connected fills in the details, not connected clears
        // them, and every other level counts as still in progress.
        switch (connectionStatus) {
            case LEVEL_CONNECTED:
                statusConnection = true;
                connectingProgress.setVisibility(View.GONE);
                layProgress.setVisibility(View.GONE);

                // For example, a ping of 42 gives ": 42 " followed by the ms string.
                ping = ": " + currentServer.getPing() + " " + getString(R.string.ms);
                // Speed
                int speedByte = Integer.parseInt(currentServer.getSpeed());
                // Divides the speed by 1048576 and rounds up to three decimals: "2097152" gives
                // 2.0, and "1000000" gives 0.95367… which rounds up to 0.954.
                BigDecimal speedMbps = new BigDecimal(((double) speedByte) / 1048576);
                speedMbps = speedMbps.setScale(3, RoundingMode.UP);
                speed = ": " + String.valueOf(speedMbps.doubleValue()) + " " + getString(R.string.mbps);

                // Stored statically so that onResume in any later instance can show the connected
                // server's details.
                ADHelper.serverIP = currentServer.getIp();
                ADHelper.serverCity = currentServer.getCity();
                ADHelper.serverSessions = currentServer.getNumVpnSessions();
                ADHelper.textHostName = currentServer.getHostName();
                ADHelper.serverPing = ping;
                ADHelper.serverSpeed = speed;
                ADHelper.quality = currentServer.getQuality();


                btnConnect.setImageResource(R.drawable.iv_disconnect);

                txtServerCity.setText("" + ADHelper.serverCity);
                txtServerCity.setText("CONNECTED");
                serverIP.setText("" + ADHelper.serverIP);
                textHostName.setText("" + ADHelper.textHostName);
                serverSpeed.setText("" + ADHelper.serverSpeed);
                serverSessions.setText("" + ADHelper.serverSessions);
                serverPing.setText("" + ADHelper.serverPing);

                serverStatus.setText("Connected");
                imgConnect.setImageResource(getResources()
                        .getIdentifier(ConnectionQuality.getConnectIcon(ADHelper.quality), "drawable", getPackageName()));

                // Marks the connection for the connect button, which then stops the VPN on the
                // next tap.
                ADHelper.isConnected = true;
                break;
            case LEVEL_NOTCONNECTED:
                // Clears the fields with the literal text "null" and leaves statusConnection
                // unchanged.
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
            default:
                // Covers connecting, waiting-for-input and other levels: the spinner shows and the
                // button shows the disconnect image during the attempt.
                btnConnect.setImageResource(R.drawable.iv_disconnect);
                statusConnection = false;
                connectingProgress.setVisibility(View.VISIBLE);
                layProgress.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Resets everything after the VPN process disappears, including the static connection record
     * that other screens check.
     */
    private void prepareStopVPN() {
        statusConnection = false;
        if (waitConnection != null) {
            // cancel(false) does not interrupt the sleep, but a cancelled AsyncTask runs
            // onCancelled instead of onPostExecute, so the timeout logic is skipped.
            waitConnection.cancel(false);
        }
        connectingProgress.setVisibility(View.GONE);
        layProgress.setVisibility(View.GONE);
        serverStatus.setText(R.string.server_not_connected);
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

    private void showAlert() {
        // Offers, after a timed-out attempt, to switch servers or to keep waiting.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.try_another_server_text))
                .setPositiveButton(getString(R.string.try_another_server_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Stops the current attempt, stores a new random pick from the last
                        // country's servers in randomserver (it may be the same server), then
                        // calls prepareVpn.
                        stopVpn();
                        // get a random VPN server
                        randomserver = lastCountryServers.get(getRandomNumber(0, lastCountryServers.size() - 1));
                        prepareVpn();
                    }
                })
                .setNegativeButton(getString(R.string.try_another_server_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Keep waiting: a new timer starts only if no connection arrived in the
                        // meantime.
                        if (!statusConnection) {
                            waitConnection = new WaitConnectionAsync();
                            waitConnection.execute();
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the server the intent carries, else the randomly chosen one, or falls back to the
     * connected one. With none, the activity finishes and the rest is skipped.
     */
    private void initView(Intent intent) {
        // Both flags are true after this, so a timed-out attempt stops the VPN rather than showing
        // the dialog.
        autoConnection = true;
        fastConnection = true;
        // Read under the same key that newConnecting uses.
        MYServer intentServer = (MYServer) intent.getSerializableExtra(MYServer.class.getCanonicalName());
        currentServer = intentServer != null ? intentServer : randomserver;

        if (currentServer == null) {
            if (ADHelper.connectedServer == null) {
                // onBackPressed only calls finish, which does not end this method, hence the
                // return.
                onBackPressed();
                return;
            }
            currentServer = ADHelper.connectedServer;
        }

        ping = ": " + currentServer.getPing() + " " + getString(R.string.ms);
        // Speed
        int speedByte = Integer.parseInt(currentServer.getSpeed());
        BigDecimal speedMbps = new BigDecimal(((double) speedByte) / 1048576);
        speedMbps = speedMbps.setScale(3, RoundingMode.UP);
        speed = ": " + String.valueOf(speedMbps.doubleValue()) + " " + getString(R.string.mbps);

        serverIP.setText(currentServer.getIp());
        txtServerCity.setText(Html.fromHtml("<u>" + currentServer.getCity() + "</u>"));
        serverSessions.setText(": " + currentServer.getNumVpnSessions());
        textHostName.setText("" + currentServer.getHostName());
        imgConnect.setImageResource(getResources()
                .getIdentifier(ConnectionQuality.getConnectIcon(currentServer.getQuality()), "drawable", getPackageName()));
        serverPing.setText(ping);
        serverSpeed.setText(speed);
        // If already started
        if (checkStatus()) {
            // When this server's session is already active, the button offers disconnect and the
            // status shows the last log line.
            btnConnect.setImageResource(R.drawable.iv_disconnect);
            serverStatus.setText(VpnStatus.getLastCleanLogMessage(getApplicationContext()));
        } else {
            btnConnect.setImageResource(R.drawable.iv_connect);
        }
    }


    /**
     * True only when the globally connected server has the same host name as the server shown here
     * and the VPN is active. A session on another server counts as not active. currentServer
     * must be set first.
     */
    private boolean checkStatus() {
        if (ADHelper.connectedServer != null) {
            if (ADHelper.connectedServer.getHostName().equals(currentServer.getHostName())) {
                return VpnStatus.isVPNActive();
            }
        }
        return false;
    }

    private void stopVpn() {
        // Marks the profile disconnected in ProfileManager first; if the service is not bound,
        // that is the only step taken.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (mVPNService != null && mVPNService.getManagement() != null) {
            // Stops through the OpenVPN management interface; the resulting status broadcasts
            // update the screen.
            mVPNService.getManagement().stopVPN(false);
        }
    }

    private void prepareVpn() {

        // The spinner shows before loading and is hidden again if the profile fails to load.
        connectingProgress.setVisibility(View.VISIBLE);
        layProgress.setVisibility(View.VISIBLE);
        if (loadVpnProfile()) {
            // Starts the timeout before the launch, so a consent screen that stays open also
            // counts toward the timeout.
            waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
            btnConnect.setImageResource(R.drawable.iv_disconnect);
            // Start VPN
            startVpn();
        } else {
            connectingProgress.setVisibility(View.GONE);
            layProgress.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.server_error_loading_profile),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean loadVpnProfile() {
        // Config is stored base64-encoded; it is decoded to bytes and parsed as an OpenVPN config
        // file.
        byte[] data = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new InputStreamReader(new ByteArrayInputStream(data)));
            vpnProfile = cp.convertProfile();
            // The profile is named after the server's long country name.
            vpnProfile.mName = currentServer.getCountryLong();

            // Registering with ProfileManager lets VPNLaunchHelper and the service find this
            // profile.
            ProfileManager.getInstance(this).addProfile(vpnProfile);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // Read and parse errors both return false, which makes prepareVpn show the loading
            // error.
            return false;
        } catch (ConfigParser.ConfigParseError configParseError) {
            configParseError.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result == Activity.RESULT_OK) {
            switch (request) {
                case START_VPN_PROFILE:
                    // The server is recorded before launching so that checkStatus in receiveStatus
                    // matches this server's host name once broadcasts start.
                    ADHelper.connectedServer = currentServer;
                    VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                    break;
            }
        }
    }

    private void startVpn() {

        hideCurrentConnection = true;

        // VpnService.prepare returns an intent when user consent is needed and null when it has
        // already been granted.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Reports that the library is waiting for user input, so its status listeners see the
            // wait.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                // The result comes back through onActivityResult with START_VPN_PROFILE.
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Consent already granted, so the same launch path as an approved consent screen is
            // called directly.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    /**
     * Timeout for one connection attempt: it sleeps off the main thread, then onPostExecute on the
     * main thread decides from statusConnection what to do.
     */
    public class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {

        private WaitConnectionAsync() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Sleep length comes from PropertiesService; an interruption only ends the wait
                // early and onPostExecute still runs.
                TimeUnit.SECONDS.sleep(PropertiesService.getAutomaticSwitchingSeconds());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (!statusConnection) {
                if (currentServer != null) {
                    // Marks the server inactive in the database by IP.
                    dbHelper.setInactive(currentServer.getIp());
                }
                // fastConnection stops the VPN; otherwise the dialog appears only when automatic
                // switching is on and the activity is not in the background.
                if (fastConnection) {
                    stopVpn();
                } else if (PropertiesService.getAutomaticSwitching()) {
                    if (!inBackground) {
                        showAlert();
                    }
                }
            }
        }
    }

    /**
     * Open Popup Menu
     */
    public void openPopupMenu(final Context mContext, ImageView v) {
        final PopupWindow mDropdown;

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.dialog_popup, null);

        ListView listView = popupView.findViewById(R.id.listView1);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item_menu, R.id.textdata, arr);
        listView.setAdapter(arrayAdapter);

        // The popup is focusable; with the background drawable set next, a touch outside closes
        // it.
        mDropdown = new PopupWindow(popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mDropdown.setBackgroundDrawable(new BitmapDrawable());
        mDropdown.setAnimationStyle(R.style.PauseDialogAnimation);
        mDropdown.showAtLocation(v,
                Gravity.TOP | Gravity.RIGHT, 0, (int) getResources().getDimension(R.dimen.checkbox_popup_y));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                switch (position) {
                    // Share: a plain-text ACTION_SEND with the app name and its store link, shown
                    // through a chooser.
                    case 0:
                        try {
                            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    "Download " + getResources().getString(R.string.app_name) + " http://play.google.com/store/apps/details?id="
                                            + getPackageName());
                            startActivity(Intent.createChooser(sendIntent, "Share Using"));
                        } catch (Exception ignored) {
                        }
                        mDropdown.dismiss();
                        break;
                    case 1:
                        // "More Apps" only closes the popup.
                        mDropdown.dismiss();
                        break;
                    case 2:
                        // Opens the privacy policy screen and closes the popup.
                        Intent intent = new Intent(QuickConnectionActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                        mDropdown.dismiss();
                        break;
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Only finishes the activity; initView also calls this to close the screen when there is
        // no server to show.
        finish();
    }
}

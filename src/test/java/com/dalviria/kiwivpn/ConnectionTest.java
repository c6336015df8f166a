/*
 * End-to-end tests of connecting through the app's screens. Each test loads the server list, or
 * opens a screen directly with a server extra. It then drives clicks and waits on what the screen
 * shows or on ADHelper's statics. The server helper looks servers up by host name in what the
 * device stored, and shows() matches the start of the status text. The wait before automatic
 * switching is kept at 2 seconds, except where a test needs longer.
 */
package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviria.kiwivpn.activity.DetailsActivity;
import com.dalviria.kiwivpn.activity.LoaderActivity;
import com.dalviria.kiwivpn.activity.QuickConnectionActivity;
import com.dalviria.kiwivpn.activity.ServerListActivity;
import com.dalviria.kiwivpn.activity.ServersListActivity;
import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.device.Device;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.PropertiesService;

import de.blinkt.openvpn.core.VpnStatus;

import com.preference.PowerPreference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Base64;
import java.util.List;

/**
 * Relies on AppTestBase for the servers, the device install and the reset after each test.
 */
public class ConnectionTest extends AppTestBase {

    @Before
    public void shortWaitTimer() {
        // commit() writes synchronously, so the setting is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PropertiesService.AUTOMATIC_SWITCHING_SECONDS, 2).commit();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String status) {
        // Matches by prefix, so a status with extra text after it still counts.
        return text(activity, R.id.serverStatus).startsWith(status);
    }

    private static MYServer server(String host) {
        for (MYServer server : Device.storedServers()) {
            if (server.getHostName().equals(host)) {
                return server;
            }
        }
        // Fails with the host name when the stored list has no such server.
        throw new AssertionError(host);
    }

    private static QuickConnectionActivity openQuickConnection() throws Exception {
        // The button only exists on the screen that loadServers returns.
        loadServers().findViewById(R.id.btnQuickConnection).performClick();
        return next(QuickConnectionActivity.class);
    }

    @Test
    public void quickConnectionConnectsToARandomServerAndTheButtonToggles() throws Exception {
        QuickConnectionActivity screen = openQuickConnection();
        waitFor("connected", () -> shows(screen, "Connected"));
        MYServer server = ADHelper.connectedServer;
        assertEquals("US", server.getCountryShort());
        assertEquals(View.GONE, screen.findViewById(R.id.layProgress).getVisibility());
        assertEquals(server.getHostName(), text(screen, R.id.textHostName));
        assertEquals(server.getIp(), text(screen, R.id.serverIP));
        assertEquals(server.getNumVpnSessions(), text(screen, R.id.serverSessions));
        assertEquals(": " + server.getPing() + " ms", text(screen, R.id.serverPing));
        assertTrue(text(screen, R.id.serverSpeed).endsWith(" Mbps"));
        assertNotNull(((ImageView) screen.findViewById(R.id.imgConnect)).getDrawable());
        assertEquals(server.getIp(), ADHelper.serverIP);
        assertEquals(": " + server.getPing() + " ms", ADHelper.serverPing);
        assertTrue(ADHelper.isConnected);

        // A click while connected disconnects, and the test expects connectedServer to be cleared.
        screen.findViewById(R.id.iv_connect).performClick();
        waitFor("not connected", () -> shows(screen, "Not connected") && !ADHelper.isConnected);
        assertFalse(ADHelper.isConnected);
        assertNull(ADHelper.connectedServer);
        assertEquals("NOT CONNECTED", text(screen, R.id.txtServerCity));

        // A second click connects again from the same screen.
        screen.findViewById(R.id.iv_connect).performClick();
        waitFor("connected again", () -> shows(screen, "Connected"));
    }

    @Test
    public void aServerThatNeverAnswersIsMarkedInactiveAndStopped() throws Exception {
        loadServers();
        MYServer down = server("public-vpn-401");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickConnectionActivity.class)
                .putExtra(MYServer.class.getCanonicalName(), down);
        Activity screen = Device.open(intent);
        assertEquals(down.getIp(), text(screen, R.id.serverIP));
        waitFor("connecting", () -> screen.findViewById(R.id.layProgress).getVisibility() == View.VISIBLE
                && VpnStatus.isVPNActive());

        waitFor("stopped", () -> shows(screen, "Not connected"));
        assertFalse(VpnStatus.isVPNActive());
        // Null means DE's servers are all marked inactive after the failed attempt.
        assertNull(new DBHelper(screen).getGoodRandomServer("DE"));
    }

    @Test
    public void statusAndDetailsNeedAConnection() throws Exception {
        QuickConnectionActivity screen = openQuickConnection();
        // Clicking during the connect cancels it.
        screen.findViewById(R.id.iv_connect).performClick(); // connecting: stop it
        waitFor("not connected", () -> shows(screen, "Not connected") && !ADHelper.isConnected);
        screen.findViewById(R.id.btnDetails).performClick();
        assertEquals("Server Not Connected", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.iv_status).performClick();
        assertEquals("VPN not activated", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.iv_connect).performClick();
        waitFor("connected", () -> shows(screen, "Connected"));
        screen.findViewById(R.id.btnDetails).performClick();
        DetailsActivity details = next(DetailsActivity.class);
        assertEquals("Connected", text(details, R.id.txtServerStatus));
        assertEquals(ADHelper.connectedServer.getIp(), text(details, R.id.txtServerIP));
        assertEquals(ADHelper.connectedServer.getHostName(), text(details, R.id.textHostName));
        assertEquals(ADHelper.serverSpeed, text(details, R.id.txtServerSpeed));
        assertEquals(ADHelper.connectedServer.getNumVpnSessions(), text(details, R.id.txtServerSessions));

        screen.findViewById(R.id.iv_status).performClick();
        // The status button opens the connection screen again, showing the same IP.
        QuickConnectionActivity status = next(QuickConnectionActivity.class);
        assertEquals(ADHelper.serverIP, text(status, R.id.serverIP));
    }

    @Test
    public void selectServerListsTheServersAndATappedOneConnects() throws Exception {
        QuickConnectionActivity screen = openQuickConnection();
        screen.findViewById(R.id.iv_connect).performClick();
        waitFor("not connected", () -> shows(screen, "Not connected") && !ADHelper.isConnected);
        screen.findViewById(R.id.btnSelectServer).performClick();
        ServersListActivity list = next(ServersListActivity.class);

        ListView rows = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // populateItems makes the ListView build its rows, which the assertions read.
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getChildCount());
        View row = rows.getChildAt(1);
        MYServer server = (MYServer) rows.getItemAtPosition(1);
        assertEquals(server.getHostName(), ((TextView) row.findViewById(R.id.textHostName)).getText().toString());
        assertEquals(server.getIp(), ((TextView) row.findViewById(R.id.textIP)).getText().toString());
        assertEquals("United States", ((TextView) row.findViewById(R.id.textCountry)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imageConnect)).getDrawable());

        shadowOf(rows).performItemClick(1);
        QuickConnectionActivity connection = next(QuickConnectionActivity.class);
        assertEquals(server.getIp(), text(connection, R.id.serverIP));
        waitFor("connected", () -> shows(connection, "Connected"));
        assertEquals(server.getHostName(), ADHelper.connectedServer.getHostName());
    }

    @Test
    public void theLocationLookupStoresAndShowsTheCities() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(PropertiesService.AUTOMATIC_SWITCHING_SECONDS, 8).commit();
        loadServers();
        MYServer down = server("public-vpn-401");
        // No lookup has run yet, so the city starts null.
        assertNull(down.getCity());
        Activity screen = Device.open(new Intent(RuntimeEnvironment.getApplication(), QuickConnectionActivity.class)
                .putExtra(MYServer.class.getCanonicalName(), down));
        // One lookup a country, answered in any order: wait for all of them.
        waitFor("the cities", () -> text(screen, R.id.txtServerCity).equals("Frankfurt am Main")
                && server("public-vpn-101").getCity() != null && server("public-vpn-302").getCity() != null);
        assertEquals("Tokyo", server("public-vpn-101").getCity());
        assertEquals("Dallas", server("public-vpn-302").getCity());
        // This server's lookup answer carries no location, so its city stays null.
        assertNull(server("public-vpn-301").getCity()); // the lookup has no location for it
    }

    @Test
    public void serverListScreenConnectsAndOpensTheServersList() throws Exception {
        loadServers().findViewById(R.id.btnServerList).performClick();
        ServerListActivity screen = next(ServerListActivity.class);
        ServersListActivity list = next(ServersListActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals("US", list.getIntent().getStringExtra(QuickConnectionActivity.EXTRA_COUNTRY));
        waitFor("connected", () -> ADHelper.isConnected);
        assertEquals("US", ADHelper.connectedServer.getCountryShort());

        ServerListActivity connected = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // The counter is read before the clicks, so the check works from any starting value.
        int counter = PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
        connected.findViewById(R.id.btnDetails).performClick();
        next(DetailsActivity.class);
        connected.findViewById(R.id.iv_status).performClick();
        next(QuickConnectionActivity.class);
        // Two clicks advance the counter twice, modulo 3; from 2 it ends at 1.
        assertEquals((counter + 2) % 3, PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0));
    }

    @Test
    public void withNoServersStoredTheScreensShowTheConnectedServerOrClose() throws Exception {
        new DBHelper(RuntimeEnvironment.getApplication()).clearTable();
        for (Class<? extends Activity> type : List.of(QuickConnectionActivity.class, ServerListActivity.class)) {
            Activity closed = Robolectric.buildActivity(type).create().get();
            // Lets main-looper work posted after create run, so the screen can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(closed.isFinishing());
        }

        ADHelper.connectedServer = new MYServer("public-vpn-101", "203.0.113.11", "12", "52428800", "Japan", "JP", "3",
                "", 3, null);
        ADHelper.serverIP = "203.0.113.11";
        for (Class<? extends Activity> type : List.of(QuickConnectionActivity.class, ServerListActivity.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertFalse(screen.isFinishing());
            assertEquals("203.0.113.11", text(screen, R.id.serverIP));
            // Only the connected server is known, so there is no country whose servers could be
            // listed.
            screen.findViewById(R.id.btnSelectServer).performClick(); // no country to list
            assertNull(Device.nextStarted());
        }
    }

    @Test
    public void refreshGoesBackToTheLoader() throws Exception {
        QuickConnectionActivity screen = openQuickConnection();
        screen.findViewById(R.id.btnRefresh).performClick();
        next(LoaderActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aConfigWithoutRemoteCannotBeLoaded() throws Exception {
        loadServers();
        MYServer good = server("public-vpn-101");
        // The config has client, dev and proto lines but no remote line.
        String config = Base64.getEncoder().encodeToString("client\ndev tun\nproto tcp\n".getBytes());
        MYServer broken = new MYServer(good.getHostName(), good.getIp(), good.getPing(), good.getSpeed(), good.getCountryLong(),
                good.getCountryShort(), good.getNumVpnSessions(), config, good.getQuality(), null);
        Activity screen = Device.open(new Intent(RuntimeEnvironment.getApplication(), QuickConnectionActivity.class)
                .putExtra(MYServer.class.getCanonicalName(), broken));
        assertEquals("Could not load this server's VPN profile", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.layProgress).getVisibility());
        assertFalse(VpnStatus.isVPNActive());
    }
}

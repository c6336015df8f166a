package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dalviria.kiwivpn.activity.LoaderActivity;
import com.dalviria.kiwivpn.activity.QuickConnectionActivity;
import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.device.Device;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;
import com.dalviria.kiwivpn.util.PropertiesService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoaderTest extends AppTestBase {

    @Test
    public void downloadsAndStoresTheServerListThenMovesToTheStartScreen() throws Exception {
        ActivityController<LoaderActivity> controller = Robolectric.buildActivity(LoaderActivity.class).setup();
        LoaderActivity loader = controller.get();
        next(com.dalviria.kiwivpn.activity.StartVpnActivity.class).finish();
        assertEquals(100, ((NumberProgressBar) loader.findViewById(R.id.numberProgressBar)).getProgress());
        controller.pause().stop().restart().start().resume(); // Back from the start screen
        assertFalse(Device.runUntil(() -> Device.nextStarted() != null, 4000));
        assertEquals(6, Device.storedServers().size());
        assertEquals(4, new DBHelper(loader).getUniqueCountries().size());

        loadServers();
        assertEquals(6, Device.storedServers().size());
    }

    private static MYServer connectOnStart(boolean countryPriority) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PropertiesService.CONNECT_ON_START, true)
                .putBoolean(PropertiesService.COUNTRY_PRIORITY, countryPriority)
                .putString(PropertiesService.SELECTED_COUNTRY, "KR").commit();
        Robolectric.buildActivity(LoaderActivity.class).setup();
        Intent[] next = new Intent[1];
        waitFor("the connection screen", () -> (next[0] = Device.nextStarted()) != null);
        assertEquals(QuickConnectionActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("autoConnection", false));
        return (MYServer) next[0].getSerializableExtra(MYServer.class.getCanonicalName());
    }

    @Test
    public void connectOnStartGoesStraightToAGoodServer() {
        assertEquals("public-vpn-201", connectOnStart(true).getHostName());
        assertEquals(ConnectionQuality.EXCELLENT, connectOnStart(false).getQuality());
    }

    @Test
    public void aDownloadErrorIsShown() {
        Device.stopServers();
        try {
            LoaderActivity loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
            waitFor("the error", () -> ShadowToast.getLatestToast() != null);
            assertEquals(loader.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
            assertEquals(100, ((NumberProgressBar) loader.findViewById(R.id.numberProgressBar)).getProgress());
        } finally {
            Device.startServers(DATA);
        }
    }
}

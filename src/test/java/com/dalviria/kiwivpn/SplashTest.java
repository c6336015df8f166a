package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.dalviria.kiwivpn.activity.LoaderActivity;
import com.dalviria.kiwivpn.activity.SplashActivity;
import com.dalviria.kiwivpn.device.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

public class SplashTest extends AppTestBase {

    private static SplashActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Waits for the splash to hand on to the loader, without opening it. */
    private static void handsOnToTheLoader() {
        Intent[] next = new Intent[1];
        waitFor("the loader", () -> (next[0] = Device.nextStarted()) != null);
        assertEquals(LoaderActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getBooleanExtra("isStart", false));
    }

    @Test
    public void startsThroughTheManifestAndStoresTheBackendsAdConfiguration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals(SplashActivity.class.getName(),
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        SplashActivity splash = launch();

        LoaderActivity loader = next(LoaderActivity.class);
        assertTrue(loader.getIntent().getBooleanExtra("isStart", false));
        assertTrue(splash.isFinishing());
        assertEquals("stand-in-admob-interstitial", ADHelper.AMInterstitial);
        assertEquals("stand-in-appnext-interstitial", ADHelper.ANInterstitial);
        ADHelper.AMInterstitial = null;
        ADHelper.getData(app);
        assertEquals("stand-in-admob-interstitial", ADHelper.AMInterstitial);
    }

    @Test
    public void anOlderVersionIsAskedToUpdate() throws Exception {
        editData("backend.properties", "version_code=2", "version_code=3");
        try {
            launch();
            waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(R.id.btnExit).performClick();
            Intent store = Device.nextStarted();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.dalviria.kiwivpn", store.getDataString());
        } finally {
            editData("backend.properties", "version_code=3", "version_code=2");
        }
    }

    @Test
    public void anyOtherOutcomeGoesOnToTheLoaderWithWhatIsStored() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ADHelper.saveData(app, "{\"status\":\"success\",\"am_interstitial\":\"stored-unit\"}");

        editData("backend.properties", "app_name=KiwiVPN", "app_name=Other");
        try {
            launch();
            handsOnToTheLoader();
            assertEquals("stored-unit", ADHelper.AMInterstitial);
        } finally {
            editData("backend.properties", "app_name=Other", "app_name=KiwiVPN");
        }

        Device.stopServers();
        try {
            ADHelper.AMInterstitial = null;
            launch();
            handsOnToTheLoader();
            assertEquals("stored-unit", ADHelper.AMInterstitial);

            try (ServerSocket silent = new ServerSocket(443, 50, InetAddress.getLoopbackAddress())) { // accepts, never answers
                ADHelper.AMInterstitial = null;
                launch();
                handsOnToTheLoader();
                assertEquals("stored-unit", ADHelper.AMInterstitial);
            }
        } finally {
            Device.startServers(DATA);
        }

        ADHelper.AMInterstitial = null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        handsOnToTheLoader();
        assertEquals("stored-unit", ADHelper.AMInterstitial);
    }

    @Test
    public void aPermissionDeniedForEverFinishesAndOpensTheAppSettings() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE);
        SplashActivity splash = launch();
        Device.nextStarted(); // the permission request
        splash.onRequestPermissionsResult(20, new String[]{Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals("We can not work without internet!", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        Intent settings = Device.nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(Device.nextStarted());
    }
}

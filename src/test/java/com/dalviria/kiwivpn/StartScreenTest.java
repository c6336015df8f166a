package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalviria.kiwivpn.activity.PrivacyPolicyActivity;
import com.dalviria.kiwivpn.activity.QuickConnectionActivity;
import com.dalviria.kiwivpn.activity.ServerListActivity;
import com.dalviria.kiwivpn.activity.StartVpnActivity;
import com.dalviria.kiwivpn.ads.MoreAppActivity;
import com.dalviria.kiwivpn.device.Device;
import com.google.android.gms.ads.AdView;
import com.preference.PowerPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartScreenTest extends AppTestBase {
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.dalviria.kiwivpn";

    private static String started() {
        return Device.nextStarted().getComponent().getClassName();
    }

    private static int counter() {
        return PowerPreference.getDefaultFile().getInt(ADHelper.PREF_AD_COUNTER, 0);
    }

    @Test
    public void theButtonsOpenTheirScreensThroughOneAdRotation() throws Exception {
        ADHelper.AMInterstitial = "am";
        ADHelper.FBInterstitial = "fb";
        ADHelper.ANInterstitial = "an";
        StartVpnActivity start = Robolectric.buildActivity(StartVpnActivity.class).setup().get();
        PowerPreference.getDefaultFile().setInt(ADHelper.PREF_AD_COUNTER, 0);

        start.findViewById(R.id.btnQuickConnection).performClick(); // AdMob
        assertEquals(QuickConnectionActivity.class.getName(), started());
        assertEquals(1, counter());
        start.findViewById(R.id.btnServerList).performClick(); // Facebook
        assertEquals(ServerListActivity.class.getName(), started());
        assertEquals(2, counter());
        start.findViewById(R.id.btnQuickConnection).performClick(); // AppNext, then AdMob again
        assertEquals(QuickConnectionActivity.class.getName(), started());
        assertEquals(0, counter());
        start.findViewById(R.id.btnServerList).performClick();
        assertEquals(ServerListActivity.class.getName(), started());
        assertEquals(1, counter());
    }

    private static void checkShare(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    private static void checkRate(Intent rate) {
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
    }

    @Test
    public void shareRatePrivacyAndTheMenu() {
        StartVpnActivity start = Robolectric.buildActivity(StartVpnActivity.class).setup().get();
        start.findViewById(R.id.ivShare).performClick();
        checkShare(Device.nextStarted());
        start.findViewById(R.id.ivRate).performClick();
        checkRate(Device.nextStarted());
        start.findViewById(R.id.ivPrivacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(), started());

        for (int item = 0; item < 3; item++) {
            start.findViewById(R.id.popUpMenu).performClick();
            ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.listView1);
            shadowOf(menu).populateItems();
            assertEquals(3, menu.getCount());
            shadowOf(menu).performItemClick(item);
        }
        assertEquals(PrivacyPolicyActivity.class.getName(), started()); // the latest first
        checkRate(Device.nextStarted());
        checkShare(Device.nextStarted());
    }

    @Test
    public void withoutNetworkItSaysSoAndBackOffersMoreApps() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        StartVpnActivity start = Robolectric.buildActivity(StartVpnActivity.class).setup().get();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        start.onBackPressed();
        assertEquals(MoreAppActivity.class.getName(), started());
    }

    @Test
    public void thePrivacyPolicyShowsTheAppsPolicy() {
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        assertTrue(Device.visibleTexts(policy).contains(policy.getString(R.string.privacy_policy)));
    }

    @Test
    public void adsFillTheirContainerOnlyWithAStoredUnit() {
        Context app = RuntimeEnvironment.getApplication();
        LinearLayout banner = new LinearLayout(app);
        LinearLayout nativeAd = new LinearLayout(app);
        ADHelper.showAdMobBanner(app, banner);
        ADHelper.AMBanner = "NA";
        ADHelper.showAdMobBanner(app, banner);
        assertEquals(0, banner.getChildCount());

        ADHelper.saveData(app, "{\"status\":\"success\",\"am_banner\":\"banner-unit\",\"am_native\":\"native-unit\"}");
        ADHelper.getData(app);
        ADHelper.showAdMobBanner(app, banner);
        ADHelper.showAdMobNative(app, nativeAd);
        assertEquals("banner-unit", ((AdView) banner.getChildAt(0)).getAdUnitId());
        assertEquals("native-unit", ((AdView) nativeAd.getChildAt(0)).getAdUnitId());
    }
}

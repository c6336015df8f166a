package com.dalviria.kiwivpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalviria.kiwivpn.database.DBHelper;
import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the jobs rest on: the server table, the quality icons, the stored ad configuration. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String line(String host, String ip, String ping, String speed, String country) {
        return host + "," + ip + ",100," + ping + "," + speed + ",Long " + country + "," + country
                + ",5,1000,10,100,2weeks,Operator,,Y2xpZW50";
    }

    private DBHelper table() {
        DBHelper db = new DBHelper(app);
        db.putLine("*", 0);
        db.putLine("too,few,columns", 0);
        db.putLine(line("jp-fast", "10.0.0.1", "10", "20000000", "JP"), 0);
        db.putLine(line("jp-slow", "10.0.0.2", "150", "100000", "JP"), 0);
        db.putLine(line("kr-good", "10.0.0.3", "50", "2000000", "KR"), 0);
        db.putLine(line("kr-good2", "10.0.0.4", "60", "3000000", "KR"), 0);
        return db;
    }

    @Test
    public void theTableKeepsWholeServerLinesByCountry() {
        DBHelper db = table();
        List<MYServer> countries = db.getUniqueCountries();
        assertEquals(2, countries.size());
        assertEquals("JP", countries.get(0).getCountryShort());
        assertEquals("KR", countries.get(1).getCountryShort());
        List<MYServer> japan = db.getServersByCountryCode("JP");
        assertEquals(2, japan.size());
        MYServer fast = japan.get(0);
        assertEquals("10.0.0.1", fast.getIp());
        assertEquals("10", fast.getPing());
        assertEquals("20000000", fast.getSpeed());
        assertEquals("Long JP", fast.getCountryLong());
        assertEquals("5", fast.getNumVpnSessions());
        assertEquals("Y2xpZW50", fast.getConfigData());
        assertEquals(ConnectionQuality.EXCELLENT, fast.getQuality());
        assertEquals(ConnectionQuality.BAD, japan.get(1).getQuality());

        db.clearTable();
        assertTrue(db.getUniqueCountries().isEmpty());
    }

    @Test
    public void aGoodRandomServerIsAnActiveOneOfTheBestQuality() {
        DBHelper db = table();
        assertEquals("jp-fast", db.getGoodRandomServer(null).getHostName());
        db.setInactive("10.0.0.1");
        assertEquals("jp-slow", db.getGoodRandomServer("JP").getHostName());
        Set<String> korea = new HashSet<>();
        for (int i = 0; i < 40; i++) {
            korea.add(db.getGoodRandomServer(null).getHostName());
        }
        assertEquals(Set.of("kr-good", "kr-good2"), korea);
        db.setInactive("10.0.0.2");
        assertNull(db.getGoodRandomServer("JP"));
        assertNull(db.getGoodRandomServer("US"));
    }

    @Test
    public void setIpInfoStoresTheAnsweredCitiesOnly() throws Exception {
        DBHelper db = table();
        List<MYServer> japan = db.getServersByCountryCode("JP");
        assertFalse(db.setIpInfo(new JSONArray("[{\"status\":\"fail\",\"query\":\"10.0.0.1\"}]"), japan));
        assertTrue(db.setIpInfo(new JSONArray("[{\"status\":\"success\",\"query\":\"10.0.0.2\",\"city\":\"Osaka\"},"
                + "{\"status\":\"fail\",\"query\":\"10.0.0.1\",\"city\":\"Nowhere\"}]"), japan));
        assertNull(japan.get(0).getCity());
        assertEquals("Osaka", japan.get(1).getCity());
        assertNull(db.getServersByCountryCode("JP").get(0).getCity());
        assertEquals("Osaka", db.getServersByCountryCode("JP").get(1).getCity());
    }

    @Test
    public void eachQualityHasItsOwnIcon() {
        Set<Integer> icons = new HashSet<>();
        for (int quality : new int[]{ConnectionQuality.BAD, ConnectionQuality.GOOD, ConnectionQuality.EXCELLENT}) {
            int id = app.getResources().getIdentifier(ConnectionQuality.getConnectIcon(quality), "drawable", app.getPackageName());
            assertNotEquals(0, id);
            icons.add(id);
        }
        assertEquals(3, icons.size());
        assertEquals(ConnectionQuality.GOOD, ConnectionQuality.getConnectionQuality("2000000", "50"));
        assertEquals(ConnectionQuality.BAD, ConnectionQuality.getConnectionQuality("2000000", "-"));
    }

    @Test
    public void withNothingStoredTheAdUnitsStayEmpty() {
        ADHelper.AMBanner = ADHelper.AMInterstitial = null;
        ADHelper.getData(app);
        assertNull(ADHelper.AMBanner);
        assertNull(ADHelper.AMInterstitial);
    }
}

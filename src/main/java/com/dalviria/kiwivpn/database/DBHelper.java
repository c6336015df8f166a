/*
 * Keeps the downloaded VPN server list in one SQLite table. putLine loads it line by line, and
 * clearTable empties it before a new download. The query methods turn rows back into MYServer
 * objects through the private query helper. setInactive and setIpInfo later change rows by IP: one
 * hides a server from the random pick, the other fills in its city. Every method opens the
 * database through the helper on its own, so the methods can be called in any order once the
 * helper exists.
 */
package com.dalviria.kiwivpn.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalviria.kiwivpn.model.MYServer;
import com.dalviria.kiwivpn.util.ConnectionQuality;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The downloaded VPN server list. A line holds HostName,IP,Score,Ping,Speed,CountryLong,
 * CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,
 * OpenVPN_ConfigData_Base64.
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "servers.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "servers";
    /**
     * Fields in a full list line; the last one, index 14, is the base64 OpenVPN config.
     */
    private static final int COLUMNS = 15;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (host_name TEXT, ip TEXT, ping TEXT, speed TEXT, country_long TEXT,"
                + " country_short TEXT, num_vpn_sessions TEXT, config_data TEXT, quality INTEGER, city TEXT,"
                + " type INTEGER, inactive INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change throws away every stored server; the list must be downloaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void clearTable() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** Stores one server line; a line without all the columns (such as the closing "*") is ignored. */
    public void putLine(String line, int type) {
        // The line is split on every comma, so any field holding a comma shifts the columns after
        // it.
        String[] data = line.split(",");
        if (data.length < COLUMNS) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("host_name", data[0]);
        values.put("ip", data[1]);
        // Score (index 2) and the fields from Uptime to Message (indexes 8 to 13) are not stored.
        values.put("ping", data[3]);
        values.put("speed", data[4]);
        values.put("country_long", data[5]);
        values.put("country_short", data[6]);
        values.put("num_vpn_sessions", data[7]);
        values.put("config_data", data[COLUMNS - 1]);
        // Quality is worked out once, at insert time. Ping "12" with speed "52428800" gives
        // EXCELLENT (2), because 12 ≤ 30 ms and the speed is at least 10 × 1048576.
        values.put("quality", ConnectionQuality.getConnectionQuality(data[4], data[3]));
        values.put("type", type);
        // The city and inactive columns are left unset, so a new row has a null city and inactive
        // 0.
        getWritableDatabase().insert(TABLE, null, values);
    }

    /** One server for each country. */
    public List<MYServer> getUniqueCountries() {
        // One row per country_short; the query does not fix which of that country's servers
        // supplies the other columns, and inactive servers are included.
        return query("SELECT * FROM " + TABLE + " GROUP BY country_short ORDER BY country_short");
    }

    public List<MYServer> getServersByCountryCode(String country) {
        return query("SELECT * FROM " + TABLE + " WHERE country_short = ?", country);
    }

    /** A random active server of the best quality there is, of the given country unless it is null. */
    public MYServer getGoodRandomServer(String country) {
        // Country null means any country; only rows with inactive = 0 count, and the best quality
        // comes first.
        List<MYServer> servers = country == null
                ? query("SELECT * FROM " + TABLE + " WHERE inactive = 0 ORDER BY quality DESC")
                : query("SELECT * FROM " + TABLE + " WHERE inactive = 0 AND country_short = ? ORDER BY quality DESC", country);
        if (servers.isEmpty()) {
            return null;
        }
        int best = 0;
        // Counts the leading run of servers that share the top quality. With qualities [2, 2, 1,
        // 0], best ends at 2, so index 0 or 1 is chosen.
        while (best < servers.size() && servers.get(best).getQuality() == servers.get(0).getQuality()) {
            best++;
        }
        return servers.get(new Random().nextInt(best));
    }

    public void setInactive(String ip) {
        ContentValues values = new ContentValues();
        values.put("inactive", 1);
        // Every row with this IP is marked, and from then on getGoodRandomServer skips it.
        getWritableDatabase().update(TABLE, values, "ip = ?", new String[]{ip});
    }

    /**
     * Stores the city of each successful answer of the IP lookup, in the table and in the
     * matching server of the list. True when any was stored.
     */
    public boolean setIpInfo(JSONArray response, List<MYServer> servers) {
        boolean stored = false;
        for (int i = 0; i < response.length(); i++) {
            JSONObject answer = response.optJSONObject(i);
            // Answers that are not JSON objects, or whose status is not "success", are skipped, so
            // those servers keep a null city.
            if (answer == null || !"success".equals(answer.optString("status"))) {
                continue;
            }
            String ip = answer.optString("query");
            String city = answer.optString("city");
            ContentValues values = new ContentValues();
            values.put("city", city);
            // Updates the table and, just below, the objects in memory, so a list already on
            // screen shows the city without a new query.
            getWritableDatabase().update(TABLE, values, "ip = ?", new String[]{ip});
            for (MYServer server : servers) {
                if (ip.equals(server.getIp())) {
                    server.setCity(city);
                }
            }
            stored = true;
        }
        return stored;
    }

    private List<MYServer> query(String sql, String... args) {
        List<MYServer> servers = new ArrayList<>();
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Columns are looked up by name, so their order in the table does not matter; the
                // type and inactive columns are not read.
                servers.add(new MYServer(
                        c.getString(c.getColumnIndexOrThrow("host_name")),
                        c.getString(c.getColumnIndexOrThrow("ip")),
                        c.getString(c.getColumnIndexOrThrow("ping")),
                        c.getString(c.getColumnIndexOrThrow("speed")),
                        c.getString(c.getColumnIndexOrThrow("country_long")),
                        c.getString(c.getColumnIndexOrThrow("country_short")),
                        c.getString(c.getColumnIndexOrThrow("num_vpn_sessions")),
                        c.getString(c.getColumnIndexOrThrow("config_data")),
                        c.getInt(c.getColumnIndexOrThrow("quality")),
                        c.getString(c.getColumnIndexOrThrow("city"))));
            }
        }
        return servers;
    }
}

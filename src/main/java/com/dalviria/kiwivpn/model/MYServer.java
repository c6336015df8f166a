/*
 * Holds one row of the server list as DBHelper.query builds it. Every field is final except city,
 * which the IP lookup fills in later through setCity. Being Serializable, it can travel in Intent
 * extras between screens.
 */
package com.dalviria.kiwivpn.model;

import java.io.Serializable;

/**
 * One VPN server of the downloaded list, with the city the IP lookup found for it.
 */
public class MYServer implements Serializable {
    private final String hostName;
    private final String ip;
    /**
     * Ping and speed stay as the list's text (for example "12" and "52428800"); ConnectionQuality
     * parses them.
     */
    private final String ping;
    private final String speed;
    private final String countryLong;
    private final String countryShort;
    private final String numVpnSessions;
    private final String configData;
    /**
     * Usually 0 to 2 as ConnectionQuality sets it, though the constructor accepts any int.
     */
    private final int quality;
    /**
     * Null until an IP lookup succeeds for this server's IP.
     */
    private String city;

    /**
     * The argument order matches the column order that DBHelper.query reads.
     */
    public MYServer(String hostName, String ip, String ping, String speed, String countryLong, String countryShort,
                    String numVpnSessions, String configData, int quality, String city) {
        this.hostName = hostName;
        this.ip = ip;
        this.ping = ping;
        this.speed = speed;
        this.countryLong = countryLong;
        this.countryShort = countryShort;
        this.numVpnSessions = numVpnSessions;
        this.configData = configData;
        this.quality = quality;
        this.city = city;
    }

    public String getHostName() {
        return hostName;
    }

    public String getIp() {
        return ip;
    }

    public String getPing() {
        return ping;
    }

    public String getSpeed() {
        return speed;
    }

    public String getCountryLong() {
        return countryLong;
    }

    public String getCountryShort() {
        return countryShort;
    }

    public String getNumVpnSessions() {
        return numVpnSessions;
    }

    public String getConfigData() {
        return configData;
    }

    public int getQuality() {
        return quality;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}

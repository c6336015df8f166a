package com.dalviria.kiwivpn.util;

/**
 * A server's quality from the ping (ms) and speed (bytes per second) of its list line.
 */
public class ConnectionQuality {
    public static final int BAD = 0;
    public static final int GOOD = 1;
    public static final int EXCELLENT = 2;

    public static int getConnectionQuality(String speed, String ping) {
        int pingMs;
        long bytesPerSecond;
        try {
            pingMs = Integer.parseInt(ping);
            bytesPerSecond = Long.parseLong(speed);
        } catch (NumberFormatException e) {
            return BAD;
        }
        if (pingMs > 100 || bytesPerSecond < 1048576) {
            return BAD;
        }
        if (pingMs <= 30 && bytesPerSecond >= 10 * 1048576) {
            return EXCELLENT;
        }
        return GOOD;
    }

    /** The name of the drawable that shows the quality. */
    public static String getConnectIcon(int quality) {
        switch (quality) {
            case EXCELLENT:
                return "ic_connect_excellent";
            case GOOD:
                return "ic_connect_good";
            default:
                return "ic_connect_bad";
        }
    }
}

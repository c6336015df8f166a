// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

/**
 * The engine's state. Each change is broadcast as "de.blinkt.openvpn.VPN_STATUS" with the extras
 * "status" (a ConnectionStatus name) and "detailstatus" (the state).
 */
public class VpnStatus {
    public static final String ACTION_VPN_STATUS = "de.blinkt.openvpn.VPN_STATUS";

    public enum ConnectionStatus {
        LEVEL_CONNECTING, LEVEL_CONNECTED, LEVEL_NOTCONNECTED, LEVEL_WAITING_FOR_USER_INPUT
    }

    private static Context context;
    private static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String state = "NOPROCESS";
    private static String message = "";
    private static int resId;

    static void setContext(Context context) {
        VpnStatus.context = context.getApplicationContext();
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        VpnStatus.state = state;
        VpnStatus.message = msg;
        VpnStatus.resId = resid;
        VpnStatus.level = level;
        if (context != null) {
            context.sendBroadcast(new Intent(ACTION_VPN_STATUS).putExtra("status", level.name()).putExtra("detailstatus", state));
        }
    }

    /** True from connecting until not connected. */
    public static synchronized boolean isVPNActive() {
        return level == ConnectionStatus.LEVEL_CONNECTING || level == ConnectionStatus.LEVEL_CONNECTED;
    }

    /** The last state's message, else the text of its resource id, else the state. */
    public static synchronized String getLastCleanLogMessage(Context c) {
        return !message.isEmpty() ? message : resId != 0 ? c.getString(resId) : state;
    }

    public static synchronized void logError(int resid) {
        resId = resid;
        message = "";
    }
}

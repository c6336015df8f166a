// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

/** Starts the stand-in engine for a profile, in place of the OpenVPN process. */
public class VPNLaunchHelper {
    private static StandInEngine engine;

    public static synchronized void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.setContext(context);
        if (engine != null) {
            engine.stopVPN(true);
        }
        engine = new StandInEngine(profile);
        engine.start();
    }

    static synchronized StandInEngine getEngine() {
        return engine;
    }
}

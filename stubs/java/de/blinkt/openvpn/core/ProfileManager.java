// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

/** Keeps the profiles the app adds. */
public class ProfileManager {
    private static ProfileManager instance;
    private final List<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    /** No connection state is kept with the profiles here: the engine reports its own. */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}

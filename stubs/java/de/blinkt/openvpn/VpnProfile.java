// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn;

/** A parsed client config: its name and the remote it connects to. */
public class VpnProfile {
    public String mName;
    public final String remoteHost;
    public final int remotePort;

    public VpnProfile(String remoteHost, int remotePort) {
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
    }
}

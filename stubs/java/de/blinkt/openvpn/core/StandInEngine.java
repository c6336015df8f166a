// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Reports connecting, then connected once a TCP connection to the profile's remote succeeds; it
 * keeps trying while the remote refuses. Stopped, or unable to start, it reports not connected
 * with the state "NOPROCESS".
 */
public class StandInEngine extends Thread {
    private static final int RETRY_MILLIS = 500;
    private final VpnProfile profile;
    private volatile boolean stopped;

    StandInEngine(VpnProfile profile) {
        this.profile = profile;
    }

    /** Connecting from the moment it starts. */
    @Override
    public synchronized void start() {
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + remote(), 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        super.start();
    }

    @Override
    public void run() {
        while (!stopped) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(profile.remoteHost, profile.remotePort), 2000);
                synchronized (this) {
                    if (!stopped) {
                        VpnStatus.updateStateString("CONNECTED", "Connected to " + remote(), 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                    }
                }
                return;
            } catch (ConnectException refused) {
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            } catch (IOException e) {
                stopVPN(false);
            }
        }
    }

    private String remote() {
        return profile.remoteHost + ":" + profile.remotePort;
    }

    /** Ends the connection; with replaceConnection another one takes its place, so nothing is reported. */
    public synchronized boolean stopVPN(boolean replaceConnection) {
        if (stopped) {
            return false;
        }
        stopped = true;
        interrupt();
        if (!replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "Not connected", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return true;
    }
}

// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** Reads the first "remote host [port]" line of an OpenVPN client config. */
public class ConfigParser {
    private static final int DEFAULT_PORT = 1194;
    private String remoteHost;
    private int remotePort;

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        for (String line; (line = lines.readLine()) != null && remoteHost == null; ) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("remote")) {
                if (words.length < 2) {
                    throw new ConfigParseError("remote without a host");
                }
                try {
                    remotePort = words.length > 2 ? Integer.parseInt(words[2]) : DEFAULT_PORT;
                } catch (NumberFormatException e) {
                    throw new ConfigParseError("bad remote port " + words[2]);
                }
                remoteHost = words[1];
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (remoteHost == null) {
            throw new ConfigParseError("no remote in the config");
        }
        return new VpnProfile(remoteHost, remotePort);
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}

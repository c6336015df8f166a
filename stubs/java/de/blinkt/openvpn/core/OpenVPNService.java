// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served here and needs a device: no tunnel is made.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Hands the running engine's management out to the activities that bind to it. */
public class OpenVPNService extends Service {
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public StandInEngine getManagement() {
        return VPNLaunchHelper.getEngine();
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }
}

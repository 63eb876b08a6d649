// DEVICE STAND-IN: the Open Mobile API's SEService, over the simulated secure element.
package org.simalliance.openmobileapi;

import android.content.Context;

/**
 * DEVICE STAND-IN for the Open Mobile API's SEService (the device's SIM API, served by no registry).
 * It offers one reader, "SIM - UICC", backed by the simulated secure element
 * ({@link simulator.SimulatedSecureElement}). As on a device, the callback arrives after the
 * constructor has returned, on another thread.
 */
public class SEService {

    /** Told when the service is bound. */
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers = { new Reader("SIM - UICC") };
    private volatile boolean connected = true;

    public SEService(Context context, final CallBack listener) {
        new Thread(new Runnable() {
            public void run() {
                listener.serviceConnected(SEService.this);
            }
        }).start();
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return connected ? readers.clone() : new Reader[0];
    }

    public void shutdown() {
        connected = false;
    }
}

package com.quadedor.copni.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadedor.copni.link.DataLinkConnection;
import com.quadedor.copni.log.CopniLogger;

/**
 * Follows the headset jack: a plug-in (state 1) marks the device plugged and starts the link, an
 * unplug stops it. Copni registers it while connected.
 */
public class HeadsetReceiver extends BroadcastReceiver {

    private DataLinkConnection connector;
    private boolean plugged;

    public HeadsetReceiver(Context context) {
    }

    public void setConnector(DataLinkConnection connector) {
        this.connector = connector;
    }

    /**
     * Forgets the last plug state, so the next plug-in broadcast starts the link again.
     */
    public void reset() {
        plugged = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) || connector == null) {
            return;
        }
        if (intent.getIntExtra("state", 0) == 1) {
            CopniLogger.debug("HeadsetReceiver", "headset plugged");
            if (!plugged) {
                plugged = true;
                connector.deviceWasPlugIn = true;
                connector.startTransmit();
            }
        } else {
            CopniLogger.debug("HeadsetReceiver", "headset unplugged");
            plugged = false;
            connector.stopTransmit();
        }
    }
}

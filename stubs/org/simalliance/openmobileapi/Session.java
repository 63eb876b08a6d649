// DEVICE STAND-IN: the Open Mobile API's Session, over the simulated secure element.
package org.simalliance.openmobileapi;

import java.io.IOException;

import simulator.SimulatedSecureElement;

/** DEVICE STAND-IN for the Open Mobile API's Session on the simulated secure element. */
public class Session {

    private boolean closed;

    Session() {
    }

    public byte[] getATR() {
        return SimulatedSecureElement.get().getAtr();
    }

    /** Opens a logical channel to the applet {@code aid}; null when the SE has no such applet. */
    public Channel openLogicalChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session closed");
        }
        int number = SimulatedSecureElement.get().openLogicalChannel(aid);
        return number < 0 ? null : new Channel(number);
    }

    public void close() {
        closed = true;
    }
}

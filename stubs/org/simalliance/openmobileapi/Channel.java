// DEVICE STAND-IN: the Open Mobile API's Channel, over the simulated secure element.
package org.simalliance.openmobileapi;

import java.io.IOException;

import simulator.SimulatedSecureElement;

/**
 * DEVICE STAND-IN for the Open Mobile API's Channel: hands each command APDU to the simulated
 * secure element with the channel number written into the CLA byte (ISO 7816-4 5.4.1).
 */
public class Channel {

    private final int number;
    private boolean closed;

    Channel(int number) {
        this.number = number;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel closed");
        }
        if (command == null || command.length < 4) {
            throw new IllegalArgumentException("command APDU too short");
        }
        byte[] apdu = command.clone();
        int cla = apdu[0] & 0xFF;
        apdu[0] = (byte) (number < 4 ? (cla & 0xBC) | number : (cla & 0xB0) | 0x40 | (number - 4));
        return SimulatedSecureElement.get().transmit(apdu);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (!closed) {
            closed = true;
            SimulatedSecureElement.get().closeLogicalChannel(number);
        }
    }
}

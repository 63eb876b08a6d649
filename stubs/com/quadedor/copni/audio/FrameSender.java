// DEVICE STAND-IN: the sending half of the headset-jack reader's audio modem (frames to the emulated reader).
package com.quadedor.copni.audio;

/**
 * DEVICE STAND-IN for the sending half of the audio modem of the headset-jack reader (on a
 * device: 8b10b encoding, modulation, AudioTrack). This machine has no reader, so each frame goes
 * to {@link EmulatedReader} as the bytes the reader would demodulate.
 */
public class FrameSender {

    private volatile boolean running;

    public FrameSender(int sampleRate) {
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isConnected() {
        return running;
    }

    /** Sends one frame; each element is one frame byte (0..255). Nothing goes out while stopped. */
    public void send(short[] frameBytes) {
        if (!running) {
            return;
        }
        byte[] frame = new byte[frameBytes.length];
        for (int i = 0; i < frameBytes.length; i++) {
            frame[i] = (byte) frameBytes[i];
        }
        EmulatedReader.get().receive(frame);
    }
}

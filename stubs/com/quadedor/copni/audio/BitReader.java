// DEVICE STAND-IN: the receiving half of the headset-jack reader's audio modem (frames from the emulated reader).
package com.quadedor.copni.audio;

import java.util.ArrayList;
import java.util.List;

/**
 * DEVICE STAND-IN for the receiving half of the audio modem of the headset-jack reader (on a
 * device: microphone samples, demodulation, 8b10b decoding, frame assembly). This machine has no
 * reader, so the frames come from {@link EmulatedReader} instead of the microphone; from here up
 * they are handed on exactly as the modem would: one {@link BitFrame} per received frame, one
 * sample per frame byte, on the reader's own thread.
 */
public class BitReader {

    /** Not set by this stand-in: a true value makes the link reject every frame. */
    public static boolean verbose;

    public interface BitFrameListener {
        void onBitFrame(BitFrame bitFrame);
    }

    public static class BitFrame {
        public List<? extends Number> samples;
    }

    private BitFrameListener listener;
    private volatile boolean running;

    public BitReader(int sampleRate) {
    }

    public void setListener(BitFrameListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        EmulatedReader.get().connectMicrophone(this);
    }

    public void stop() {
        running = false;
    }

    public boolean isConnected() {
        return running;
    }

    /** A frame the reader sent; lost when nothing is listening, as on the line. */
    void receive(byte[] frame) {
        BitFrameListener target = listener;
        if (!running || target == null) {
            return;
        }
        ArrayList<Short> samples = new ArrayList<Short>(frame.length);
        for (byte b : frame) {
            samples.add((short) (b & 0xFF));
        }
        BitFrame bitFrame = new BitFrame();
        bitFrame.samples = samples;
        target.onBitFrame(bitFrame);
    }
}

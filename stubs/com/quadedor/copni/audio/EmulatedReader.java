// DEVICE STAND-IN: the headset-jack card reader, emulated at the frame level.
package com.quadedor.copni.audio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import simulator.SimulatedSecureElement;

/**
 * DEVICE STAND-IN: the headset-jack reader itself, emulated at the frame level behind
 * {@link FrameSender} (frames in) and {@link BitReader} (frames out). It checks each frame
 * (02 LEN LEN TPB DATA LRC 03), answers a bad one with a NAK whose payload byte 3 is the NAK code,
 * a good one with an ACK followed by the reply frame, which echoes the block byte (TPB). Replies
 * are [opcode, status, data...]: status bit 0 = done, bit 7 = battery low; a failed request
 * carries an error code as its data. The APDUs go on to the card behind the reader, by default
 * the simulated secure element. Frames are handled one at a time on the reader's own thread.
 */
public final class EmulatedReader {

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;
    private static final byte ACK = (byte) 0x80;
    private static final byte NAK_STX_MISSING = (byte) 0xA1;
    private static final byte NAK_ETX_MISSING = (byte) 0xA2;
    private static final byte NAK_INCORRECT_LRC = (byte) 0xA3;
    private static final byte NAK_FRAME_LENGTH = (byte) 0xA4;
    private static final byte NAK_OPCODE_NOT_SUPPORTED = (byte) 0xA6;

    private static final byte ERR_PARAMETER_NOT_SUPPORTED = 0x01;
    private static final byte ERR_MISSING_PARAMETER = 0x10;

    /** Version string of the firmware the reader runs. */
    private static final String FIRMWARE_VERSION = "COPNI_0430";

    private static final EmulatedReader INSTANCE = new EmulatedReader();

    public static EmulatedReader get() {
        return INSTANCE;
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "emulated-reader");
        t.setDaemon(true);
        return t;
    });

    private volatile boolean powered;
    private volatile BitReader microphone;
    private volatile Function<byte[], byte[]> card;
    private boolean fieldPresent;
    private boolean batteryLow;
    private boolean contactlessEnabled;
    private int noisyFrames;

    private EmulatedReader() {
    }

    // ---- test hooks: the card in the reader, the terminal's field, the battery, line noise ----

    /** Puts another card behind the reader; null puts back the simulated secure element. */
    public static void setCard(Function<byte[], byte[]> apduHandler) {
        INSTANCE.card = apduHandler;
    }

    /** Whoever plays the terminal: true while a terminal's RF field is at the reader. */
    public static void setTerminalField(boolean present) {
        synchronized (INSTANCE) {
            INSTANCE.fieldPresent = present;
            INSTANCE.notifyAll();
        }
    }

    /** Whether the card's contactless interface is on (set by the phone, opcode 0x14). */
    public static boolean isContactlessEnabled() {
        synchronized (INSTANCE) {
            return INSTANCE.contactlessEnabled;
        }
    }

    public static void setBatteryLow(boolean low) {
        synchronized (INSTANCE) {
            INSTANCE.batteryLow = low;
        }
    }

    /** The next {@code frames} frames from the phone arrive with a bit of their LRC flipped. */
    public static void addLineNoise(int frames) {
        synchronized (INSTANCE) {
            INSTANCE.noisyFrames += frames;
        }
    }

    // ---- the jack ----

    void setPowered(boolean on) {
        powered = on;
    }

    void connectMicrophone(BitReader reader) {
        microphone = reader;
    }

    /** A frame from the phone; an unpowered reader hears nothing. */
    void receive(byte[] frame) {
        if (!powered) {
            return;
        }
        worker.execute(() -> handleFrame(frame));
    }

    private void send(byte tpb, byte[] data) {
        BitReader out = microphone;
        if (out != null && powered) {
            out.receive(buildFrame(tpb, data));
        }
    }

    private void handleFrame(byte[] frame) {
        synchronized (this) {
            if (noisyFrames > 0 && frame.length >= 2) {
                noisyFrames--;
                frame[frame.length - 2] ^= 0x01;
            }
        }
        byte nak = check(frame);
        if (nak != 0) {
            send(nak, new byte[] {0, 0, 0, nak});
            return;
        }
        byte tpb = frame[3];
        byte[] request = Arrays.copyOfRange(frame, 4, frame.length - 2);
        if (request.length == 0 || !isSupported(request[0])) {
            send(NAK_OPCODE_NOT_SUPPORTED, new byte[] {0, 0, 0, NAK_OPCODE_NOT_SUPPORTED});
            return;
        }
        send(ACK, null);
        send(tpb, execute(request));
    }

    /** 0 for a sound frame, else the NAK code. */
    private static byte check(byte[] frame) {
        if (frame.length < 6 || frame[0] != STX) {
            return NAK_STX_MISSING;
        }
        if (frame[frame.length - 1] != ETX) {
            return NAK_ETX_MISSING;
        }
        if (frame[frame.length - 2] != lrc(frame, frame.length - 2)) {
            return NAK_INCORRECT_LRC;
        }
        if ((((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF)) != frame.length) {
            return NAK_FRAME_LENGTH;
        }
        return 0;
    }

    private static byte lrc(byte[] bytes, int length) {
        int lrc = 0;
        for (int i = 0; i < length; i++) {
            lrc = ((lrc ^ (bytes[i] & 0xFF)) * 3 - 1) & 0xFF;
        }
        return (byte) lrc;
    }

    private static byte[] buildFrame(byte tpb, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] frame = new byte[dataLength + 6];
        frame[0] = STX;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        frame[3] = tpb;
        if (dataLength > 0) {
            System.arraycopy(data, 0, frame, 4, dataLength);
        }
        frame[frame.length - 2] = lrc(frame, frame.length - 2);
        frame[frame.length - 1] = ETX;
        return frame;
    }

    private static boolean isSupported(byte opcode) {
        switch (opcode) {
            case 0x11: case 0x12: case 0x13: case 0x14: case 0x15: case 0x16: case 0x17: case 0x19:
            case 0x4E: case 0x50:
                return true;
            default:
                return false;
        }
    }

    // ---- the reader's commands ----

    private byte[] execute(byte[] request) {
        byte opcode = request[0];
        switch (opcode) {
            case 0x11: // APDU: 11 00 00 apdu
                if (request.length < 3 + 4) {
                    return failed(opcode, ERR_MISSING_PARAMETER);
                }
                return done(opcode, transmit(Arrays.copyOfRange(request, 3, request.length)));
            case 0x19: // batch: {ctrl lenH lenL apdu}*
                return batch(request);
            case 0x50: // card power: 50 mode
                if (request.length < 2) {
                    return failed(opcode, ERR_MISSING_PARAMETER);
                }
                switch (request[1]) {
                    case 0x00: // power down
                    case 0x04: // check link
                        return done(opcode, null);
                    case 0x01: // power up
                    case 0x02: // reset
                    case 0x03: // reset with ATR
                        return done(opcode, SimulatedSecureElement.get().getAtr());
                    default:
                        return failed(opcode, ERR_PARAMETER_NOT_SUPPORTED);
                }
            case 0x16: // battery: 16 01
                return done(opcode, new byte[] {(byte) (isBatteryLow() ? 1 : 0)});
            case 0x4E: // version: 4E 00
                return done(opcode, FIRMWARE_VERSION.getBytes(StandardCharsets.US_ASCII));
            case 0x17: // device id: [8] = length, id from [9]
                byte[] serial = SimulatedSecureElement.get().getSerialNumber();
                byte[] info = new byte[Math.max(32, 9 + serial.length)];
                info[8] = (byte) serial.length;
                System.arraycopy(serial, 0, info, 9, serial.length);
                return done(opcode, info);
            case 0x13: // field sense
                return done(opcode, new byte[] {(byte) (isFieldPresent() ? 1 : 0)});
            case 0x14: // contactless interface on/off: 14 b
                if (request.length < 2) {
                    return failed(opcode, ERR_MISSING_PARAMETER);
                }
                synchronized (this) {
                    contactlessEnabled = request[1] == 1;
                }
                return done(opcode, null);
            case 0x15: // wait for field: 15 wanted(01 on / 00 off) time(x 100 ms)
                if (request.length < 3) {
                    return failed(opcode, ERR_MISSING_PARAMETER);
                }
                return done(opcode, new byte[] {(byte) (awaitField(request[1] == 1, (request[2] & 0xFF) * 100L) ? 1 : 0)});
            case 0x12: // loopback
                return done(opcode, Arrays.copyOfRange(request, 1, request.length));
            default:
                return failed(opcode, ERR_PARAMETER_NOT_SUPPORTED);
        }
    }

    private byte[] transmit(byte[] apdu) {
        Function<byte[], byte[]> c = card;
        return c != null ? c.apply(apdu) : SimulatedSecureElement.get().transmit(apdu);
    }

    /**
     * Runs the APDUs in order. Control bit 0: return only SW1 SW2; bits 1-2: stop after an APDU
     * whose status is not 9000 (0), not 9000 or a warning 62xx/63xx (1), or never (2). Each
     * result is 00 lenH lenL data.
     */
    private byte[] batch(byte[] request) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 1;
        while (i < request.length) {
            if (i + 3 > request.length) {
                return failed(request[0], ERR_MISSING_PARAMETER);
            }
            int control = request[i] & 0xFF;
            int length = ((request[i + 1] & 0xFF) << 8) | (request[i + 2] & 0xFF);
            i += 3;
            if (i + length > request.length) {
                return failed(request[0], ERR_MISSING_PARAMETER);
            }
            byte[] response = transmit(Arrays.copyOfRange(request, i, i + length));
            i += length;
            byte[] result = (control & 0x01) != 0
                    ? Arrays.copyOfRange(response, Math.max(0, response.length - 2), response.length)
                    : response;
            out.write(0);
            out.write(result.length >> 8);
            out.write(result.length);
            out.write(result, 0, result.length);
            if (stops((control >> 1) & 0x03, response)) {
                break;
            }
        }
        return done(request[0], out.toByteArray());
    }

    private static boolean stops(int stopCondition, byte[] response) {
        int sw1 = response.length >= 2 ? response[response.length - 2] & 0xFF : 0;
        int sw2 = response.length >= 2 ? response[response.length - 1] & 0xFF : 0;
        boolean ok = sw1 == 0x90 && sw2 == 0x00;
        switch (stopCondition) {
            case 0:
                return !ok;
            case 1:
                return !ok && sw1 != 0x62 && sw1 != 0x63;
            default:
                return false;
        }
    }

    private synchronized boolean isFieldPresent() {
        return fieldPresent;
    }

    private synchronized boolean isBatteryLow() {
        return batteryLow;
    }

    /** Waits up to {@code millis} for the field to be as wanted; returns the field state then. */
    private synchronized boolean awaitField(boolean wanted, long millis) {
        long end = System.currentTimeMillis() + millis;
        long left;
        while (fieldPresent != wanted && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return fieldPresent;
    }

    private byte status(boolean ok) {
        return (byte) ((ok ? 0x01 : 0x00) | (isBatteryLow() ? 0x80 : 0x00));
    }

    private byte[] done(byte opcode, byte[] data) {
        int length = data == null ? 0 : data.length;
        byte[] reply = new byte[2 + length];
        reply[0] = opcode;
        reply[1] = status(true);
        if (length > 0) {
            System.arraycopy(data, 0, reply, 2, length);
        }
        return reply;
    }

    private byte[] failed(byte opcode, byte errorCode) {
        return new byte[] {opcode, status(false), errorCode};
    }
}

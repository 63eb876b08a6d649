// DEVICE STAND-IN: a payment applet instance of the simulated secure element.
package simulator;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: one payment applet instance of the
 * simulated SE, installed and personalised through the card manager (INSTALL, STORE DATA). It answers
 * the commands the wallet sends itself (activate / reset, GET DATA, READ RECORD of its log) and keeps
 * the log and the transaction context that a tap ({@link #pay(long, int)}) changes. Formats in the
 * header of SimulatedSecureElement.
 */
final class PaymentAppletInstance extends SimulatedSecureElement.Applet {

    private static final int TAG_CARD_INFO = 0xDF47;
    private static final int TAG_CONTEXT = 0xDF51;
    private static final int LOG_SFI = 0x0B;
    private static final int LOG_SIZE = 10;
    private static final int STATE_DONE = 0x03;

    private final Map<Integer, byte[]> dataObjects = new LinkedHashMap<Integer, byte[]>();
    /** Newest first. */
    private final List<byte[]> log = new ArrayList<byte[]>();
    private boolean active;
    private int flags;
    private int counter;
    private int state;
    private int currency;
    private long amount;

    PaymentAppletInstance(String aid) {
        super(aid);
    }

    @Override
    byte[] select() {
        return SimulatedSecureElement.Tlv.of(0x6F, SimulatedSecureElement.Tlv.concat(
                SimulatedSecureElement.Tlv.of(0x84, SimulatedSecureElement.Hex.bytes(aid)),
                SimulatedSecureElement.Tlv.of(0xA5, SimulatedSecureElement.Tlv.of(0x87, new byte[] {0x01}))));
    }

    @Override
    byte[] process(SimulatedSecureElement.Apdu apdu) {
        if (apdu.type == 0x90 && apdu.ins == 0x2D) {
            return control(apdu);
        }
        if (apdu.type == 0x80 && apdu.ins == 0xCA) {
            return getData(apdu);
        }
        if (apdu.type == 0x00 && apdu.ins == 0xB2) {
            return readRecord(apdu);
        }
        return SimulatedSecureElement.sw(apdu.type == 0x00 || apdu.type == 0x80 || apdu.type == 0x90 ? 0x6D00 : 0x6E00);
    }

    /** STORE DATA: one DGI record. False when the record does not fit. */
    boolean store(int dgi, byte[] value) {
        if ((dgi >> 8) == LOG_SFI) {
            int number = dgi & 0xFF;
            if (number < 1 || number > LOG_SIZE) {
                return false;
            }
            while (log.size() < number) {
                log.add(null);
            }
            log.set(number - 1, value);
            return true;
        }
        if (dgi == TAG_CONTEXT) {
            if (value.length != 13) {
                return false;
            }
            flags = value[1] & 0xFF;
            counter = ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
            state = value[4] & 0xFF;
            try {
                currency = Integer.parseInt(SimulatedSecureElement.Hex.of(Arrays.copyOfRange(value, 5, 7)));
                amount = Long.parseLong(SimulatedSecureElement.Hex.of(Arrays.copyOfRange(value, 7, 13)));
            } catch (NumberFormatException e) {
                return false;
            }
            return true;
        }
        dataObjects.put(dgi, value.clone());
        return true;
    }

    /** A tap at the terminal; see {@link SimulatedSecureElement#pay(String, long, int)}. */
    boolean pay(long paid, int paidCurrency) {
        if (!active) {
            return false;
        }
        counter = (counter + 1) & 0xFFFF;
        state = STATE_DONE;
        currency = paidCurrency;
        amount = paid;
        LocalDate today = LocalDate.now();
        byte[] record = SimulatedSecureElement.Tlv.concat(new byte[] {0x40}, bcd(paid, 12), bcd(paidCurrency, 4),
                bcd(today.getYear() % 100, 2), bcd(today.getMonthValue(), 2), bcd(today.getDayOfMonth(), 2),
                new byte[] {(byte) (counter >> 8), (byte) counter});
        log.removeIf(r -> r == null);
        log.add(0, record);
        while (log.size() > LOG_SIZE) {
            log.remove(log.size() - 1);
        }
        return true;
    }

    private byte[] control(SimulatedSecureElement.Apdu apdu) {
        if (apdu.p1 != 0x00) {
            return SimulatedSecureElement.sw(0x6A86);
        }
        switch (apdu.p2) {
            case 0x00:
                active = true;
                break;
            case 0x03:
                active = false;
                break;
            case 0x04:
                state = 0;
                currency = 0;
                amount = 0;
                break;
            default:
                return SimulatedSecureElement.sw(0x6A86);
        }
        return SimulatedSecureElement.sw(0x9000);
    }

    private byte[] getData(SimulatedSecureElement.Apdu apdu) {
        int tag = (apdu.p1 << 8) | apdu.p2;
        byte[] value = tag == TAG_CONTEXT ? context() : dataObjects.get(tag);
        if (value == null) {
            return SimulatedSecureElement.sw(0x6A88);
        }
        byte[] object = SimulatedSecureElement.Tlv.of(tag, value);
        if (tag == TAG_CARD_INFO && apdu.le != object.length) {
            return SimulatedSecureElement.sw(0x6C00 | (object.length & 0xFF));
        }
        return SimulatedSecureElement.resp(object, 0x9000);
    }

    private byte[] readRecord(SimulatedSecureElement.Apdu apdu) {
        if ((apdu.p2 & 0x07) != 0x04 || (apdu.p2 >> 3) != LOG_SFI) {
            return SimulatedSecureElement.sw(0x6A82);
        }
        int number = apdu.p1;
        if (number < 1 || number > log.size() || log.get(number - 1) == null) {
            return SimulatedSecureElement.sw(0x6A83);
        }
        return SimulatedSecureElement.resp(log.get(number - 1), 0x9000);
    }

    private byte[] context() {
        return SimulatedSecureElement.Tlv.concat(new byte[] {0x00, (byte) flags, (byte) (counter >> 8), (byte) counter,
                (byte) state}, bcd(currency, 4), bcd(amount, 12));
    }

    private static byte[] bcd(long value, int digits) {
        return SimulatedSecureElement.Hex.bytes(String.format("%0" + digits + "d", value));
    }
}

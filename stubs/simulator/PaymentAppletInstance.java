// DEVICE STAND-IN: a payment applet instance of the simulated secure element.
package simulator;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: one payment applet instance of the
 * simulated SE, installed and personalised through the card manager (INSTALL, STORE DATA). It answers
 * the commands the wallet sends itself (activate / reset, GET DATA, READ RECORD of its log) and keeps
 * the log and the transaction context that a tap ({@link #pay(long, int)}) changes. For the counter
 * reset it answers GET PROCESSING OPTIONS, READ RECORD of its records, GENERATE AC (an ARQC made with
 * the card's own key, then TC or AAC after the issuer's ARPC) and the issuer script's PUT DATA 9F13.
 * Formats in the header of SimulatedSecureElement.
 */
final class PaymentAppletInstance extends SimulatedSecureElement.Applet {

    private static final int TAG_CARD_INFO = 0xDF47;
    private static final int TAG_CONTEXT = 0xDF51;
    private static final int LOG_SFI = 0x0B;
    private static final int LOG_SIZE = 10;
    private static final int STATE_DONE = 0x03;
    private static final byte[] AIP = {0x19, (byte) 0x80};

    private final Map<Integer, byte[]> dataObjects = new LinkedHashMap<Integer, byte[]>();
    /** Newest first. */
    private final List<byte[]> log = new ArrayList<byte[]>();
    private boolean active;
    private int flags;
    private int counter;
    private int state;
    private int currency;
    private long amount;
    /** The card's own key for its application cryptograms; it never leaves the card. */
    private final byte[] key = new byte[32];
    /** The ARQC of the transaction since GET PROCESSING OPTIONS, or null. */
    private byte[] arqc;
    private boolean secondAcDone;

    PaymentAppletInstance(String aid) {
        super(aid);
        new SecureRandom().nextBytes(key);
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
        if (apdu.type == 0x80 && apdu.ins == 0xA8) {
            return getProcessingOptions();
        }
        if (apdu.type == 0x80 && apdu.ins == 0xAE) {
            return generateAc(apdu);
        }
        if (apdu.type == 0x80 && apdu.ins == 0xDA && apdu.secured) {
            return putData(apdu);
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
        if ((apdu.p2 & 0x07) != 0x04) {
            return SimulatedSecureElement.sw(0x6A82);
        }
        if ((apdu.p2 >> 3) != LOG_SFI) {
            byte[] record = dataObjects.get(((apdu.p2 >> 3) << 8) | apdu.p1);
            return record == null ? SimulatedSecureElement.sw(0x6A83)
                    : SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.of(0x70, record), 0x9000);
        }
        int number = apdu.p1;
        if (number < 1 || number > log.size() || log.get(number - 1) == null) {
            return SimulatedSecureElement.sw(0x6A83);
        }
        return SimulatedSecureElement.resp(log.get(number - 1), 0x9000);
    }

    /** GPO: a new transaction; answers 77 {82 AIP, 94 AFL}, one AFL entry per record personalised (DGI SFI|record). */
    private byte[] getProcessingOptions() {
        arqc = null;
        secondAcDone = false;
        ByteArrayOutputStream afl = new ByteArrayOutputStream();
        for (int dgi : dataObjects.keySet()) {
            if (isRecord(dgi)) {
                afl.write(new byte[] {(byte) ((dgi >> 8) << 3), (byte) dgi, (byte) dgi, 0x00}, 0, 4);
            }
        }
        return SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.of(0x77, SimulatedSecureElement.Tlv.concat(
                SimulatedSecureElement.Tlv.of(0x82, AIP), SimulatedSecureElement.Tlv.of(0x94, afl.toByteArray()))), 0x9000);
    }

    /**
     * GENERATE AC. The first of a transaction takes the data of the card's CDOL1 (8C), counts the ATC up and goes
     * online: an ARQC, the first 8 bytes of HMAC-SHA256(key, data || AIP || ATC || CVR). The second takes the data
     * of its CDOL2 (8D), whose 91 is ARPC(8) || ARC(2): the issuer is authentic when ARPC is the first 8 bytes of
     * SHA-256(ARQC || ARC), else the CVR says so; a TC when P1 asks for one and the issuer is authentic, else an AAC.
     * Answers 77 {9F27 CID, 9F36 ATC, 9F26 AC, 9F10 IAD (01 10 || CVR(6))}.
     */
    private byte[] generateAc(SimulatedSecureElement.Apdu apdu) {
        byte[] cvr = new byte[6];
        int cid;
        if (arqc == null) {
            byte[] cdol1 = recordTag(0x8C);
            if (cdol1 == null || dol(cdol1, -1) != apdu.data.length) {
                return SimulatedSecureElement.sw(0x6700);
            }
            counter = (counter + 1) & 0xFFFF;
            cid = 0x80;
        } else {
            byte[] cdol2 = recordTag(0x8D);
            if (secondAcDone || cdol2 == null) {
                return SimulatedSecureElement.sw(0x6985);
            }
            int at = dol(cdol2, 0x91);
            if (dol(cdol2, -1) != apdu.data.length || at < 0 || at + 10 > apdu.data.length) {
                return SimulatedSecureElement.sw(0x6700);
            }
            byte[] arpc = Arrays.copyOfRange(apdu.data, at, at + 8);
            byte[] expected = Arrays.copyOf(sha256(arqc, Arrays.copyOfRange(apdu.data, at + 8, at + 10)), 8);
            boolean authentic = Arrays.equals(arpc, expected);
            if (!authentic) {
                cvr[4] |= 0x04; // issuer authentication failed
            }
            cid = authentic && (apdu.p1 & 0xC0) == 0x40 ? 0x40 : 0x00;
            secondAcDone = true;
        }
        byte[] atc = {(byte) (counter >> 8), (byte) counter};
        byte[] ac;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            ac = Arrays.copyOf(mac.doFinal(SimulatedSecureElement.Tlv.concat(apdu.data, AIP, atc, cvr)), 8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (cid == 0x80) {
            arqc = ac;
        }
        return SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.of(0x77, SimulatedSecureElement.Tlv.concat(
                SimulatedSecureElement.Tlv.of(0x9F27, new byte[] {(byte) cid}), SimulatedSecureElement.Tlv.of(0x9F36, atc),
                SimulatedSecureElement.Tlv.of(0x9F26, ac),
                SimulatedSecureElement.Tlv.of(0x9F10, SimulatedSecureElement.Tlv.concat(new byte[] {0x01, 0x10}, cvr)))), 0x9000);
    }

    /**
     * The issuer script's PUT DATA 84 DA 9F 13 06 value(2) MAC(4): sets the last online ATC register (GET DATA 9F13)
     * when MAC is the first 4 bytes of SHA-256(ARQC || 84 DA 9F 13 || value) for this transaction's ARQC.
     */
    private byte[] putData(SimulatedSecureElement.Apdu apdu) {
        if (((apdu.p1 << 8) | apdu.p2) != 0x9F13 || apdu.data.length != 6) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        if (arqc == null) {
            return SimulatedSecureElement.sw(0x6985);
        }
        byte[] value = Arrays.copyOf(apdu.data, 2);
        byte[] mac = Arrays.copyOf(sha256(arqc, new byte[] {(byte) 0x84, (byte) 0xDA, (byte) apdu.p1, (byte) apdu.p2}, value), 4);
        if (!Arrays.equals(mac, Arrays.copyOfRange(apdu.data, 2, 6))) {
            return SimulatedSecureElement.sw(0x6988);
        }
        dataObjects.put(0x9F13, value);
        return SimulatedSecureElement.sw(0x9000);
    }

    /** The value of {@code tag} in the card's records, or null. */
    private byte[] recordTag(int tag) {
        for (Map.Entry<Integer, byte[]> e : dataObjects.entrySet()) {
            byte[] value = isRecord(e.getKey()) ? SimulatedSecureElement.Tlv.values(e.getValue()).get(tag) : null;
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Whether a DGI is a record of the card (SFI|record, SFI 01..1E but the log's). */
    private static boolean isRecord(int dgi) {
        return (dgi >> 8) >= 1 && (dgi >> 8) <= 30 && (dgi >> 8) != LOG_SFI && (dgi & 0xFF) != 0;
    }

    /** Walks a data object list: the offset of {@code tag}'s value in the data it asks for (-1 if absent); for tag -1, that data's length. */
    private static int dol(byte[] dol, int tag) {
        int length = 0;
        for (int pos = 0; pos + 1 < dol.length;) {
            int t = dol[pos++] & 0xFF;
            if ((t & 0x1F) == 0x1F) {
                t = (t << 8) | (dol[pos++] & 0xFF);
            }
            if (t == tag) {
                return length;
            }
            length += dol[pos++] & 0xFF;
        }
        return tag == -1 ? length : -1;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(SimulatedSecureElement.Tlv.concat(parts));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] context() {
        return SimulatedSecureElement.Tlv.concat(new byte[] {0x00, (byte) flags, (byte) (counter >> 8), (byte) counter,
                (byte) state}, bcd(currency, 4), bcd(amount, 12));
    }

    private static byte[] bcd(long value, int digits) {
        return SimulatedSecureElement.Hex.bytes(String.format("%0" + digits + "d", value));
    }
}

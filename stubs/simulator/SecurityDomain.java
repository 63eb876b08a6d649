// DEVICE STAND-IN: the GlobalPlatform card manager of the simulated secure element.
package simulator;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: the card manager (issuer security domain,
 * GlobalPlatform) of the simulated SE. It installs, personalises, deletes, locks and unlocks payment
 * applet instances. Its commands are listed in the header of SimulatedSecureElement. A secure channel
 * can be opened (SCP02, static keys 40..4F) but is not required.
 */
final class SecurityDomain extends SimulatedSecureElement.Applet {

    private static final byte[] STATIC_KEY = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47,
            0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F};
    private static final int KEY_VERSION = 0x01;

    private final SimulatedSecureElement card;
    private final SecureRandom random = new SecureRandom();
    private int sequence;
    private byte[] hostChallenge;
    private byte[] cardChallenge;
    private byte[] sessionEncKey;
    private PaymentAppletInstance personalized;

    SecurityDomain(SimulatedSecureElement card, String aid) {
        super(aid);
        this.card = card;
    }

    @Override
    byte[] process(SimulatedSecureElement.Apdu apdu) {
        if (apdu.type != 0x80) {
            return SimulatedSecureElement.sw(apdu.type == 0x00 ? 0x6D00 : 0x6E00);
        }
        byte[] data = apdu.secured && apdu.data.length >= 8
                ? Arrays.copyOf(apdu.data, apdu.data.length - 8) : apdu.data;
        switch (apdu.ins) {
            case 0x50:
                return initializeUpdate(apdu, data);
            case 0x82:
                return externalAuthenticate(data);
            case 0xCA:
                return getData(apdu);
            case 0xE6:
                return install(apdu, data);
            case 0xE2:
                return storeData(apdu, data);
            case 0xE4:
                return delete(data);
            case 0xF0:
                return setStatus(apdu, data);
            default:
                return SimulatedSecureElement.sw(0x6D00);
        }
    }

    private byte[] initializeUpdate(SimulatedSecureElement.Apdu apdu, byte[] data) {
        if (data.length != 8) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (apdu.p1 != 0 && apdu.p1 != KEY_VERSION) {
            return SimulatedSecureElement.sw(0x6A88);
        }
        sequence = (sequence + 1) & 0xFFFF;
        byte[] seq = {(byte) (sequence >> 8), (byte) sequence};
        hostChallenge = data.clone();
        cardChallenge = new byte[6];
        random.nextBytes(cardChallenge);
        byte[] derivation = new byte[16];
        derivation[0] = 0x01;
        derivation[1] = (byte) 0x82;
        derivation[2] = seq[0];
        derivation[3] = seq[1];
        sessionEncKey = des3(STATIC_KEY, derivation);
        byte[] cryptogram = mac(sessionEncKey, SimulatedSecureElement.Tlv.concat(hostChallenge, seq, cardChallenge));
        byte[] diversification = Arrays.copyOf(card.serial(), 10);
        return SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.concat(diversification,
                new byte[] {KEY_VERSION, 0x02}, seq, cardChallenge, cryptogram), 0x9000);
    }

    private byte[] externalAuthenticate(byte[] data) {
        if (sessionEncKey == null) {
            return SimulatedSecureElement.sw(0x6985);
        }
        byte[] seq = {(byte) (sequence >> 8), (byte) sequence};
        byte[] expected = mac(sessionEncKey, SimulatedSecureElement.Tlv.concat(seq, cardChallenge, hostChallenge));
        sessionEncKey = null;
        return SimulatedSecureElement.sw(Arrays.equals(expected, data) ? 0x9000 : 0x6300);
    }

    private byte[] getData(SimulatedSecureElement.Apdu apdu) {
        int tag = (apdu.p1 << 8) | apdu.p2;
        if (tag == 0x9F7F) {
            byte[] cplc = new byte[42];
            System.arraycopy(card.serial(), 0, cplc, 12, 4);
            return SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.of(0x9F7F, cplc), 0x9000);
        }
        if (tag == 0x0045) {
            return SimulatedSecureElement.resp(SimulatedSecureElement.Tlv.of(0x45, card.serial()), 0x9000);
        }
        return SimulatedSecureElement.sw(0x6A88);
    }

    private byte[] install(SimulatedSecureElement.Apdu apdu, byte[] data) {
        if (apdu.p1 == 0x04 || apdu.p1 == 0x0C) {
            byte[][] fields = SimulatedSecureElement.Tlv.lvs(data, 6);
            if (fields == null || fields[2].length < 5 || fields[2].length > 16) {
                return SimulatedSecureElement.sw(0x6A80);
            }
            String instanceAid = SimulatedSecureElement.Hex.of(fields[2]);
            if (card.applet(instanceAid) != null) {
                return SimulatedSecureElement.sw(0x6985);
            }
            PaymentAppletInstance instance = new PaymentAppletInstance(instanceAid);
            instance.lifeCycle = apdu.p1 == 0x0C ? SELECTABLE : INSTALLED;
            card.add(instance);
            return SimulatedSecureElement.resp(new byte[] {0x00}, 0x9000);
        }
        if (apdu.p1 == 0x08 || apdu.p1 == 0x20) {
            byte[][] fields = SimulatedSecureElement.Tlv.lvs(data, 3);
            if (fields == null) {
                return SimulatedSecureElement.sw(0x6A80);
            }
            SimulatedSecureElement.Applet applet = card.applet(SimulatedSecureElement.Hex.of(fields[2]));
            if (!(applet instanceof PaymentAppletInstance)) {
                return SimulatedSecureElement.sw(0x6A88);
            }
            if (apdu.p1 == 0x08) {
                if (applet.lifeCycle != INSTALLED) {
                    return SimulatedSecureElement.sw(0x6985);
                }
                applet.lifeCycle = SELECTABLE;
            } else {
                personalized = (PaymentAppletInstance) applet;
            }
            return SimulatedSecureElement.resp(new byte[] {0x00}, 0x9000);
        }
        return SimulatedSecureElement.sw(0x6A86);
    }

    private byte[] storeData(SimulatedSecureElement.Apdu apdu, byte[] data) {
        if (personalized == null || card.applet(personalized.aid) != personalized) {
            return SimulatedSecureElement.sw(0x6985);
        }
        int pos = 0;
        while (pos < data.length) {
            if (pos + 3 > data.length) {
                return SimulatedSecureElement.sw(0x6A80);
            }
            int dgi = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            int length = data[pos + 2] & 0xFF;
            pos += 3;
            if (length == 0xFF) {
                if (pos + 2 > data.length) {
                    return SimulatedSecureElement.sw(0x6A80);
                }
                length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            if (pos + length > data.length || !personalized.store(dgi, Arrays.copyOfRange(data, pos, pos + length))) {
                return SimulatedSecureElement.sw(0x6A80);
            }
            pos += length;
        }
        if ((apdu.p1 & 0x80) != 0) {
            personalized.lifeCycle = PERSONALIZED;
            personalized = null;
        }
        return SimulatedSecureElement.sw(0x9000);
    }

    private byte[] delete(byte[] data) {
        if (data.length < 2 || data[0] != 0x4F || data.length < 2 + (data[1] & 0xFF)) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        String aid = SimulatedSecureElement.Hex.of(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
        SimulatedSecureElement.Applet applet = card.applet(aid);
        if (applet == null) {
            return SimulatedSecureElement.sw(0x6A88);
        }
        if (!(applet instanceof PaymentAppletInstance)) {
            return SimulatedSecureElement.sw(0x6985);
        }
        card.remove(applet);
        card.ppse.forget(aid);
        return SimulatedSecureElement.resp(new byte[] {0x00}, 0x9000);
    }

    private byte[] setStatus(SimulatedSecureElement.Apdu apdu, byte[] data) {
        if (apdu.p1 != 0x40) {
            return SimulatedSecureElement.sw(0x6A86);
        }
        SimulatedSecureElement.Applet applet = card.applet(SimulatedSecureElement.Hex.of(data));
        if (applet == null) {
            return SimulatedSecureElement.sw(0x6A88);
        }
        if (applet == this) {
            return SimulatedSecureElement.sw(0x6985);
        }
        applet.locked = (apdu.p2 & 0x80) != 0;
        return SimulatedSecureElement.sw(0x9000);
    }

    /** 3DES-CBC (two-key, IV zero) of a multiple of 8 bytes. */
    private static byte[] des3(byte[] key16, byte[] data) {
        try {
            byte[] key24 = SimulatedSecureElement.Tlv.concat(key16, Arrays.copyOf(key16, 8));
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Full 3DES CBC-MAC (ISO 9797-1 method 2 padding) as SCP02 computes the cryptograms. */
    private static byte[] mac(byte[] key16, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        byte[] out = des3(key16, padded);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }
}

// DEVICE STAND-IN: the wallet PIN applet of the simulated secure element.
package simulator;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * DEVICE STAND-IN, part of {@link SimulatedSecureElement}: the wallet PIN applet of the simulated SE
 * (AID A0 00 00 04 74 30 00 00 00 01). Its commands and the PIN reset exchange are listed in the
 * header of SimulatedSecureElement.
 */
final class WalletPinApplet extends SimulatedSecureElement.Applet {

    private static final int STATUS_SET_REQUIRED = 0x01;
    private static final int STATUS_SET = 0x02;
    private static final int STATUS_BLOCKED = 0x0B;
    private static final int ENABLED = 0x01;
    private static final int DISABLED = 0x02;
    private static final int MAX_TRIES = 3;
    private static final int KEY_BYTES = 176;
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final int BANK_KEY_INDEX = 0x01;

    private final SimulatedSecureElement card;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair pinKey;
    private int status = STATUS_SET_REQUIRED;
    private int enabled = ENABLED;
    private int triesLeft = MAX_TRIES;
    private byte[] pin;
    private byte[] regIdHash;
    private byte[] bankModulus;
    private PublicKey bankKey;
    private int keyIndex;
    private byte[] resetSecret;

    WalletPinApplet(SimulatedSecureElement card, String aid) {
        super(aid);
        this.card = card;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_BYTES * 8, random);
            pinKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    byte[] process(SimulatedSecureElement.Apdu apdu) {
        if (apdu.type != 0x80) {
            return SimulatedSecureElement.sw(0x6E00);
        }
        switch (apdu.ins) {
            case 0x00:
                return SimulatedSecureElement.resp(new byte[] {0x01, 0x10}, 0x9000);
            case 0x11:
                return SimulatedSecureElement.resp(new byte[] {(byte) status}, 0x9000);
            case 0x15:
                return regIdHash == null ? SimulatedSecureElement.sw(0x6914)
                        : SimulatedSecureElement.resp(regIdHash, 0x9000);
            case 0x16:
                if (apdu.data.length != 20) {
                    return SimulatedSecureElement.sw(0x6700);
                }
                regIdHash = apdu.data.clone();
                return SimulatedSecureElement.sw(0x9000);
            case 0x17:
                return SimulatedSecureElement.resp(new byte[] {(byte) enabled}, 0x9000);
            case 0x18:
            case 0x19:
                return setEnabled(apdu, apdu.ins == 0x18 ? ENABLED : DISABLED);
            case 0x20:
                return setPin(apdu);
            case 0x21:
                return verify(apdu);
            case 0x22:
                return changePin(apdu);
            case 0x23:
                return resetPin(apdu);
            case 0x31:
                return encryptedData(apdu);
            case 0x32:
                return SimulatedSecureElement.resp(unsigned(((RSAPublicKey) pinKey.getPublic()).getModulus(), KEY_BYTES), 0x9000);
            case 0x33:
                return SimulatedSecureElement.resp(unsigned(((RSAPublicKey) pinKey.getPublic()).getPublicExponent(), 3), 0x9000);
            case 0x34:
                if (apdu.data.length != KEY_BYTES) {
                    return SimulatedSecureElement.sw(0x6700);
                }
                bankModulus = apdu.data.clone();
                return SimulatedSecureElement.sw(0x9000);
            case 0x35:
                return loadBankKey(apdu);
            default:
                return SimulatedSecureElement.sw(0x6D00);
        }
    }

    private byte[] setEnabled(SimulatedSecureElement.Apdu apdu, int value) {
        if (apdu.data.length == 0) {
            enabled = value;
            return SimulatedSecureElement.resp(new byte[] {(byte) 0x90, 0x00}, 0x9000);
        }
        byte[] answer = check(apdu);
        if (answer == null) {
            enabled = value;
            return SimulatedSecureElement.sw(0x9000);
        }
        return answer;
    }

    private byte[] setPin(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != KEY_BYTES) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (status != STATUS_SET_REQUIRED) {
            return SimulatedSecureElement.sw(0x6915);
        }
        byte[] plain = decrypt(apdu.data);
        if (plain == null || plain.length == 0) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        pin = plain;
        status = STATUS_SET;
        triesLeft = MAX_TRIES;
        return SimulatedSecureElement.sw(0x9000);
    }

    private byte[] verify(SimulatedSecureElement.Apdu apdu) {
        byte[] answer = check(apdu);
        return answer == null ? SimulatedSecureElement.sw(0x9000) : answer;
    }

    private byte[] changePin(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != KEY_BYTES) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (status != STATUS_SET) {
            return SimulatedSecureElement.sw(0x6915);
        }
        byte[] plain = decrypt(apdu.data);
        if (plain == null || plain.length == 0 || plain.length % 2 != 0) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        int half = plain.length / 2;
        byte[] answer = compare(Arrays.copyOfRange(plain, 0, half));
        if (answer != null) {
            return answer;
        }
        pin = Arrays.copyOfRange(plain, half, plain.length);
        return SimulatedSecureElement.sw(0x9000);
    }

    /** Checks the PIN block of {@code apdu}; null when it holds the PIN, else the answer. */
    private byte[] check(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != KEY_BYTES) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (status != STATUS_SET) {
            return SimulatedSecureElement.sw(0x6915);
        }
        byte[] plain = decrypt(apdu.data);
        if (plain == null) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        return compare(plain);
    }

    /** Compares with the stored PIN and counts the tries; null when equal. */
    private byte[] compare(byte[] given) {
        if (Arrays.equals(given, pin)) {
            triesLeft = MAX_TRIES;
            return null;
        }
        triesLeft--;
        if (triesLeft == 0) {
            status = STATUS_BLOCKED;
        }
        return SimulatedSecureElement.resp(new byte[] {(byte) triesLeft}, 0x6901);
    }

    private byte[] encryptedData(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != 10) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (bankKey == null) {
            return SimulatedSecureElement.resp(new byte[1 + KEY_BYTES], 0x9000);
        }
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        byte[] secret = SimulatedSecureElement.Tlv.concat(apdu.data, nonce);
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, bankKey);
            byte[] block = cipher.doFinal(secret);
            resetSecret = secret;
            return SimulatedSecureElement.resp(
                    SimulatedSecureElement.Tlv.concat(new byte[] {(byte) keyIndex}, block), 0x9000);
        } catch (GeneralSecurityException e) {
            return SimulatedSecureElement.sw(0x6F00);
        }
    }

    private byte[] resetPin(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != 1 + KEY_BYTES + 10) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (resetSecret == null) {
            return SimulatedSecureElement.sw(0x6985);
        }
        byte[] secret = resetSecret;
        resetSecret = null;
        if ((apdu.data[0] & 0xFF) != keyIndex) {
            return SimulatedSecureElement.sw(0x6911);
        }
        if (!card.isOwnSeId(Arrays.copyOfRange(apdu.data, 1 + KEY_BYTES, apdu.data.length))) {
            return SimulatedSecureElement.sw(0x6912);
        }
        if (!Arrays.equals(Arrays.copyOfRange(apdu.data, 1, 1 + KEY_BYTES), resetAnswer(secret))) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        pin = null;
        status = STATUS_SET_REQUIRED;
        triesLeft = MAX_TRIES;
        return SimulatedSecureElement.sw(0x9000);
    }

    /** What the bank answers for secret S: HMAC-SHA256(S, 01) || HMAC-SHA256(S, 02) || ..., 176 bytes. */
    private static byte[] resetAnswer(byte[] secret) {
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] out = new byte[0];
            for (int i = 1; out.length < KEY_BYTES; i++) {
                out = SimulatedSecureElement.Tlv.concat(out, hmac.doFinal(new byte[] {(byte) i}));
            }
            return Arrays.copyOf(out, KEY_BYTES);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] loadBankKey(SimulatedSecureElement.Apdu apdu) {
        if (apdu.data.length != KEY_BYTES) {
            return SimulatedSecureElement.sw(0x6700);
        }
        if (bankModulus == null) {
            return SimulatedSecureElement.sw(0x6985);
        }
        int end = apdu.data.length;
        while (end > 0 && apdu.data[end - 1] == 0) {
            end--;
        }
        try {
            bankKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, bankModulus), new BigInteger(1, Arrays.copyOf(apdu.data, end))));
        } catch (GeneralSecurityException e) {
            return SimulatedSecureElement.sw(0x6A80);
        }
        bankModulus = null;
        keyIndex = BANK_KEY_INDEX;
        resetSecret = null;
        return SimulatedSecureElement.sw(0x9000);
    }

    private byte[] decrypt(byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.DECRYPT_MODE, pinKey.getPrivate());
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] unsigned(BigInteger value, int length) {
        byte[] b = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(b.length, length);
        System.arraycopy(b, b.length - n, out, length - n, n);
        return out;
    }
}

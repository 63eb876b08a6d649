/*
 * Builds RSA-enciphered PIN blocks for a card's ICC public key, wraps one variant in a BF62/DF00
 * TLV message, and decrypts response data with triple DES. Each encipher method first validates
 * the key held by the context from setContext. It then lays out a hex string of a format byte, PIN
 * fields, caller data and random filler sized to the modulus, and encrypts it with that modulus
 * and exponent. encipherPin also keeps its random 16-byte value as the session key, which
 * getSessionKey returns until clearSessionKey or setSessionKey replaces it. Failures in the public
 * encipher methods reach callers as CertificateException2.
 */
package com.calnelio.tsm.emv.keys;

import android.text.TextUtils;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;

import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.apdu.model.CertificateException2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PinCipher implements KeyRecoveryListener, KeyStatusProvider {
    private final Logger logger = LogManager.getLogger(PinCipher.class);
    /**
     * Set by encipherPin to the random key it embeds, or by setSessionKey; null until then and
     * after clearSessionKey.
     */
    private byte[] sessionKey = null;
    /**
     * Source of the ICC public key for every encipher method; without setContext the null
     * dereference is caught by the catch-all clause and reported as CertificateException2.
     */
    private EmvCardResponse context = null;
    /**
     * Read only by validateIccKey and getIccData; the encipher methods take their key from context
     * instead.
     */
    private RsaPublicKeyData iccData = null;

    public PinCipher(final RsaPublicKeyData[] keys, final String name) {
    }

    public final RsaPublicKeyData getIccData() {
        return this.iccData;
    }

    public final void setContext(final EmvCardResponse context) {
        this.context = context;
    }

    public final void setIccData(final RsaPublicKeyData iccData) {
        this.iccData = iccData;
    }

    public final void setVerbose(final boolean verbose) {
    }

    // Block layout: "1A" + random 16-byte session key + PIN data + random padding up to the modulus length
    public final byte[] encipherPin(final byte[] pinData) throws CertificateException2 {
        try {
            // Runs before any block is built; a failure here is rethrown by the catch clauses
            // below with the common prefix.
            this.context.validateIccPublicKey();
            final byte[] modulus = this.context.getIccPublicKey().getModulus();
            final byte[] exponent = this.context.getIccPublicKey().getExponent();
            // Filler length in bytes is modulus.length minus 25: one format byte, 16 session-key
            // bytes and 8 bytes of pinData, so a 128-byte modulus leaves 103 filler bytes.
            final int n = (modulus.length * 2 - 50) / 2;
            final StringBuffer sb = new StringBuffer();
            sb.append("1A");
            final String randomAesKeyHex = randomAesKeyHex(16);
            // Stored before the RSA step, so the session key stays set even if a later step
            // throws.
            this.sessionKey = HexUtils.hexToBytes(randomAesKeyHex);
            sb.append(randomAesKeyHex);
            sb.append(HexUtils.bytesToHexSeparated(pinData, ""));
            sb.append(randomAesKeyHex(n));
            // Compares hex lengths at two characters per modulus byte; any pinData length other
            // than 8 bytes makes the block miss the modulus and fails here.
            if (modulus.length * 2 != sb.length()) {
                throw new CertificateException2("Length not same");
            }
            return rsaEncrypt(modulus, exponent, HexUtils.hexToBytes(sb.toString()));
        } catch (IndexOutOfBoundsException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NumberFormatException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (CertificateException2 ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (Exception ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        }
    }

    public final byte[] encipherPinFormat1B(final byte[] pinData, final byte[] pinBytes) throws CertificateException2 {
        try {
            this.context.validateIccPublicKey();
            // Round-trips pinBytes through hex to get one character per byte; those characters are
            // then appended as nibbles, so ASCII digits 1234 become the nibbles 1, 2, 3, 4.
            final String pin = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(pinBytes, ""));
            final byte[] modulus = this.context.getIccPublicKey().getModulus();
            final byte[] exponent = this.context.getIccPublicKey().getExponent();
            // Filler is modulus.length minus 17: one format byte, the 8-byte PIN field and 8 bytes
            // of pinData; a 128-byte modulus gives 111 filler bytes.
            final int n = (modulus.length * 2 - 34) / 2;
            final StringBuffer sb = new StringBuffer();
            sb.append("1B");
            // PIN field layout: control nibble 2, one nibble of PIN length, the digits, then F
            // fill.
            sb.append("2");
            // More than 14 characters make the length two nibbles or leave no room, so the field
            // overruns 16 nibbles and the length check below rejects the block.
            sb.append(Integer.toHexString(pin.length()).toUpperCase());
            sb.append(pin);
            // pad the PIN field to 16 nibbles with 'F'
            for (int padding = 16 - pin.length() - 1 - 1, i = 0; i < padding; ++i) {
                sb.append("F");
            }
            sb.append(HexUtils.bytesToHexSeparated(pinData, ""));
            sb.append(randomAesKeyHex(n));
            // Holds only when pinData is 8 bytes and the PIN has at most 14 characters.
            if (modulus.length * 2 != sb.length()) {
                throw new CertificateException2("Length not same");
            }
            return rsaEncrypt(modulus, exponent, HexUtils.hexToBytes(sb.toString()));
        } catch (IndexOutOfBoundsException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NumberFormatException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (Exception ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        }
    }
    
    public final byte[] encipherPinFormat1C(final byte[] pinData, byte[] oldPinBytes, final byte[] newPinBytes) throws CertificateException2 {
        try {
            this.context.validateIccPublicKey();
            String oldPin;
            // Without an old PIN the literal FFFF is used, so that field reads 24FFFF followed by
            // ten F.
            if (oldPinBytes != null) {
                oldPin = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(oldPinBytes, ""));
            } else {
                oldPin = "FFFF";
            }
            final String newPin = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(newPinBytes, ""));
            // From here oldPinBytes holds the modulus; the old PIN is already captured in oldPin.
            oldPinBytes = this.context.getIccPublicKey().getModulus();
            final byte[] exponent = this.context.getIccPublicKey().getExponent();
            // Filler is modulus.length minus 25: format byte, two 8-byte PIN fields and 8 bytes of
            // pinData.
            final int n = (oldPinBytes.length * 2 - 50) / 2;
            final StringBuffer sb = new StringBuffer();
            sb.append("1C");
            sb.append("2");
            sb.append(Integer.toHexString(oldPin.length()).toUpperCase());
            sb.append(oldPin);
            for (int padding = 16 - oldPin.length() - 1 - 1, i = 0; i < padding; ++i) {
                sb.append("F");
            }
            // Second field carries the new PIN in the same control-nibble, length-nibble, digits
            // and F-fill layout.
            sb.append("2");
            sb.append(Integer.toHexString(newPin.length()).toUpperCase());
            sb.append(newPin);
            for (int padding = 16 - newPin.length() - 1 - 1, j = 0; j < padding; ++j) {
                sb.append("F");
            }
            sb.append(HexUtils.bytesToHexSeparated(pinData, ""));
            sb.append(randomAesKeyHex(n));
            if (oldPinBytes.length * 2 != sb.length()) {
                throw new CertificateException2("Length not same");
            }
            return rsaEncrypt(oldPinBytes, exponent, HexUtils.hexToBytes(sb.toString()));
        } catch (IndexOutOfBoundsException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NumberFormatException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (Exception ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        }
    }

    public final void validateIccKey() throws CertificateException2 {
        // Checks only the iccData field, which the encipher methods never read; a missing object,
        // modulus hex or exponent hex all raise the same exception.
        if (this.iccData == null || TextUtils.isEmpty(this.iccData.getModulusHex()) || 
            TextUtils.isEmpty(this.iccData.getExponentHex())) {
            throw new CertificateException2("ICC Public Key is null or invalid.");
        }
    }

    // Wraps the enciphered PIN block in a BF62 / DF00 TLV structure
    public final byte[] buildSecureMessage(final byte[] pinData, final byte[] pinBytes) throws CertificateException2 {
        try {
            this.context.validateIccPublicKey();
            String s;
            // With no PIN the result is the tag with a zero length, the three bytes BF 62 00, and
            // no RSA step runs.
            if (pinBytes == null) {
                s = "BF62" + "00";
            }
            else {
                final byte[] modulus = this.context.getIccPublicKey().getModulus();
                final byte[] exponent = this.context.getIccPublicKey().getExponent();
                // Same sizing as format 1B: one format byte, the 8-byte PIN field and 8 bytes of
                // pinData.
                final int n = (modulus.length * 2 - 34) / 2;
                final StringBuffer sb = new StringBuffer();
                final String pin = HexUtils.hexToAscii(HexUtils.bytesToHexSeparated(pinBytes, ""));
                sb.append("1D");
                sb.append("2");
                sb.append(Integer.toHexString(pin.length()).toUpperCase());
                sb.append(pin);
                for (int padding = 16 - pin.length() - 1 - 1, i = 0; i < padding; ++i) {
                    sb.append("F");
                }
                sb.append(HexUtils.bytesToHexSeparated(pinData, ""));
                sb.append(randomAesKeyHex(n));
                final byte[] rsaEncrypt = rsaEncrypt(modulus, exponent, HexUtils.hexToBytes(sb.toString()));
                // BER length of the ciphertext alone, placed after tag DF00.
                final String innerLength = encodeLength(rsaEncrypt.length);
                // Outer length counts the two DF00 tag bytes, the inner length bytes and the
                // ciphertext; 128 ciphertext bytes give inner 8180 and outer 128+2+2=132, so BF62
                // 8184 DF00 8180 then the ciphertext.
                s = "BF62" + encodeLength(rsaEncrypt.length + 2 + innerLength.length() / 2) + "DF00" + innerLength + HexUtils.bytesToHexSeparated(rsaEncrypt, "");
            }
            return HexUtils.hexToBytes(s);
        } catch (IndexOutOfBoundsException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NumberFormatException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (NoSuchAlgorithmException ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        } catch (Exception ex) {
            throw new CertificateException2("Error while enciphering PIN. " + ex.toString());
        }
    }

    public final void setSessionKey(final byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final byte[] getSessionKey() {
        return this.sessionKey;
    }

    public final byte[] decryptMessage(final byte[] keyBytes, final byte[] data) throws CertificateException2 {
        try {
            this.logger.debug("DATA BEFORE DECRYPT : " + HexUtils.bytesToHexSeparated(data, ""));
            // The IV stays all zero for every call.
            final byte[] iv = new byte[8];
            final byte[] key = new byte[24];
            byte[] decrypted;
            // Keys shorter than 16 bytes skip decryption and end in the exception below; a null
            // keyBytes throws NullPointerException, which the catch does not cover.
            if (keyBytes.length < 16) {
                decrypted = null;
            }
            else {
                // two-key 3DES: K1 K2 K1
                System.arraycopy(keyBytes, 0, key, 0, 16);
                // Bytes 16 to 23 repeat the first 8; when keyBytes is longer than 16 bytes only
                // its first 16 are used.
                System.arraycopy(keyBytes, 0, key, 16, 8);
                decrypted = tripleDesDecrypt(key, data, iv);
            }
            // tripleDesDecrypt gives null on any cipher failure, such as data that is not a
            // multiple of 8 bytes, so that case and an empty result both end here.
            if (decrypted == null || decrypted.length == 0) {
                throw new CertificateException2("Error while decipher Message. ");
            }
            this.logger.debug("DATA AFTER DECRYPT : " + decrypted.length + " bytes");
            return decrypted;
        } catch (CertificateException2 ex) {
            throw new CertificateException2("Error while decipher Message. ");
        }
    }

    
    public final void clearSessionKey() {
        // Nulls the reference only; the bytes of the array are left as they were.
        this.sessionKey = null;
    }

    private static byte[] rsaEncrypt(byte[] modulus, byte[] exponent, byte[] data) throws CertificateException2 {
        try {
            // Signum 1 reads both arrays as unsigned big-endian, so a modulus whose top byte is
            // 0x80 or higher stays positive.
            BigInteger modulusValue = new BigInteger(1, modulus);
            BigInteger exponentValue = new BigInteger(1, exponent);
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulusValue, exponentValue);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec);
            Cipher cipher = Cipher.getInstance("RSA");
            // Mode 1 is Cipher.ENCRYPT_MODE; the transformation is bare RSA, so padding is the
            // provider default.
            cipher.init(1,  publicKey);
            return cipher.doFinal(data);
        } catch(NoSuchAlgorithmException ex) {
             throw new CertificateException2("Error during certificate decryption process. ");
        } catch (InvalidKeySpecException ex) {
            throw new CertificateException2("Error during certificate decryption process. ");
        } catch (NoSuchPaddingException ex) {
            throw new CertificateException2("Error during certificate decryption process. ");
        } catch (InvalidKeyException ex) {
            throw new CertificateException2("Error during certificate decryption process. ");
        } catch (Exception e) {
             throw new CertificateException2("Error during certificate decryption process. ");
        }
    }
    
    private static String randomAesKeyHex(final int n) throws NoSuchAlgorithmException {
        final SecureRandom secureRandom = new SecureRandom();
        final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // n << 3 turns bytes into bits, so n=16 asks for a 128-bit key and yields 32 hex
        // characters; the AES generator decides which sizes it accepts, and a refusal reaches the
        // caller's catch clauses.
        keyGenerator.init(n << 3, secureRandom);
        return HexUtils.bytesToHexSeparated(keyGenerator.generateKey().getEncoded(), "");
    }
    
    // BER-TLV length encoding; null for lengths above three bytes
    private String encodeLength(final int n) {
        String encoded = null;
        encoded: {
            // Short form covers 0 to 127 as one byte such as 7F; longer lengths use 81, 82 or 83
            // then one, two or three value bytes, so 300 gives 82012C.
            if (n > 127) {
                if (n <= 255) {
                    encoded = "81" + encodeIntHex(n);
                    break encoded;
                }
                if (n <= 65535) {
                    encoded = "82" + encodeIntHex(n);
                    break encoded;
                }
                encoded = null;
                if (n <= 16777215) {
                    encoded = "83" + encodeIntHex(n);
                    break encoded;
                }
            }
            else {
                // The cast keeps the low byte, which equals n for 0 to 127.
                encoded = HexUtils.toHexByte((byte)n);
            }
        }
        return encoded;
    }

    // status word 6982
    public static boolean isSecurityError(final byte[] array) {
        // Reads the last two bytes so a full response with data before the status word still
        // matches; 105 is 0x69 and -126 is 0x82 as a signed byte; null or fewer than two bytes
        // gives false.
        return array != null && array.length >= 2 && array[array.length - 2] == 105 && array[array.length - 1] == -126;
    }

    private static String encodeIntHex(final int n) {
        // toByteArray is two's complement and may add a leading 00 sign byte, so 200 gives 00C8;
        // the regex strips leading zeros but keeps a final one, and the check below restores even
        // length, so 300 goes 012C, 12C, 012C.
        final String replaceFirst = HexUtils.bytesToHexSeparated(BigInteger.valueOf(n).toByteArray(), "").replaceFirst("^0+(?!$)", "");
        String string = replaceFirst;
        if (replaceFirst.length() % 2 != 0) {
            string = "0" + replaceFirst;
        }
        return string;
    }

    // returns null when decryption fails
    private static byte[] tripleDesDecrypt(final byte[] keyBytes, final byte[] data, final byte[] iv) {
        byte[] decrypted = null;
        try {
            final SecretKeySpec key = new SecretKeySpec(keyBytes, "DESede");
            final Cipher instance = Cipher.getInstance("DESede/CBC/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE; with NoPadding data must be a multiple of 8 bytes,
            // and any padding inside the plaintext is returned as is.
            instance.init(2, key, new IvParameterSpec(iv));

            decrypted = instance.doFinal(data);
        }
        catch (NoSuchAlgorithmException ex) {}
        catch (NoSuchPaddingException ex) {}
        catch (InvalidKeyException ex) {}
        catch (InvalidAlgorithmParameterException ex) {}
        catch (IllegalBlockSizeException ex) {}
        catch (BadPaddingException ex) {}
        catch (Exception ex) {}
        return decrypted;
    }

}

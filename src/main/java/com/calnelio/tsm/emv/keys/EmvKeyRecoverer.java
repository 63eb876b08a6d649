/*
 * Recovers a chain of RSA public keys from the data held by a parsed EmvCardResponse, then uses
 * the last key to encipher a PIN block. recoverPublicKeys tries each configured CA key in turn. It
 * applies the CA key to the issuer block and checks the recovered header, trailer, PAN prefix,
 * lengths and SHA-1 hash to build issuerKey, then repeats the same steps with issuerKey over the
 * ICC block to build iccKey. The parser and CA key array must be set before recovery. encipherPin
 * reads iccKey, so it needs a completed recovery or a prior setIccKey call.
 */
package com.calnelio.tsm.emv.keys;

import android.text.TextUtils;

import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.apdu.model.CertificateException2;
import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Recovers the Issuer and ICC public keys from the card certificates
 * using the Certification Authority's public keys.
 * 
 */
public class EmvKeyRecoverer implements KeyRecoveryListener, KeyStatusProvider {

  /**
   * Parser instance.
   */
  private EmvCardResponse parser = null;

  /**
   * Icc public key;
   */
  private RsaPublicKeyData iccKey = null;
  
  /**
   * Issuer public key.
   */
  private RsaPublicKeyData issuerKey = null;
  
  /**
   * Certification authority's public keys.
   */
  private RsaPublicKeyData[] caKeys = null;
  
  /**
   * Flag to keep the hash verification in the application.
   */
  private boolean hashVerificationEnabled;
  
  /**
   * Logger instance.
   */
  private final Logger logger = LogManager.getLogger(EmvKeyRecoverer.class);

 /**
   * Constructor with the CA public keys.
   * 
   * @param caKeys the ca keys.
   */
  public EmvKeyRecoverer(RsaPublicKeyData[] caKeys) {
    super();
    // Stored as given; recoverPublicKeys walks it in order and stops at the first entry that
    // yields an accepted ICC key.
    this.caKeys = caKeys;
  }
  
  /**
   * Generate random padding to be used when enciphering the clear text PIN.
   * 
   * @param length the length to pad
   * @return pad string
   */
  private static String randomPadding(int length) {
    // Returns an empty string when length is zero or negative, since the loop body never runs.
    String pad = ""; 
    // Pad characters come from these fifteen hex digits, so each one decodes cleanly through
    // HexUtils.hexToBytes and F never appears.
    String alph = "0123456789ABCDE";
    int alphLen = alph.length();
    // SecureRandom supplies each choice, so every call produces a fresh pad.
    Random r = new SecureRandom();
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < length; i++) {
      buf.append(alph.charAt(r.nextInt(alphLen)));
      pad = buf.toString();
    }
    return pad;
  }

  /**
   * Verifies the ICC hash
   * 
   * @param recoveryHash hash value
   * @param message the message
   * @param offset the offset
   * @return boolean 
   * @throws CertificateException2
   */
  private boolean verifyIccHash(byte[] recoveryHash, byte[] message, int offset) 
                                throws CertificateException2 {
    // Stays false when the parser has no raw data or no hash was passed, so a missing input counts
    // as a failed check rather than an exception.
    boolean retval = false;
    // Now we do the Hash verification
    if (parser.getRawData() != null && recoveryHash != null) {
      byte[] unsecuredDataBytes = parser.getRawData();
      // Writes the raw data into message starting at offset; the caller sized message so exactly
      // rawData.length bytes fit after offset, otherwise arraycopy throws.
      System.arraycopy(parser.getRawData(), 0, message, offset, unsecuredDataBytes.length);
      parser.getRawData();
      try {
        // The digest covers the whole message including the appended raw data; a null digest
        // leaves retval false.
        byte[] shaResult = sha1(message);
        logger.debug("shaResult=" + HexUtils.bytesToHexSeparated(shaResult, ""));
        logger.debug("recoveryHash=" + HexUtils.bytesToHexSeparated(recoveryHash, ""));
        if (shaResult != null && Arrays.equals(recoveryHash, shaResult)) {
          logger.debug("ICC hash correct.");
          retval = true;
        }
      } catch (NullPointerException npe) {
        // Failures while digesting are rethrown as CertificateException2, which recoverPublicKeys
        // catches and logs before trying the next CA key.
        throw new CertificateException2("The resulting ICC Public Key is invalid. "
                                        + ". Invalid hash. " + npe.toString());  
      } catch (Exception e) {
        throw new CertificateException2("The resulting ICC Public Key is invalid. "
                                        + ". Invalid hash. " + e.toString());
      }
    }
    return retval;
  }

  /**
   * Raw RSA algorithm.
   * 
   * @param key certification authority public key
   * @param value the recovered value
   * @return byte[]
   * @throws CertificateException2
   */
  private static byte[] rsaRecover(RsaPublicKeyData key, RsaPublicKeyData value) 
                        throws CertificateException2 {
    byte[] recipherData = null;
    try {
      // Both arrays are read as unsigned. RSAPublicKeySpec takes the modulus first, so the key's
      // exponent bytes become the RSA modulus and its modulus bytes the public exponent; keys
      // built in recoverPublicKeys put the recovered key bytes in the exponent slot to match.
      BigInteger bigExponent = new BigInteger(1, key.getExponent());
      BigInteger bigModulus = new BigInteger(1, key.getModulus());
      RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigExponent, bigModulus);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(keySpec);

      /*
       * Get a Cipher with RSA Algorithm in it.
       * */
      Cipher cipher = Cipher.getInstance("RSA");

      /*
       * Encrypt mode with the public key.
       * */
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);

      /*
       * Apply the public key operation to the remainder of the given key.
       * */
      recipherData = cipher.doFinal(value.getRemainder());
    } catch (InvalidKeySpecException e) {
      // Each failure, including a null key or remainder, is rethrown as CertificateException2
      // carrying the original exception text.
      throw new CertificateException2(e.toString());
    } catch (InvalidKeyException e) {
      throw new CertificateException2(e.toString());
    } catch (IllegalBlockSizeException e) {
      throw new CertificateException2(e.toString());
    } catch (BadPaddingException e) {
      throw new CertificateException2(e.toString());
    } catch (Exception e) {
      throw new CertificateException2(e.toString());
    }
    return recipherData;
  }

  /**
   * SHA-1 implementation of a hash method.
   * 
   * @param value hash value
   * @return byte []
   */
  private byte[] sha1(byte[] value) {
    // Returns null instead of throwing when no SHA-1 provider exists; both callers check for null
    // before comparing.
    byte[] hash = null;
    MessageDigest mda;
    try {
      mda = MessageDigest.getInstance("SHA-1");
      byte[] digesta = mda.digest(value);
      hash = digesta;
    } catch (NoSuchAlgorithmException exc) {
      logger.error("Exception : ", exc);
    } 
    return hash;
  }
    
  /**
   * Getter for the ICC Public Key.
   * 
   * @return the iccKey
   */
  public final RsaPublicKeyData getIccKey() {
    return iccKey;
  }

  /**
   * Setter for the parser.
   * 
   * @param parser the Card APDU response parser
   */
  public final void setParser(EmvCardResponse parser) {
    this.parser = parser;
  }

  /**
   * Setter for the ICC Public Key.
   * 
   * @param iccKey the ICC public Key
   */
  public final void setIccKey(RsaPublicKeyData iccKey) {
    // Lets a caller supply an ICC key so encipherPin can run without recoverPublicKeys;
    // encipherPin reads the exponent slot as the RSA modulus.
    this.iccKey = iccKey;
  }

  /**
   * Setter for the hash verification flag.
   * 
   * @param enabled boolean value
   */
  public final void setHashVerificationEnabled(boolean enabled) {
    // When false, recoverPublicKeys accepts the ICC certificate without comparing its SHA-1 hash.
    this.hashVerificationEnabled = enabled;
  }
  
  /**
   * Use the recovered ICC key, Unique Number and PIN to create the Enciphered PIN.
   * 
   * @param uniqueNumber the unique number
   * @param messageIn the PIN clear
   * @return byte[] the enciphered Pin
   * @throws CertificateException2
   */
  public final byte[] encipherPin(byte[] uniqueNumber, byte[] messageIn) 
                      throws CertificateException2 {
    try {
      // Same slot order as rsaRecover: the exponent bytes are the RSA modulus. A null iccKey
      // raises a NullPointerException that the last catch wraps as CertificateException2.
      RsaPublicKeyData specKey = iccKey;
      BigInteger bigExponent = new BigInteger(1, specKey.getExponent());
      BigInteger bigModulus = new BigInteger(1, specKey.getModulus());

      RSAPublicKeySpec keySpec = new RSAPublicKeySpec(bigExponent, bigModulus);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(keySpec);
      Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.ENCRYPT_MODE, publicKey);
      //Hex characters left for the random padding.
      int charCount = HexUtils.bytesToHexSeparated(specKey.getExponent(), "").length();
      // Reserves 34 hex characters: 2 for the 7F marker and, with 8-byte inputs, 16 each for
      // messageIn and uniqueNumber. For a 128-byte key the pad is 222, so the block is 2+16+16+222
      // = 256 hex characters, one key length.
      int padLen = charCount - 34;
      String uPad = randomPadding(padLen);
      String ziPad = "7F";  
      // Block order is the marker, the PIN data, the unique number, then the random pad; other
      // input lengths change the block size away from the key length.
      byte[] input  = HexUtils.hexToBytes(ziPad 
                             + HexUtils.bytesToHexSeparated(messageIn, "") 
                             + HexUtils.bytesToHexSeparated(uniqueNumber, "") 
                             + uPad);
      byte[] cipherText = cipher.doFinal(input);
      return cipherText;
    } catch (IndexOutOfBoundsException e) {
      // Each failure type is wrapped the same way, so callers only need to handle
      // CertificateException2.
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (NumberFormatException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (InvalidKeySpecException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (NoSuchAlgorithmException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (NoSuchPaddingException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (IllegalBlockSizeException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (BadPaddingException e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    } catch (Exception e) {
      throw new CertificateException2("Error while enciphering PIN. " + e.toString());
    }
  }

  /**
   * Getter for the hash verification flag.
   * 
   * @return the hashVerificationEnabled
   */
  public final boolean isHashVerificationEnabled() {
    return hashVerificationEnabled;
  }
  
  /**
   * Getter for the CA Public keys.
   * 
   * @return the caKeys
   */
  public final RsaPublicKeyData[] getCaKeys() {
    return caKeys;
  }
  
  /**
   * Validation method for the iccKey.
   * 
   * @throws CertificateException2
   */
  public final void validateIccKey() throws CertificateException2 {
    // Unlike EmvCardResponse.validateIccPublicKey, this also requires a non-empty remainder, which
    // the recovered key takes from the parser's ICC data.
    if (iccKey == null || TextUtils.isEmpty(iccKey.getRemainderHex()) 
        || TextUtils.isEmpty(iccKey.getModulusHex()) 
        || TextUtils.isEmpty(iccKey.getExponentHex())) {
      throw new CertificateException2("ICC Public Key is null or invalid.");
    }
  }
  
  /**
   * Recovers the ICC Public Keys using the Certification Authority's Public keys.
   * 
   * @throws CertificateException2 a certification related exception
   */
  public final void recoverPublicKeys() 
                    throws CertificateException2 {
    // Set only when a CA key yields an accepted ICC key; if it is still false after the loop, the
    // method throws.
    boolean solved = false;
    iccKey = null;
    //loop on known caKeys
    for (int i = 0; i < caKeys.length; i++) {
      boolean hasIssuerPublic = false;
      boolean hasIccPublic = false;
      String logHeader = "CA Key Pair [" + i + "]: ";
      try {
        // Stores the candidate in the shared parser, so afterwards the parser holds the last key
        // tried, which on success is the one that worked.
        parser.setCaPublicKey(caKeys[i]);
        // Skips CA keys whose index differs from the card's; a null card index throws a
        // NullPointerException that the catch below logs before moving on.
        if (!parser.getCaPublicKeyIndex().equals(caKeys[i].getIndex())) {
          logger.debug(logHeader + "Certification Authority Public Key Index is incorrect. ");
          continue;
        }
        //check CA key
        parser.validateCaPublicKey();
        byte[] recoveryRsaIssuer;
        RsaPublicKeyData recoveryCaKey = parser.getCaPublicKey();
        RsaPublicKeyData recoverySignedIssuer = parser.getIssuerPublicKey();
        //recover Issuer public key
        recoveryRsaIssuer = rsaRecover(recoveryCaKey, recoverySignedIssuer);
        logger.debug("[recoverIssuerPublicKey] RecoveryResult=" 
                                                 + HexUtils.bytesToHexSeparated(recoveryRsaIssuer, ""));
        if (recoveryRsaIssuer != null) {
          issuerKey = null;
          byte dataBlock[];
          byte[] certData;
          int offset = 0;
          byte[] hashResult1;

          dataBlock = recoverySignedIssuer.getRemainder();

          certData = new byte[recoveryRsaIssuer.length];
          System.arraycopy(recoveryRsaIssuer, 0, certData, 0, recoveryRsaIssuer.length);

          byte[] headerBytes = new byte[5];

          // The trailer byte is at offset + 35, the last byte; a 128-byte block gives offset 92
          // and trailer index 127.
          offset = dataBlock.length - 36;
          // Bytes 0, 1, 11, 12 and the trailer are joined and compared as one hex string; any
          // mismatch leaves the issuer unverified for this CA key.
          headerBytes[0] = certData[0];
          headerBytes[1] = certData[1];
          headerBytes[2] = certData[11];
          headerBytes[3] = certData[12];
          headerBytes[4] = certData[offset + 35];

          //the key is valid only if these bytes hold the fixed values
          String firstpart = "6A020101BC";
          if (firstpart.equals(HexUtils.bytesToHexSeparated(headerBytes, ""))) {
            // Four bytes from index 2 must equal the first six PAN characters plus FF; a PAN
            // starting 411111 expects 411111FF.
            String systemPan = HexUtils.bytesToHexRange(certData, 2, 4, "");
            String panCheck = parser.getPan();
            boolean isValidPan;
            // A missing or empty PAN fails; a PAN shorter than six characters throws from
            // substring and the catch below logs it.
            if (panCheck == null || panCheck.length() == 0) {
              isValidPan = false;
            } else {
              String pcheck = parser.getPan().substring(0, 6);
              pcheck += "FF";
              isValidPan = pcheck.equals(systemPan);
              if (!isValidPan) {
                logger.debug("Invalid PAN");
              }
            }
            if (isValidPan) {
              String expectedIssuerSize;
              String retrievedIssuerExpo;
              String modulSize;
              String remainderTxt;
              parser.validateIssuerPublicKey();
              RsaPublicKeyData block = parser.getIssuerPublicKey();
              // Byte 13 must match offset plus the parser exponent length; offset 92 with a
              // 36-byte exponent gives 128.
              expectedIssuerSize = HexUtils.toHex(offset + block.getExponent().length);
              retrievedIssuerExpo = HexUtils.bytesToHexRange(certData, 13, 1, "");
              if (expectedIssuerSize.equals(retrievedIssuerExpo)) {
                // Byte 14 must match the length of the parser issuer key's modulus bytes.
                int modulusSize = block.getModulus().length;
                modulSize = HexUtils.toHex(modulusSize);
                remainderTxt = HexUtils.bytesToHexRange(certData, 14, 1, "");
                if (modulSize.equals(remainderTxt)) {

                  // With offset 92, hashStart is 105 and the 20-byte hash sits at 107..126, just
                  // before the trailer at 127.
                  int hashStart = offset + 11 + 2;
                  int pkLen = block.getExponent().length;
                  int lenHigh = hashStart + pkLen + 1;
                  // Hash input is hashStart + 1 bytes of certData from index 1, then the parser
                  // exponent bytes, then the parser modulus bytes, end to end.
                  byte[] fullDataBlock = new byte[lenHigh + modulusSize];
                  byte[] recoveryHash = new byte[20];
                  System.arraycopy(certData, hashStart + 2, recoveryHash, 0, 20);
                  System.arraycopy(certData, 1, fullDataBlock, 0, hashStart + 1);
                  System.arraycopy(block.getExponent(), 0, fullDataBlock, 
                                                                      hashStart + 1, pkLen);
                  System.arraycopy(block.getModulus(), 0, fullDataBlock, 
                                                                      lenHigh, modulusSize);

                  // A null digest or a mismatch with the certificate hash leaves hasIssuerPublic
                  // false.
                  hashResult1 = sha1(fullDataBlock);
                  if (hashResult1 != null) {
                    if (Arrays.equals(recoveryHash, hashResult1)) {
                      logger.debug("Issuer PK Hash recovered correct.");
                      // Recovered key length is offset plus exponent length, 92 + 36 = 128 in the
                      // example, copied from index 14 of the hash input.
                      offset = offset + block.getExponent().length;
                      byte[] issuerKeyWithPadding = new byte[offset];
                      System.arraycopy(fullDataBlock, 14, issuerKeyWithPadding, 0, offset);
                      // Recovered bytes go in the exponent slot because rsaRecover uses that slot
                      // as the RSA modulus; the parser's modulus bytes serve as the public
                      // exponent.
                      issuerKey = new RsaPublicKeyData(parser.getIssuerPublicKey().getModulus(), 
                                        issuerKeyWithPadding, parser.getIssuerPublicKey().getRemainder());
                      hasIssuerPublic = true;
                      issuerKey.setCertificate(recoveryHash);
                    }
                  }
                }
              }
            }
          }
        }
        // Without a verified issuer key the ICC step cannot run, so the loop moves to the next CA
        // key.
        if (!hasIssuerPublic) {
          logger.debug(logHeader + "Issuer Public Key is null or invalid.");
          continue;
        }
        // check ICC
        if (issuerKey == null || TextUtils.isEmpty(issuerKey.getRemainderHex()) 
            || TextUtils.isEmpty(issuerKey.getModulusHex()) 
            || TextUtils.isEmpty(issuerKey.getExponentHex())) {
          // Caught by the per-key handler below, so it only ends this iteration.
          throw new CertificateException2("Issuer Public Key is null or invalid.");
        }
        //valid issuer here.
        recoveryRsaIssuer = rsaRecover(issuerKey, parser.getIccPublicKey());
        logger.debug("[recoverICCPublicKey] RecoveryResult=" 
                                                 + HexUtils.bytesToHexSeparated(recoveryRsaIssuer, ""));
        if (recoveryRsaIssuer != null) {
          RsaPublicKeyData block = parser.getIccPublicKey();
          byte dataBlock[] = block.getRemainder();
          byte[] certData;

          certData = new byte[recoveryRsaIssuer.length];
          System.arraycopy(recoveryRsaIssuer, 0, certData, 0, recoveryRsaIssuer.length);

          byte[] headerData = new byte[5];
          // The ICC trailer is at offset + 41, the last byte; a 128-byte block gives offset 86.
          int offset = dataBlock.length - 42;
          // Clears any key left by an earlier CA key attempt before this one is checked.
          iccKey = null;

          headerData[0] = certData[0];
          headerData[1] = certData[1];
          // Header bytes checked here are at indexes 0, 1, 17, 18 and the trailer.
          headerData[2] = certData[17];
          headerData[3] = certData[18];
          headerData[4] = certData[offset + 41];
          String fixedPart = "6A040101BC";
          if (fixedPart.equals(HexUtils.bytesToHexSeparated(headerData, ""))) {
            logger.debug("ICC fixedValues correct");
            String storedPan = parser.getPan();
            // Ten bytes from index 2 must equal the stored PAN right-padded with F to 20
            // characters, so 4111111111111111 becomes 4111111111111111FFFF.
            String calculatedPan = HexUtils.bytesToHexRange(certData, 2, 10, "");
            boolean panCorrect;
            if (storedPan == null) {
              panCorrect = false;
            } else {
              String field = "%-" + 20 + "s";
              String paddedPan = String.format(field, storedPan).replace(' ', 'F');
              panCorrect = paddedPan.equals(calculatedPan);
              if (panCorrect) {
                logger.debug("PAN correct");
              }
            }
            if (panCorrect) {
              parser.validateIccPublicKey();
              RsaPublicKeyData block2 = parser.getIccPublicKey();
              // Byte 19 must match offset plus the ICC exponent length, and byte 20 the ICC
              // modulus length: the issuer checks shifted by six.
              String expectedIssuerSize = HexUtils.toHex(offset + block2.getExponent().length);
              String retrievedIssuerExpo = HexUtils.bytesToHexRange(certData, 19, 1, "");
              if (expectedIssuerSize.equals(retrievedIssuerExpo)) {
                logger.debug("ICC Public Key length correct");
                int modulusSize = block2.getModulus().length;
                String modulusSizeTxt = HexUtils.toHex(modulusSize);
                String remainderTxt = HexUtils.bytesToHexRange(certData, 20, 1, "");
                if (modulusSizeTxt.equals(remainderTxt)) {
                  logger.debug("Issuer Public Key Expo length correct");

                  // Six more header bytes than the issuer layout; with offset 86, hashStart is 105
                  // and the hash again sits at 107..126.
                  int hashStart = offset + 11 + 2 + 6;
                  int pkLen = block2.getExponent().length;
                  int lenHigh = hashStart + pkLen + 1;
                  int lenNew = lenHigh + modulusSize;
                  // Leaves room at the end for the parser raw data, which verifyIccHash copies in
                  // at fixedBlockLen before hashing.
                  if (!TextUtils.isEmpty(parser.getRawDataHex())) {
                    lenNew += parser.getRawData().length;
                  }
                  byte[] fullDataBlock = new byte[lenNew];
                  byte[] recoveryHash = new byte[20];
                  System.arraycopy(certData, hashStart + 2, recoveryHash, 0, 20);
                  System.arraycopy(certData, 1, fullDataBlock, 0, hashStart + 1);
                  System.arraycopy(block2.getExponent(), 0, fullDataBlock, hashStart + 1, pkLen);
                  System.arraycopy(block2.getModulus(), 0, fullDataBlock, lenHigh, modulusSize);
                  int fixedBlockLen = lenHigh + modulusSize;
                  offset += pkLen;
                  byte[] iccKeyWithPadding = new byte[offset];
                  boolean hashCorrect = false;
                  // With verification off, the key is accepted on the header, PAN and length
                  // checks alone.
                  if (hashVerificationEnabled) {
                    hashCorrect = verifyIccHash(recoveryHash, fullDataBlock, fixedBlockLen);
                  } else {
                    logger.debug("Hash verification skipped.");
                    hashCorrect = true;
                  }
                  // ICC key bytes, offset plus pkLen long, are copied from index 20 of the hash
                  // input.
                  System.arraycopy(fullDataBlock, 20, iccKeyWithPadding, 0, iccKeyWithPadding.length);
                  // Built before the hash result is known; hasIccPublic decides whether this
                  // iteration accepts it.
                  iccKey = new RsaPublicKeyData(parser.getIccPublicKey().getModulus(), iccKeyWithPadding, parser.getIccPublicKey().getRemainder());
                  iccKey.setCertificate(recoveryHash);
                  hasIccPublic = hashCorrect;
                }
              }
            }
          }
        }
        //now that everything is valid as per CA, Issuer and ICC 
        if (hasIccPublic) {
          // Requires a non-empty remainder, modulus and exponent on the recovered key before
          // marking success.
          validateIccKey();
          solved = true;
          logger.debug(logHeader + "Certificate decryption successful.");
          break;
        }
        logger.debug(logHeader + "ICC Public Key is null or invalid.");  
      } catch (CertificateException2 e) {
        // Each per-key failure is logged, and the loop continues with the next CA key.
        logger.error("CA Key Pair [" + i + "] is invalid. " + e.toString());
      } catch (Exception e) {
        logger.error("CA Key Pair [" + i + "] is invalid. " + e.toString());
      }
    }
    if (!solved) {
      // Reached when no CA key produced an accepted ICC key, including when caKeys is empty.
      throw new CertificateException2("Certification Authority Public Key is null or invalid. ");
    }
  }
}

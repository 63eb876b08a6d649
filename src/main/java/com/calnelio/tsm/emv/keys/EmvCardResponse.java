package com.calnelio.tsm.emv.keys;

import android.text.TextUtils;

import com.calnelio.tsm.b.records.RecordParser;
import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;
import com.calnelio.tsm.apdu.model.CertificateException2;

/**
 * Parses EMV card responses holding the CA index, Issuer and ICC public key data and the PAN.
 * 
 */
public class EmvCardResponse implements KeyStatusProvider {

  /**
   * Raw data appended to the message during ICC hash verification.
   */
  private byte[] rawData;

  /**
   * Certification authority's public key index value
   */
  private String caPublicKeyIndex;

  /**
   * EMV Card PAN number
   */
  private String pan;

  /**
   * Certification Authority's public key.
   */
  private RsaPublicKeyData caPublicKey;

  /**
   * Issuer's public key. 
   */
  private RsaPublicKeyData issuerPublicKey;

  /**
   * ICC public key.
   */
  private RsaPublicKeyData iccPublicKey;

  /**
   * Get the Issuer Public Key.
   * 
   * @return RsaPublicKeyData
   * @throws CertificateException2
   */
  public final RsaPublicKeyData getIssuerPublicKey() throws CertificateException2 {
    return issuerPublicKey;
  }

  /**
   * The setter for the ICC Public Key.
   * 
   * @param iccPublicKey icc public key.
   */
  public final void setIccPublicKey(RsaPublicKeyData iccPublicKey) {
    this.iccPublicKey = iccPublicKey;
  }

  /**
   * The main parsing routine.
   * 
   * @param data the plain text APDU response
   * @return boolean always false
   * @throws IndexOutOfBoundsException 
   * @throws NumberFormatException
   * @throws Exception
   */
  public final boolean parseResponse(byte[] data) 
                                  throws IndexOutOfBoundsException, NumberFormatException, Exception
  {
    boolean shouldSkip = false;
    String[] possibleTypes = {
        "/8F",   //0
        "/90",   //1
        "/9F32", //2
        "/92",   //3
        "/9F2D", //4
        "/9F2E", //5
        "/9F2F", //6
        "/9F46", //7
        "/9F47", //8
        "/9F48", //9
        "/5A"    //10
    };
    try {
      String[] retval = RecordParser.extractValues(new BerTlvReader(data), 0, possibleTypes);
      if (retval != null) {
        //1. CA Public Key Index
        if (retval[0] != null) {
          String idx = retval[0];
          caPublicKeyIndex = TextUtils.isEmpty(idx) ? null : idx.trim();
        }
        //2. Issuer PublicKey
        if (retval[1] != null && retval[2] != null && retval[3] != null) {
          issuerPublicKey = new RsaPublicKeyData(retval[2], retval[3], null, retval[1]);
        }
        //3. ICC PK
        if (retval[5] != null && retval[6] != null) {
          if (iccPublicKey == null) {
            iccPublicKey = new RsaPublicKeyData(retval[5], retval[6], null, null);
          } else {
            iccPublicKey.setModulus(retval[5]);
            iccPublicKey.setExponent(retval[6]);
          }
        } else if (retval[8] != null && retval[9] != null) {
          if (iccPublicKey == null) {
            iccPublicKey = new RsaPublicKeyData(retval[8], retval[9], null, null);
          } else {
            iccPublicKey.setModulus(retval[8]);
            iccPublicKey.setExponent(retval[9]);
          }
        }
        //4. Remainder of the ICC Public Key
        if (retval[4] != null) {
          if (iccPublicKey != null) {
            iccPublicKey.setRemainder(HexUtils.hexToBytes(retval[4]));
          } else {
            iccPublicKey = new RsaPublicKeyData(null, null, null, retval[4]);
          }
        } else if (retval[7] != null) {
          if (iccPublicKey != null) {
            iccPublicKey.setRemainder(retval[7]);
          } else {
            iccPublicKey = new RsaPublicKeyData(null, null, null, retval[7]);
          }
        }
        //5. PAN
        if (retval[10] != null) {
          pan = retval[10];
        }
      }
    } catch (IndexOutOfBoundsException e) {
      throw e;
    } catch (NumberFormatException e) {
      throw e;
    } catch (Exception e) {
      throw e;
    }
    return shouldSkip;
  }

  /**
   * Get the ICC Public Key.
   * 
   * @return iccPublicKey
   */
  public final RsaPublicKeyData getIccPublicKey() {
    return iccPublicKey;
  }

  /**
   * Setter for the CA Public Key.
   * 
   * @param caPublicKey ca public key
   */
  public final void setCaPublicKey(RsaPublicKeyData caPublicKey) {
    this.caPublicKey = caPublicKey;
  }

  /**
   * Setter for the raw data.
   * 
   * @param rawData raw data
   */
  public final void setRawData(byte[] rawData) {
    this.rawData = rawData;
  }

  /**
   * Get the CA Public Key Index.
   * 
   * @return String
   * @throws CertificateException2
   */
  public final String getCaPublicKeyIndex() throws CertificateException2 {
    return caPublicKeyIndex;
  }

  /**
   * Get the Certification Authority's Public Key.
   * 
   * @return RsaPublicKeyData 
   */
  public final RsaPublicKeyData getCaPublicKey() {
    return caPublicKey;
  }

  /**
   * Get the PAN number.
   * 
   * @return String
   */
  public final String getPan() {
    return pan;
  }

  /**
   * Get the raw byte data.
   * 
   * @return byte array
   */
  public final byte[] getRawData() {
    return rawData;
  }

  /**
   * Raw byte data expressed in Hex string.
   * 
   * @return String
   */
  public final String getRawDataHex() {
    return HexUtils.bytesToHexSeparated(rawData, "");
  }

  /**
   * The Certification Authority's Public Key validation method.
   * 
   * @throws CertificateException2
   */
  public final void validateCaPublicKey() throws CertificateException2 {
    if (caPublicKey == null || TextUtils.isEmpty(caPublicKey.getModulusHex()) 
        || TextUtils.isEmpty(caPublicKey.getExponentHex())) {
      throw new CertificateException2("Certification Authority Public Key is null or invalid. ");
    }
  }

  /**
   * The Issuer's Public Key validation method.
   * 
   * @throws CertificateException2
   */
  final void validateIssuerPublicKey() throws CertificateException2 {
    if (issuerPublicKey == null || TextUtils.isEmpty(issuerPublicKey.getRemainderHex()) 
        || TextUtils.isEmpty(issuerPublicKey.getModulusHex()) 
        || TextUtils.isEmpty(issuerPublicKey.getExponentHex())) {
      throw new CertificateException2("Issuer Public Key is null or invalid.");
    }
  }

  /**
   * The ICC Public Key validation method.
   * 
   * @throws CertificateException2
   */
  public final void validateIccPublicKey() throws CertificateException2 {
    if (iccPublicKey == null || TextUtils.isEmpty(iccPublicKey.getModulusHex()) 
        || TextUtils.isEmpty(iccPublicKey.getExponentHex())) {
      throw new CertificateException2("ICC Public Key is null or invalid.");
    }
  }
}

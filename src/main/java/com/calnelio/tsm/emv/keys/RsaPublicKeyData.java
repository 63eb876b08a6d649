package com.calnelio.tsm.emv.keys;

import com.calnelio.tsm.util.HexUtils;

/**
 * Class to hold the public key components (captured from smart card) and certificates if present.
 * 
 */
public class RsaPublicKeyData {

  /**
   * First key component; passed as the public exponent when the RSA key is built.
   */
  private byte[] modulus;

  /**
   * Second key component; passed as the modulus when the RSA key is built.
   */
  private byte[] exponent;

  /**
   * Certification Authority's Public key index value.
   */
  private String index = null;

  /**
   * The certificate value attached to this key.
   */
  private byte[] certificate;

  /**
   * The remainder value to be used in recovering the Issuer or ICC public keys.
   */
  private byte[] remainder = null;

  /**
   * Hash value attached to this key.
   */
  private byte[] hashValue;

  /**
   * Constructor from hex strings.
   * 
   * @param modulus Modulus value (String)
   * @param exponent Exponent value (String)
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception 
   */
  public RsaPublicKeyData(String modulus, String exponent) 
              throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.modulus = HexUtils.hexToBytes(modulus);
    this.exponent = HexUtils.hexToBytes(exponent);
  }

  /**
   * Constructor forming the modulus, exponent and index parameters of the key.
   * 
   * @param modulus Modulus value (String)
   * @param exponent Exponent value (String)
   * @param index Certification Authority's Public Key index (String)
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception
   */
  public RsaPublicKeyData(String modulus, String exponent, String index) 
      throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.modulus = HexUtils.hexToBytes(modulus);
    this.exponent = HexUtils.hexToBytes(exponent);
    this.index = index;
  }

  /**
   * Extension constructor where the remainder can be passed as well.
   * 
   * @param modulus Modulus value (String)
   * @param exponent Exponent value (String)
   * @param index Certification Authority's Public Key index (String)
   * @param remainder Remainder value (String)
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception
   */
  public RsaPublicKeyData(String modulus, String exponent, String index, String remainder) 
        throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.modulus = HexUtils.hexToBytes(modulus);
    this.exponent = HexUtils.hexToBytes(exponent);
    this.remainder = HexUtils.hexToBytes(remainder);
    this.index = index;
  }

  /**
   * Extension constructor where the modulus and exponent values
   * are  passed as byte arrays.
   * 
   * @param modulus Modulus value (byte)
   * @param exponent Exponent value (byte)
   */
  public RsaPublicKeyData(byte[] modulus, byte[] exponent) { 
    this.modulus = modulus;  
    this.exponent = exponent;
  }

  /**
   * Extension constructor where all values are passed in byte arrays.
   * 
   * @param modulus Modulus value (byte)
   * @param exponent Exponent value (byte)
   * @param remainder Remainder (byte)
   */
  public RsaPublicKeyData(byte[] modulus, byte[] exponent, byte[] remainder) {
    this.remainder = remainder;
    this.modulus = modulus;  
    this.exponent = exponent;
  }

  /**
   * Setter for the Modulus value.
   * 
   * @param modulus Modulus value (String)
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception
   */
  public void setModulus(String modulus) 
              throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.modulus = HexUtils.hexToBytes(modulus);
  }

  /**
   * Setter for the Certificate value.
   * 
   * @param certificate certificate
   */
  public void setCertificate(byte[] certificate) {
    this.certificate = certificate;
  }

  /**
   * Getter for the Certificate value.
   * 
   * @return certificate certificate
   */
  public byte[] getCertificate() {
    return certificate;
  }

  /**
   * Setter for the Exponent value.
   * 
   * @param exponent Exponent value (String)
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception
   */
  public void setExponent(String exponent) 
                    throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.exponent = HexUtils.hexToBytes(exponent);    
  }

  /**
   * Setter for the Modulus.
   * 
   * @param modulus the modulus value
   */
  public void setModulus(byte[] modulus) {
    this.modulus = modulus;
  }

  /**
   * Getter for Modulus value.
   * 
   * @return modulus
   */
  public byte[] getModulus() {
    return modulus;
  }

  /**
   * Get the modulus value in hex string. 
   * 
   * @return String
   */
  public String getModulusHex() {
    return HexUtils.bytesToHexSeparated(modulus, "");
  }

  /**
   * Setter for the Remainder value.
   * 
   * @param remainder remainder
   * @throws IndexOutOfBoundsException
   * @throws NumberFormatException
   * @throws Exception
   */
  public void setRemainder(String remainder) 
                    throws IndexOutOfBoundsException, NumberFormatException, Exception {
    this.remainder = HexUtils.hexToBytes(remainder);
  }

  /**
   * Setter for the exponent.
   * 
   * @param exponent the exponent
   */
  public void setExponent(byte[] exponent) {
    this.exponent = exponent;
  }

  /**
   * Setter for the index.
   * 
   * @param index the Certification authority's Public Key index.
   */
  public void setIndex(String index) {
    this.index = index;
  }

  /**
   * Setter for the remainder.
   * 
   * @param remainder the remainder
   */
  public void setRemainder(byte[] remainder) {
    this.remainder = remainder;
  }

  /**
   * Getter for the exponent.
   * 
   * @return the exponent
   */
  public byte[] getExponent() {
    return exponent;
  }

  /**
   * Get the exponent value in hex string. 
   * 
   * @return String
   */
  public String getExponentHex() {
    return HexUtils.bytesToHexSeparated(exponent, "");
  }

  /**
   * Setter for the hash value. 
   * 
   * @param hashValue byte array
   */
  public void setHashValue(byte[] hashValue) {
    this.hashValue = hashValue;
  }

  /**
   * Getter for the remainder.
   * 
   * @return remainder byte array
   */
  public byte[] getRemainder() {
    return remainder;
  }

  /**
   * Get the remainder value in hex string. 
   * 
   * @return String
   */
  public String getRemainderHex() {
    return HexUtils.bytesToHexSeparated(remainder, "");
  }

  /**
   * Getter for the Certification authority Key index.
   * 
   * @return String
   */
  public String getIndex() {
    return index;
  }

  /**
   * Getter for the hash value.
   * 
   * @return the hashValue
   */
  public byte[] getHashValue() {
    return hashValue;
  }
}

package com.quadedor.log;

/**
 * Radix and modulus of a check-character scheme.
 */
public class CharsetInfo {
  private final int radix;
  private final int modulus;

  public CharsetInfo(int radix, int modulus) {
    this.radix = radix;
    this.modulus = modulus;
  }

  public int getRadix() {
    return radix;
  }

  public int getModulus() {
    return modulus;
  }
}

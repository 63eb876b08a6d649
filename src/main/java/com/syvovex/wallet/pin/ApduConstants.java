package com.syvovex.wallet.pin;

/**
 * Class that contains all constants of PIN Operations.
 */
public interface ApduConstants {

  /** The A0000004743000000001. */
  String WALLET_AID          = "A0000004743000000001";
  
  /** The Constant to represent 49207. */
  int    STATUS_WORD_1       = 49207;

  /** The Constant to represent 49208. */
  int    STATUS_WORD_2       = 49208;

  /** The Constant to represent 49209. */
  int    STATUS_WORD_3       = 49209;
  
  /** The Constant for 1. */
  int    OPTION_ONE          = 1;

  /** The Constant for 2. */
  int    OPTION_TWO          = 2;

  /** The Initial Select Template. */
  byte[] SELECT_TEMPLATE     = initSelectTemplate();
  /**
   * The select template.
   *
   * @return the select template
   */
  static byte[] initSelectTemplate() {
    // Elements that are not set stay zero. Byte 4 holds 10, the count of bytes 5 to 14 that
    // follow. Those ten bytes match WALLET_AID read as hex pairs (A0 00 00 04 74 30 00 00 00 01).
    // Byte 15 is left zero.
    byte[] buffer = new byte[16];
      buffer[1] = (byte) 0xA4;
      buffer[2] = (byte) 0x04;    // P1
      buffer[4] = (byte) 0x0A;
      buffer[5] = (byte) 0xA0;
      buffer[8] = (byte) 0x04;
      buffer[9] = (byte) 0x74;
      buffer[10] = (byte) 0x30;
      // This is the only byte that differs from ServiceConstants.TEMPLATE_SECOND, which holds 0x02
      // here.
      buffer[14] = (byte) 0x01;
      return buffer;
  }

  /** PREFIX_TEMPLATE. */
  byte[] PREFIX_TEMPLATE  = initPrefixTemplate();
  /**
   * The prefix template.
   *
   * @return the prefix template
   */
  static byte[] initPrefixTemplate() {
    // Only byte 0 is set and byte 1 stays zero. Array constants in an interface are shared and
    // their contents can be changed, so a caller that needs a different second byte must work on a
    // copy.
    byte[] buffer = new byte[2];
      buffer[0] = (byte) 0x80;
      return buffer;
  }

  /** The Constant PARAM_2. */
  byte[] PARAM_2 = new byte[] { 0x02 };

  /** The Constant TAG_80_17. */
  byte[] TAG_80_17 = new byte[] { (byte) 0x80, (byte) 0x17 };

  /** The Constant PARAM_1. */
  byte[] PARAM_1 = new byte[] { 0x01 };

  /** The Constant TAG_80_18. */
  byte[] TAG_80_18 = new byte[] { (byte) 0x80, (byte) 0x18 };


  /** The buffer data for one byte. */
  byte[] BUFFER_ONE = new byte[1];

  /** The Constant TAG_80_19. */
  byte[] TAG_80_19 = new byte[] { (byte) 0x80, (byte) 0x19 };

  /** The second buffer data for one byte. */
  byte[] BUFFER_TWO = new byte[1];

  /** The Constant TAG_80_11. */
  byte[] TAG_80_11 = { (byte) 0x80, (byte) 0x11 };

  /** The Constant FLAG_ONE. */
  byte[] FLAG_ONE = new byte[] { 0x01 };

  /** The Constant TAG_80_12. */
  byte[] TAG_80_12 = new byte[] { (byte) 0x80, (byte) 0x12 };

  /** The Constant FLAG_TWO. */
  byte[] FLAG_TWO = new byte[] { 0x01 };

  /** The Constant TAG_80_20. */
  byte[] TAG_80_20 = new byte[] { (byte) 0x80, (byte) 32 };

  /** The Constant CLA_B0. */
  byte[] CLA_B0 = new byte[] { (byte) 0xB0 };


  /** The Constant TAG_80_21. */
  byte[] TAG_80_21 = new byte[] { (byte) 0x80, (byte) 33 };

  /** The Constant CLA_B0_READ. */
  static final byte[] CLA_B0_READ = new byte[] { (byte) 0xB0 };


  /** The Constant TAG_80_22. */
  byte[] TAG_80_22 = new byte[] { (byte) 0x80, (byte) 34 };

  /** The Constant CLA_B0_WRITE. */
  static final byte[] CLA_B0_WRITE = new byte[] { (byte) 0xB0 };


  /** The Constant TAG_80_23. */
  byte[] TAG_80_23 = new byte[] { (byte) 0x80, (byte) 35 };

  /** The Constant INS_BB. */
  byte[] INS_BB = new byte[] { (byte) 0xBB };


  /** The Constant TAG_80_31. */
  byte[] TAG_80_31 = new byte[] { (byte) 0x80, (byte) 49 };

  /** The Constant LENGTH_TEN. */
  byte[] LENGTH_TEN = new byte[] { (byte) 0x0A };


  /** The Constant INS_B1. */
  byte[] INS_B1 = new byte[] { (byte) 0xB1 };


  /** The Constant TAG_80_32. */
  byte[] TAG_80_32 = new byte[] { (byte) 0x80, (byte) 50 };

  /** The Constant CLA_B0_FETCH. */
  byte[] CLA_B0_FETCH = new byte[] { (byte) 0xB0 };


  /** The Constant TAG_80_33. */
  byte[] TAG_80_33 = new byte[] { (byte) 0x80, (byte) 51 };

  /** The Constant LENGTH_THREE. */
  byte[] LENGTH_THREE = new byte[] { (byte) 0x03 };


  /** The Constant TAG_80_34. */
  byte[] TAG_80_34 = new byte[] { (byte) 0x80, (byte) 52 };


  /** The Constant TAG_80_35. */
  byte[] TAG_80_35 = new byte[] { (byte) 0x80, (byte) 53 };


  /** The Constant CLA_B0_UPDATE. */
  byte[] CLA_B0_UPDATE = new byte[] { (byte) 0xB0 };


  /** The Constant TAG_80_15. */
  byte[] TAG_80_15 = new byte[] { (byte) 0x80, (byte) 21 };

  /** The Constant LENGTH_TWENTY. */
  byte[] LENGTH_TWENTY = new byte[] { (byte) 20 };


  /** The Constant TAG_80_16. */
  byte[] TAG_80_16 = new byte[] { (byte) 0x80, (byte) 22 };

  /** The Constant LENGTH_TWENTY_ALT. */
  byte[] LENGTH_TWENTY_ALT = new byte[] { (byte) 20 };
}

package com.syvovex.wallet.object.constant;

/**
 * Interface that contains all constants used in the APIs related to services (like getting transaction details)
 */
public interface ServiceConstants {

  /** The Constant CODE_01. */
  String CODE_01 = "01";
  
  /** The Constant CODE_02. */
  String CODE_02 = "02";
  
  /** The Constant CODE_03. */
  String CODE_03 = "03";
  
  /** The Constant CODE_04. */
  String CODE_04 = "04";
  

  /** The Constant PAYMENT_SCHEME_MPP. */
  String PAYMENT_SCHEME_MPP = "MPP";
  
  /** The Constant PAYMENT_SCHEME_VMPA. */
  String PAYMENT_SCHEME_VMPA = "VMPA";


  /** The Constant WAIT_LIMIT. */
  int WAIT_LIMIT = 180;

  /** STATUS_WORD_MAIN. */
  int STATUS_WORD_MAIN        = 26900;


  /** The Constant UICC_LABEL. */
  String UICC_LABEL = "UICC";

  /** The Constant OPTION_THREE. */
  int OPTION_THREE = 3;

  /** The Constant OPTION_TWO. */
  int OPTION_TWO = 2;

  /** The Constant OPTION_ZERO. */
  int OPTION_ZERO = 0;

  /** The Constant OPTION_ONE. */
  int OPTION_ONE = 1;

  /** The Constant OPTION_TWO_ALT. */
  int OPTION_TWO_ALT = 2;

  /** The Constant PPSE_SELECT_NAME. */
  String PPSE_SELECT_NAME = "325041592e5359532e4444463031";

  /** The Constant AID_PAYMENT. */
  String AID_PAYMENT = "A0000004740101001501";

  /** The Constant SERVICE_KEY_PREFIX. */
  String SERVICE_KEY_PREFIX = "services_payment_";

  /** TEMPLATE_FIRST. */
  byte[] TEMPLATE_FIRST = initTemplateFirst();
  /**
   * The template first.
   *
   * @return the template first
   */
  static byte[] initTemplateFirst() {
    // Elements that are not set stay zero. Byte 4 holds 8, the count of bytes 5 to 12 that follow,
    // and byte 13 is left zero.
    byte[] buffer = new byte[14];
    buffer[1] = (byte) 0xA4;
    buffer[2] = (byte) 0x04;
    buffer[4] = (byte) 0x08;
    buffer[5] = (byte) 0xA0;
    buffer[9] = (byte) 0x04;
    buffer[10] = (byte) 0x10;
    buffer[11] = (byte) 0x10;
    buffer[12] = (byte) 0x11;
    return buffer;
  }


  /** TEMPLATE_SECOND. */
  byte[] TEMPLATE_SECOND = initTemplateSecond();
  /**
   * The Template second.
   *
   * @return the template second
   */
  static byte[] initTemplateSecond() {
    // Same layout as ApduConstants.SELECT_TEMPLATE apart from byte 14. Byte 4 holds 10, covering
    // bytes 5 to 14, and byte 15 stays zero.
    byte[] buffer = new byte[16];
    buffer[1] = (byte) 0xA4;
    buffer[2] = (byte) 0x04;
    buffer[4] = (byte) 0x0A;
    buffer[5] = (byte) 0xA0;
    buffer[8] = (byte) 0x04;
    buffer[9] = (byte) 0x74;
    buffer[10] = (byte) 0x30;
    buffer[14] = (byte) 0x02;
    return buffer;
  }


  /** TEMPLATE_THIRD. */
  byte[] TEMPLATE_THIRD = initTemplateThird();
  /**
   * The template third.
   *
   * @return the template third
   */
  static byte[] initTemplateThird() {
    // Only bytes 1 and 2 are set. Bytes 0 and 3 stay zero.
    byte[] buffer = new byte[4];
    buffer[1] = (byte) 0xD0;
    buffer[2] = (byte) 0x81;
    return buffer;
  }
}

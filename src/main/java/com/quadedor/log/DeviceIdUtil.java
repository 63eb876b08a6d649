/*
 * Appends check characters to a string over a given alphabet. The three-argument checkDigit asks
 * charsetFor for a radix and modulus. When the modulus is not the radix plus one, the input goes
 * to the pure-system checkDigit; otherwise it goes to computeCheckCharAlt. Both upper-case the
 * input first, and return null for null or empty input or for any character missing from the
 * alphabet.
 */
package com.quadedor.log;

public class DeviceIdUtil {

  // Chooses the radix and modulus of the check-character scheme for the given alphabet.
  private static CharsetInfo charsetFor(String alphabet, Boolean useCheckChars) {
    // The shared HexUtil.verbose flag changes the result. When it is set, the switch falls through
    // to modulus 1271 for every listed length, and the 11- and 37-character rules apply even with
    // two check characters.
    boolean flag = HexUtil.verbose;
    int length = alphabet.length();
    // This default marks the hybrid system for the caller, e.g. 17 for a 16-character alphabet
    // with one check character.
    int modulus = length + 1;
    // Unboxing means a null flag throws NullPointerException here.
    boolean twoCheckChars = useCheckChars;
    if (twoCheckChars) {
      switch (length) {
        case 10:
          modulus = 97;
          if (!flag) {
            break;
          }
        case 16:
          modulus = 251;
          if (!flag) {
            break;
          }
        case 26:
          modulus = 661;
          if (!flag) {
            break;
          }
        case 36:
          modulus = 1271;
          break;
        default:
          break;
      }
    }

    if (!twoCheckChars || flag) {
      // An 11- or 37-character alphabet is reported as radix 2 with the alphabet size as modulus.
      // It then passes validation and takes the pure system with one check character.
      if (length == 11) {
        length = 2;
        modulus = 11;
      }
      if (length == 37) {
        length = 2;
        modulus = 37;
      }
    }
    // Any other size is rejected, including 11 or 37 with two check characters while the flag is
    // clear.
    if ((length != 2) && (length != 10) && (length != 16) && (length != 26) && (length != 36))
      throw new IllegalArgumentException("Invalid character set.");
    return new CharsetInfo(length, modulus);
  }

  // Pure system: appends one or two check characters computed modulo the given modulus.
  public static String checkDigit(String input, int radix, int modulus, String alphabet, Boolean useCheckChars) {
    if (isNullOrEmpty(input)) {
      return null;
    }

    input = input.toUpperCase();

    // Each index is added and then scaled by radix, so the running value stays below modulus.
    int checksum = 0;
    char[] chars = input.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int index = alphabet.indexOf(chars[i]);
      if (index == -1)
        return null;
      checksum = (checksum + index) * radix % modulus;
    }

    if (useCheckChars) {
      // One extra scaling makes room for the second check character, as though a zero digit
      // followed.
      checksum = checksum * radix % modulus;
    }

    // Example with hex and two characters (radix 16, modulus 251), input "A": 10*16%251=160, then
    // 160*16%251=50, so check=(251-50+1)%251=202. That gives high 12 and low 10, and the result
    // "ACA".
    int check = (modulus - checksum + 1) % modulus;
    if (useCheckChars) {
      int low = check % radix;
      int high = (check - low) / radix;
      return new StringBuilder(String.valueOf(input)).append(alphabet.toCharArray()[high]).append(alphabet.toCharArray()[low]).toString();
    }

    return new StringBuilder(String.valueOf(input)).append(alphabet.toCharArray()[check]).toString();
  }

  // Hybrid system: alternates reduction modulo the alphabet size and modulo the alphabet size plus one.
  public static String computeCheckCharAlt(String input, String alphabet) {
    if (isNullOrEmpty(input)) {
      return null;
    }

    input = input.toUpperCase();
    int modulus = alphabet.length();
    char[] chars = input.toCharArray();
    // product starts at the alphabet size M, and the next step keeps sum within 1..M rather than
    // 0..M-1.
    int product = modulus;
    for (int i = 0; i < chars.length; i++) {
      int index = alphabet.indexOf(chars[i]);
      if (index == -1) {
        return null;
      }
      int sum = product + index;
      if (sum > modulus)
        sum -= modulus;
      product = sum * 2;
      if (product >= modulus + 1)
        product -= modulus + 1;
    }

    // For the even lengths charsetFor accepts, M+1 is odd, so product never reaches 0 and check
    // stays within 0..M-1. Example with digits, input "7": sum 17→7, product 14→3, check 11-3=8,
    // giving "78".
    int check = modulus + 1 - product;
    if (check == modulus) {
      check = 0;
    }
    return new StringBuilder(String.valueOf(input)).append(alphabet.toCharArray()[check]).toString();
  }

  public static String checkDigit(String input, String alphabet, Boolean useCheckChars)
  {
    CharsetInfo charsetInfo = charsetFor(alphabet, useCheckChars);
    if (charsetInfo.getModulus() != charsetInfo.getRadix() + 1) {
      return checkDigit(input, charsetInfo.getRadix(), charsetInfo.getModulus(), alphabet, useCheckChars);
    }
    return computeCheckCharAlt(input, alphabet);
  }

  private static boolean isNullOrEmpty(String value) {
    return (value == null) || (value.length() == 0);
  }

  /**
   * With two check characters this uses the pure system with modulus 251; with one it uses the
   * hybrid system.
   */
  public static String checkDigitHex(String input, Boolean useCheckChars) {
    return checkDigit(input, "0123456789ABCDEF", useCheckChars);
  }
  
}

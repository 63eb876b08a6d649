package com.syvovex.util;

import java.text.ParseException;

public class HexCodec {
	/**
	 * Parses a hexadecimal string and returns the byte value.
	 * 
	 * @param s	Hex string
	 * @return	Byte value
	 * @throws	ParseException	If s is not a hex byte or could not be parsed into byte.
	 */
	public static byte parseHexByte(String s) throws ParseException {
		// maxDigits 2 bounds l to 0-0xFF; the cast wraps 0x80-0xFF to negative, so "FF" gives -1.
		long l = parseHex(s, 2);
		
		return (byte)l;
	}
	
	/**
	 * Parses hexadecimal digits and converts it to a long value.
	 * 
	 * @param s String of hexadecimal digits
	 * @param maxDigits	Maximum number of hex digits allowed in the string
	 * @return	Long value
	 * @throws ParseException If s is not a hex string, or could not fit into maxDigits
	 */
	public static long parseHex(String s, int maxDigits) throws ParseException {
		if (s == null) {
			throw new ParseException("String is null", 0);
		}
		long result = 0;
		int sLen = s.length();
		// Runs only to find the bad character's offset; the empty string passes and parses to 0.
		if (!isHexString(s)) {
			for (int x=0;x<sLen;x++) {
				if (!isHexDigit(s.charAt(x))) {
					throw new ParseException("String is not a hex string", x);
				}
			}
		}
		
		if (sLen > maxDigits) {
			throw new ParseException("String is longer than " + maxDigits + "digits", maxDigits);
		}
		else if (maxDigits > 16) {
			throw new ParseException("Max digits is larger than 16", 0);
		}
		
		for (int x=0;x<sLen;x++) {
        	int hexVal = Character.digit(s.charAt(x), 16);
	        // Each digit shifts in 4 bits: "1A" gives 26; sixteen F's give -1.
	        result = (result << 4) | hexVal;
        }
        
        return result;
	}

	/**
	 * Converts a byte to a hexadecimal string representation.
	 * @param x Byte to convert to string
	 * @return String representation of byte in hex
	 */
	public static String toHexByte(byte x) {
		return formatHex(x, 2);
	}

	/**
	 * Converts an int to a hexadecimal string representation.
	 * @param x	Integer to convert to string
	 * @return	String representation of integer in hex
	 */
	public static String toHexInt(int x) {
		return formatHex(x, 8);
	}

	/**
	 * Formats a long to a hexadecimal string representation with leading zeros.
	 * @param x	Long to format
	 * @param digits	Length of output string
	 * @return	String representation of long in hex
	 */
	public static String formatHex(long x, int digits) {
		if (digits < 1) {
			return "";
		}

		char[] digitChars = "0123456789ABCDEF".toCharArray();
		char[] r = new char[digits];
        long v = x;
		for (int z=r.length-1;z>=0;z--) {
			// Fills from the right, keeping the low digits: formatHex(300, 2) gives "2C". Unsigned
			// shifts give byte -1 as "FF".
			r[z] = digitChars[(int)(v & 0xF)];
			v = v >>> 4;
		}
		return new String(r);
	}

	/**
	 * Converts a byte array into a space delimited string of 2-character hex bytes.
	 * @param bytes	Byte array to convert to hex string
	 * @return	String representation of byte array in space delimited hex
	 */
	public static String toSpacedHex(byte[] bytes)
	{
		if (bytes != null) {
			char HEX_CHARS[] = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
			// Three chars per byte, so the output ends with a space; an empty array gives "".
			char r[] = new char[bytes.length * 3];
			for (int i = 0; i < bytes.length; i++) {
				int n = bytes[i] & 0xFF;
				r[i * 3] = HEX_CHARS[n >>> 4];
				r[i * 3 + 1] = HEX_CHARS[n & 0x0F];
				r[i * 3 + 2] = ' ';
			}
			return new String(r);
		}
		else {
			return "";
		}
	}


	/**
	 * Returns true if the character is a numeric character 0-9,
	 * or an uppercase or lowercase hexadecimal digit (A-F or a-f).
	 * 
	 * @param c Character to test
	 * @return	true if c is a hexadecimal digit
	 */
	public static boolean isHexDigit(char c) {
		if (('0' <= c && c <= '9') ||
			('A' <= c && c <= 'F') ||
			('a' <= c && c <= 'f')) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Formats an integer as a 2-character hex representation of a byte.
	 * @param i	Int to convert to hex byte string
	 * @return	String representation of integer in hex in range (00-FF)
	 */
	public static String intToHexByte(int i)
	{
		// Only the low 8 bits show: 256 gives "00".
		return formatHex(i, 2);
	}

	/**
	 * Converts a byte array into a non-delimited, concatenated, uppercase hexadecimal string.
	 * 
	 * @param bytes	Byte array to convert to hex string
	 * @return	Concatenated hex byte array as a hex string
	 */
	public static String toHexString(byte[] bytes) {
		int i;
		String r = "";
		for (i = 0; i < bytes.length; i++) {
			r += toHexByte(bytes[i]);
		}
		return r;
	}

	/**
	 * Translates a hexadecimal string to a byte array.
	 * 
	 * @param hexStr	Concatenated string of hex byte pairs.
	 * @return	byte array representation of hex string b
	 * @throws ParseException If the string could not be converted to a byte array
	 */
	public static byte[] hexToBytes(String hexStr) throws ParseException {
		// An odd length drops the last character: "ABC" gives one byte, 0xAB.
		byte[] result = new byte[hexStr.length()/2];

		for (int i = 0; i < result.length; i++) {
			result[i] = parseHexByte(hexStr.substring(2 * i,2 * i + 2));
		}

		return result;
	}

	/**
	 * Converts a string of hexadecimal-encoded characters to ISO8859-1 characters,
	 * separated by spaces.
	 * 
	 * @param sHex	Hex-encoded characters string
	 * @return	String of characters converted from the hexadecimal string sHex
	 */
	public static String hexToAscii(String sHex){
		int len		= sHex.length()/2;
		String nStr = "";

		try {
			for(int i=0;i<len;i++) {
				String onestr = sHex.substring(0,2);
				sHex = sHex.substring(2);
				int n = Integer.parseInt(onestr,16);
				// Maps to the signed byte range, e.g. 0xFF to -1; ISO8859-1 decodes each byte to
				// the char of the same code.
				if (n > 128) {
					n = n - 256;
				}
			    byte[] bret = new byte[1];
				bret[0] = (byte)n;
			    onestr =  new String(bret,"ISO8859-1");
				nStr +=  onestr + ((len-1 > i ) ? " " : "");
			}
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Invalid hex string", e);
		}

		return nStr;
	}

	/**
	 * Translates a string with hexadecimal encoded bytes separated by spaces into a byte array.
	 * 
	 * @param spacedHex	Space-delimited hexadcecimal encoded bytes
	 * @return	Byte[]
	 */
	public static byte[] spacedHexToBytes(String spacedHex) {
	    assert(spacedHex != null);
	    String[] s;
	    // Trailing spaces are dropped, so toSpacedHex output parses back; a leading space yields
	    // an empty token that parseInt rejects.
	    s = spacedHex.split("[ ]+");
	    int i;
	    byte[] r = new byte[s.length];
	    for (i = 0; i < r.length; i++) {
	        // The cast keeps the low 8 bits: "FF" gives -1, "100" gives 0.
	        r[i] = (byte)Integer.parseInt(s[i], 16);
        }
        return r;
	}

	/**
	 * Returns true if a string is a hexadecimal string consisting of digits 0-9, A-F, and a-f.
	 * 
	 * @param hexString	String to check
	 * @return	true if s is a hexadecimal string.
	 */
	public static boolean isHexString(String hexString) {
		int i;
		boolean result = false;

		if (hexString != null) {
			int len = hexString.length();
			for (i = 0; i < len; i++) {
				char hex = hexString.charAt(i);
				// Fails on the first non-hex character; an empty string is true, null is false.
				if (!((hex >= '0' && hex <= '9') || (hex >= 'A' && hex <= 'F') || (hex >= 'a' && hex <= 'f'))) {
					return result;
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * Converts a hexadecimal string to its integer equivalent.
	 * @param Hex	Hexadecimal string
	 * @return	Integer value of Hex string.
	 */
	public static int hexToInt(String Hex)
	{
		String Hex2 = Hex.toUpperCase();
		int Value = 0;

		for(int i=0;i<Hex2.length();i++) {
			// A character outside 0-9A-F adds -1 from indexOf instead of failing; "1F" gives 31,
			// and past 8 digits the int wraps.
			Value = Value * 16 + "0123456789ABCDEF".indexOf(Hex2.charAt(i));
		}

		return Value;
	}
}

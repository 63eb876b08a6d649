package com.syvovex.util;

import java.math.BigInteger;
import java.text.ParseException;

public class BinaryCodec {
	/**
	 * Parses a byte representation of a binary string.
	 * @param s String of 1's and 0's
	 * @return Byte value
	 * @throws ParseException if could not parse string into byte
	 */
	public static byte parseBinary(String s) throws ParseException {
		// Non-binary text throws NumberFormatException here; more than eight significant bits
		// fails parseHexByte's two-digit limit. "1010" becomes "a", then 10.
		BigInteger b = new BigInteger(s, 2);
		String h = b.toString(16);
	    return HexCodec.parseHexByte(h);
	}

	/**
	 * Creates an 8-character string of binary 1's and 0's from the bits
	 * of a byte.
	 * @param	byte1	Source byte
	 * @return	8-character binary string
	 */
	public static String toBinaryString(byte byte1)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("00000000");
		for (int x=0;x<8;x++) {
			// Bit x goes to index 7-x, so the most significant bit comes first.
			int v2 = (byte1 >> x) & 0x01;
			if (v2 > 0) {
				 sb.setCharAt(7-x, '1');
			}
		}

		return sb.toString();
	}
}

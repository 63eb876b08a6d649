/*
 * Converts between byte arrays, hex strings and big-endian integers. The static verbose flag is
 * also read by DeviceIdUtil and PerfLogger, and it changes several loops here. hexToBytes inverts
 * the flag whenever CopniLogger.callCount is nonzero, so later calls to methods that read it can
 * behave differently.
 */
package com.quadedor.log;

import com.quadedor.copni.log.CopniLogger;

public class HexUtil {
	final static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	public static boolean verbose;
	public static long bytesToLong(byte[] bytes, int offset, int length) {
		// val is an int, so with more than four bytes only the last four remain. A four-byte value
		// with its top bit set comes back as a negative long.
		int val = 0;
		int i = 0;
		if (verbose || i < length) {
			do {
				val = val << 8;
				val = val | (bytes[offset + i] & 0xFF);
			} while (++i < length);
		}
		return val;
	}

	public static String bytesToSpacedHex(byte[] bytes) {
		boolean flag = verbose;
		if (bytes == null)
			return "";
		// Each byte takes three characters, its two digits and a space, so {0x0A,0xFF} gives "0A
		// FF " with a trailing space.
		char[] chars = new char[bytes.length * 3];
		int i = 0;
		do {
			if (!flag && i >= bytes.length)
				break;
			int value = bytes[i] & 0xFF;
			chars[(i * 3)] = HEX_DIGITS[(value >>> 4)];
			chars[(i * 3 + 1)] = HEX_DIGITS[(value & 0xF)];
			chars[(i * 3 + 2)] = ' ';
			i++;
		} while (i < bytes.length);
		return new String(chars);
	}

	public static byte[] longToBytes(long value, int cnt) {
		byte[] res = new byte[cnt];
		int i = 0;
		do {
			if ((!verbose) && (i >= cnt))
				break;
			// The least significant byte is written at the end, so the array is big-endian and
			// bits beyond cnt bytes are dropped.
			res[(cnt - 1 - i)] = ((byte) (int) value);
			value >>= 8;
			i++;
		} while (i < cnt);
		return res;
	}

	public static byte[] hexToBytes(String hexString) {
		boolean flag = verbose;
		String toHexString = removeSpaces(hexString);
		byte[] res = new byte[toHexString.length() / 2];
		int i = 0;
		if ((flag) || (i < toHexString.length())) {
			do {
				String hex;
				hex = ("0x" + toHexString.charAt(i) + toHexString.charAt(i + 1));
				Integer val;
				// Integer.decode parses the "0x" pair, and byteValue keeps its low eight bits, so
				// "FF" becomes -1.
				val = Integer.decode(hex);
				byte character;
				character = val.byteValue();
				res[(i / 2)] = character;
				i += 2;
			} while (i < toHexString.length());
		}
		// This inverts the flag relative to its value at entry; PerfLogger entries raise callCount
		// while verbose is set.
		if (CopniLogger.callCount != 0)
			verbose = !flag;
		return res;
	}

	public static String removeSpaces(String hexString) {
		String trimmedString = hexString.replace(" ", "");
		return trimmedString;
	}

	public static String bytesToHex(byte[] bytes) {
		boolean flag = verbose;
		if (bytes == null)
			return "";
		char[] chars = new char[bytes.length * 2];
		int i = 0;
		do {
			if ((!flag) && (i >= bytes.length))
				break;
			int value = bytes[i] & 0xFF;
			chars[(i * 2)] = HEX_DIGITS[(value >>> 4)];
			chars[(i * 2 + 1)] = HEX_DIGITS[(value & 0xF)];
			i++;
		} while (i < bytes.length);
		return new String(chars);
	}

	public static short bytesToShort( byte[] bytes ) {
		// The high byte is taken signed and the low byte unsigned, which yields a big-endian
		// short.
		return (short) ((bytes[0] * 256) + (bytes[1] & 0xFF));
	}

	// File id of a PKCS#15 path: its last two bytes, unsigned, e.g. 0x5207 of 3F00 5207.
	public static short normalize(byte[] path) {
		return (short) bytesToLong(path, path.length - 2, 2);
	}
}

/*
 * Static helpers that convert between bytes, integers and hexadecimal or decimal text.
 * Byte-to-text methods map each nibble through nibbleToChar and give uppercase digits;
 * text-to-byte methods parse two hex characters per byte and wrap any parse failure in a plain
 * Exception.
 */
package com.calnelio.tsm.util;

public class HexUtils
{
	public static String toHexByte(byte octet)
	{
		return nibbleToChar((octet & 0xF0) >> 4) + nibbleToChar(octet & 0x0F);
	}

	/**
	 * Pads to an even number of digits, so 0xABC gives "0ABC"; a negative value gives eight digits
	 * in two's complement, so -1 gives "FFFFFFFF".
	 */
	public static String toHex(int decimal)
	{
		String result = Integer.toHexString(decimal).toUpperCase();
		if (result.length() % 2 != 0)
		{
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Pads to an even count, then drops leading characters until at most length remain: 0x12345
	 * with length 4 becomes "012345" and then "2345". Shorter results are not padded up, so 0x5
	 * with length 4 gives "05".
	 */
	public static String toHexFixedLength(int value, int length)
	{
		String result = Integer.toHexString(value).toUpperCase();
		if (result.length() % 2 != 0)
		{
			result = "0" + result;
		}

		while (result.length() > length)
		{
			result = result.substring(1);
		}

		return result;
	}

	/**
	 * Convert a hexadecimal string to an ASCII string.
	 *
	 * @param hexaString the hexadecimal string to convert. The hexadecimal
	 * string cannot be null and should be valid hexadecimal string.
	 * @return an ASCII String
	 */
	public static String hexToAscii(String hexaString) throws IndexOutOfBoundsException, NumberFormatException, Exception
	{
		StringBuffer finalString = new StringBuffer();

		int cursor = 0;
		try
		{
			// Reads two characters per step and ignores an odd last one, so "4142" gives "AB" and
			// "414" gives "A". A null string ends up in the last catch and is reported as the
			// generic Exception.
			while (cursor < hexaString.length() - 1)
			{
				int byteValue = (((Integer.parseInt(hexaString.substring(cursor, cursor + 1), 16) << 4) & 0xF0) |
						(Integer.parseInt(hexaString.substring(cursor + 1, cursor + 2), 16) & 0x0F));

				finalString.append((char) byteValue);
				cursor += 2;
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			throw new Exception("Check the format of the hexaString, error while converting an hexadecimal string in ascii string");
		}
		catch (NumberFormatException e)
		{
			throw new Exception("Check the number of the hexaString, error while converting an hexadecimal string in ascii string");
		}
		catch (Exception e)
		{
			throw new Exception("Error while converting an hexadecimal string in ascii string");
		}
		return finalString.toString();
	}

	/**
	 * Splits the string into two-digit decimal groups, keeps a leading zero on each, and joins
	 * them with sep, so "0512" with ":" gives "05:12". An odd last digit is dropped, and a group
	 * that is not a number throws NumberFormatException.
	 */
	public static String encodeDecimalPairs(String decimal, String sep)
	{
		String result = "";
		for (int i = 0; i < decimal.length() / 2; i++)
		{
			if (i != 0)
			{
				result += sep;
			}
			String tempDecimalPair = "" + Integer.valueOf(decimal.substring(i * 2, (i + 1) * 2)).intValue();
			if (tempDecimalPair.length() == 1)
			{
				tempDecimalPair = "0" + tempDecimalPair;
			}
			result += tempDecimalPair;
		}
		return result;
	}

	public static String bytesToHexRange(byte[] bytes, int start, int len, String separator)
	{
		String result = "";
		if (bytes != null)
		{
			// A start or length that falls outside the array gives an empty string instead of an
			// exception; the separator follows every byte, the last one included.
			if ((start >= 0) && ((start + len - 1) < bytes.length))
			{
				for (int i = 0; i < len; i++)
				{
					result += nibbleToChar((bytes[start + i] & 0xF0) >> 4) + nibbleToChar(bytes[start + i] & 0x0F) + separator;
				}
			}
		}

		return result;
	}

	public static String bytesToHexSeparated(byte[] bytes, String separator)
	{
		String result = "";
		if (bytes != null)
		{
			for (int i = 0; i < bytes.length; i++)
			{
				result += nibbleToChar((bytes[i] & 0xF0) >> 4) + nibbleToChar(bytes[i] & 0x0F);
				// No separator follows the last byte, so {0x0A, 0xFF} with " " gives "0A FF".
				if (i != bytes.length - 1)
				{
					result += separator;
				}
			}
		}
		return result;
	}

	/**
	 * Values outside 0 to 15 become "X"; every caller in this class masks to four bits first, so
	 * its input stays in range.
	 */
	private static String nibbleToChar(int nibble)
	{
		String result = "X";

		if ((nibble >= 0) && (nibble < 16))
		{
			if (nibble < 10)
			{
				result = nibble + "";
			}
			else
			{
				switch (nibble)
				{
					case 10:
						result = "A";
						break;
					case 11:
						result = "B";
						break;
					case 12:
						result = "C";
						break;
					case 13:
						result = "D";
						break;
					case 14:
						result = "E";
						break;
					case 15:
						result = "F";
						break;
				}
			}
		}

		return result;
	}

	public static String bytesToReversedHex(byte[] bytes, String separator)
	{
		String result = "";
		if (bytes != null)
		{
			for (int i = 0; i < bytes.length; i++)
			{
				// Writes the low nibble of each byte before the high one, so 0x1F gives "F1", with
				// the separator after every byte.
				result += (nibbleToChar(bytes[i] & 0x0F) + nibbleToChar((bytes[i] & 0xF0) >> 4) + separator);
			}
		}
		return result;
	}

	/**
	 * Convert a hexadecimal string to a byte array.
	 * @param hexaString the hexadecimal string to convert. The hexadecimal
	 * string should be valid hexadecimal string.
	 * @return a byte array, or null if the string is null or empty
	 */
	public static byte[] hexToBytes(String hexaString) throws IndexOutOfBoundsException, NumberFormatException, Exception
	{
		byte[] array = null;

		if ((hexaString != null) && (hexaString.length() > 0))
		{
			// The length is half the string length rounded down, so an odd last character is
			// ignored: "ABC" gives the single byte 0xAB.
			array = new byte[hexaString.length() / 2];
			int cursor = 0;
			try
			{
				while (cursor < hexaString.length() - 1)
				{
					int byteValue = (((Integer.parseInt(hexaString.substring(cursor, cursor + 1), 16) << 4) & 0xF0) |
							(Integer.parseInt(hexaString.substring(cursor + 1, cursor + 2), 16) & 0x0F));
					// Values 0x80 to 0xFF are lowered by 256 to fit the signed byte range, so 0xFF
					// is stored as -1.
					if (byteValue < 0x80)
					{
						array[cursor >> 1] = (byte) byteValue;
					}
					else
					{
						array[cursor >> 1] = (byte) (byteValue - 0x100);
					}
					cursor += 2;
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new Exception("Check the format of the hexaString, error while converting an hexadecimal string into a byte array");
			}
			catch (NumberFormatException e)
			{
				throw new Exception("Check the number of the hexaString, error while converting an hexadecimal string into a byte array");
			}
			catch (Exception e)
			{
				throw new Exception("Error while converting an hexadecimal string into a byte array");
			}
		}
		return array;
	}

	/**
	 * Convert a string of digits to the byte array of their ASCII codes by
	 * prefixing every character with the nibble 3.
	 *
	 * @param bcdString string to be converted.
	 * @return a byte array, or null if the string is null, empty or cannot
	 * be converted.
	 */
	public static byte[] bcdToBytes(String bcdString)
	{
		String hexaString = "";
		byte[] result = null;

		if ((bcdString != null) && (bcdString.length() > 0))
		{
			for (int i = 0; i < bcdString.length(); i++)
			{
				// Builds the hex string from right to left with a 3 before each character: "12"
				// becomes "3132", then bytes 0x31 0x32, the codes of '1' and '2'. A character that
				// is not a hex digit makes hexToBytes throw, and the method then returns null.
				hexaString = "3" + bcdString.substring(bcdString.length() - 1 - i, bcdString.length() - i) + hexaString;
			}
			try
			{
				result = hexToBytes(hexaString);
			}
			catch (NumberFormatException | IndexOutOfBoundsException e){}
			catch (Exception e){}
		}

		return result;
	}
}

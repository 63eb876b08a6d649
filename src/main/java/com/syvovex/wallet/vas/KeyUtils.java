/*
 * Builds and decodes the hex-string fields of messages: amounts, padding, length-prefixed lists,
 * timestamps and a two's-complement checksum. Values travel as upper-case hex strings and are
 * converted with hexToBytes and bytesToHex around desCrypt. processResponse handles replies ending
 * in 9000: a leading "03" selects DES-CBC decryption, and any other prefix selects nibble-wise XOR
 * with the key.
 */
package com.syvovex.wallet.vas;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class KeyUtils {
	
	public static byte checksum(byte[] data, byte length) {
		byte checksum = 0;
		for (short i = 0; i < length; i++) {
			checksum = (byte) (checksum + data[i] & 0xFF);
		}
		// Negating the byte sum means adding the result to that sum gives 0 mod 256; e.g. bytes 01
		// 02 sum to 3, and the result is FD.
		checksum = (byte) (((checksum ^ 0xFF) + 1) & 0xFF);
		return checksum;
	}

	private static char toHexChar(int i) {
		if (0 <= i && i <= 15) {
			return "0123456789ABCDEF".charAt(i);
		} else {
			throw new IllegalArgumentException();
		}
	}

	private static int fromHexChar(char ch) {
		int i;
		if ('0' <= ch && ch <= '9') {
			i = ch - '0';
		} else if ('A' <= ch && ch <= 'F') {
			i = ch - 'A' + 10;
		} else if ('a' <= ch && ch <= 'f') {
			i = ch - 'a' + 10;
		} else {
			throw new IllegalArgumentException();
		}
		return i;

	}

	public static String currentTimestamp() {
		// The literal '0000' prefix plus yyMMddHHmmss in the default time zone gives 16
		// characters.
		SimpleDateFormat sdf = new SimpleDateFormat("'0000'yyMMddHHmmss");
		return sdf.format(new Date());
	}
	
	public static String toBcdAmount(long value) {
		return formatDecimalAmount(Long.toString(value));
	}
	
	public static String fitToLength(String s, int length) {
		String st = s;
		// Overlong input keeps its leading characters; short input is zero-padded on the left.
		if (s.length() > length) {
			st = s.substring(0, length);
		} else {
			int nZero = length - s.length();
			for (int i = 0; i < nZero; i++) {
				st = "0" + st;
			}
		}
		return st;
	}

	public static String xorWithKey(String clearData, String key) {
		if (key != null) {
			char[] encryUc = new char[clearData.length()];
			int index = 0;
			// The first two characters are copied unchanged. From index 2 each hex digit is XORed
			// with the next key digit, and the key wraps. E.g. data "0312" with key "F" gives
			// "03ED"; a non-hex character throws IllegalArgumentException.
			for (int i = 2; i < encryUc.length; i++) {
				int c = fromHexChar(clearData.charAt(i));
				if (index >= key.length()) {
					index = 0;
				}
				char a = key.charAt(index);
				int b = fromHexChar(a);
				encryUc[i] = toHexChar(b ^ c);
				index++;
			}
			encryUc[0] = clearData.charAt(0);
			encryUc[1] = clearData.charAt(1);
			return new String(encryUc);
		}
		return "";
	}

	public static String padWithPattern(String str, String pattern, int length, boolean asPrefix) {
		String input = str.trim();
		String repeatedText = pattern;
		int indexOf= 0;
		if (isBlank(pattern)) {
			repeatedText = "0";
		}
		// The pattern doubles until it is at least length long. As a prefix, the last length
		// characters are kept; as a suffix, the first length. E.g. "12", "0", 5, prefix gives
		// "00012".
		if (input.length() != length) {
			while (repeatedText.length() < length) {
				repeatedText = repeatedText.concat(repeatedText);
			}
			String outStr;
			if (asPrefix) {
				outStr = new StringBuilder(repeatedText).append(input).toString();
				indexOf = outStr.length() - length;
			} else {
				outStr = new StringBuilder(input).append(repeatedText).toString();
			}
			String repeatedText2 = outStr.substring(indexOf, indexOf + length);
			return repeatedText2;
		} else {
			return input;
		}
	}

	public static String processResponse(String encrypted, byte[] key) {
		String res = encrypted;
		// Replies without the 9000 suffix come back unchanged. In the "03" case the first two
		// characters are skipped before decryption and then put back as the prefix.
		if (encrypted.endsWith("9000")) {
			String cbc = res.substring(0, res.length() - "9000".length());
			res = res.substring(0, 2);
			if (res.equalsIgnoreCase("03")) {
				res = new StringBuilder(res).append(desHex(cbc.substring(2), key, Cipher.DECRYPT_MODE)).toString();
			} else {
				// xorWithKey keeps the two type characters, so only the body after them is XORed
				// with the key's hex form.
				res = xorWithKey(cbc, bytesToHex(key));
			}
		}
		return res;
	}
	public static String desHex(String input, byte[] key, int cipherMode) {
		byte[] by = hexToBytes(input);
		byte[] out = desCrypt(by, 0, by.length, key, cipherMode);
		// A null result from desCrypt becomes "".
		return out == null ? "" : bytesToHex(out);
	}

	
	public static  String formatYyMmDd(Date date) {
		DateFormat df = new SimpleDateFormat("yyMMdd");
		return df.format(date);
	}
	

	public static String bytesToHex(byte[] buf) {
		StringBuilder strbuf = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			String strHex = Integer.toHexString(buf[i] & 0xFF);
			if (strHex.length() == 1) {
				strbuf.append('0');
			}
			strbuf.append(strHex);
		}
		return strbuf.toString().toUpperCase();
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			byte b = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
			bytes[i / 2] = b;
		}
		return bytes;
	}
	
	public static byte[] xorBytes(byte[] data, int offset, int length, byte[] key) {
		byte keyLength = (byte) key.length;
		// XORs in place and returns the same array, repeating the key from its start.
		for (int i = offset, ii=0; i< (short) (length+offset); i++,ii++) {
			if (ii == keyLength){
				ii = 0;
			}
			data[i] ^= key[ii];
		}
		return data;
	}
	
	public static  byte[] desCrypt(byte[] data, int offset, int length,byte[] key, int cipherMode) {
		byte[] encryptedData = null;
		try {
			// NoPadding requires length to be a multiple of 8, and DESKeySpec reads the first 8
			// key bytes; the IV below is all zeros.
			Cipher deCipher = Cipher.getInstance("DES/CBC/NoPadding");
			 DESKeySpec desKeySpec = new DESKeySpec(key);
             SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
             SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
             byte[] initialization = new byte[8];
             deCipher.init(cipherMode, secretKey, new IvParameterSpec(initialization));
			
			encryptedData = deCipher.doFinal(data, offset, length);
		} catch (Exception e) {
			// Any failure prints the stack trace and returns null.
			e.printStackTrace();
		}
		return encryptedData;
	}
	
	public static String toPaddedLong16(long value) {
		String out = new StringBuilder("0000000000000000").append(Long.toString(value)).toString();
		// Keeps the last 16 characters, e.g. 42 gives "0000000000000042".
		out = out.substring(out.length() - 16);
		return out;
	}
	
	public static String padTo16(String s) {
		String out = s;
		// Keeps the first 16 characters and then left-pads with zeros.
		if (s.length() > 16)  {
			out = s.substring(0, 16);
		}
		int padZero = 16 - out.length();
		for (int i = 0; i < padZero; i++) {
			out = "0"+out;
		}
		return out;
	}

	public static String padRightZeros(String str, int length) {
		String output = str;
		if (str.length() > length) {
			output = str.substring(0, length);
		} else {
			int nZero = length - str.length();
			for (int i = 0; i < nZero; i++) {
				output = new StringBuilder(output).append("0").toString();
			}
		}
		return output;
	}
	
	public static String formatDecimalAmount(String str) {
		String res = "";
		String dot = ".";
		// Always -1, so the input is always treated as a whole amount.
		int index = "".indexOf(dot);
		if (index >= 0) {
			String sub1 = fitToLength(str.substring(0, index - 1), 4);
			index++;
			String sub2 = padRightZeros(str.substring(index), 2);
			res = new StringBuilder(sub1).append(sub2).toString();
		}else {
			// Two zero decimals are appended, then fitToLength keeps six characters: 123 gives
			// "012300", and 12345 gives "123450".
			res = new StringBuilder(str).append("00").toString();
			res = fitToLength(res, 6);
		}
		return res;
	}
	

	 public static String encodeLengthPrefixed(String s) {
		String out = "01015FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
		// Blank input returns the fixed default above.
		if (!s.trim().equals("")){
			String[] split = s.split("\\,");
			int length = split.length;
			// The item count is written in decimal, zero-padded to two digits.
			out = String.valueOf(length);
			if (out.length() == 1) {
				out = "0"+out;
			}
			
			for ( int i = 0; i < split.length; i++) {
				String str = split[i];
				// An odd-length item gets an F appended, and its byte length is written as a
				// two-digit decimal. E.g. "123,45" gives "0202123F0145" before padding.
				if(split[i].length() % 2 ==1){
					str = new StringBuilder(str).append("F").toString();
				}
				String lengthPref = String.valueOf(str.length()/2);
				if (lengthPref.length() == 1) {
					lengthPref = "0"+lengthPref;
				}
				 out = new StringBuilder(out).append(lengthPref).append(str).toString();
			}
			// The result is padded with F up to 44 characters; longer output is left as is.
			int padZero = 44 - out.length();
			for( int i=0; i < padZero; i++) {
				out=new StringBuilder(out).append("F").toString();
			}
		}
		return out;
	}

	public static boolean isBlank(String str) {
		return str == null || str.trim().equals("");
	}

}

package com.syvovex.util;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class StringUtils {
	/**
	 * Every change entry ends with this, including the last.
	 */
	private static final String separator = "; ";
	
	/**
	 * Returns a floating point value formatted as a double with the
	 * indicated number of decimals.
	 * 
	 * @param x	Value to be formatted
	 * @param decimals	Number of decimal places
	 * @return	Formatted value
	 */
	public static String formatFixed(double x, int decimals)
	{
		int i;
		// Builds "0" plus a point and one zero per decimal, e.g. "0.00" for 2.
		String p = "0";
		for (i=0;i<decimals;i++) {
			if (i == 0) {
				p = p + ".";
			}

			p = p + "0";
		}

	    DecimalFormat f = new DecimalFormat(p);
		f.setMinimumIntegerDigits(1);
		f.setDecimalSeparatorAlwaysShown(false);
		f.setGroupingUsed(false);

		String result = f.format(x);
		// Removing the point gives an implied-decimal string: 1.5 with 2 decimals becomes "1.50",
		// then "150".
		if (result.indexOf(".") != -1) {
			result = result.substring(0,result.indexOf(".")) + result.substring(result.indexOf(".")+1);
		}

		return result;
	}

	/**
	 * Formats a double value with the given format and no decimals as needed.
	 * 
	 * @param x	Value to be formatted
	 * @param format	Number format
	 * @param decimals	Minimum number of decimals to display
	 * @return	Formatted value
	 */
	public static String formatNumber(double x, String format, int decimals) {
	    // The minimum fraction digits override the pattern: 2.0 with "0.##" and 2 gives "2.00".
	    // Grouping stays off even if the pattern has commas.
	    DecimalFormat f = new DecimalFormat(format);
		f.setMinimumIntegerDigits(1);
		f.setMinimumFractionDigits(decimals);
		f.setDecimalSeparatorAlwaysShown(false);
		f.setGroupingUsed(false);

		String result = f.format(x);
		return result;
	}

	/**
	 * Formats a double value with the given format and no decimals as needed.
	 * @param x	value to be formatted
	 * @param format	Number format
	 * @return	Formatted value
	 */
	public static String formatNumber(double x, String format)
	{
		return formatNumber(x, format, 0);
	}
	
	/**
	 * Generates a string of the specified number of digit characters 0-9.
	 * @param numDigits	Number of digits to generate
	 * @return	Generated digit string of numDigits
	 */
	public static String randomDigits(int numDigits) {
		StringBuffer sb = new StringBuffer(numDigits);
		for(int i=0; i < numDigits; i++){
			// Math.random() is in [0, 1), so this is 0-9; the int cast appends the digit, not a
			// control char.
			char c = (char) (Math.random() * 10);
			sb.append((int)c);
		}

		return sb.toString();
	}

	/**
	 * Formats an integer value as a hex value of the given number of digits.
	 * @param i	Integer to convert to hex
	 * @param len	Number of hex digits
	 * @return	Hex formatted integer of length len
	 */
	public static String toHex( int i, int len )
	{
		String s = "", hDigits = "0123456789ABCDEF";
		for (int x = len - 1 ; x>=0 ; x--) {
			// Most significant digit first, shifting x*4 bits; only the low len digits show:
			// toHex(255, 4) gives "00FF". The sign-extending shift makes negatives show F's.
			s += hDigits.charAt((i >> x * 4) & 0xF);
		}
		
		return s;
	}

	/**
	 * Removes leading and trailing blanks from a string,
	 * or returns null if s is null.
	 * 
	 * @param	s	String to trim, or null
	 */
	public static String trimToNull(String s) {
		if (s == null) {
			return null;
		}

		// A blank string gives "", not null.
		return s.trim();
	}

	/**
	 * Pads a string value with leading characters to make it the specified length.
	 * 
	 * @param 	p	String to pad
	 * @param	z	Character to pad with
	 * @param 	i	Length of string to return
	 * @return	Character-padded string
	 */
	public static String leftPad(String p, char z, int i) {
		String v = p;
		// Over-long input keeps its leading characters: leftPad("12345", '0', 3) gives "123". Null
		// p throws NullPointerException.
		if (p.length() > i) {
			v = p.substring(0, i);
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < i) {
			sb.insert(0, z);
		}

		return sb.toString();
	}
	
	/**
	 * Pads a string on the right side with characters to make it the specified length.
	 * 
	 * @param 	p	String to pad
	 * @param	z	Character to pad with
	 * @param 	i	Length of string to return
	 * @return	Character-padded string
	 */
	public static String rightPad(String p, char z, int i) {
		String v = p;
		if (p.length() > i) {
			v = p.substring(0, i);
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < i) {
			sb.append(z);
		}
		
		return sb.toString();
	}
	
	/**
	 * Pads a string on the right with spaces.
	 * 
	 * @param p	Input string to be padded.
	 * @param i	Length of result
	 * @return	Space-padded string
	 */
	public static String rightPadSpaces(String p, int i) {
		if (p == null) {
			StringBuilder sb = new StringBuilder(i);
			for (int x=0;x<i;x++) {
				sb.append(' ');
			}
			
			return sb.toString();
		}

		String v = p;
		if (p.length() > i) {
			v = p.substring(0, i);
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < i) {
			sb.append(' ');
		}
		
		return sb.toString();
	}

	/**
	 * Formats a label and integer value for reporting a change to a field.
	 * 
	 * @param field	Field name
	 * @param oldValue	Old value
	 * @param newValue	New value
	 * @param forceNoCompare	If false, then only include field if old and new values are not equal
	 * 
	 * @return	Formatted difference
	 */
	public static String formatIntChange(String field, int oldValue, int newValue, boolean forceNoCompare) {
		// Only the old value is written, e.g. "qty=5; ".
		if (forceNoCompare || oldValue != newValue) {
			return field + "=" + String.valueOf(oldValue) + separator;
		}
		else {
			return "";
		}
	}
	
	/**
	 * Formats a label and long value for reporting a change to a field.
	 * 
	 * @param field	Field name
	 * @param oldValue	Old value
	 * @param newValue	New value
	 * @param forceNoCompare	If false, then only include field if old and new values are not equal
	 * 
	 * @return	Formatted difference
	 */
	public static String formatLongChange(String field, long oldValue, long newValue, boolean forceNoCompare) {
		if (forceNoCompare || oldValue != newValue) {
			return field + "=" + String.valueOf(oldValue) + separator;
		}
		else {
			return "";
		}
	}
	
	/**
	 * Formats a label and value for the old value of a field in a change string.
	 * 
	 * @param field	Name of field
	 * @param oldValue	Old value
	 * @param newValue	New value
	 * 
	 * @return	Formatted "old value" string
	 */
	public static String formatStringChange(String field, String oldValue, String newValue) {
		String t = "";
		
		// A null old value is reported only when the new one is non-null; both null give "".
		if (oldValue == null && newValue != null) {
			return field + "=" + "null" + separator;
		}
		else if (oldValue != null) {
			String trimOldValue = oldValue.trim();
			
			// Compares trimmed values, so differences only in surrounding blanks are not reported;
			// a null new value always reports the old.
			if (!trimOldValue.equals( (newValue==null)?null:newValue.trim() ) ) {
				return field + "=" + trimOldValue + separator;
			}
		}

		return t;
	}
	
	/**
	 * Formats a label and short value for reporting a change to a field.
	 * 
	 * @param field	Field name
	 * @param oldValue	Old value
	 * @param newValue	New value
	 * @param forceNoCompare	If false, then only include field if old and new values are not equal
	 * 
	 * @return	Formatted difference
	 */
	public static String formatShortChange(String field, short oldValue, short newValue, boolean forceNoCompare) {
		if (forceNoCompare || oldValue != newValue) {
			return field + "=" + String.valueOf(oldValue) + separator;
		}
		else {
			return "";
		}
	}

	/**
	 * Formats a label and boolean value for reporting a change to a field.
	 * 
	 * @param field	Field name
	 * @param oldValue	Old value
	 * @param newValue	New value
	 * @param forceNoCompare	If false, then only include field if old and new values are not equal
	 * 
	 * @return	Formatted difference
	 */
	public static String formatBooleanChange(String field, boolean oldValue, boolean newValue, boolean forceNoCompare) {
		if (forceNoCompare || oldValue != newValue) {
			return field + "=" + String.valueOf(oldValue) + separator;
		}
		else {
			return "";
		}
	}

	/**
	 * Formats a big decimal value as currency with the thousands separator and two decimal digits.  If the value is negative, the sign character
	 * will be prefixed on the output.
	 *  
	 * @param x	BigDecimal value
	 * @return	Formatted currency string
	 */
	public static String formatMoney(BigDecimal x)
	{
		// setScale(2) without a rounding mode throws ArithmeticException when more than two
		// decimals are non-zero, e.g. 1.234.
		double d = x.setScale(2).abs().doubleValue();
		// No integer digit is forced: 0.5 gives ".50", and only exact zero is rewritten below.
		// 1234567.5 gives "1,234,567.50".
		DecimalFormat df = new DecimalFormat("###,###.00");
		String s = df.format(d);
		// The sign comes from x, since d is the absolute value.
		if (x.compareTo(new BigDecimal(0)) == -1)
			s = "-" + s;
		if (s.equals(".00"))
			s = "0.00";
		return s;
	}

	/**
	 * Formats a big decimal value as currency with the thousands separator and two decimal digits.  If the value is negative, the parenthesis wrap
	 * will be put around the value.
	 *  
	 * @param x	BigDecimal value
	 * @return	Formatted currency string
	 */
	public static String formatMoneyParens(BigDecimal x)
	{
		double d = x.setScale(2).abs().doubleValue();
		DecimalFormat df = new DecimalFormat("###,###.00");
		String s = df.format(d);
		// Negative values are wrapped: -1234.5 gives "(1,234.50)".
		if (x.compareTo(new BigDecimal(0)) == -1)
			s = "(" + s + ")";
		if (s.equals(".00"))
			s = "0.00";
		return s;
	}

	/**
	 * Formats a big decimal value as currency with the thousands separator and two decimal digits.  If the value is negative, the sign character
	 * will be prefixed on the output.
	 *  
	 * @param xText	String representing decimal monetary value
	 * @return	Formatted currency string
	 */
	public static String formatMoneyText(String xText) {
		BigDecimal x 			= new BigDecimal(xText);
		double d 				= x.setScale(2).abs().doubleValue();
		DecimalFormat df 		= new DecimalFormat("###,###.00");
		String s 				= df.format(d);

		if (x.compareTo(new BigDecimal(0)) == -1) {
			s = "-" + s;
		}
		if (s.equals(".00")) {
			s = "0.00";
		}
		
		return s;
	}

	/**
	 * Formats a big decimal value as currency with the thousands separator and two decimal digits.  If the value is negative, the parenthesis wrap
	 * will be put around the value.
	 *  
	 * @param xText	String representing decimal value
	 * @return	Formatted currency string
	 */
	public static String formatMoneyTextParens(String xText)
	{
		BigDecimal x 			= new BigDecimal(xText);
		double d 				= x.setScale(2).abs().doubleValue();
		DecimalFormat df 		= new DecimalFormat("###,###.00");
		String s 				= df.format(d);

		if (x.compareTo(new BigDecimal(0)) == -1) {
			s 		= "(" + s + ")";
		}
		if (s.equals(".00")) {
			s 		= "0.00";
		}
		
		return s;
	}

	/**
	 * Joins a list of strings with a delimiter between each one.
	 * 
	 * @param a	Strings to join
	 * @param delim	Delimiter to add between each string
	 * @return	String representation of each object separated by delim
	 */
	public static String join(Collection<Object> a, String delim) {
		if (a == null) {
			return "";
		}

		StringBuilder rv = new StringBuilder(200);
		boolean first = true;
		for (Object x : a) {
			if (!first) {
				// Each delimiter is followed by a space: a, b joined with "," gives "a, b". A null
				// element throws NullPointerException.
				rv.append(delim).append(" ");
			}
			else {
				first = false;
			}

			rv.append(x.toString());
		}
		return rv.toString();
	}

	/**
	 * Formats date with the given format.
	 * @param d	Date
	 * @param format	SimpleDateFormat format
	 * @return	Formatted date/time
	 */
	public static String formatDate(Date d, String format) {
		SimpleDateFormat sdf		= new SimpleDateFormat(format);
		return sdf.format(d);
	}

	/**
	 * Dump of a byte array formatted as a hexadecimal string on the left side and a printable ASCII character representation on the right side.
	 * 
	 * @param inBytes	Byte array to print
	 * @return	Side-by-side hex and text string of inBytes
	 */
	public static String hexDump(byte[] inBytes) {
		String result = "";
		try {
			CharArrayWriter writer 	= new CharArrayWriter();
			// Reused per row and cleared at each row start, so a short last row shows blanks past
			// its data.
			StringBuffer 		line 		= new StringBuffer("                ");

			int i = 0;
			for (i=0;i<inBytes.length;i++) {
				if (i % 16 == 0) {
					writer.write(" 0x" + StringUtils.toHex(i, 8) + ": ");
					for (int j=0;j<16;j++) {
						line.setCharAt(j, ' ');
					}

				}
				// toHex keeps the low two digits of the sign-extended byte, so -1 prints "FF".
				writer.write(StringUtils.toHex(inBytes[i], 2) + " ");
				// Only 32-126 show as themselves; everything else, including negative bytes,
				// prints '.'.
				if (inBytes[i] >= 32 && inBytes[i] <= 127 && inBytes[i] != 127) {
					line.setCharAt(i%16, (char)inBytes[i]);
				}
				else {
					line.setCharAt(i%16, '.');
				}
				if (i % 16 == 15) {
					writer.write("[" + line.toString() + "]" + System.getProperty("line.separator"));
				}
			}

			// Pads three spaces per missing byte so the bracketed text lines up with full rows. An
			// empty array gives "".
			if (i % 16 != 0) {
				for (int j=0;j<16 - (inBytes.length % 16);j++) {
					writer.write("   ");
				}
				writer.write("[" + line.toString() + "]" + System.getProperty("line.separator"));
			}

			result = writer.toString();
		}
		catch (IOException e) {
		}

		return result;
	}

	/**
	 * Formats the current GMT time using the specified date format.
	 * @param p			Date Format to use
	 * @return			String representation of the current time, formatted by the date format.
	 */
	public static String formatGmtTime(String p)
	{
		SimpleDateFormat sdf	= new SimpleDateFormat(p);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		return sdf.format(new Date());
	}

	/**
	 * Pads a string with leading zeros to make it the specified length.
	 * 
	 * @param 	p	String to pad with zeros
	 * @param 	i	Length of string to return
	 * @return	Zero-padded string
	 */
	public static String leftPadZeros(String p, int i)
	{
		// Null becomes i zeros; longer input keeps its leading characters.
		if (p == null) {
			StringBuilder sb = new StringBuilder(i);
			for (int x=0;x<i;x++) {
				sb.append('0');
			}
			
			return sb.toString();
		}

		String v = p;
		if (p.length() > i) {
			v = p.substring(0, i);
		}
		StringBuilder sb = new StringBuilder(v);
		while (sb.length() < i) {
			sb.insert(0, '0');
		}

		return sb.toString();
	}
	
	/**
	 * URL-encodes a string.
	 *  
	 * @param 	s	String to encode
	 * @return	URL-encodeded string
	 */
	public static String urlEncode(String s) {
		String res = s;
		try {
			// Form encoding turns spaces into "+". UTF-8 is always supported, so the catch does
			// not run in practice.
			res = URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		
		return res;
	}

	/**
	 * URL-decodes a string.
	 *  
	 * @param 	s	String to decode
	 * @return	URL-decodeded string
	 */
	public static String urlDecode(String s) {
		String res = s;
		try {
			// Malformed percent escapes throw IllegalArgumentException, which is not caught here.
			res = URLDecoder.decode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {}
		
		return res;
	}
	
	/**
	 * Breaks up a string into lines of the specified length. The string is broken 
	 * up without regard for word boundaries.
	 * 
	 * @param s	String to wrap
	 * @param len	Width of each string
	 * @return	Wrapped lines
	 */
	public static String wrapLines(String s, int len) {
		StringBuffer rtnVal = new StringBuffer(s.length());
		String work = s;
		// len must be positive; with 0 work never shrinks. Chunks are separated by the line
		// separator, with none after the last.
		while (work.length() > len) {
			rtnVal.append(work.substring(0,len));
			rtnVal.append(System.getProperty("line.separator"));

			work = work.substring(len);
		}
		rtnVal.append(work);

		return rtnVal.toString();
	}
	
	/**
	 * Splits a String every len characters.
	 * 
	 * @param s	String to break up
	 * @param len	Length to split between
	 * @return	String[] containing each split of s
	 */
	public static String[] splitEvery(String s, int len) {
		String part;
		// One slot more than full chunks; when the length is a multiple of len the last slot stays
		// null: "abcdef" by 3 gives {"abc", "def", null}.
		String[] rtnVal = new String[s.length() / len + 1];
		String work = s;
		int index = 0;
		
		while (work.length() > len) {
			part = work.substring(0, len);
			rtnVal[index] = part;
			work = work.substring(len);
			index = index + 1;
		}
		rtnVal[index] = work;
		
		return rtnVal;
	}
	
	/**
	 * Replaces backslash-u escape sequences (up to four hex digits) with the
	 * characters they encode.
	 * 
	 * @param numbers	String containing escape sequences
	 * @return	Unescaped string
	 */
	public static String unescapeUnicode(String numbers) {
		StringTokenizer t = new StringTokenizer(numbers, "\\", true);
		StringBuffer rtnVal = new StringBuffer();
		String val;
		
		while (t.hasMoreTokens()) {
			String ch = t.nextToken();
			if (ch.charAt(0)=='\\'&&ch.length()==1) {
				if (t.hasMoreTokens()) {
					ch = t.nextToken();
				}
				// After a backslash, a token starting with 'u' takes up to four hex digits and
				// keeps the rest: backslash u0041BC gives "ABC". Any other token is appended
				// without its backslash.
				if (ch.charAt(0)=='u') {
					// Fewer than four digits are all used, e.g. "u41" is 'A'; a bare "u" gives an
					// empty value that parseInt rejects.
					if (ch.length()>5) {
						val = ch.substring(1,5);
						ch = ch.substring(5);
				    } 
					else {
				      	val = ch.substring(1);
				      	ch = "";
				    }
					rtnVal.append((char)Integer.parseInt(val, 16));
				}
		    }
			rtnVal.append(ch);
		}
		
		return rtnVal.toString();
	}
	
	/**
	 * Returns the last len characters of a string, or the string padded with
	 * leading zeros if it is shorter than len.
	 * 
	 * @param in	Input string
	 * @param len	Length of result
	 * @return	String of length len
	 */
	public static String lastChars(String in, int len) {
		String rtnVal = in;
		if (in.length()>len) {
			// Keeps the rightmost len characters: "123456" with 4 gives "3456"; "12" gives "0012".
			rtnVal = in.substring(in.length()-len);
	    }
		else if (in.length()<len) {
			rtnVal = leftPadZeros(in, len);
	    }
		
	    return rtnVal;
	}	
}

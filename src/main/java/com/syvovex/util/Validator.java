package com.syvovex.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Validator contains static methods to determine if various data types and string contents
 * are what they are expected to be. The methods take a single argument and return boolean
 * true/false.
 */
public class Validator {
	/**
	 * Returns true if supplied the correct integers of a date.
	 * 
	 * @param yyyy	Year of date represented by four digits
	 * @param mm	Month of year, 0-11
	 * @param dd	Day of month, 1-31
	 * @return true if year, month and day constitute a valid date
	 */
	public static boolean isValidDate(Integer yyyy,Integer mm,Integer dd) {
		boolean rtnVal = true;
		try {
            Calendar cal = Calendar.getInstance();
            // Non-lenient, so an out-of-range field makes getTime() throw, which is the point of
            // calling it. Month is 0-based: mm 1 with dd 30 is false.
            cal.setLenient(false);
            cal.set(Calendar.YEAR, yyyy);
            cal.set(Calendar.MONTH, mm);
            cal.set(Calendar.DATE, dd);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            cal.getTime();
        }
		catch(Exception e) {
        	rtnVal = false;
        }

        return rtnVal;
	}

	/**
	 * Returns true if s is a null reference, or does not contain any characters after blank
	 * characters have been removed.
	 * 
	 * @param s	String to test
	 * @return True if s is a null reference, or does not contain any characters after blank
	 * characters have been removed.
	 */
	public static boolean isBlank(String s) {
		// trim() removes all chars up to U+0020, so tabs and newlines count as blank.
		if ((s == null) || (s.trim().equals(""))) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true if s matches the pattern supplied to the SimpleDateFormat constructor.
	 * @param s String to format
	 * @param pattern Pattern for SimpleDateFormat
	 * @return true if s matches the pattern format, false otherwise.
	 */
	public static boolean matchesDateFormat(String s, String pattern) {
		boolean rtnVal = true;
		SimpleDateFormat formatter = null;
		try {
			formatter = new SimpleDateFormat(pattern);
			// Lenient parsing rolls out-of-range fields over instead of failing, and text after a
			// matching prefix is ignored. An invalid pattern throws IllegalArgumentException, not
			// caught.
			formatter.setLenient(true);
			formatter.parse(s);
		}
		catch (ParseException pe) {
			rtnVal = false;
		}

		return rtnVal;
	}

	/**
	 * Returns true if hour/minute/second make up a valid time of day.
	 * @param hour Hour string, 0-23
	 * @param minute Minute string, 0-59
	 * @param second Second string, 0-59
	 * @return true if they make up a valid time.
	 */
	public static boolean isValidTime(String hour, String minute, String second) {
		try {
			// parseInt accepts a sign, so "+5" and "-0" pass; null or non-numeric text gives
			// false.
			int h	= Integer.parseInt(hour);
			int m	= Integer.parseInt(minute);
			int s	= Integer.parseInt(second);

			if ((h < 0 || h > 23) ||
				(m < 0 || m > 59) ||
				(s < 0 || s > 59)) {
				return false;
			}

			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Returns true if s is a null reference.
	 * 
	 * @param s	String to test
	 * @return True if s is a null reference
	 */
	public static boolean isNull(String s) {
		return (s == null);
	}


	/**
	 * Returns true if p is greater than q.
	 * 
	 * @param p digit String to test
	 * @param q digit String to test
	 * @return True if p > q
	 */
	public static boolean isGreaterDigits(String p, String q) {
		boolean rtnVal=false;
		int i,len;
		Character p1,q1;

		// Compares digit by digit over the shorter length, left-aligned, so it is only meaningful
		// for equal lengths: "9" vs "10" is true, "123" vs "12" false. A non-digit throws
		// NumberFormatException.
		if (p.length() <= q.length()) {
			len = p.length();
		}
		else {
			len = q.length();
		}

		for (i=0;i<len;i++) {
			p1=p.charAt(i);
			q1=q.charAt(i);

			if (Integer.parseInt(p1.toString()) > Integer.parseInt(q1.toString())) {
				rtnVal=true;
				break;
			}
			else if (Integer.parseInt(p1.toString())<Integer.parseInt(q1.toString())) {
				rtnVal=false;
				break;
			}
		}

		return rtnVal;
	}

	/**
	 * Returns true if s is a numeric value outside the p to q range.
	 * 
	 * @param p numeric string range to min
	 * @param q numeric string range to max
	 * @param s numeric string to test
	 * @return True if s is less than p or greater than q
	 */
	public static boolean isOutOfRange(String p, String q, String s) {
		// Bounds are inclusive: s equal to p or q is in range. The same equal-length rule as
		// isGreaterDigits applies.
		return(isGreaterDigits(p,s)||isGreaterDigits(s,q));
	}

	/**
	 * Returns true if s is not a null reference and does not contain any
	 * characters that are not a - z or A - Z.
	 * 
	 * @param s	String to test
	 * @return True if s consists only of alpha characters
	 */
	public static boolean isAlpha(String s) {
		if (s == null) {
			return false;
		}

		// The * also matches the empty string, so "" is true here and in the pattern checks below
		// that use *.
		return s.matches("^[a-zA-Z]*$");
	}

	/**
	 * Returns true if s is not a null reference and does not contain any
	 * characters that are not 0-9.
	 * 
	 * @param s	String to test
	 * @return True if s contains only numeric characters
	 */	
	public static boolean isNumeric(String s) {
		if (s == null) {
			return false;
		}

		// Java's \d without flags is ASCII 0-9 only.
		return s.matches("^\\d*$");
	}

	/**
	 * Returns true if s is not a null reference and does not contain any
	 * hex characters that are not: 0-9, a-f, A-F
	 * 
	 * @param s	String to test
	 * @return True if s contains only hex characters
	 */	
	public static boolean isHex(String s) {
		if (s == null) {
			return false;
		}
		
		return s.matches("^[0-9a-fA-F]*$");
	}
	
	/**
	 * Returns true if s is not a null reference and does not contain any
	 * characters that are not 0-9 or *.
	 * 
	 * @param s	String to test
	 * @return True if s contains only wild-card numeric characters
	 */	
	public static boolean isWildcardNumeric(String s) {
		if (s == null) {
			return false;
		}

		return (s.matches("^(\\*|\\d)*$"));
	}

	/**
	 * Returns true if s is an alphanumeric string; consisting of:
	 * 0-9 a-z A-Z _
	 * @param s	String to test
	 * @return True if s is an alphanumeric string.
	 */	
	public static boolean isAlphanumeric(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[_a-zA-Z0-9]*$");
	}

	/**
	 * Returns true if s is an alphanumeric string with space characters; consisting of:
	 * 0-9 a-z A-Z _ and space
	 * @param s	String to test
	 * @return True if alphanumeric
	 */	
	public static boolean isAlphanumericSpace(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[ _a-zA-Z0-9]*$");
	}
	
	/**
	 * Returns true if s is a safe text string; consisting of:
	 * 0-9 a-z A-Z space _ and , . / ( ) -
	 * @param s String to test
	 * @return True if safe text
	 */	
	public static boolean isSafeText(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[ _a-zA-Z0-9,./\\(\\)\\-]*$");
	}

	/**
	 * Returns true if s is a safe text string; consisting of:
	 * 0-9 a-z A-Z space _ and , . / ( ) - # ; &
	 * @param s String to test
	 * @return True if safe text
	 */	
	public static boolean isSafeTextWithSymbols(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[ _a-zA-Z0-9,./\\(\\)\\-#;\\&]*$");
	}

	/**
	 * Returns true if s is a safe, wildcard name string; consisting of:
	 * 0-9 a-z A-Z . _ - *
	 * @param s String to test
	 * @return True if wildcard name
	 */	
	public static boolean isWildcardName(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[*.\\-_a-zA-Z0-9]*$");
	}

	/**
	 * Returns true if s is a slug; consisting of:
	 * 0-9 a-z A-Z _ -
	 * @param s String to test
	 * @return True if slug text, false otherwise
	 */
	public static boolean isSlugText(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^[\\-_a-zA-Z0-9]*$");
	}

	/**
	 * Returns true if s contains at least one letter, a-z or A-Z, and at least
	 * one number, 0-9. The letter and number don't have to be adjacent.
	 * @param s String to test
	 * @return True if meets requirements, false otherwise
	 */
	public static boolean hasLetterAndDigit(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^.*[a-zA-Z].*$") && s.matches("^.*[0-9].*$");
	}

	/**
	 * Returns true if s contains quote characters ', ;, or ".
	 * @param s String to test
	 * @return True if String matches, false otherwise
	 */
	public static boolean hasQuoteChars(String s) {
		if (s == null) {
			return false;
		}
		return s.matches("^.*[;\\'\\\"]+.*$");
	}

	/**
	 * Returns true if s represesents a valid calendar date in the format yyyymmdd.
	 * @param s String to test
	 * @return True if String matches, false otherwise.
	 */
	public static boolean isValidDateString(String s) {
		boolean rtnVal = false;
		
		// Null s throws NullPointerException. The month is lowered by one to match Calendar's
		// 0-11.
		if ((s.length()==8) && isNumeric(s)) {
			int yyyy 	= Integer.parseInt(s.substring(0,4));
			int mm 		= Integer.parseInt(s.substring(4,6)) - 1;
			int dd 		= Integer.parseInt(s.substring(6));
			
			rtnVal = isValidDate(yyyy, mm, dd);
		}
		
		return rtnVal;
	}

	/**
	 * Returns true if url is a valid URL reference, as validated by the URL class.
	 * 
	 * @param url	URL to validate
	 * @return	True if url is valid, false otherwise.
	 */
	public static boolean isUrl(String url) {
		boolean rtnVal = false;
		try {
			// Fails for strings without a scheme or with a protocol the URL class has no handler
			// for.
			URL u = new URL(url);
			rtnVal = true;
		}
		catch (MalformedURLException me) {
			rtnVal = false;
		}
		
		return rtnVal;
	}

	/**
	 * Returns true if url is a valid URL reference that begins with either 'http://' or 'https://'.  
	 * 
	 * @param url	URL to validate
	 * @return	True if url is a valid HTTP scheme URL, false otherwise.
	 */
	public static boolean isHttpUrl(String url) {
		boolean rtnVal = false;
		try {
			URL u = new URL(url);
			// Protocol comparison ignores case.
			if (u.getProtocol().equalsIgnoreCase("http") || u.getProtocol().equalsIgnoreCase("https")) {
				rtnVal = true;
			}
		}
		catch (MalformedURLException me) {
			rtnVal = false;
		}
		
		return rtnVal;
	}
	
	/**
	 * Returns true if a string is a valid IPv4 address (nnn.nnn.nnn.nnn).
	 * 
	 * @param ipAddress	String to check
	 * @return	false if not a valid IP of (0.0.0.0 - 255.255.255.255)
	 */
	public static boolean isIpv4Address(String ipAddress) {
		if (ipAddress == null) {
			return false;
		}
		
		boolean rtnVal = false;
		if (ipAddress.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")) { 
			String[] octets = ipAddress.split("\\.");
			for (int x=0;x<octets.length;x++) {
				int i;
				i = Integer.parseInt(octets[x]);
				if (i < 0 || i > 255) {
					return false;
				}
			}
			
			rtnVal = true;
		}
		
		return rtnVal;
	}
	
	/**
	 * Returns true if a string is a valid port number (1-65535)
	 * @param portNumber String to check
	 * @return True if it's a port number
	 */
	public static boolean isPortNumber(String portNumber) {
		boolean rtnVal = false;
		
		// "" passes isNumeric but parseInt rejects it, and digit strings past int range throw too;
		// both give false. "0" and "65536" are false.
		if (portNumber != null && isNumeric(portNumber)) {
			try {
				int pNum = Integer.parseInt(portNumber);
				if (pNum >= 1 && pNum <= 65535) {
					rtnVal = true;
				}
			}
			catch (Exception e) {
				rtnVal = false;
			}
		}
		
		return rtnVal;
	}
	
	/**
	 * Returns true if the string is formatted as an email address.
	 * @param email	String to test
	 * @return	true if email is an email address.
	 */
	public static boolean isEmail(String email) {
		if(email == null) {
			return false;
		}
		
		return email.matches("^([a-zA-Z0-9_\\.\\-/])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})$");
	}
	
	/**
	 * Returns true if the string includes a leading zero on a number.
	 * @param value	String to test
	 * @return	true if value includes a leading zero
	 */
	public static boolean hasLeadingZero(String value) {
		if(value == null) {
			return false;
		}
		
		// Any string starting with '0' counts, including "0" itself.
		return value.matches("^0+.*$");
	}

	/**
	 * Returns true if the string is a simple identifier, optionally
	 * preceded by a single identifier and a dot.
	 * 
	 * @param expr	String to test
	 * @return	true if expr is a valid identifier expression
	 */
	public static boolean isJavaIdentifier(String expr)
	{
		// At most one dot; each part starts with a letter, so _ and $ starts fail. Null throws
		// NullPointerException.
		return  expr.matches("^([a-zA-Z][a-zA-Z0-9_]*\\.)?[a-zA-Z][a-zA-Z0-9_]*$");
	}
	
	/**
	 * Returns true if input value is printable text.
	 * 
	 * @param text	validation text
	 * @return	true if input value is printable text
	 */
	public static boolean isPrintableText(String text) {
		if (text == null) {
			return false;
		}
		
		// The + requires at least one character, so "" is false, unlike the checks using *. CR and
		// LF are allowed; ( ) - & ' " % are not.
		return text.matches("^[0-9A-Za-z!@#$^*_=\\[\\]{}:?/,.~ \\r\\n]+$");
	}
	
	/**
	 * Returns true if input value is printable text, also allowing ( ) - &amp; and '.
	 * 
	 * @param text	validation text
	 * @return	true if input value is printable text
	 */
	public static boolean isPrintableTextExtended(String text) {
		if (text == null) {
			return false;
		}
		
		return text.matches("^[0-9A-Za-z!@#$^*_=\\[\\]{}:?/,.~ \\r\\n\\,./(\\)\\-\\&\\']+$");
	}
	
	/**
	 * Returns true if input value is printable text, also allowing -.
	 * 
	 * @param text	validation text
	 * @return	true if input value is printable text
	 */
	public static boolean isPrintableTextDash(String text) {
		if (text == null) {
			return false;
		}
		
		return text.matches("^[0-9A-Za-z!@#$^*_=\\[\\]{}:?/,.~ \\r\\n\\-]+$");
	}
	
	/**
	 * Returns true if the string contains only base-64 characters.
	 *  
	 * @param value	to test
	 * @return	true if value consists only of A-Z a-z 0-9 + / =
	 */
	public static boolean isBase64(String value) {
		// = may appear anywhere and length is not checked, so this tests the alphabet only. "" is
		// true; null throws NullPointerException.
		return value.matches("^[A-Za-z0-9+/=]*$");
	}
}

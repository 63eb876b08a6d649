package com.a.a.a.c;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A class for working with string objects.
 *
 */
public class StringUtils {

	/**
	 * Read all characters from file to a string. 
	 * The stream is always closed afterwards.
	 * @param file The stream to read all data from.
	 * @return content The string to create from file
	 * @throws IOException thrown if an exception occurs.
	 */
	public static String readAll(final InputStream file) throws IOException {
		try {
			final char[] buffer = new char[1024];
			final StringBuffer content = new StringBuffer();
			final Reader in = new InputStreamReader(file, "UTF-8");
			
			// Starting at 0 makes the first pass skip the append and just read; zero-length reads
			// append nothing and only -1 ends the loop.
			for (int bytesRead = 0; bytesRead >= 0; bytesRead = in.read(buffer, 0, buffer.length)) {
				if (bytesRead > 0) {
					content.append(buffer, 0, bytesRead);
				}
			}
			
			return content.toString();
		} finally {
			// The underlying stream is closed even when decoding fails.
			file.close();
		}
	}

   /** No modifications to source string. */
   public static final int MODE_NONE = 1;

   /** Newline, carriage-return and tab chars are mapped to spaces. */
   public static final int MODE_NEWLINES = 2;

   /** Collapse whitespaces like in HTML content. */
   public static final int MODE_COLLAPSE = 3;

   /**
    * Normalize whitespace within a string.
    * Unless mode is MODE_NONE, all newlines, tabs and carriage-returns are mapped to spaces.
    * In any mode other than MODE_NONE and MODE_NEWLINES the string is also trimmed and
    * multiple adjacent spaces are reduced to one.
    * @param s = source string.
    * @param mode one of the MODE_XXX-constants.
    * @return The normalized string. If mode is none, then no modification occured.
    */
   public static String normalizeWhitespace(String s, int mode) {
       // Only MODE_NONE tolerates a null s; every other mode dereferences it. Any mode value other
       // than 1 or 2 behaves like MODE_COLLAPSE.
       if (mode == MODE_NONE) {
           return s;
       }

       s = s.replace('\n', ' ');
       s = s.replace('\r', ' ');
       s = s.replace('\t', ' ');

       if (mode == MODE_NEWLINES) {
           return s;
       }

       // Trimming first means the collapse never leaves a leading or trailing space.
       s = s.trim();

       // Collapse all whitespaces.
       StringBuffer ret = new StringBuffer();
       int lastPos = 0;
       int pos = -1;
       final int len = s.length();
       // Each run of spaces keeps its first space. Example: "a   b" finds "  " at 1, appends "a ",
       // skips to index 4, then appends "b", giving "a b".
       while(-1 != (pos = s.indexOf("  ", pos+1))) {
           ret.append(s.substring(lastPos, pos+1));
           // Scroll to last whitespace:
           while(pos < len && s.charAt(pos) == ' ') pos++;
           lastPos = pos;
       }
       ret.append(s.substring(lastPos));

       return ret.toString();
   }
   
   /**
    * Replaces all occurrences of a given content of a string and returns the result.
    * @param inputStr The string to replace occurrences in.
    * @param findStr The content of the string to replace
    * @param replaceStr The content to replace for each occurrence within inputStt
    * @return The new string with replaced parts.
    */
   public static String replace2(String inputStr, String findStr, String replaceStr) {
       return replaceAll(inputStr, findStr, replaceStr, -1);
   }

   /**
    * Replaces a given content of a string and returns the result.
    * @param sourceStr The string to replace occurrences in.
    * @param findStr The content of the string to replace
    * @param replaceStr The content to replace for each occurrence within inputStt
    * @param occurrences The number of occurrences to replace or -1 for unlimited replacements.
    * @return The new string with replaced parts or the original string in case no replacements occurred.
    */
   public static String replaceAll(String sourceStr, String findStr, String replaceStr, int occurrences) {
       // An empty findStr would match at every position without advancing lastPos and never end
       // the loop, so it returns early.
       if (isEmpty(sourceStr) || isEmpty(findStr) || replaceStr == null || occurrences == 0) {
           return sourceStr;
       }
       final int len = findStr.length();
       int pos = sourceStr.indexOf(findStr, 0);
       int lastPos = 0;
       if (pos == -1) {
           // No replacements needed.
           return sourceStr;
       }
       final StringBuffer ret = new StringBuffer(sourceStr.length());
       
       while(pos != -1) {
           ret.append(sourceStr.substring(lastPos, pos)).append(replaceStr);
           // Searching resumes after the match, so matches do not overlap and replaced text is
           // never rescanned: "aaa" with "aa" gives one replacement.
           lastPos = pos + len;
           // A negative count such as -1 moves away from zero when decremented, so it never stops
           // early.
           if (--occurrences == 0) {
               break;
           }
           pos = sourceStr.indexOf(findStr, lastPos);
       }
       ret.append(sourceStr.substring(lastPos));
       return ret.toString();
   }
   
   /**
    * Convert a string of hex-values like "8a6a634d" to bytes.
    * @param hexStr The string of bytes in hex notation.
    * @return a byte-array of decoded bytes from the string, or null if hexStr is empty.
    * @throws IllegalArgumentException If hexStr is not of even length.
    * @throws NumberFormatException if parts of the string cannot be parsed from base16
    */
   public static byte[] hexToBytes(final String hexStr) throws IllegalArgumentException, NumberFormatException {
	   byte[] result;
	   // Empty input gives null rather than an empty array; a null hexStr throws
	   // NullPointerException.
	   if (hexStr.length() == 0) {
		   result = null;
	   } else {
		   // Odd length is rejected before parsing, e.g. "abc" with length 3.
		   if ((hexStr.length() & 1) == 1) {
			   throw new IllegalArgumentException();
		   }
		   result = new byte[hexStr.length() / 2];
		   for (int i = 0, pos = 0; i < hexStr.length() / 2; i++, pos += 2) {
			   // Each two-character pair becomes one byte, e.g. "ff" parses to 255 and is stored
			   // as -1.
			   String b = hexStr.substring(pos, pos + 2);
			   // parse as int so that values from 0x80 to 0xff are accepted
			   result[i] = (byte) Integer.parseInt(b, 16);
		   }
	   }
	   return result;
   }
   
   /**
    * Split a given String at a char.<br>
    * Similar to String[] split(String,int), but no regexp as division-delimiter.
    * @param str  String to be split.
    * @param splitBy Separator char.
    * @param maxMembers The number of members the result array may have or zero for no limits.
    * @return  String[] of split strings; delim characters are removed from original string.
    */
   public static String[] split(final String str, final char splitBy, final int maxMembers) {
       // Null or empty input gives an empty array, never one empty member.
       if (str == null || str.length() == 0) {
           return new String[0];
       }
       // Create something for quick append.
       final Vector list;
       if (maxMembers == 0) {
           list = new Vector();
       } else {
           // maxMembers only sets the initial capacity; a negative value makes the Vector
           // constructor throw IllegalArgumentException.
           list = new Vector(maxMembers);
       }
       final StringBuffer buffer = new StringBuffer();
       for (int i = 0; i < str.length(); i++) {
           final char current = str.charAt(i);
           if (current == splitBy) {
               // Once maxMembers - 1 members exist, the rest is kept whole including this
               // separator: "a=b=c" with limit 2 gives "a" and "b=c". A limit of 1 returns the
               // whole string.
               if (maxMembers != 0 && list.size()+1 == maxMembers) {
                   // Append all the rest without splitting further at the split char.
                   for (; i < str.length(); i++) {
                       buffer.append(str.charAt(i));
                   }
                   break;
               }
               list.addElement(buffer.toString());
               buffer.setLength(0);
           } else {
               buffer.append(current);
           }
       }

       // A trailing empty part is dropped, so "a,b," gives two members, while inner empty parts
       // stay: "a,,b" gives "a", "" and "b".
       if (buffer.length() > 0) {
           // Last char was not a splitBy-char, so
           // I add the buffer to the list.
           list.addElement(buffer.toString());
       }
       
       return toArray(list);
   }
   /** Convert the vector to an array of Strings. */
   public static String[] toArray(Vector v) {
	   String[] res = new String[v.size()];
	   for (int i = 0; i < v.size(); i++) {
		   // Each element's toString is used, so a null element throws NullPointerException.
		   res[i] = v.elementAt(i).toString();
	   }
	   return res;
   }

	/**
	 * Strip a line ending from this string.<br>
	 * This strips a single \r, \n or \r\n from the end of a string.
	 * If the string is empty, null or does not end with a line ending,
	 * then it is returned untouched!
	 * @param str String from which line endings are to be removed.
	 * @return str the string without line ending
	 */
	public static String stripLineEnding(String str) {
		if (str == null || "".equals(str)) {
			// Return any weird junk unprocessed.
			return str;
		}
		final char lastChar = str.charAt(str.length()-1);
		// At most one ending is removed: "a\r\n" becomes "a", but "a\n\n" becomes "a\n".
		if (lastChar == '\r') {
			str = str.substring(0, str.length()-1);
		} else if (lastChar == '\n') {
			str = str.substring(0, str.length()-1);
			if (!"".equals(str) && str.charAt(str.length()-1) == '\r') {
				str = str.substring(0, str.length()-1);
			}
		}
		return str;
	}

	/** Convert a text string to utf8 input stream. */	
	public static InputStream toInputStream(String s) throws IOException {
		try {
			// Every Java platform supports UTF-8, so this catch only satisfies the checked
			// exception.
			return new ByteArrayInputStream(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IOException("Unable to create input stream from String : " + e.getMessage());
		}
	}

	/** Determine whether the provided string is null or empty. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** Determine whether the provided string is null, empty or only whitespace. */
	public static boolean isBlank(String s) {
		// trim removes every character up to and including ' ', so control characters also count
		// as blank.
		return s == null || s.trim().length() == 0;
	}
}

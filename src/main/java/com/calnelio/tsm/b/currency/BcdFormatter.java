/*
 * Renders bytes as their hex digits and formats them for display. An amount uses five integer
 * bytes and one fraction byte, a date reverses the order of three byte pairs, and a time joins
 * three byte pairs with colons. Any exception gives the empty string.
 */
package com.calnelio.tsm.b.currency;

import com.calnelio.tsm.util.HexUtils;

public class BcdFormatter {
    
    public static String formatAmount(byte[] amount) {
        String s = "";
        
        try {
            // Example: bytes 00 00 00 12 34 56 give "0000001234.56", and stripping leading zeros
            // leaves "1234.56".
            s = HexUtils.bytesToHexRange(amount, 0, 5, "") + "." + HexUtils.bytesToHexRange(amount, 5, 1, "");
            int pos = 0;
            for(; pos < s.length(); pos++) {
                if(s.charAt(pos) != '0') {
                    break;
                }
            }
            s = s.substring(pos);
            // An all-zero integer part strips down to ".56", which becomes "0.56".
            if (s.charAt(0) == '.') {
                s = "0" + s;
            }
            
        } catch (IndexOutOfBoundsException e) {
            s = "";
        } catch (Exception e) {
            s = "";
        }
        
        return s;
    }
    
    public static String formatDate(byte[] date) {
        String s = "";
        
        try {
            String hex = HexUtils.bytesToHexSeparated(date, "");
            // Hex "240315" becomes "15/03/24": the third byte comes first and the first byte comes
            // last.
            s = hex.substring(4, 6) + "/" + hex.substring(2, 4) + "/" + hex.substring(0, 2);
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
        
        return s;
    }
    
    public static String formatTime(byte[] time) {
        String s = "";
        
        try {
            String hex = HexUtils.bytesToHexSeparated(time, "");
            // With fewer than three bytes, substring throws and the empty string is returned.
            s = hex.substring(0, 2) + ":" + hex.substring(2, 4) + ":" + hex.substring(4, 6);
        } catch (IndexOutOfBoundsException e) {
        } catch (Exception e) {
        }
        
        return s;
    }
}

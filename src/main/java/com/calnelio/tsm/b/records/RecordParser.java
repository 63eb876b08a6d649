/*
 * Extracts the hex values of requested TLV elements. Each element is named by a path built from
 * '/' plus each tag's hex, outermost first. extractValues walks the reader and keeps a per-depth
 * stack of tags and value end positions. joinPrefix builds the current path, indexOfMatch chooses
 * whether to record, descend or skip, and findFirstBefore picks the depth of the next tag.
 */
package com.calnelio.tsm.b.records;

import com.calnelio.tsm.tlv.ByteReader;
import com.calnelio.tsm.util.HexUtils;

public class RecordParser {
    
    public static String[] extractValues(ByteReader reader, int position, String[] path) {
        
        // Nesting is limited to 50 levels; entries deeper than the current index are left stale,
        // not cleared.
        String[] tlvPath = new String[50];
        int[] tlvPathEndPositions = new int[50];
        
        String[] rets = null;
        
        if (reader != null && path != null && path.length > 0) {
            
            rets = new String[path.length];
            reader.setPosition(position);

            int tag;
            int length;
            int index = 0;
            int count = 0;
            boolean end;
            
            tag = reader.readUnsignedByte();
            tlvPath[index] = "/" + HexUtils.toHex(tag);
            length = reader.readNextByte();
            tlvPathEndPositions[index] = reader.getPosition() + length - 1;
            
            // The walk stops when no length can be read or when the value would run past the end
            // of the data.
            end = ((length == -1) || (reader.getPosition() + length > reader.getLength()));
            
            while ((tag != -1) && (!end) && (count != path.length)) {
                
                int res = indexOfMatch(path, joinPrefix(tlvPath, index + 1));
                
                // -2 means no requested path starts with the current one, so its whole value is
                // skipped.
                if (res == -2) {
                    
                    reader.skip(length);
                    index = findFirstBefore(tlvPathEndPositions, reader.getPosition());
                    
                } else if (res >= 0) {
                    
                    ++count;
                    int valueStart = reader.getPosition();
                    rets[res] = HexUtils.bytesToHexSeparated(reader.readBytes(length), "");
                    // When another path lies inside this value, the walk goes into it as well.
                    if (length > 0 && indexOfMatch(path, joinPrefix(tlvPath, index + 1) + "/") == -1) {
                        reader.setPosition(valueStart);
                        ++index;
                    } else {
                        index = findFirstBefore(tlvPathEndPositions, reader.getPosition());
                    }
                    
                } else if (reader.getPosition() <= tlvPathEndPositions[index]) {
                    
                    // On a partial match with bytes left, the next tag is this element's first
                    // child. An empty element keeps index, so the next tag replaces it as a
                    // sibling.
                    ++index;
                }
                
                tag = reader.readUnsignedByte();
                tlvPath[index] = "/" + HexUtils.toHex(tag);
                length = reader.readNextByte();
                tlvPathEndPositions[index] = reader.getPosition() + length - 1;
                
                end = ((length == -1) || (reader.getPosition() + length > reader.getLength()));
            }
            
            // Null, rather than an array of nulls, signals that no path matched.
            if (count == 0) {
                
                rets = null;
            }
        }
        
        return rets;
    }
    
    /**
     * Returns the shallowest depth whose element ended before limit, which is where the next tag
     * belongs. Example: ends {20, 10} with limit 11 give 1, a sibling of the finished child, and
     * limit 21 gives 0. Unused slots hold 0, so they count as ended.
     */
    private static int findFirstBefore(int[] a, int limit) {
        
        int res = 0;
        
        boolean found = false;
        int i = 0;
        while ((i < a.length) && (!found)) {
            if (a[i] < limit) {
                res = i;
                found = true;
            } else {
                ++i;
            }
        }
        
        return res;
    }
    
    // return value: index if exact match,
    //               -1 if partial match
    //               -2 if no match
    private static int indexOfMatch(final String[] a, final String path) {
        
        int res = -2;
        
        int i = 0;
        
        // An exact match stops the loop, but a partial one keeps it searching, so a later exact
        // match still wins.
        while ((res < 0) && (i < a.length)) {
            
            if (a[i] != null) {
                
                int indexOfPath = a[i].indexOf(path);
                if (indexOfPath != -1) {
                    
                    if (a[i].length() == path.length()) {
                        
                        res = i;
                    } else if (indexOfPath == 0) {
                        
                        res = -1;
                    }
                }
            }
            ++i;
        }
        return res;
    }
    
    /**
     * An index beyond the array length gives the empty string rather than an exception.
     */
    private static String joinPrefix(String[] path, int index) {
        
        String s = "";
        
        if (path != null && index <= path.length) {
            
            for (int i = 0; i < index; ++i) {
                
                s += path[i];
            }
        }
        return s;
    }
}

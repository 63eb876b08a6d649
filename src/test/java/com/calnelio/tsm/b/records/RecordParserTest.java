/*
 * Checks that RecordParser.extractValues picks values out of BER-TLV bytes by slash-separated tag
 * paths, through nested constructed tags, multi-byte tags and long-form lengths. The expected
 * array has one entry per path, in path order, with null for a path that matches nothing. The
 * whole result is null when a length runs past the data or the data does not hold the first tag of
 * the path.
 */
package com.calnelio.tsm.b.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.calnelio.tsm.tlv.BerTlvReader;
import com.calnelio.tsm.util.HexUtils;
import org.junit.Test;

public class RecordParserTest {

    /**
     * Decodes the hex and reads from offset 0.
     */
    private static String[] extract(String hex, String... paths) throws Exception {
        return RecordParser.extractValues(new BerTlvReader(HexUtils.hexToBytes(hex)), 0, paths);
    }

    @Test
    public void findsValuesByTagPathThroughNestedAndMultiByteTags() throws Exception {
        // 77 { BF5D { 5A (PAN), 5F24 (expiry) }, 9F36 (ATC) }, then a record 70 outside the path
        String record = "7716" + "BF5D0D" + "5A0554133300895F2403251231" + "9F36020011" + "70025A00";
        assertArrayEquals(new String[] {"5413330089", "251231", "0011"},
                extract(record, "/77/BF5D/5A", "/77/BF5D/5F24", "/77/9F36"));
        assertArrayEquals(new String[] {null, "251231"}, extract(record, "/77/5A", "/77/BF5D/5F24"));
    }

    @Test
    public void readsLongFormLengthsAndStopsAtTruncatedData() throws Exception {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            value.append("AB");
        }
        // In DF47 81 C8, the 0x81 says that one length byte follows, and C8 is 200, so the value
        // is exactly the 200 AB bytes built above.
        assertArrayEquals(new String[] {value.toString()}, extract("DF4781C8" + value, "/DF47"));
        // DF47 05 announces five value bytes, but only one follows.
        assertNull(extract("DF470511", "/DF47"));
        assertNull(extract("5A0112", "/70/5A"));
    }
}

package com.calnelio.tsm.postIssuance.apdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.calnelio.tsm.postIssuance.exception.ProtocolException;
import com.calnelio.tsm.util.HexUtils;
import java.util.Vector;
import org.junit.Test;

public class ScriptParserTest {

    private static String hex(Object apdu) {
        return HexUtils.bytesToHexSeparated(((CommandApdu) apdu).getData(), "");
    }

    @Test
    public void splitsIssuerScriptIntoCommands() throws Exception {
        // 72 { 9F18 script id, 86 PIN change/unblock, 86 PUT DATA }
        Vector commands = ScriptParser.parseScript(0x72,
                HexUtils.hexToBytes("7217" + "9F180400000001" + "86058424000000" + "860784DA9F58020102"));
        assertEquals(2, commands.size());
        assertEquals("8424000000", hex(commands.elementAt(0)));
        assertEquals("84DA9F5802010200", hex(commands.elementAt(1)));
    }

    @Test
    public void rejectsMalformedScripts() throws Exception {
        String[] bad = {
            "7107860584240000 00".replace(" ", ""),    // other tag than expected
            "7208860584240000 00".replace(" ", ""),    // outer length says one byte more
            "7207870584240000 00".replace(" ", ""),    // element is not a C-APDU (86)
            "7206860484240000",                         // C-APDU shorter than 5 bytes
            "72",                                       // no length
        };
        for (String script : bad) {
            try {
                ScriptParser.parseScript(0x72, HexUtils.hexToBytes(script));
                fail("accepted " + script);
            } catch (ProtocolException expected) {
                // each script breaks one rule
            }
        }
    }
}

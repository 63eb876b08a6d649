/*
 * Exercises FakeSecureElementConnection in the contactless modes set through SEConfiguration. In
 * mode 2 it answers by CLA byte and throws SEException for CLA 94 or slot -1. In mode 3 it replays
 * a script of OPEN, EXCHANGE and CLOSE lines and keeps a history of the calls. In mode 0 it
 * answers 9000. Replies are compared as unseparated upper-case hex.
 */
package com.calnelio.tsm.secureElementLayer.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.util.HexUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FakeSecureElementConnectionTest {

    private static FakeSecureElementConnection se(int mode, int slot) {
        SEConfiguration cfg = new SEConfiguration();
        cfg.setContactlessMode(mode);
        cfg.setSlot(slot);
        return new FakeSecureElementConnection(cfg);
    }

    private static String exchange(FakeSecureElementConnection se, String apdu) throws Exception {
        return HexUtils.bytesToHexSeparated(se.exchangeData(HexUtils.hexToBytes(apdu)), "");
    }

    @Test
    public void testModeAnswersByClassByte() throws Exception {
        FakeSecureElementConnection se = se(2, 2);
        // CLA 91, INS 00, P1-P2 9000, Lc 3, data AABBCC, Le 2: the reply is the first two data
        // bytes followed by P1-P2 as the status word.
        assertEquals("AABB9000", exchange(se, "91009000 03 AABBCC 02".replace(" ", "")));
        // For CLA 92, P1-P2 6A82 and Le 4 give the counting bytes 01 to 04 followed by 6A82; CLA
        // 93 returns P1-P2 alone.
        assertEquals("010203046A82", exchange(se, "92106A8204"));
        assertEquals("6985", exchange(se, "93006985"));
        assertEquals("9000", exchange(se, "00A4040000"));
        // The unique ID depends on the slot: slot 2 gives the 16 bytes B0 to BF, slot 1 the 10
        // bytes A0 to A9.
        assertEquals("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF", se.getUniqueID());
        assertEquals("A0A1A2A3A4A5A6A7A8A9", se(2, 1).getUniqueID());
        // One loop covers both faults: for the first entry it exchanges a CLA 94 command, for the
        // second it asks a slot -1 connection for its ID, and each must throw.
        for (FakeSecureElementConnection failing : new FakeSecureElementConnection[] {se, se(2, -1)}) {
            try {
                if (failing == se) {
                    exchange(se, "94000000");
                } else {
                    failing.getUniqueID();
                }
                fail("no exception");
            } catch (SEException expected) {
                // CLA 94 and slot -1 are the simulated faults
            }
        }
    }

    @Test
    public void scriptModeReplaysLinesInOrderAndKeepsHistory() throws Exception {
        FakeSecureElementConnection se = se(3, 1);
        // Each call consumes the next line in order; an EXCEPTION line makes that exchange throw.
        se.setSimulationScript(new String[] {"OPEN: OK", "EXCHANGE: 6F009000", "EXCHANGE: EXCEPTION", "CLOSE: OK"});
        se.open();
        assertEquals("6F009000", exchange(se, "00A4040000"));
        try {
            exchange(se, "80CA9F7F00");
            fail("EXCEPTION line did not throw");
        } catch (SEException expected) {
            // the script asks for a failed exchange
        }
        se.close();
        // The history lists OPEN, each exchanged APDU (the one that threw included) and CLOSE,
        // separated by spaces.
        assertEquals("OPEN 00A4040000 80CA9F7F00 CLOSE", se.getLastCommand());

        se.setSimulationScript(new String[] {"OPEN: KO"});
        try {
            se.open();
            fail("OPEN: KO did not fail");
        } catch (SEException expected) {
            // open refused by the script
        }
        // open() throws when the next script line is not an OPEN line.
        se.setSimulationScript(new String[] {"EXCHANGE: 9000"});
        try {
            se.open();
            fail("a line out of order was accepted");
        } catch (SEException expected) {
            // OPEN expected
        }
    }

    @Test
    public void otherModesAnswerSuccess() throws Exception {
        FakeSecureElementConnection se = se(0, 1);
        assertEquals("9000", exchange(se, "80CA9F7F00"));
        assertEquals("00010203040506070809", se.getUniqueID());
        // Mode 0 does not count as contactless mode.
        assertFalse(se.getConfiguration().isContactlessMode());
    }
}

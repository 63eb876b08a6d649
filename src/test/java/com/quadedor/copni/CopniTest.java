/*
 * Tests Copni over EmulatedReader, with a TestCard function answering for the card behind the
 * reader. Setup registers this package with a signing certificate, sends a sticky headset-plug
 * broadcast and connects on a worker thread. Teardown disconnects and resets the emulator's static
 * card, field and battery state. The tests cover reader queries, Datalink response parsing, single
 * and batch APDUs, the contactless tap wait, checksum retries, and access rules read from the
 * card's files.
 */
package com.quadedor.copni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.quadedor.copni.BatchApduRequest.ReturnOptions;
import com.quadedor.copni.BatchApduRequest.StopCondition;
import com.quadedor.copni.audio.EmulatedReader;
import com.quadedor.copni.exception.CopniAccessControlException;
import com.quadedor.copni.exception.CopniCommunicationException;
import com.quadedor.log.DeviceIdUtil;
import com.quadedor.log.HexUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import simulator.SimulatedSecureElement;

/** Copni, Datalink, the link and AccessControlManager over the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CopniTest {

    /** A self-signed test certificate (DER), the app's signature. */
    private static final String APP_CERT = "MIIBizCCATGgAwIBAgIUZUonj7Zyl7roBA8y05ptasn7zDEwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPdGVzdCBhcHAgc2lnbmVyMCAXDTI2MTIxNjAxMTI0MFoYDzIxMjYxMTIyMDExMjQwWjAaMRgwFgYDVQQDDA90ZXN0IGFwcCBzaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAT1DOl5ybVYC21mhjYYdF4Cu3g9TubAa0IzdZaCi1j2wp6FL7+c6dDcDsnt8hDQq+EVuhd486gW4VA0nnIDo17Wo1MwUTAdBgNVHQ4EFgQUhYLWXF0eESqkUwTgBdbMIBrIo0QwHwYDVR0jBBgwFoAUhYLWXF0eESqkUwTgBdbMIBrIo0QwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiA6oPfnr0rS1zHII4qpWzza7SzJbIWMVe8ts1vQ3S0v4AIhAOzvqyPHfKTNlkEn0nh9a234a4HR3n5JxgNfRQxtF1JT";

    /**
     * TestCard answers a SELECT of this AID with 9000 only when built with pkcs15 set to true, as
     * the access-rule test does.
     */
    private static final String PKCS15_AID = "A000000063504B43532D3135";
    private static final String APPLET_AID = "A00000012345";

    private Copni copni;

    @Before
    public void plugInReader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo app = new PackageInfo();
        app.packageName = context.getPackageName();
        // The decoded test certificate becomes this package's only signature.
        app.signatures = new Signature[] {new Signature(Base64.decode(APP_CERT, Base64.DEFAULT))};
        shadowOf(context.getPackageManager()).installPackage(app);
        // The sticky broadcast, with state 1 and microphone 1, is already there when Copni is
        // built.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        copni = new Copni(context);
        // FutureTask.get() rethrows any failure of connect() wrapped in ExecutionException, so a
        // failed connect fails the setup.
        FutureTask<Void> connect = new FutureTask<>(() -> {
            copni.connect();
            return null;
        });
        new Thread(connect).start(); // connect() refuses the main thread
        connect.get();
    }

    @After
    public void unplug() {
        copni.disconnect();
        // The emulator's settings are static, so each one is reset here; otherwise the next test
        // would start with this test's card, field or battery state.
        EmulatedReader.setCard(null);
        EmulatedReader.setTerminalField(false);
        EmulatedReader.setBatteryLow(false);
    }

    @Test
    public void readerQueriesAreAnswered() throws Exception {
        assertTrue(copni.isConnected());
        String serial = HexUtil.bytesToHex(SimulatedSecureElement.get().getSerialNumber());
        // The device ID is the SE serial in hex followed by a check digit from DeviceIdUtil.
        assertEquals(DeviceIdUtil.checkDigitHex(serial, false), copni.getDeviceId()); // serial + check digit
        assertFalse(copni.isBatteryLow());
        assertEquals(CopniInterface.BatteryStateCode.BATTERY_OK, copni.getBatteryState());
        assertEquals("COPNI_0430", copni.getVersion(CopniInterface.Component.MAIN_APP));
        assertEquals(CopniInterface.FieldSenseStatus.OFF, copni.getFieldSense());
    }

    @Test
    public void parseResponseReadsStatusAndPayload() throws Exception {
        // Each frame starts with the expected command byte. A second byte of 0x81 or 0x01 returns
        // what follows (here AA, or nothing), while 0x00 makes the third byte an error code named
        // in the message.
        assertArrayEquals(new byte[] {(byte) 0xAA}, Datalink.parseResponse(new byte[] {0x11, (byte) 0x81, (byte) 0xAA}, (byte) 0x11));
        assertEquals(0, Datalink.parseResponse(new byte[] {0x13, 0x01}, (byte) 0x13).length);
        try {
            Datalink.parseResponse(new byte[] {0x11, 0x00, 0x16}, (byte) 0x11);
            fail();
        } catch (CopniCommunicationException e) {
            assertEquals("(0x16) Timeout Expired", e.getMessage());
        }
    }

    @Test
    public void apduAndBatchGoToTheCard() throws Exception {
        // A card without the PKCS#15 application.
        EmulatedReader.setCard(new TestCard(false));
        assertEquals("9000", HexUtil.bytesToHex(copni.request(select(APPLET_AID))));
        assertEquals("019000", HexUtil.bytesToHex(copni.request(HexUtil.hexToBytes("80CA000000"))));

        // SW_Only keeps only the select's status word, while Full keeps the data byte 01 with
        // 9000. The batch runs both commands because the select answers 9000, which
        // Any_Except_9000 does not stop on.
        List<BatchApduResponse> replies = copni.batchAPDU(Arrays.asList(
                new BatchApduRequest(ReturnOptions.SW_Only, StopCondition.Any_Except_9000, select(APPLET_AID)),
                new BatchApduRequest(ReturnOptions.Full, StopCondition.Dont_Stop, HexUtil.hexToBytes("80CA000000"))), (short) Copni.DEFAULT_EXECUTION_TIMEOUT);
        assertEquals(2, replies.size());
        assertEquals("9000", HexUtil.bytesToHex(replies.get(0).responseData));
        assertEquals("019000", HexUtil.bytesToHex(replies.get(1).responseData));
    }

    @Test
    public void tapIsReportedAndBatteryLowIsNoRejection() throws Exception {
        EmulatedReader.setBatteryLow(true);
        copni.setContactlessState(true);
        assertTrue(EmulatedReader.isContactlessEnabled());
        assertTrue(copni.isBatteryLow());

        // Raises the terminal field after 300 ms and drops it 300 ms later, while the test thread
        // waits in waitForContactlessTap.
        Thread terminal = new Thread(() -> {
            try {
                Thread.sleep(300);
                EmulatedReader.setTerminalField(true);
                Thread.sleep(300);
                EmulatedReader.setTerminalField(false);
            } catch (InterruptedException ignored) {
            }
        });
        terminal.start();
        copni.waitForContactlessTap((short) 2);
        // join ensures the field is off again before the reader state is checked.
        terminal.join();
        assertFalse(EmulatedReader.isContactlessEnabled()); // switched off after the tap
    }

    @Test
    public void badChecksumIsNakedAndRetried() throws Exception {
        // With one corrupted frame, the call still succeeds, on its second attempt.
        EmulatedReader.addLineNoise(1);
        assertEquals("COPNI_0430", copni.getVersion(CopniInterface.Component.MAIN_APP));
        assertEquals(2, copni.getLastMsgNumOfAttempts());

        // With three corrupted frames, the call gives up with the checksum error.
        EmulatedReader.addLineNoise(3);
        try {
            copni.getVersion(CopniInterface.Component.MAIN_APP);
            fail();
        } catch (CopniCommunicationException e) {
            assertEquals("INCORRECT_LRC", e.getMessage());
        }
    }

    @Test
    public void accessRulesFromTheCardAllowAndRefuse() throws Exception {
        TestCard card = new TestCard(true);
        card.files.put(0x5031, HexUtil.hexToBytes("A706300404025207")); // ODF: DODF at 5207
        // DODF: one OidDO record for the GP access-control OID; its last two bytes name ACMain
        card.files.put(0x5207, HexUtil.hexToBytes("A11A30003000A1143012060A2A864886FC6B81480101300404025208"));
        // ACMain holds an 8-byte refresh tag, 0102030405060708, then the path to the rules file
        // 4380.
        card.files.put(0x5208, HexUtil.hexToBytes("301004080102030405060708300404024380")); // ACMain: rules in 4380
        // Each rule pairs an AID reference with a path to its conditions: tag A0 with the applet's
        // 6-byte AID leads to 4310, and tag 82 with no value, meaning all other AIDs, leads to
        // 4311.
        card.files.put(0x4380, HexUtil.hexToBytes(
                "3010A0080406" + APPLET_AID + "300404024310"   // the applet: conditions 4310
                + "30088200300404024311"));                     // all others: conditions 4311
        // The filter pairs header 80CA0000 with mask FFFF0000. An APDU passes when its first four
        // bytes ANDed with the mask equal the header, so 80CA000000 passes and 00B0000000 does
        // not.
        card.files.put(0x4310, HexUtil.hexToBytes("3010A00EA00CA10A040880CA0000FFFF0000")); // filter 80CA....
        // An empty conditions file grants no access.
        card.files.put(0x4311, new byte[0]);                                                // never
        EmulatedReader.setCard(card);

        assertEquals("9000", HexUtil.bytesToHex(copni.request(select(APPLET_AID))));
        assertEquals("019000", HexUtil.bytesToHex(copni.request(HexUtil.hexToBytes("80CA000000"))));
        try {
            copni.request(HexUtil.hexToBytes("00B0000000"));
            fail("read binary allowed");
        } catch (CopniAccessControlException expected) {
            // outside the applet's APDU filter
        }
        try {
            copni.request(select("A00000099999"));
            fail("other applet allowed");
        } catch (CopniAccessControlException expected) {
            // "others" are never allowed
        }
    }

    private static byte[] select(String aid) {
        // Builds a SELECT by name with Lc as the AID's byte count: APPLET_AID has 12 hex digits,
        // which gives 00A4040006A00000012345.
        return HexUtil.hexToBytes(String.format("00A40400%02X%s", aid.length() / 2, aid));
    }

    /** A card with one applet (APPLET_AID) and, if asked, the PKCS#15 application and its files. */
    private static final class TestCard implements Function<byte[], byte[]> {
        /**
         * Files by two-byte ID, served when a SELECT by file ID names them; tests fill the map
         * before handing the card to the reader.
         */
        final Map<Integer, byte[]> files = new HashMap<>();
        private final boolean pkcs15;
        /**
         * Content of the last selected file, null after a SELECT of an unknown file ID; selecting
         * an AID leaves it as it is.
         */
        private byte[] selected;

        TestCard(boolean pkcs15) {
            this.pkcs15 = pkcs15;
        }

        @Override
        public byte[] apply(byte[] apdu) {
            String hex = HexUtil.bytesToHex(apdu);
            if (hex.startsWith("00A40400")) {
                // Skips CLA, INS, P1, P2 and Lc (ten hex digits), so the rest must equal the AID
                // exactly; a SELECT that also carries Le would not match.
                String aid = hex.substring(10);
                boolean found = aid.equals(APPLET_AID) || (pkcs15 && aid.equals(PKCS15_AID));
                return HexUtil.hexToBytes(found ? "9000" : "6A82");
            }
            if (hex.startsWith("00A4020002")) {
                // The two bytes after Lc 02 are the file ID, read as hex: 00A40200025207 selects
                // 0x5207.
                selected = files.get(Integer.parseInt(hex.substring(10), 16));
                return HexUtil.hexToBytes(selected != null ? "9000" : "6A82");
            }
            // A READ BINARY with no file selected falls through to 6D00.
            if (hex.equals("00B0000000") && selected != null) {
                // copyOf adds two zero bytes, and setting the first one to 0x90 ends the file
                // content with status 9000; an empty file gives 9000 alone.
                byte[] reply = Arrays.copyOf(selected, selected.length + 2);
                reply[selected.length] = (byte) 0x90;
                return reply;
            }
            if (hex.startsWith("80CA")) {
                return HexUtil.hexToBytes("019000");
            }
            return HexUtil.hexToBytes("6D00");
        }
    }
}

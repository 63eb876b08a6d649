/*
 * Runs SeManager and WalletPinManager against the simulated secure element, once on the SIM path
 * (seType 1) and once on the headset-jack reader path (seType 0). Each test connects, waits for
 * the initialization listener, runs the same PIN sequence and writes one directory entry for
 * CARD_AID. The simulated SE, the SEConnectionFactory singleton and parts of WalletPin and
 * WalletInfo are reset before each test so that the two paths do not share state. The reader path
 * runs its SE work on a separate thread.
 */
package com.syvovex.wallet.secureelement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.quadedor.log.DeviceIdUtil;
import com.syvovex.util.HexCodec;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.InitializationEndListener;
import com.syvovex.wallet.pin.WalletPin;
import com.syvovex.wallet.pin.WalletPinManager;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import simulator.SimulatedSecureElement;

/** The SDK's SE code (SeManager, WalletPinManager) over the simulated SE, on the SIM and the reader path. */
@RunWith(RobolectricTestRunner.class)
public class SimulatedSeTest {

    /** A self-signed test certificate (DER), the app's signature for the reader's access control. */
    private static final String APP_CERT = "MIIBizCCATGgAwIBAgIUZUonj7Zyl7roBA8y05ptasn7zDEwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPdGVzdCBhcHAgc2lnbmVyMCAXDTI2MTIxNjAxMTI0MFoYDzIxMjYxMTIyMDExMjQwWjAaMRgwFgYDVQQDDA90ZXN0IGFwcCBzaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAT1DOl5ybVYC21mhjYYdF4Cu3g9TubAa0IzdZaCi1j2wp6FL7+c6dDcDsnt8hDQq+EVuhd486gW4VA0nnIDo17Wo1MwUTAdBgNVHQ4EFgQUhYLWXF0eESqkUwTgBdbMIBrIo0QwHwYDVR0jBBgwFoAUhYLWXF0eESqkUwTgBdbMIBrIo0QwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiA6oPfnr0rS1zHII4qpWzza7SzJbIWMVe8ts1vQ3S0v4AIhAOzvqyPHfKTNlkEn0nh9a234a4HR3n5JxgNfRQxtF1JT";
    /**
     * Twenty hex digits, that is 10 bytes, which is why the record read back on the SIM path
     * starts with 010A.
     */
    private static final String CARD_AID = "A0000004740101001501";

    private final Context context = RuntimeEnvironment.getApplication();
    private SimulatedSecureElement se;

    @Before
    public void freshSecureElement() {
        se = SimulatedSecureElement.reset();
        // Clearing the factory's cached instance makes each test build a connection for its own SE
        // type.
        ReflectionHelpers.setStaticField(SEConnectionFactory.class, "instance", null);
        WalletPin.getInstance().setPublicKey(null);
        WalletInfo.getInstance().setSelectedAid("");
        WalletInfo.getInstance().setBankCode("0001");
    }

    @Test
    public void simPath() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM serial is set to the simulated SE's ICCID, and the SIM path is expected to
        // report it as the SE id.
        shadowOf(telephony).setSimSerialNumber(se.getIccid());
        WalletInfo.getInstance().setSeType(1);
        assertTrue(connect(1));
        assertEquals(se.getIccid(), WalletInfo.getInstance().getSeId());
        pinJobs();
        // SIMConnection answers a SELECT itself (a new channel, 9000, no data), so the app cannot read the
        // directory back on this path; the entry is read with READ BINARY on the channel the write used.
        assertEquals(49188, writeDirectoryEntry());
        // The record must start with 01, then 0A (the AID length, 10 bytes), then the AID, then
        // 00, and end with 9000.
        String record = HexCodec.toHexString(SeManager.getInstance().transceive(HexCodec.hexToBytes("00B08100AF")));
        assertTrue(record.startsWith("010A" + CARD_AID + "00") && record.endsWith("9000"));
    }

    @Test
    public void readerPath() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = context.getPackageName();
        // The installed package carries the test certificate as its signature, so the reader's
        // access control can match the app.
        app.signatures = new Signature[] {new Signature(Base64.decode(APP_CERT, Base64.DEFAULT))};
        shadowOf(context.getPackageManager()).installPackage(app);
        // A sticky headset-plug broadcast with a microphone present makes the headset appear
        // plugged in when the reader path connects.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        WalletInfo.getInstance().setSeType(0);
        assertTrue(offMainThread(() -> connect(0)));
        // Exactly four serial bytes are formatted, with negative bytes printed unsigned; for
        // example {01, 02, 0A, FF} gives "01020AFF". Fewer than four bytes would throw, and extra
        // bytes are ignored.
        String serial = String.format("%02X%02X%02X%02X", (Object[]) box(se.getSerialNumber()));
        assertEquals("FFFFFF" + DeviceIdUtil.checkDigitHex(serial, false) + "FFF", WalletInfo.getInstance().getSeId());
        offMainThread(() -> {
            pinJobs();
            assertEquals(49188, writeDirectoryEntry());
            // Reading the statuses back must give exactly the map that was written.
            assertEquals(Collections.singletonMap(CARD_AID, "01"), SeManager.getInstance().readAidStatusMap());
            return null;
        });
    }

    /** The PIN jobs on either path: set, verified, refused when wrong, changed, blocked after three wrong tries. */
    private void pinJobs() throws Exception {
        SeManager seManager = SeManager.getInstance();
        seManager.openService();
        WalletPinManager pins = WalletPinManager.getInstance();
        // Each status code is compared as a plain int; the same value means success for the set,
        // verify and change calls throughout.
        assertEquals(1, pins.getPinStatus()); // set required
        assertEquals(36864, pins.setWalletPin("123456", "123456"));
        assertEquals(2, pins.getPinStatus());
        assertEquals(36864, pins.verifyWalletPin("123456"));
        assertEquals(26881, pins.verifyWalletPin("111111")); // wrong PIN
        assertEquals(36864, pins.changeWalletPin("123456", "654321", "654321"));
        // The old PIN is refused after the change.
        assertEquals(26881, pins.verifyWalletPin("123456"));
        assertEquals(36864, pins.verifyWalletPin("654321")); // a right PIN restores the tries
        assertEquals(26881, pins.verifyWalletPin("111111"));
        assertEquals(26881, pins.verifyWalletPin("111111"));
        assertEquals(26881, pins.verifyWalletPin("111111")); // third wrong try in a row
        assertEquals(11, pins.getPinStatus()); // blocked
        // Once blocked, even the correct PIN is refused, and with a different code than a wrong
        // PIN gets.
        assertEquals(26901, pins.verifyWalletPin("654321"));
    }

    private int writeDirectoryEntry() throws Exception {
        // The selected AID is cleared before each write, as in the set-up.
        WalletInfo.getInstance().setSelectedAid("");
        return SeManager.getInstance().writeAidStatus(Collections.singletonMap(CARD_AID, "01"));
    }

    private boolean connect(int seType) throws Exception {
        // Either listener callback completes the future, so a first initialization and a
        // re-initialization both end the wait.
        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        SeManager seManager = SeManager.getInstance();
        seManager.setContext(context);
        seManager.setListener(new InitializationEndListener() {
            public void notifyInitializationEnd(boolean success) {
                ready.complete(success);
            }

            public void notifyReInitializationEnd(boolean success) {
                ready.complete(success);
            }
        });
        seManager.connect(seType);
        // If neither callback fires within 20 seconds, get throws TimeoutException and the test
        // fails.
        return ready.get(20, TimeUnit.SECONDS);
    }

    private static <T> T offMainThread(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start(); // the reader refuses to connect on the main thread
        // An exception thrown inside the job, including a failed assertion, is rethrown here
        // wrapped in ExecutionException.
        return task.get(60, TimeUnit.SECONDS);
    }

    /**
     * String.format takes Object varargs, so the primitive bytes are boxed one by one to be passed
     * as separate arguments.
     */
    private static Byte[] box(byte[] b) {
        Byte[] out = new Byte[b.length];
        for (int i = 0; i < b.length; i++) {
            out[i] = b[i];
        }
        return out;
    }
}

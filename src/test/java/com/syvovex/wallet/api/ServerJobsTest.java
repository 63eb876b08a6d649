/*
 * Runs the Syvovex SDK's server-backed jobs end to end against in-process wallet, TSM and
 * counter-reset servers and the simulated SE on the SIM path. Setup starts the servers, resets the
 * SE and the SDK singletons, and gives the SIM the SE's ICCID. It also serves the wallet settings
 * and the service list as raw resources 1 and 2, then waits until updateSeType reports the SE
 * ready. deliverGcm runs GCMIntentService by hand on the next intent the GCM receiver started, and
 * await pumps the main looper for results that arrive later.
 */
package com.syvovex.wallet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.telephony.TelephonyManager;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;
import com.google.android.gcm.GCMRegistrar;
import com.syvovex.util.HexCodec;
import com.syvovex.wallet.common.SyvovexCallback;
import com.syvovex.wallet.common.WalletStatus;
import com.syvovex.wallet.notification.gcm.GCMBroadcastReceiver;
import com.syvovex.wallet.notification.gcm.GCMIntentService;
import com.syvovex.wallet.object.domain.CardInfo;
import com.syvovex.wallet.object.domain.WalletInfo;
import com.syvovex.wallet.object.listener.SyvovexCounterResetListener;
import com.syvovex.wallet.object.listener.SyvovexNotificationListener;
import com.syvovex.wallet.object.listener.WalletActionListener;
import com.syvovex.wallet.secureelement.SeManager;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import simulator.CounterResetServer;
import simulator.SimulatedSecureElement;
import simulator.TsmServer;
import simulator.WalletServer;

/**
 * The SDK's server jobs against the stand-in servers (wallet server, TSM provisioning, counter reset) and the
 * simulated SE on the SIM path: registration, pre-registration, pushed actions, card download, counter reset.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String ACCESS_CODE = "c2hhcmVkLWFjY2Vzcy1jb2Rl";
    private static final String SERVICE_ID = "00000417";
    private static final String AID = "A0000000041010AA";
    /**
     * One service with the AID, the service ID and the version 1.0 that the tests request;
     * TsmServer loads it, and the SDK gets it as raw resource 2.
     */
    private static final String SERVICES = "num_of_service=1\n"
            + "service_1=Gold," + AID + ",1,bea_401_card," + SERVICE_ID + ",1.0,Gold Card\n";
    /**
     * Wallet settings, served as raw resource 1; the access code must match the one WalletServer
     * is started with, or its requests are refused.
     */
    private static final String WALLET = "bank_code=0123\nwallet_idle_timeout=15\ngcm_sender_id=4711\n"
            + "json_access_code=" + ACCESS_CODE + "\n"
            + "jwas_register_url=http://127.0.0.1:18080/jwas/register\n"
            + "jwas_service_pre_reg_url=http://127.0.0.1:18080/jwas/service-pre-registration\n"
            + "jwas_get_action_url=http://127.0.0.1:18080/jwas/get-action\n"
            + "jwas_action_result_url=http://127.0.0.1:18080/jwas/action-result\n"
            + "jwas_service_download_result_url=http://127.0.0.1:18080/jwas/service-download-result\n"
            + "tsm_provisioning_url=http://127.0.0.1:18081/tsm/provisioning\n"
            + "tsm_counter_reset_url=http://127.0.0.1:18082/counter-reset\n";

    private Context context;
    private Syvovex syvovex;

    @Before
    public void startServersAndWallet() throws Exception {
        WalletServer.start(ACCESS_CODE);
        TsmServer.loadServices(new ByteArrayInputStream(SERVICES.getBytes(StandardCharsets.ISO_8859_1)));
        TsmServer.start();
        CounterResetServer.start();
        // The SE is reset before the singletons are dropped, so the SDK built below finds a fresh
        // SE.
        SimulatedSecureElement se = SimulatedSecureElement.reset();
        forgetSingletons();
        // WalletInfo is not among the singletons cleared, so its busy flag is cleared by hand.
        WalletInfo.getInstance().setWalletBusy(false);
        Context app = RuntimeEnvironment.getApplication();
        // TelephonyManager reports the simulated SE's ICCID as the SIM serial number.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber(se.getIccid());
        // The GCM receiver is registered in code; the intents it starts are the ones deliverGcm
        // later runs.
        app.registerReceiver(new GCMBroadcastReceiver(), gcmIntents(app));
        context = withRawFiles(app);
        // 1 and 2 are the resource IDs that withRawFiles answers.
        Syvovex.setWalletProperties(context, 1, 2);
        syvovex = Syvovex.getInstance(context);
        syvovex.setListener(new WalletActionListener() {
            public void setContext(Context c) {
            }

            public void receviedCustomNotification(Intent intent) {
            }

            public void finishedWalletPinReset(boolean forgotPinReset) {
            }
        });
        syvovex.setIsOnForeground(true);
        CompletableFuture<Boolean> ready = new CompletableFuture<>();
        // 40966 is 0xA006, the immediate answer; readiness arrives later through the callback,
        // which must report true.
        assertEquals(40966, syvovex.updateSeType(1, ready::complete));
        await(ready::isDone);
        assertTrue(ready.get());
    }

    @After
    public void stopServers() {
        WalletServer.stop();
        TsmServer.stop();
        CounterResetServer.stop();
        forgetSingletons();
    }

    /** The SDK's singletons keep the context they were made with: each test starts on its own. */
    private static void forgetSingletons() {
        for (Class<?> c : new Class<?>[] {SEConnectionFactory.class, Syvovex.class, SyvovexCallback.class,
                WalletStatus.class}) {
            // Each of these classes keeps its singleton in a static field named instance; clearing
            // it makes the next getInstance build a new one with this test's context.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @Test
    public void registrationPreRegistrationAndThePushedDownloadNotice() throws Exception {
        String seId = WalletInfo.getInstance().getSeId();
        WalletServer.Wallet wallet = register();
        assertEquals("1", wallet.seType);
        // The server record keeps the SE type passed to updateSeType and the bank_code from the
        // wallet settings.
        assertEquals("0123", wallet.refOwner);
        assertTrue(GCMRegistrar.isRegisteredOnServer(context));

        // A wallet whose access code differs signs with the wrong MAC: refused, nothing recorded.
        List<Boolean> answers = new java.util.ArrayList<>();
        // With this passcode, the first pre-registration answers false and leaves the server's
        // service list empty; once ACCESS_CODE is restored, the second answers true.
        WalletInfo.getInstance().setJwasPasscode("d3Jvbmc=");
        syvovex.requestServicePreRegistration(answers::add, AID, "1.0");
        assertTrue(wallet.services.isEmpty());
        WalletInfo.getInstance().setJwasPasscode(ACCESS_CODE);
        syvovex.requestServicePreRegistration(answers::add, AID, "1.0");
        assertEquals(List.of(false, true), answers);
        assertEquals("1.0", wallet.services.get(AID));

        // The download notice queued by the pre-registration is pushed, fetched and its result recorded.
        deliverGcm();
        // The pushed message is handled on the test thread; the test then waits until the server
        // has recorded the notice's result.
        await(() -> !wallet.done.isEmpty());
        WalletServer.Action notice = wallet.done.get(0);
        // The notice code is SDN followed by ten digits or upper-case letters.
        assertTrue(notice.code, notice.code.matches("SDN[0-9A-Z]{10}"));
        assertEquals(SERVICE_ID, notice.serviceId);
        assertEquals("S", notice.result);
        // Nothing is left pending on the server, and the SE ID it holds is still the one read
        // before registering.
        assertTrue(wallet.pending.isEmpty());
        assertEquals(seId, wallet.seId);
    }

    @Test
    public void downloadInstallsTheCardThenACounterResetRunsToItsEnd() throws Exception {
        CompletableFuture<Integer> end = new CompletableFuture<>();
        // 57353 is 0xE009, the immediate answer; the end listener later reports code 10.
        assertEquals(57353, syvovex.downloadCard(endListener(end), null, SERVICE_ID, "1.0", "123456"));
        await(end::isDone);
        assertEquals(10, end.get().intValue());

        SeManager seManager = SeManager.getInstance();
        seManager.openServiceTimed(); // as every SE job of the SDK does (the admin session closed the SE)
        assertTrue(seManager.isAidSelectable(AID));
        seManager.transceive(seManager.buildSelectApdu(AID));
        // Asking for DF47 with Le 0 yields 6C plus the exact length (ISO 7816), and that second
        // byte is sent back as Le.
        String reply = HexCodec.toHexString(seManager.transceive(HexCodec.hexToBytes("80CADF4700")));
        assertTrue(reply, reply.startsWith("6C"));
        CardInfo card = new CardInfo();
        card.setCardDetailsRawData(HexCodec.toHexString(
                seManager.transceive(HexCodec.hexToBytes("80CADF47" + reply.substring(2, 4)))));
        // The partial PAN matches the last four digits of SERVICE_ID, and the holder name matches
        // the service's Gold Card, upper-cased.
        assertEquals("0417", card.getPartialPan());
        assertEquals("GOLD CARD", card.getHolderName());

        // A counter reset of the new card runs to its end: the server had the card's ARQC and sent its script.
        CompletableFuture<Integer> reset = new CompletableFuture<>();
        // 57349 (0xE005) is the immediate answer; 57351 (0xE007) is the result the end listener
        // must receive.
        assertEquals(57349, syvovex.counterReset(AID, new SyvovexCounterResetListener() {
            public void notifyPaymentCounterResetStart() {
            }

            public void notifyPaymentCounterResetEnd(int result) {
                reset.complete(result);
            }
        }));
        await(reset::isDone);
        assertEquals(57351, reset.get().intValue());
        List<CounterResetServer.Session> sessions = CounterResetServer.getSessions();
        assertEquals(1, sessions.size());
        // The only server session ended with status 90F0.
        assertEquals("90F0", sessions.get(0).status);
    }

    /** Registers the wallet through GCM and the wallet server; returns the server's record of it. */
    private WalletServer.Wallet register() throws Exception {
        List<Boolean> done = new java.util.ArrayList<>();
        // The SDK announces the end of registration with this action, carrying the outcome as
        // isRegistrationSuccess.
        context.registerReceiver(new android.content.BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                done.add(intent.getBooleanExtra("isRegistrationSuccess", false));
            }
        }, new IntentFilter("com.syvovex.wallet.gcm.actions_JWAS_REG_FINISHED"));
        syvovex.registerGcm();
        // Runs the intent that the registration left for GCMIntentService.
        deliverGcm();
        await(() -> !done.isEmpty());
        assertEquals(List.of(true), done);
        WalletServer.Wallet wallet = WalletServer.getWallet(WalletInfo.getInstance().getSeId());
        // The server stores the same GCM registration ID as the SDK.
        assertEquals(GCMRegistrar.getRegistrationId(context), wallet.regId);
        return wallet;
    }

    /** Runs the GCM intent service on the next intent the GCM receiver handed to it. */
    private void deliverGcm() throws Exception {
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it polled; getNextStartedService removes each
        // intent it returns, so each call handles a new one.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, next[0]).create().get();
        // onHandleIntent is called by reflection on the test thread rather than on an
        // IntentService worker.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, next[0]));
    }

    private static IntentFilter gcmIntents(Context app) {
        IntentFilter filter = new IntentFilter(GCMRegistrar.ACTION_REGISTRATION);
        filter.addAction(GCMRegistrar.ACTION_RECEIVE);
        // Only intents carrying this package's name as their category match.
        filter.addCategory(app.getPackageName());
        return filter;
    }

    private static SyvovexNotificationListener endListener(CompletableFuture<Integer> end) {
        return new SyvovexNotificationListener() {
            public void notifyProgress(int progress) {
            }

            public void notifyEnd(int code) {
                end.complete(code);
            }
        };
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // A timeout does not fail here; the assertions that follow report it.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs tasks posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The application with the wallet settings (raw resource 1) and the service list (raw resource 2). */
    private static Context withRawFiles(Context base) {
        Resources res = base.getResources();
        Resources raw = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // ID 1 gives the wallet settings; every other ID gives the service list.
                return new ByteArrayInputStream((id == 1 ? WALLET : SERVICES).getBytes(StandardCharsets.ISO_8859_1));
            }
        };
        return new ContextWrapper(base) {
            @Override
            public Resources getResources() {
                return raw;
            }
        };
    }
}

package com.belvelio.app.ipay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.bea.ipay.unit.broadcastreceiver.OTIHeadsetBroadcastController;

import dalvik.system.CloseGuard;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import simulator.CounterResetServer;
import simulator.SimulatedSecureElement;
import simulator.TsmServer;
import simulator.WalletServer;

/**
 * The host around the app under Robolectric, shared by the tests and the start program: what a phone gives the
 * app before it starts (its signing certificate, a plugged headset for the reader, a SIM, NFC on), the stand-in
 * servers of stubs/simulator, the passing of time, and the end of the app's process.
 */
public final class AppHost {

    /** A self-signed certificate (DER): the app's signature, which the reader's access control reads. */
    static final String APP_CERT = "MIIBizCCATGgAwIBAgIUZUonj7Zyl7roBA8y05ptasn7zDEwCgYIKoZIzj0EAwIwGjEYMBYGA1UEAwwPdGVzdCBhcHAgc2lnbmVyMCAXDTI2MTIxNjAxMTI0MFoYDzIxMjYxMTIyMDExMjQwWjAaMRgwFgYDVQQDDA90ZXN0IGFwcCBzaWduZXIwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAT1DOl5ybVYC21mhjYYdF4Cu3g9TubAa0IzdZaCi1j2wp6FL7+c6dDcDsnt8hDQq+EVuhd486gW4VA0nnIDo17Wo1MwUTAdBgNVHQ4EFgQUhYLWXF0eESqkUwTgBdbMIBrIo0QwHwYDVR0jBBgwFoAUhYLWXF0eESqkUwTgBdbMIBrIo0QwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiA6oPfnr0rS1zHII4qpWzza7SzJbIWMVe8ts1vQ3S0v4AIhAOzvqyPHfKTNlkEn0nh9a234a4HR3n5JxgNfRQxtF1JT";

    /** The app's per-process singletons: a new process starts without them (its files and the SE stay). */
    private static final String[] SINGLETONS = {
        "com.bea.wallet.unit.WalletController", "com.bea.ipay.unit.AppSharedPreferencesController",
        "com.bea.ipay.unit.PaggerController", "com.bea.ipay.unit.device.OTIDeviceSpecialController",
        "com.calnelio.tsm.agentlibrary.apdu.AgentSession", "com.calnelio.tsm.agentlibrary.apdu.SessionState",
        "com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory", "com.calnelio.tsm.apdu.model.AppletFactory",
        "com.calnelio.tsm.postIssuance.client.ClientHolder", "com.syvovex.wallet.secureelement.SeManager",
        "com.syvovex.wallet.secureelement.CopniConnection", "com.syvovex.wallet.secureelement.TsmRequestFactory",
        "com.syvovex.wallet.cache.WalletParamDao", "com.syvovex.wallet.cache.SavedServiceDbHelper",
        "com.syvovex.wallet.cache.ServiceDetailsDao", "com.syvovex.wallet.object.domain.WalletInfo",
        "com.syvovex.wallet.provisioningProxy.ProxyAgent", "com.syvovex.wallet.provisioningProxy.ProvisioningController",
        "com.syvovex.wallet.api.Syvovex", "com.syvovex.wallet.common.SyvovexCallback",
        "com.syvovex.wallet.common.WalletStatus", "com.syvovex.wallet.common.WalletProperties",
        "com.syvovex.wallet.common.ServiceConfig", "com.syvovex.wallet.pin.WalletPin",
        "com.syvovex.wallet.pin.WalletPinManager", "com.syvovex.wallet.payment.PaymentManager",
        "com.syvovex.wallet.tsm.PipRequestConfiguration", "com.syvovex.wallet.tsm.CounterResetManager",
    };

    /** The application whose broadcasts run() has handed to its manifest's receivers, and how many. */
    private static Application host;
    private static int delivered;
    /** The app's activities that the host created and has not ended. */
    private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();
    /** Moves the app's clock (SystemClock) with real time, as a phone's moves, also while the main thread is busy. */
    private static Thread clock;

    private AppHost() {
    }

    /** What the phone gives before the app starts: signature, plugged headset with microphone, SIM, NFC on. */
    public static void prepare(Context context) {
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.signatures = new Signature[] {new Signature(Base64.decode(APP_CERT, Base64.DEFAULT))};
        setHeadset(context, true);
        CloseGuard.setEnabled(false);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimSerialNumber(SimulatedSecureElement.get().getIccid());
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // a speaker plays the app's sounds
        if (clock == null) {
            clock = new Thread(() -> {
                for (long last = System.nanoTime(), now;; last = now) {
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ShadowSystemClock.advanceBy(java.time.Duration.ofNanos((now = System.nanoTime()) - last));
                }
            }, "host clock");
            clock.setDaemon(true);
            clock.start();
        }
    }

    /** Plugs the headset (with its microphone) in or out, as the sticky broadcast of the phone tells it. */
    public static void setHeadset(Context context, boolean plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("microphone", plugged ? 1 : 0));
    }

    /** Starts the wallet, TSM and counter-reset servers with the access code of the wallet settings. */
    public static void startServers(Context context) throws Exception {
        Properties wallet = new Properties();
        InputStream in = context.getResources().openRawResource(R.raw.wallet);
        try {
            wallet.load(in);
        } finally {
            in.close();
        }
        WalletServer.start(wallet.getProperty("json_access_code").trim());
        TsmServer.start();
        CounterResetServer.start();
    }

    public static void stopServers() {
        WalletServer.stop();
        TsmServer.stop();
        CounterResetServer.stop();
    }

    /**
     * Lets the app run for {@code millis} of real time, which its clock follows: the main looper, timers, background
     * tasks, and what Android does for it: the broadcasts sent reach the receivers of its manifest, the services
     * started run. A test skips a longer time with ShadowSystemClock.advanceBy and a short run after it.
     */
    public static void run(long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (delivered = app == host ? delivered : 0, host = app; delivered < sent.size(); delivered++) {
                for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(sent.get(delivered), 0)) {
                    BroadcastReceiver instance = (BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance();
                    instance.onReceive(app, new Intent(sent.get(delivered)));
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) shadowOf(service).getIntentClass();
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches an activity of the app, as the home screen does. */
    public static <T extends Activity> T launch(Class<T> screen) {
        ActivityController<T> controller = create(Robolectric.buildActivity(screen));
        screens.put(controller.get(), controller);
        return controller.get();
    }

    /** Creates an activity up to resumed; the sticky headset state reaches its receivers after that, as Android posts it. */
    private static <T extends Activity> ActivityController<T> create(ActivityController<T> controller) {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, Intent> sticky = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
        Intent headset = sticky.remove(Intent.ACTION_HEADSET_PLUG); // Robolectric would hand it over inside onStart
        controller.setup();
        if (headset != null) {
            app.sendStickyBroadcast(headset);
        }
        return controller;
    }

    /**
     * The activity in front after the app has started others from {@code current}: the host creates each started
     * activity in turn and ends the one that finished, as Android would.
     */
    public static Activity follow(Activity current) throws Exception {
        Intent next;
        while ((next = shadowOf(current).getNextStartedActivity()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) shadowOf(next).getIntentClass();
            ActivityController<?> left = current.isFinishing() ? screens.remove(current) : null;
            if (left != null) {
                left.pause();
            }
            ActivityController<? extends Activity> started = create(Robolectric.buildActivity(screen, next));
            screens.put(current = started.get(), started);
            if (left != null) {
                left.stop().destroy();
            }
            run(500);
        }
        return current;
    }

    /** The user leaves the app (home key): the activity in front pauses and stops. */
    public static void leave(Activity front) {
        screens.get(front).pause().stop();
    }

    /** The user comes back to the app: the activity that was in front restarts and resumes. */
    public static void comeBack(Activity front) throws Exception {
        screens.get(front).restart().resume();
        run(500);
    }

    /** A step of the user, which may throw. */
    public interface Step {
        void run() throws Exception;
    }

    /** Whether {@code action} ends the process with System.exit, which is stopped here (the caller then calls endProcess). */
    @SuppressWarnings("removal")
    public static boolean endsProcess(Step action) throws Exception {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return exit.getMessage().startsWith("exit ");
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** Ends the app's process: its singletons are gone; its files and the secure element stay. */
    public static void endProcess() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        new OTIHeadsetBroadcastController().clearAll(); // its state is static
        screens.clear();
        for (String name : SINGLETONS) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getName().equalsIgnoreCase("instance")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}

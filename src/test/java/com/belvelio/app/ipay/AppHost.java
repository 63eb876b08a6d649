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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;

import dalvik.system.CloseGuard;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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

    /** The app's own classes (those of src/main/java) and the stand-ins (stubs/): their names, outer classes only. */
    private static final Set<String> own = new HashSet<String>();
    private static final Set<String> standIns = new HashSet<String>();
    /** The static fields of the app's own classes with the values they had before the app first ran. */
    private static Map<Field, Object> statics;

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
    public static void prepare(Context context) throws Exception {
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
        if (statics == null) {
            statics = initialStatics();
        }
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
     * started run. A test skips a longer time with ShadowSystemClock.advanceBy.
     */
    public static void run(long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
            pass();
            Thread.sleep(10);
        }
        pass();
    }

    /** A state of the app that a test waits for. */
    public interface State {
        boolean reached() throws Exception;
    }

    /**
     * Lets the app run, as run() does, until it reaches {@code state}; fails, naming {@code what}, if it has not
     * within two minutes of real time (the pace of a loaded machine, not a wait of the app's).
     */
    public static void runUntil(String what, State state) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        for (pass(); !state.reached(); pass()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not reach: " + what);
            }
            Thread.sleep(10);
        }
    }

    /** One pass of the host: the main looper's due work, the broadcasts sent to the manifest's receivers, the services started. */
    private static void pass() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
            current = open(current, next);
        }
        return current;
    }

    /** The activity that {@code current} starts, once the app has started it (created as follow() does). */
    public static Activity next(Activity current) throws Exception {
        runUntil(current.getClass().getSimpleName() + " starts a page", () -> shadowOf(current).peekNextStartedActivity() != null);
        return open(current, shadowOf(current).getNextStartedActivity());
    }

    private static Activity open(Activity current, Intent next) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) shadowOf(next).getIntentClass();
        ActivityController<?> left = current.isFinishing() ? screens.remove(current) : null;
        if (left != null) {
            left.pause();
        }
        ActivityController<? extends Activity> started = create(Robolectric.buildActivity(screen, next));
        screens.put(started.get(), started);
        if (left != null) {
            left.stop().destroy();
        }
        pass();
        return started.get();
    }

    /** The user leaves the app (home key): the activity in front pauses and stops. */
    public static void leave(Activity front) {
        screens.get(front).pause().stop();
    }

    /** The user comes back to the app: the activity that was in front restarts and resumes. */
    public static void comeBack(Activity front) throws Exception {
        screens.get(front).restart().resume();
        pass();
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

    /**
     * Ends the app's process as Android does: nothing of it stays in memory. Its threads end and the background work
     * it queued is dropped; its queued main-looper work (all but the view system's own), its dialogs, receivers,
     * activities and the activities it started that the host has not created yet are gone, and each static field of
     * its own classes has its first value again. Its files, databases, preferences and the secure element stay.
     */
    @SuppressWarnings({"deprecation", "removal"})
    public static void endProcess() throws Exception {
        for (boolean running = true; running;) { // until none is left: a thread's last act may start another
            ((Collection<?>) ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks")).clear();
            running = false;
            for (Map.Entry<Thread, StackTraceElement[]> seen : Thread.getAllStackTraces().entrySet()) {
                Thread thread = seen.getKey();
                if (thread != Thread.currentThread() && isAppThread(seen.getValue())) {
                    thread.suspend(); // held where it is: a pool's thread that went back to waiting is not ended
                    boolean ends = isAppThread(thread.getStackTrace());
                    if (ends) {
                        thread.stop();
                    }
                    thread.resume();
                    long end = System.currentTimeMillis() + 10000;
                    while (ends && thread.isAlive() && isAppThread(thread.getStackTrace()) && System.currentTimeMillis() < end) {
                        Thread.sleep(1); // until it is out of the app's code: ended, or its pool's thread back to waiting
                    }
                    running |= ends;
                }
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        List<Handler> handlers = new ArrayList<Handler>();
        for (Message queued = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); queued != null; queued = ReflectionHelpers.getField(queued, "next")) {
            if (queued.getTarget() != null && !queued.getTarget().getClass().getName().startsWith("android.view.")) {
                handlers.add(queued.getTarget());
            }
        }
        for (Handler handler : handlers) {
            handler.removeCallbacksAndMessages(null);
        }
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        screens.clear();
        if (statics != null) {
            for (Map.Entry<Field, Object> initial : statics.entrySet()) {
                initial.getKey().set(null, copy(initial.getValue()));
            }
        }
    }

    /**
     * Whether a thread is the app's: it runs the app's code, and not as a callback from a stand-in's thread (the
     * reader's, a server's), which the outermost of the two on its stack tells.
     */
    private static boolean isAppThread(StackTraceElement[] stack) {
        for (int i = stack.length - 1; i >= 0; i--) {
            String name = stack[i].getClassName().replaceAll("\\$.*", "");
            if (own.contains(name) || standIns.contains(name)) {
                return own.contains(name);
            }
        }
        return false;
    }

    /** Initializes each of the app's own classes, before the app runs, and takes the values of its static fields. */
    private static Map<Field, Object> initialStatics() throws Exception {
        Path classes = Paths.get("target", "classes");
        Path sources = Paths.get("src", "main", "java");
        Map<Field, Object> values = new HashMap<Field, Object>();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace(".class", "");
                String outer = name.replaceAll("\\$.*", "");
                if (!Files.exists(sources.resolve(outer + ".java"))) {
                    standIns.add(outer.replace('/', '.'));
                    continue;
                }
                own.add(outer.replace('/', '.'));
                Class<?> type;
                try {
                    type = Class.forName(name.replace('/', '.'), true, AppHost.class.getClassLoader());
                } catch (LinkageError e) {
                    continue; // Wrap8b10b: its native library is not in the tree
                }
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        values.put(field, copy(field.get(null)));
                    }
                }
            }
        }
        return values;
    }

    /** A static field's value as a new process gets it: an array is a new one. */
    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
        System.arraycopy(value, 0, copy, 0, Array.getLength(value));
        return copy;
    }
}

// SERVER STAND-IN: the GCM push service.
package simulator;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SERVER STAND-IN: the GCM push service, which this machine cannot reach. It issues registration
 * ids and delivers the REGISTRATION and RECEIVE intents to the registered app the way the service
 * does: a broadcast to the app's GCM receiver, which hands it to the app's GCM intent service.
 * The GCM client stand-in (com.google.android.gcm.GCMRegistrar) registers here; whoever plays the
 * wallet server pushes through {@link #push}.
 */
public final class GcmService {

    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static String registrationId;
    private static final Map<String, Context> apps = new HashMap<String, Context>();

    private GcmService() {}

    /** Issues this process's registration id to the app and delivers it as a REGISTRATION intent. */
    public static synchronized String register(Context ctx, String senderId) {
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        apps.put(registrationId, ctx.getApplicationContext());
        Intent intent = new Intent(ACTION_REGISTRATION);
        intent.putExtra("registration_id", registrationId);
        deliver(ctx, intent);
        return registrationId;
    }

    /** Delivers a push message (RECEIVE intent) to the app registered under the id. */
    public static void push(String registrationId, String collapseKey, Map<String, String> extras) {
        Context ctx;
        synchronized (GcmService.class) {
            ctx = apps.get(registrationId);
        }
        if (ctx == null) {
            throw new IllegalArgumentException("no app registered under " + registrationId);
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.putExtra("collapse_key", collapseKey);
        if (extras != null) {
            for (Map.Entry<String, String> e : extras.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }
        deliver(ctx, intent);
    }

    private static void deliver(Context ctx, Intent intent) {
        intent.setPackage(ctx.getPackageName());
        intent.addCategory(ctx.getPackageName());
        ctx.sendBroadcast(intent);
    }
}

/*
 * OUTSIDE-LIBRARY STAND-IN.
 * Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging, served by no
 * registry). Own code with the members the wallet calls. There is no push service on this machine:
 * register() goes to the push-service stand-in (simulator.GcmService), which delivers the id to
 * the app as a REGISTRATION intent; the client keeps the delivered id and the app server flag.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import simulator.GcmService;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {}

	/** Nothing to check: the stand-in serves every device. */
	public static void checkDevice(Context context) {}

	/** Nothing to check: the stand-in needs no manifest entries of its own. */
	public static void checkManifest(Context context) {}

	/** Registers the app with the push service, which delivers the id as a REGISTRATION intent. */
	public static void register(Context context, String... senderIds) {
		GcmService.register(context, senderIds[0]);
	}

	/** The registration id delivered to the app, or "" when there is none. */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(KEY_REG_ID, "");
	}

	/** Stores the id the app was given; a new id is not yet known to the app server. */
	static void setRegistrationId(Context context, String regId) {
		boolean changed = !regId.equals(getRegistrationId(context));
		SharedPreferences.Editor editor = getPreferences(context).edit().putString(KEY_REG_ID, regId);
		if (changed) {
			editor.putBoolean(KEY_ON_SERVER, false);
		}
		editor.apply();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(KEY_ON_SERVER, flag).apply();
	}

	/** Nothing is held for the app between calls. */
	public static void onDestroy(Context context) {}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

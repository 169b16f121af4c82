/*
 * Stand-in for the GCM client library's com.google.android.gcm.GCMRegistrar (Google Cloud
 * Messaging), which no registry serves. Google's push service is not rebuilt: register() makes a
 * new registration id on the device and hands it to the app through the same
 * com.google.android.c2dm.intent.REGISTRATION broadcast the service would send; unregister() sends
 * that broadcast with "unregistered". The app's GCMBroadcastReceiver passes it to its
 * GCMIntentService, which stores or clears the id and calls onRegistered/onUnregistered.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The push service is there on every device this stand-in runs on. */
	public static void checkDevice(final Context context) {
	}

	/** Throws when the manifest declares no receiver for the REGISTRATION broadcast. */
	public static void checkManifest(final Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver allowed to receive " + ACTION_REGISTRATION);
		}
	}

	/** Asks the push service for a registration id; it arrives by broadcast. */
	public static void register(final Context context, final String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
		context.sendBroadcast(intent);
	}

	/** Asks the push service to drop this device's registration; the answer arrives by broadcast. */
	public static void unregister(final Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** The stored registration id, or "" when there is none. */
	public static String getRegistrationId(final Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(final Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static boolean isRegisteredOnServer(final Context context) {
		return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(final Context context, final boolean flag) {
		prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(final Context context, final String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/** Clears the stored id and the server flag; returns the id that was stored. */
	static String clearRegistrationId(final Context context) {
		String old = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).remove(PROPERTY_ON_SERVER).commit();
		return old;
	}

	private static SharedPreferences prefs(final Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

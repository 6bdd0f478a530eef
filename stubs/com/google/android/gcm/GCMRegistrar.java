// Stand-in for Google's push service client (GCM): the device always has the service. register
// gives a new registration id at once and unregister drops it, each telling the app's receiver
// with the REGISTRATION broadcast Google's service would send. The id and the "registered on
// server" flag are kept in the prefs "com.google.android.gcm".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static void tell(Context context, String extra, String regId) {
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(context.getPackageName()).setPackage(context.getPackageName())
				.putExtra(extra, regId));
	}

	/**
	 * Never throws, where the library throws when the device lacks the service or the manifest
	 * lacks its entries.
	 */
	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		// The id is a random UUID made on the device, where the library gets it from Google's
		// servers.
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		tell(context, "registration_id", regId);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove("regId").commit();
		tell(context, "unregistered", regId);
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean("onServer", false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean("onServer", flag).commit();
	}
}

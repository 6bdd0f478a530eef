/*
 * Receives Google Cloud Messaging callbacks and routes them. A new registration id is sent to the
 * app's server through ServerUtilities, together with the stored token and the user's name and
 * email. An unregistration reaches the server only when GCMRegistrar still records the device as
 * registered there. Each pushed message is turned into a status-bar notification by
 * NotificationUtils, and the remaining callbacks only log.
 */
package com.caltefen.awwpics.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.caltefen.awwpics.MainActivity;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "DEBUG";

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String regId) {

		Log.i(TAG, "Device registered: regId = " + regId);
		ServerUtilities.displayMessage(context, "GCM Registered");
		// The token comes from the "default_pref" preferences; when none is stored, the literal
		// string "null" is sent, not a Java null.
		SharedPreferences pref = this.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		// The name and email are read from MainActivity's static fields at the moment the callback
		// runs.
		ServerUtilities.register(context, pref.getString("token", "null"), regId, MainActivity.s_name,
				MainActivity.s_email);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
		// If the server flag is already cleared there is nothing to remove on the server, so the
		// callback is only logged.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			ServerUtilities.unregister(context, regId);
		} else {
			Log.i(TAG, "Ignoring unregister callback");
		}
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG,"GCMIntentService: Received message");
		Bundle b = intent.getExtras();
		String message = null;
		String pic = null;
		String action = null;
		String extra = null;
		// The "product" key holds the notification text.
		message = b.getString("product");
		Log.d("DEBUG", "MESSAGE " + message);
		// Optional keys stay null when absent; a null pic makes NotificationUtils post at once
		// instead of downloading an image first.
		if (b.containsKey("pic")) {
			pic = b.getString("pic");
		}
		if (b.containsKey("action")) {
			action = b.getString("action");
		}
		if (b.containsKey("extra")) {
			extra = b.getString("extra");
			Log.d("DEBUG", "MESSAGE " + extra);
		}
		NotificationUtils nutils = NotificationUtils.getInstance(context);
		nutils.generateNotification(context, message, pic, action, extra);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);

	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The base class's answer decides whether the library retries.
		return super.onRecoverableError(context, errorId);
	}

}

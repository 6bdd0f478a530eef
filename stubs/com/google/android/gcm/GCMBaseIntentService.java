// Stand-in for Google's push service client (GCM): no Google server here. The intents that
// GCMRegistrar and a push broadcast bring (com.google.android.c2dm.intent.REGISTRATION and
// RECEIVE) are handed to the app's callbacks on the IntentService's worker thread.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	/**
	 * The sender ids are ignored, where the library keeps them to register with.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				onDeletedMessages(context, intent.getIntExtra("total_deleted", 0));
			} else {
				onMessage(context, intent);
			}
		} else if (intent.hasExtra("registration_id")) {
			onRegistered(context, intent.getStringExtra("registration_id"));
		} else if (intent.hasExtra("unregistered")) {
			onUnregistered(context, intent.getStringExtra("unregistered"));
		} else if (!"SERVICE_NOT_AVAILABLE".equals(intent.getStringExtra("error"))
				|| !onRecoverableError(context, "SERVICE_NOT_AVAILABLE")) {
			// When SERVICE_NOT_AVAILABLE counts as recoverable, nothing more happens, where the
			// library schedules a retry with backoff.
			onError(context, intent.getStringExtra("error"));
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected void onDeletedMessages(Context context, int total) {
	}

	public abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}
}

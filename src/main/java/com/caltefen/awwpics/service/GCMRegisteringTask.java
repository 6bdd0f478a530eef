/*
 * Registers a GCM id with the app's server on a background thread. When asked to wait, it first
 * polls every two seconds until GCMRegistrar no longer reports the device as registered on the
 * server, so the new registration follows a pending unregistration. If the server registration
 * fails, the device is unregistered from GCM as well.
 */
package com.caltefen.awwpics.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.awwpics.Aww;
import com.caltefen.awwpics.MainActivity;
import com.google.android.gcm.GCMRegistrar;

public class GCMRegisteringTask extends AsyncTask<Void, Void, Void> {
	
	private final String regId;
	private boolean needWaitForUnregistering;

	public GCMRegisteringTask(String regId, boolean needWaitForUnregistering) {
		this.regId = regId;
		this.needWaitForUnregistering = needWaitForUnregistering;
	}


	@Override
	protected Void doInBackground(Void... params1) {
		if (needWaitForUnregistering) {
			// There is no timeout: the loop ends only when the server flag clears, and an
			// interrupt is logged while polling continues.
			while (GCMRegistrar.isRegisteredOnServer(Aww.getAppContext())) {
				Log.d("DEBUG", "Trying...");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.d("DEBUG", "GCMRegTask Interrupted Exception");
				}
			}
		}
		// These are the same arguments GCMIntentService.onRegistered sends, including the literal
		// "null" when no token is stored.
		boolean registered = ServerUtilities.register(Aww.getAppContext(), Aww
				.getAppContext().getSharedPreferences("default_pref",
						Context.MODE_PRIVATE)
				.getString("token", "null"), regId,
				MainActivity.s_name, MainActivity.s_email);
		if (!registered) {
			GCMRegistrar.unregister(Aww.getAppContext());
		}
		
		return null;
	}
}

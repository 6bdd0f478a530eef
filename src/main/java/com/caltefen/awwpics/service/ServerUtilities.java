package com.caltefen.awwpics.service;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Tells the app server which GCM registration id reaches this user. Blocking: call it off the main
 * thread.
 */
public final class ServerUtilities {

	private static final String SERVER_URL = "https://photos.example/mgcm.php?";

	/** Sends the id with the user's token, name and email; true when the server took it. */
	public static boolean register(Context context, String token, String regId, String name,
			String email) {
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("regid", regId));
		vars.add(new BasicNameValuePair("name", name));
		vars.add(new BasicNameValuePair("email", email));
		boolean registered = send(vars);
		GCMRegistrar.setRegisteredOnServer(context, registered);
		return registered;
	}

	/** Asks the server to drop the id. */
	public static void unregister(Context context, String regId) {
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("regid", regId));
		vars.add(new BasicNameValuePair("unregister", "yes"));
		send(vars);
		GCMRegistrar.setRegisteredOnServer(context, false);
	}

	public static void displayMessage(Context context, String message) {
		Log.d("DEBUG", message);
	}

	/** True when the server answers "OK". */
	private static boolean send(ArrayList<NameValuePair> vars) {
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(SERVER_URL
					+ URLEncodedUtils.format(vars, null)));
			return EntityUtils.toString(response.getEntity()).trim().equals("OK");
		} catch (Exception e) {
			Log.d("DEBUG", "GCM server: " + e);
			return false;
		}
	}
}

/*
 * Exchanges a token for a server token on a background thread and hands the result to a callback
 * on the UI thread. doInBackground builds a GET query from mFbToken, the app's versionCode, a
 * fixed frc flag and a stored referer. It reads only the first line of the response and splits it
 * into a token, an optional adv1 value and a friends field. onPostExecute then calls
 * onGetSnoxterToken with the three values on success, or with three nulls on any failure.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TokenGetterAsync extends AsyncTask<Void, Void, String[]> {
	private String mFbToken;
	private TokenGetterCallback mTokenGetterListener;
	private static final String AWW_URL = "https://photos.example/mauth.php?";
	private static final String TOKEN = "token";
	private static final String ERROR = "ERROR";
	private static final String REQ_URL = "REQ_URL";
	private static final String IO_EXCEPTION = "IO_EXCEPTION: ";
	private static final String CLEINT_PROTOCOL_EXCEPTION = "CLEINT_PROTOCOL_EXCEPTION: ";
	private static final String SOMETHING_WRONG_IN_CLIENT = "Something wrong in client";
	private static final String TOKEN_ANSWER = "TOKEN_ANSWER: ";
	private static final String STRING2 = "?";
	private static final String FIELD_SEPARATOR = "\\|";
	private static final String REFERER = "referer";
	private static final String EMPTY = "empty";
	private Context mContext;
	
	public interface TokenGetterCallback {
		public void onGetSnoxterToken(String token, String adv1, String friends);
	}
	
	public TokenGetterAsync(Context context, TokenGetterCallback listener, String fbToken) {
		super();
		mFbToken = fbToken;
		mTokenGetterListener = listener;
		mContext = context;
	}
	
	@Override
	protected String[] doInBackground(Void... params) {
		// This default is sent as ver only when the package lookup fails; otherwise it is replaced
		// by the installed versionCode.
		String ver = "3.2";
		// The connect and read timeouts are both 40 seconds, given in milliseconds.
		final int timeoutConnection = 40000;
		final int timeoutSocket = 40000;
	    try {
			PackageInfo pInfo = Aww.getAppContext().getPackageManager().getPackageInfo(Aww.getAppContext().getPackageName(), 0);
			ver = String.valueOf(pInfo.versionCode);
	    }
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(TOKEN, mFbToken));
		vars.add(new BasicNameValuePair("ver", ver));
		vars.add(new BasicNameValuePair("frc", "yes"));
		// The referer comes from the default_pref preferences; when none is stored, the literal
		// empty is sent.
		vars.add(new BasicNameValuePair(REFERER, mContext.getSharedPreferences("default_pref", Context.MODE_PRIVATE).getString(REFERER, EMPTY)));
		
		final String reqURL = AWW_URL + URLEncodedUtils.format(vars, null);
		String line = null;
		String adv1 = "";
		String friends = "";
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    	HttpClient client = new DefaultHttpClient(httpParameters);
    	
        // The https scheme's socket factory is cast to the Apache SSLSocketFactory so its hostname
        // verifier can be set before the request runs.
        org.apache.http.conn.ssl.SSLSocketFactory sf = (org.apache.http.conn.ssl.SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		HttpGet httpget = new HttpGet(reqURL);
		try {
			HttpResponse response = client.execute(httpget);
			StatusLine status = response.getStatusLine();
			// A non-200 status skips parsing and falls through to the two-element result, which
			// onPostExecute reports as nulls.
			if (status.getStatusCode() == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				line = in.readLine();
				if (line != null) {
					// Any first line containing ERROR ends the task with null.
					if (line.contains(ERROR)) {
						return null;
					}
					// Fields are split on a literal pipe. TOKEN|abc|SKIP|1,2 gives token abc, adv1
					// SKIP and friends 1,2. TOKEN|abc leaves both extras as empty strings. A third
					// field without SKIP also leaves adv1 empty.
					String[] tokenAnswer = line.split(FIELD_SEPARATOR);
					if (tokenAnswer.length > 1) {
						if (tokenAnswer.length >= 3) {
							if (tokenAnswer.length >= 4) {
								friends = tokenAnswer[3];
							}
							if (tokenAnswer[2].contains("SKIP")) {
								adv1 = tokenAnswer[2].trim();
							}
						}
						if (tokenAnswer[0].contains("TOKEN")) {
							return new String[]{tokenAnswer[1], adv1, friends};
						}
						else {
							return null;
						}
					}
					else {
						return null;
					}
				}
				else {
					return null;
				}
			}
		}
		catch (ClientProtocolException e) {
			Log.d("DEBUG", "ClientProtocolException in getting token");
		}
		catch (IOException e) {
			Log.d("DEBUG", "IOException in getting token");
		}
		finally {
			// This finally block runs on every exit, including the early returns, so the
			// connection manager is shut down after each request.
			client.getConnectionManager().shutdown();
		}
		// This is reached after a non-200 status or a caught exception; its length of two makes
		// onPostExecute treat it as failure.
		return new String[]{line, adv1};
	}
	
	@Override
	protected void onPostExecute(String[] params) {
		// Only a three-element array counts as success; null and the two-element fallback both
		// produce a callback with three nulls.
		if (params != null && params.length == 3) {
			mTokenGetterListener.onGetSnoxterToken(params[0], params[1], params[2]);
		}
		else {
			mTokenGetterListener.onGetSnoxterToken(null, null, null);
		}
	}
}

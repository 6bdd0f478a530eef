/*
 * Sends one usage-tracking GET request per run: a user token plus an action value for the UI event
 * given at construction. The token is read from shared preferences in the constructor. run builds
 * the query and sends it only when a network is active. The action is a fixed name from getUIType,
 * or the raw number for codes above 1000. sendRequest performs blocking I/O, ignores the response
 * and swallows failures, so callers see no result either way.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class for interact with server. 
 * Send User Interface States and responses from Buttons - replace with corresponding action
 */
public class UIInteractionHandler implements Runnable {
	
	// UI Interaction handlers constants - make additinal for different UI types 
	// TAB handlers
	public static final int TAB_1 = 101;
	public static final int TAB_2 = 102;
	public static final int TAB_3 = 103;
	
	// Dialog handlers
	public static final int DIALOG_CAMERA = 501;
	public static final int DIALOG_GALLERY = 502;

	// Photoedit handlers
	public static final int AWW_EDIT = 601;
	public static final int AWW_VOICE = 602;
	public static final int AWW_LOGOUT = 603;
	public static final int AWW_EXIT = 604;
	public static final int AWW_SHARE = 605;
	
	// Photoed handlers
	public static final int PHOTOED_SUGGESION  = 704;
	public static final int PHOTOED_CROP       = 701;
	public static final int PHOTOED_EFFECTS    = 702;
	public static final int PHOTOED_FRAMES     = 703;
	public static final int PHOTOED_STICK      = 708;
	public static final int PHOTOED_TEXT       = 707;
	public static final int PHOTOED_ENCHANCE   = 706;
	public static final int PHOTOED_ORIENT     = 705;
	public static final int PHOTOED_APPLY      = 709;
	public static final int PHOTOED_SAVE       = 710;
	public static final int PHOTOED_SAVEANDSHARE = 711;
	public static final int PHOTOED_PAY        = 712;
	/**
	 * 999 stays below the 1000 threshold in run, so it is mapped to a name rather than sent as a
	 * number.
	 */
	public static final int PHOTOED_DONE       = 999;
	
	// Repeating request constants
	
	private static final String REQUEST_PARAM_KEY_TOKEN = "token";
	private static final String REQUEST_PARAM_KEY_UITYPE = "action";
	
	/**
	 * The base URL ends with '?', so run appends the encoded query directly, and sendRequest
	 * splits the URL at the first '?'.
	 */
	private static final String REQUEST_URL = "https://uitrack.example/trackui.php?";
	// Tabs 
	private static final String REQUEST_TAB_1 = "tab_photo";
	private static final String REQUEST_TAB_2 = "tab_explore";
	private static final String REQUEST_TAB_3 = "tab_addphoto";
	// Dialogs
	private static final String REQUEST_PARAM_PHOTOCAMERA = "photocamera";
	private static final String REQUEST_PARAM_PHOTOGALLERY = "photogallery";
	// Photocedit
	private static final String REQUEST_PARAM_EDIT  = "photoedit";
	private static final String REQUEST_VOICE  = "voice";
	private static final String REQUEST_LOGOUT  = "logout";
	private static final String REQUEST_EXIT  = "exit";
	private static final String REQUEST_SHARE = "share";
	// Photoedit
	private static final String REQUEST_PARAM_PHOTOED_CROP       = "crop";
	private static final String REQUEST_PARAM_PHOTOED_EFFECTS    = "effects";
	private static final String REQUEST_PARAM_PHOTOED_FRAMES     = "frames";
	private static final String REQUEST_PARAM_PHOTOED_STICK      = "stick";
	private static final String REQUEST_PARAM_PHOTOED_TEXT       = "text";
	private static final String REQUEST_PARAM_PHOTOED_ENHANCE    = "enchance";
	private static final String REQUEST_PARAM_PHOTOED_ORIENT     = "orient";
	private static final String REQUEST_PARAM_PHOTOED_APPLY      = "photo_apply";
	private static final String REQUEST_PARAM_PHOTOED_SAVE       = "photo_save";
	private static final String REQUEST_PARAM_PHOTOED_SAVE_AND_SHARE    = "photo_save_share";
	private static final String REQUEST_PAY = "pay";
	private static final String REQUEST_PARAM_PHOTOED_DONE    = "photo_done";

	
	private int m_uiType;
	private String m_token;
	private Context m_context;
	
	/**
	 * Constructor
	 * @param context
	 * @param uiType
	 */
	public UIInteractionHandler(Context context, int uiType) {
		// Read once on the constructing thread; a token stored later is not seen by this instance,
		// and a missing token is sent as an empty value.
		m_token = context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString("token", "");
		m_uiType = uiType;
		m_context = context;
	}

	/**
	 * Main entry point for work
	 */
	public void run() {
		// build request from command_param
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		// Token comes first, then action; for AWW_SHARE the query is token=<token>&action=share.
		vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_TOKEN, m_token));
		// Codes above 1000 bypass the name table; for example, 1234 is sent as action=1234.
		vars.add(new BasicNameValuePair(REQUEST_PARAM_KEY_UITYPE, (m_uiType > 1000 ? 
				String.valueOf(m_uiType) : getUIType(m_uiType))));
		// When offline, nothing is sent and nothing is queued for a later retry.
		if (isOnline()) {
			sendRequest(REQUEST_URL + URLEncodedUtils.format(vars, null));
		}
	}

	/**
	 * Check connection 
	 * @return boolean - true if yes and false - off
	 */
	public boolean isOnline() {
	    // getActiveNetworkInfo needs the network-state permission; a null result means no network
	    // and yields false.
	    ConnectivityManager conMgr = (ConnectivityManager) 
	    		m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    return (activeNetwork != null && activeNetwork.isConnected());
	}
	
	private String getUIType(int uiType) {
		// Any code not listed keeps the empty default; for example, 700 is sent as an empty
		// action.
		String action = "";
		switch (uiType) {
		case TAB_1: action = REQUEST_TAB_1; break;
		case TAB_2: action = REQUEST_TAB_2; break;
		case TAB_3: action = REQUEST_TAB_3; break;
		case DIALOG_CAMERA: action = REQUEST_PARAM_PHOTOCAMERA; break;
		case DIALOG_GALLERY: action = REQUEST_PARAM_PHOTOGALLERY; break;
		case AWW_EDIT: action = REQUEST_PARAM_EDIT; break;
		case AWW_VOICE: action = REQUEST_VOICE; break;
		case AWW_LOGOUT: action = REQUEST_LOGOUT; break;
		case AWW_EXIT: action = REQUEST_EXIT; break;
		case AWW_SHARE: action = REQUEST_SHARE; break;
		case PHOTOED_CROP: action = REQUEST_PARAM_PHOTOED_CROP; break;
		case PHOTOED_EFFECTS: action = REQUEST_PARAM_PHOTOED_EFFECTS;  break;
		case PHOTOED_FRAMES: action = REQUEST_PARAM_PHOTOED_FRAMES;  break;
		case PHOTOED_STICK: action = REQUEST_PARAM_PHOTOED_STICK;  break;
		case PHOTOED_TEXT: action = REQUEST_PARAM_PHOTOED_TEXT;  break;
		case PHOTOED_ENCHANCE: action = REQUEST_PARAM_PHOTOED_ENHANCE;  break;
		case PHOTOED_ORIENT: action = REQUEST_PARAM_PHOTOED_ORIENT;  break;
		case PHOTOED_APPLY: action = REQUEST_PARAM_PHOTOED_APPLY;  break;
		case PHOTOED_SAVE: action = REQUEST_PARAM_PHOTOED_SAVE;  break;
		case PHOTOED_SAVEANDSHARE: action = REQUEST_PARAM_PHOTOED_SAVE_AND_SHARE;  break;
		case PHOTOED_PAY: action = REQUEST_PAY;  break;
		case PHOTOED_DONE: action = REQUEST_PARAM_PHOTOED_DONE;  break;
		}
		return action;
		
	}
	/**
	 * Send request to the server, make all preparation in method run
	 * @param url
	 */
	private void sendRequest(String url) {
		// the query carries the user token, so it stays out of the log
		int query = url.indexOf('?');
		// Only the part before '?' is logged; a URL without '?' is logged whole.
		Log.d("TRACK", query >= 0 ? url.substring(0, query) : url);
		// The same 30,000 ms limit applies to connecting and to each socket read.
		int timeoutConnection = 30000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);
		// A new client is created on every call, so connections are never reused across runs.
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(url);
		try {
			// The response is not handed back, and protocol or I/O exceptions are caught and
			// dropped, so a failed send looks the same as a successful one.
			HttpResponse response = client.execute(httpget); 
			response.getStatusLine();
			
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		// Reached after success or a caught exception, releasing the client's connections either
		// way.
		client.getConnectionManager().shutdown();
	}

}

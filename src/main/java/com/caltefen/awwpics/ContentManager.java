/*
 * Fetches a photo list as JSON over HTTPS and maps the Type and Order choices to and from their
 * display strings. getData builds a query from the stored token, the order and type strings, two
 * integers and any pending extra value. It runs a blocking GET, writes the parsed array to
 * MainActivity.s_jsonFile, and copies an environment value from the first element into
 * MainActivity and preferences. cancelRequest shuts down the client made by the latest getData
 * call.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.util.Log;

import com.caltefen.sharlibs.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ContentManager {

	/**
	 * Set at the start of getData and cleared at its final return; here it only triggers a log
	 * line and never stops a second call.
	 */
	private boolean isDataLoading = false;

	public enum Type {
		FRIENDS(0),
		ME(1);
		
		private final int value;
		
	    Type(int value) {
	    	        this.value = value;
	    }
	    public int getValue() {
	    	        return value;
	    }
	}
	
	/**
	 * Sort order; the getOrderStr string of each constant is the value the server receives.
	 */
	public enum Order {
		POPULAR(0),
		TREND(1),
		LATEST(2);
		
		private final int value;
		
	    Order(int value) {
	    	this.value = value;
	    }
	    public int getValue() {
	    	return value;
	    }
	}
	
	/**
	 * SharedPreferences file that holds the token, the pending extra value and the chosen item.
	 */
	public static final String DEFAULT_PREF = "default_pref";

	private static final String PHOTO_URL = "https://photos.example/mphoto_2.php?";
	private static final String PHOTO_URL_TOKEN_PARAM = "token";
	private static final String PHOTO_URL_ORDER_PARAM = "order";
	private static final String PHOTO_URL_TYPE_PARAM = "type";

	private Context m_context;

	/**
	 * Read here only in the debug log at the end of getData.
	 */
	public static Type s_type;
	public static Order s_order;
	/**
	 * Client of the most recent getData call; it is replaced on each call and closed by
	 * cancelRequest.
	 */
	HttpClient client;
	
	public ContentManager(Context context) {
		m_context = context;
	}

	/**
	 * Runs synchronously on the calling thread. It returns the parsed array, or null if the
	 * request or body read fails or the body does not parse as a JSON array.
	 */
	public JSONArray getData(Type type, Order order, int data_x, int data_y)
	{
		
	    if (isDataLoading) {
	    	Log.d("DEBUG", "DATA LOADING NOW, BUT IS WRONG!");
	    }
		isDataLoading = true;
		
		JSONArray jsonArr = null;
		String serverResp = null;
		
		List<NameValuePair> paramList = new ArrayList<NameValuePair>(3);
		// If no token is stored, getString yields null for this parameter.
		paramList.add(new BasicNameValuePair(PHOTO_URL_TOKEN_PARAM, m_context
				.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).getString("token", null)));
		paramList.add(new BasicNameValuePair(PHOTO_URL_ORDER_PARAM, getOrderStr(order)));
		paramList.add(new BasicNameValuePair(PHOTO_URL_TYPE_PARAM, getTypeStr(type)));
		paramList.add(new BasicNameValuePair("x", String.valueOf(data_x)));
		paramList.add(new BasicNameValuePair("y", String.valueOf(data_y)));
		
		// a pending "extra" value is sent once and then dropped
		if (m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).contains("extra")) {
			paramList.add(new BasicNameValuePair("extra", 
					m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).getString("extra", "")));
			m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).edit().remove("extra").commit();
			Log.d("DEBUG", "extraRemoved");
		}
		
		// Example: order LATEST and type ME put order=Latest and type=My+photos in the query,
		// joined with &; the log below prints only the base URL.
		String url = PHOTO_URL + URLEncodedUtils.format(paramList, null); 
		Log.d("DEBUG", PHOTO_URL);
		// A new client on every call, the previous one shut down; cancelRequest acts only on the
		// most recent one.
		if (client != null) {
			client.getConnectionManager().shutdown();
		}
		client = new DefaultHttpClient();
		// The cast assumes the default https scheme uses an SSLSocketFactory; hostname checks
		// switch to browser-compatible wildcard matching.
		SSLSocketFactory sf = (SSLSocketFactory)client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
	    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        HttpGet httpGet = new HttpGet(url); 
       
        HttpResponse response = null;
        // A transport or read failure returns null and leaves the cached file as it was.
        try {
			response = client.execute(httpGet);
		} catch (ClientProtocolException e) {
			Log.d("DEBUG", "a");
			return null;
		} catch (IOException e) {
			Log.d("DEBUG", "b");
			return null;
		}

        HttpEntity resEntity = null;
        if (response != null) {
        	resEntity = response.getEntity(); 
            try {
				serverResp = EntityUtils.toString(resEntity);
			} catch (ParseException e) {
				Log.d("DEBUG", "c");
				return null;
			} catch (IOException e) {
				Log.d("DEBUG", "d");
				return null;
			}
        }
        
        try {
			jsonArr = new JSONArray(serverResp);
			// The file is created if it is absent, and the whole array is then written to it.
			if (!MainActivity.s_jsonFile.exists()) {
				MainActivity.s_jsonFile.createNewFile();
			}
			Utils.setJSONToFile(jsonArr, MainActivity.s_jsonFile);	
			
			// An empty array or a missing sm field throws JSONException, which skips the env
			// update. The array is still returned because jsonArr is already set.
			int env = jsonArr.getJSONObject(0).getInt("sm");	
			// Values outside 0..4 fall back to 1: an sm of 7 gives env 1, while an sm of 3 stays
			// 3.
			if (env > 4 || env < 0) {
				env = 1;
			}
			// The same env goes to the static spinner position, the item preference and setEnv, in
			// that order.
			MainActivity.m_spinnerPos1 = env;
			m_context.getSharedPreferences(DEFAULT_PREF, Context.MODE_PRIVATE).edit().putInt("item", env).commit();
			MainActivity.setEnv(env);
			
			Log.d("DEBUG", env + " " + s_order.getValue() + " " + s_type.getValue());
		} catch (JSONException e1) {	
			Log.d("DEBUG", "parse ex in saving file");
		} catch (IOException e) {
			e.printStackTrace();
		}
		isDataLoading = false;
        return jsonArr;
	}

	/**
	 * Inverse of getTypeStr; an unknown string returns null, and a null str throws
	 * NullPointerException.
	 */
	public static Type getType(String str) {
		if (str.equals("Friends' photos")) {
			return Type.FRIENDS;
		} else if (str.equals("My photos")) {
			return Type.ME;
		} else {
			return null;
		}
	}

	public static Order getOrder(String str) {
		if (str.equals("Latest")) {
			return Order.LATEST;
		} else if (str.equals("Trending")) {
			return Order.TREND;
		} else if (str.equals("Popular")) {
			return Order.POPULAR;
		} else {
			return null;
		}
	}

	/**
	 * These strings are sent as the order parameter and match what getOrder accepts, so they
	 * round-trip.
	 */
	public static String getOrderStr(Order order) {
		switch (order) {
		case POPULAR:
			return "Popular";
		case TREND:
			return "Trending";
		case LATEST:
			return "Latest";
		}
		return null;
	}

	public static String getTypeStr(Type type) {
		switch (type) {
		case FRIENDS:
			return "Friends' photos";
		case ME:
			return "My photos";
		}
		return null;
	}
	
	/**
	 * The shutdown runs on a new thread so the caller does not wait; nothing happens if getData
	 * has never run.
	 */
	public void cancelRequest() {
		new Thread(new Runnable() {
			public void run() {
				if (client != null) {
					client.getConnectionManager().closeExpiredConnections();
					client.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}

/*
 * Sends one picture to the SMS link endpoint on a background thread and hands the link in the
 * reply to the registered ISMS on the main thread. initUploader must run first, because it loads
 * the static token that every request carries. The listener is read only when a reply arrives, so
 * a later setISMS also redirects uploads already under way.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * Uploads a picture for an SMS link and hands the link that the server returns to ISMS.sms on the
 * main thread. Like com.caltefen.awwpics.DataUploader it is a singleton that initUploader gives
 * the token.
 */
public class DataUploaderNew {

	public enum SharingType { SMS };

	public interface ISMS {
		void sms(String url);
	}

	private static final String SMS_URL = "https://photos.example/msms.php";

	static String m_token;

	static DataUploaderNew m_dataUploader;

	private ISMS m_isms;

	public static void initUploader(Context context) {
		// When no token was saved, an empty string is stored, and the request is still sent with
		// that empty token.
		m_token = context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString("token", "");
	}

	public static synchronized DataUploaderNew getInstance() {
		if (m_dataUploader == null) {
			m_dataUploader = new DataUploaderNew();
		}
		return m_dataUploader;
	}

	public void setISMS(ISMS isms) {
		m_isms = isms;
	}

	/**
	 * Uploads to msms.php on its own thread; the link goes to the ISMS set when the reply comes. A
	 * failed upload is only logged.
	 */
	public void putDatatoQueue(String dataFileName, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) {
		final File data = new File(dataFileName);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// buildURL gets null for share, tag, hash and caption, so the query carries
					// only token, time and orig.
					HttpResponse response = Uploader.upload(Uploader.buildURL(SMS_URL, null, m_token, data, null, null, null), data, new MultipartEntity());
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					// reply: LINK|<url>, or ERROR
					final String[] reply = String.valueOf(in.readLine()).split("\\|");
					in.close();
					Log.d("DEBUG", "sms link reply " + reply[0]);
					if (reply[0].equals("LINK")) {
						// The callback is posted to the main looper, so the listener runs on the
						// UI thread and not on the upload thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								m_isms.sms(reply[1]);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

/*
 * Static helpers with no shared state: whether an active network is connected, whether external
 * storage is mounted, the MD5 hex digest of a string, and writing a JSON array to a UTF-8 file and
 * parsing it back.
 */
package com.caltefen.sharlibs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;

/**
 * Shared helpers: network and storage state, the MD5 names of cached files, and the cached JSON
 * photo list.
 */
public class Utils {

	public static boolean isOnline(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		// When there is no active network the method returns false instead of throwing.
		return (activeNetwork != null && activeNetwork.isConnected());
	}

	public static boolean externalStorageIsMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex characters, or ""
	 * if MD5 is unavailable.
	 */
	public static String takeHash(String filePath) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			// The digest covers the string itself, not the file it names, so the same path always
			// gives the same name.
			digest.update(filePath.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {

				// Masking maps the signed byte to 0..255. For example, -1 gives "ff" and 10 gives
				// "a", which is padded to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);

			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	/** The array stored in the file, or null when it is missing or unreadable. */
	public static JSONArray getJSONFromFile(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized from the file's length, and the loop keeps reading because a
			// single read may return fewer bytes than asked.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length)
				read += in.read(data, read, data.length - read);
			in.close();
			return new JSONArray(new String(data, "UTF-8"));
		} catch (Exception e) {
			return null;
		}
	}

	public static void setJSONToFile(JSONArray array, File file) {
		try {
			// FileOutputStream replaces the file's old contents; a failed write is only printed,
			// so the caller is never told.
			FileOutputStream out = new FileOutputStream(file);
			out.write(array.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

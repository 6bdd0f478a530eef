/*
 * Builds the query URL for an upload and sends the file to it as a multipart POST. Callers first
 * call buildURL with the request values, then pass its result, the same file and a new
 * MultipartEntity to upload, which blocks until the server replies and returns the raw response
 * for the caller to read.
 */
package com.caltefen.sharlibs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The upload that com.caltefen.awwpics.DataUploader and DataUploaderNew send: a multipart POST
 * of the file as the part "myFile", to a URL whose query carries the request values.
 */
public class Uploader {

	/**
	 * Socket read timeout: 1000 * 60 * 10 = 600000 ms (10 minutes).
	 */
	private static final int OPERATION_TIMEOUT = 1000 * 60 * 10;
	/**
	 * Connect timeout: 1000 * 60 * 3 = 180000 ms (3 minutes).
	 */
	private static final int CONNECTION_TIMEOUT = 1000 * 60 * 3;

	/**
	 * The token, the current time in ms and the local absolute path are sent as query parameters,
	 * after share. Null share, caption, tag and hash are left out.
	 */
	public static String buildURL(String url, String share, String token, File data, String friendsList, String hash, String caption) {
		StringBuilder urlProto = new StringBuilder(url);
		List<NameValuePair> reqParams = new ArrayList<NameValuePair>();
		if (share != null) {
			reqParams.add(new BasicNameValuePair("share", share));
		}
		reqParams.add(new BasicNameValuePair("token", token));
		// The time is taken when the URL is built, not when the POST is sent.
		reqParams.add(new BasicNameValuePair("time", Long.valueOf(System.currentTimeMillis()).toString()));
		reqParams.add(new BasicNameValuePair("orig", data.getAbsolutePath()));
		if (caption != null) {
			reqParams.add(new BasicNameValuePair("caption", caption));
		}
		if (friendsList != null) {
			reqParams.add(new BasicNameValuePair("tag", friendsList));
		}
		if (hash != null) {
			reqParams.add(new BasicNameValuePair("hash", hash));
		}
		// The query is never empty, because token, time and orig are always added; with every
		// optional value null it reads token, time, orig, and with all of them set it reads share,
		// token, time, orig, caption, tag, hash.
		urlProto.append("?");
		urlProto.append(URLEncodedUtils.format(reqParams, null));
		return urlProto.toString();
	}

	/**
	 * Adds the file to reqEntity as "myFile" and POSTs it.
	 */
	public static HttpResponse upload(String url, File data, MultipartEntity reqEntity) throws IOException {
		HttpPost httppost = new HttpPost(url);

		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParameters, OPERATION_TIMEOUT);
		// A new client is made for every upload, so these timeouts apply to this request alone.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		// addPart adds to the entity it is given, so each call needs its own entity; every caller
		// shown passes a new one.
		reqEntity.addPart("myFile", new FileBody(data));
		httppost.setEntity(reqEntity);
		return httpclient.execute(httppost);
	}
}

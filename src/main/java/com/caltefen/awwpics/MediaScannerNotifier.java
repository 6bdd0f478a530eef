package com.caltefen.awwpics;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to scan one saved file.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private final MediaScannerConnection m_connection;
	private final String m_path;
	private final String m_mimeType;

	public MediaScannerNotifier(Context context, String path, String mimeType) {
		m_path = path;
		m_mimeType = mimeType;
		m_connection = new MediaScannerConnection(context, this);
		m_connection.connect();
	}

	public void onMediaScannerConnected() {
		m_connection.scanFile(m_path, m_mimeType);
	}

	public void onScanCompleted(String path, Uri uri) {
		m_connection.disconnect();
	}
}

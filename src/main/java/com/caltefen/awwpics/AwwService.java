package com.caltefen.awwpics;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The bound service that hands the screens the photo list loader and the uploader.
 */
public class AwwService extends Service {

	public class LocalBinder extends Binder {
		public ContentManager getContentManager() {
			return new ContentManager(AwwService.this);
		}

		public DataUploader getDataUploader() {
			DataUploader.initUploader(AwwService.this);
			return DataUploader.getInstance();
		}
	}

	private final IBinder m_binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	@Override
	public void onDestroy() {
		if (DataUploader.m_dataUploader != null) {
			DataUploader.m_dataUploader.saveQueue();
			DataUploader.m_dataUploader = null;
		}
		super.onDestroy();
	}
}

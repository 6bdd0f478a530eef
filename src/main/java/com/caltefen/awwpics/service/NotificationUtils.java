/*
 * Builds and posts status-bar notifications for pushed messages and for upload progress. A message
 * without a picture is posted at once. A message with a picture URL goes to a single-thread
 * executor, which downloads the image, crops it to a 200-pixel square and then posts it, with the
 * builder layout on Honeycomb and later and a custom RemoteViews layout before that. The shared
 * counter lastId gives each notification its id, which is also the request code of its click
 * PendingIntent. Upload notifications are kept in a map by id so updateProgress can redraw or
 * cancel them.
 */
package com.caltefen.awwpics.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.caltefen.awwpics.MainActivity;
import com.caltefen.awwpics.R;
import com.caltefen.awwpics.StartActivity;

import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationUtils {
	private static final String TAG = NotificationUtils.class.getSimpleName();

	private static NotificationUtils instance = null;

	/**
	 * Static and replaced on every getInstance call, so builders, intents and layouts use the most
	 * recent caller's Context.
	 */
	private static Context context;
	private NotificationManager manager;
	private ExecutorService notificationsTasks;
	/**
	 * Next notification id; both generateNotification and generateUploadNotification advance it.
	 */
	private int lastId = 0;
	private HashMap<Integer, Notification> notifications;

	private NotificationUtils(Context context) {
		NotificationUtils.context = context;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A single thread means picture downloads run one at a time, in the order the messages
		// arrived.
		notificationsTasks = Executors.newSingleThreadExecutor();
		notifications = new HashMap<Integer, Notification>();
	}

	public static NotificationUtils getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationUtils(context);
		} else {
			NotificationUtils.context = context;
		}

		return instance;
	}

	public void generateNotification(final Context context, String message,
			String pic, String action, String extra) {
		if (pic == null) {
			showNotification(lastId, action, message, extra, null, null);
		} else {
			// The id is captured before lastId is incremented, so a later message gets a different
			// id even while this download is still running.
			notificationsTasks.submit(new GetLargeBitmapNotificationTask(
					lastId, action, pic, message, extra));
		}
		lastId++;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showNotification(int id, String action, String message,
			String extra, String pic, Bitmap b) {

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		// A message without a picture and a failed download both end up with the app's large icon.
		if (pic == null) {
			builder.setLargeIcon(BitmapFactory.decodeResource(
					context.getResources(),
					R.drawable.ic_notify_awwpics_large));
		} else {
			if (b == null) {
				builder.setLargeIcon(BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_notify_awwpics_large));
			} else {
				builder.setLargeIcon(b);
			}
		}
		Intent i = getPendingIntent();
		i.putExtra("id", id);
		// The target activity receives the notification id, an "update" marker and the message's
		// extra under the key "eXtra".
		i.putExtra("update", "isneedupdate");
		i.putExtra("eXtra", extra);
		Log.d("DEBUG", String.valueOf(id));
		builder.setAutoCancel(true);
		builder.setContentTitle(context.getResources().getString(
				R.string.app_name));
		builder.setOnlyAlertOnce(false);
		builder.setTicker(message);
		builder.setOngoing(false);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(R.drawable.ic_notify_awwpics);
		builder.setContentText(message);
		// Using the id as the request code with FLAG_UPDATE_CURRENT keeps a separate PendingIntent
		// for each id; reusing an id would overwrite that intent's extras.
		builder.setContentIntent(PendingIntent.getActivity(context, id, i,
				PendingIntent.FLAG_UPDATE_CURRENT));
		// A wake lock is held only around the notify call.
		WakeLocker.acquire(context);

		builder.setWhen(System.currentTimeMillis());
		Notification notification = builder.getNotification();
		Log.d("DEBUG", id + "");
		manager.notify(id, notification);
		WakeLocker.release();
	}

	private Intent getPendingIntent() {
		Intent i;

		// Any stored token value opens MainActivity; without one, the click starts StartActivity
		// as a launcher entry.
		if (context.getSharedPreferences("default_pref",
				Context.MODE_PRIVATE).contains("token")) {
			// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the top instead of
			// stacking a new one.
			i = new Intent(context, MainActivity.class)
					.setAction(Intent.ACTION_MAIN).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		} else {
			i = new Intent(context, StartActivity.class)
					.setAction(Intent.ACTION_MAIN).addCategory(
							Intent.CATEGORY_LAUNCHER);
		}
		return i;
	}

	private void showCustomNotification(int id, Bitmap b, String action,
			String pic, String message, String extra) {

		Intent i = getPendingIntent();
		i.putExtra("id", id);
		i.putExtra("update", "isneedupdate");
		i.putExtra("eXtra", extra);

		PendingIntent contentIntent = PendingIntent.getActivity(context, id, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// The pre-Honeycomb layout shows the message text beside the downloaded bitmap.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.notification_custom);
		views.setTextViewText(R.id.notification_custom_message_tv, message);
		views.setImageViewBitmap(R.id.notification_custom_iv, b);
		Notification notification = new Notification(
				R.drawable.ic_notify_awwpics, "AwwPics",
				System.currentTimeMillis());
		notification.contentView = views;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.contentIntent = contentIntent;
		notification.tickerText = message;
		WakeLocker.acquire(context);
		manager.notify(id, notification);
		WakeLocker.release();
	}

	/**
	 * Posts an ongoing upload notification and returns its id, which callers pass to
	 * updateProgress; the post-increment returns the id just used and then advances the counter.
	 */
	public int generateUploadNotification() {

		RemoteViews contentView = createProgressNotification();
		// The posted notification shares this RemoteViews object, so the upload icon appears once
		// updateProgress notifies again.
		contentView.setImageViewResource(
				R.id.notification_download_layout_image,
				android.R.drawable.stat_sys_upload);
		return lastId++;
	}

	private RemoteViews createProgressNotification() {
		Notification notification = new Notification(
				android.R.drawable.stat_sys_upload, "Uploading photo",
				System.currentTimeMillis());
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.notification_download_layout);
		// The bar is determinate, with a maximum of 100 and a start at 0.
		contentView.setProgressBar(
				R.id.notification_download_layout_progressbar, 100, 0, false);
		contentView.setTextViewText(R.id.notification_download_layout_title,
				"Uploading photo");
		notification.contentView = contentView;
		// Together these flags keep the notification from being swiped away; only updateProgress
		// with 100 cancels it.
		notification.flags = Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_ONLY_ALERT_ONCE
				| Notification.FLAG_NO_CLEAR;
		Intent notificationIntent = new Intent(context,
				NotificationUtils.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		notification.contentIntent = contentIntent;
		// The notification is posted and stored under the current lastId without advancing it;
		// generateUploadNotification advances the counter afterwards.
		manager.notify(lastId, notification);
		notifications.put(lastId, notification);

		return contentView;
	}

	/**
	 * progress is a percentage from 0 to 100, and 100 removes the notification instead of showing a
	 * full bar. pbId must come from generateUploadNotification, or the map lookup returns null.
	 */
	public void updateProgress(int pbId, int progress) {

		Notification notification = notifications.get(pbId);
		if (progress != 100) {
			notification.contentView.setProgressBar(
					R.id.notification_download_layout_progressbar, 100, progress,
					false);

			// The stored notification is posted again under the same id, so the existing entry is
			// redrawn with the new bar position.
			manager.notify(pbId, notifications.get(pbId));
		} else {
			manager.cancel(pbId);
		}
	}

	/*
	 * Callable class for downloading notification image and creating notify
	 */
	class GetLargeBitmapNotificationTask implements Callable<Integer> {
		int id;
		String action, pic, message, extra;
		/**
		 * Side length, in pixels, of the square preview produced by getBitmapFromUrl.
		 */
		private int s_previewSize = 200;

		public GetLargeBitmapNotificationTask(int id, String action,
				String pic, String message, String extra) {
			this.id = id;
			this.action = action;
			this.pic = pic;
			this.message = message;
			this.extra = extra;
		}

		/**
		 * Any exception during the download or decode is swallowed and null is returned; the
		 * connection manager is shut down in every case.
		 */
		private Bitmap getBMP(String url) {
			Bitmap bmp = null;
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpGet httpRequest = new HttpGet(url.toString());
				HttpResponse response = httpclient
						.execute(httpRequest);

				HttpEntity entity = response.getEntity();
				// The entity is buffered entirely in memory before it is decoded.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
						entity);
				bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				httpRequest.abort();
			} catch (Exception e) {
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return bmp;
		}

		public Bitmap getBitmapFromUrl(String url) {
			Bitmap newb = null;
			Bitmap tb = getBMP(url);
			if (tb != null) {
				// r is the width-to-height ratio of the downloaded image.
				float r = (float) tb.getWidth() / (float) tb.getHeight();
				if (r <= 1) {
					// For a portrait or square image, the width is scaled to 200 and the middle
					// rows are kept: 400x800 gives r=0.5, is scaled to 200x400, and a 200x200 crop
					// starts at y=(400-200)/2=100.
					newb = Bitmap.createBitmap(Bitmap.createScaledBitmap(tb,
							s_previewSize, (int) (s_previewSize / r), true), 0,
							(int) ((s_previewSize / r - s_previewSize))
									/ 2, s_previewSize, s_previewSize);
				} else {
					// For a landscape image, the height is scaled to 200 and the middle columns
					// are kept: 800x400 gives r=2, is scaled to 400x200, and the crop starts at
					// x=100.
					newb = Bitmap
							.createBitmap(
									Bitmap.createScaledBitmap(tb,
											(int) (s_previewSize * r),
											s_previewSize, true),
									(int) ((r * s_previewSize - s_previewSize))
											/ 2, 0, s_previewSize,
									s_previewSize);
				}
			}

			return newb;
		}

		@Override
		public Integer call() throws Exception {
			// This runs on the executor thread, so the notification is posted from there rather
			// than from the GCM service.
			Bitmap b = getBitmapFromUrl(pic);

			if (b != null) {
				// The same level as the TargetApi on showNotification.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					showNotification(id, action, message, extra, pic, b);
				} else {
					showCustomNotification(id, b, action, pic, message, extra);
				}
			} else {
				// A failed download posts the message with the app's icon, as the no-picture path does.
				Log.d("DEBUG", "Large notification bitmap is null");
				showNotification(id, action, message, extra, pic, null);
			}
			return id;
		}

	}
}

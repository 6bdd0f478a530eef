package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Sends a push as Google's service would and waits until it is shown. */
	private Notification push(String product, String pic, String extra) throws Exception {
		int before = notifications.size();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra("product", product)
				.putExtra("pic", pic).putExtra("action", "open").putExtra("extra", extra));
		Harness.runServices();
		assertTrue(Harness.waitFor(() -> notifications.size() > before));
		return notifications.getAllNotifications().get(before);
	}

	private Bitmap largeIcon(Notification n) {
		return ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
	}

	private static int centre(Bitmap b) {
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void textPushShowsItWithTheAppsLargeIcon() throws Exception {
		Notification n = push("A new like", null, null);
		assertEquals("A new like", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(centre(BitmapFactory.decodeResource(app.getResources(),
				R.drawable.ic_notify_awwpics_large)), centre(largeIcon(n)));
	}

	@Test
	public void tapOpensMainActivityWhenATokenIsStoredElseStartActivity() throws Exception {
		push("no token", null, null).contentIntent.send();
		Harness.idle();
		assertEquals(StartActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		app.getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit()
				.putString("token", "a.b.c").commit();
		push("token", null, "photo:7").contentIntent.send();
		Harness.idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("isneedupdate", opened.getStringExtra("update"));
		assertEquals("photo:7", opened.getStringExtra("eXtra"));
	}
}

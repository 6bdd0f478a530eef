/*
 * Feeds push messages through the app's receiver as Google's push service would deliver them, and
 * checks the notifications it posts, their large icons and where a tap leads; one test checks that
 * MainActivity registers the device on the server. push sends the broadcast, runs the services and
 * returns the one notification that was not there before. largeIcon and centre compare icons by
 * the colour of their middle pixel.
 */
package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.caltefen.server.Server;
import com.google.android.gcm.GCMRegistrar;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("default_pref",
			Context.MODE_PRIVATE);
	/**
	 * Robolectric's shadow of the system notification manager, read for the notifications posted
	 * so far.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void setUp() {
		Harness.setUp();
	}

	/** Sends a push as Google's service would and waits until it is shown. */
	private Notification push(String product, String pic, String extra) throws Exception {
		// A snapshot, so the new notification can be told apart from those earlier pushes in the
		// same test left.
		final List<Notification> before = notifications.getAllNotifications();
		// The extras are what the app reads from a push: the text in product, an optional picture
		// url in pic, and extra, which a tap passes on.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra("product", product)
				.putExtra("pic", pic).putExtra("action", "open").putExtra("extra", extra));
		Harness.runServices();
		Harness.idleUntil(() -> notifications.size() > before.size());
		// the manager lists them by id hash, not in order: the new one is the one not there before
		List<Notification> shown = notifications.getAllNotifications();
		shown.removeAll(before);
		return shown.get(0);
	}

	/** The colour at the middle of the notification's large icon. */
	private int largeIcon(Notification n) {
		return centre(((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap());
	}

	private static int centre(Bitmap b) {
		// One pixel stands for the whole icon; the centre of a w by h bitmap is (w/2, h/2), for
		// example (32, 24) for 64 by 48.
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void mainActivityRegistersTheDeviceOnTheServerAndUnregisteringDropsIt() throws Exception {
		String token = Server.user("9001", "Gina");
		// The uid is the token's second dot-separated part, the key the server keeps registrations
		// under.
		String uid = token.split("\\.")[1];
		prefs.edit().putString("token", token).putString("fb_uid", "Gina").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Harness.runServices();
		String regId = GCMRegistrar.getRegistrationId(app);
		// An empty id would mean the device never registered.
		assertNotEquals("", regId);
		assertEquals(regId, Server.registrations(uid));

		GCMRegistrar.unregister(app);
		Harness.runServices();
		// After unregistering, the server holds an empty registration for the user.
		assertEquals("", Server.registrations(uid));
	}

	@Test
	public void textPushShowsItWithTheAppsLargeIcon() throws Exception {
		Notification n = push("A new like", null, null);
		assertEquals("A new like", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(centre(BitmapFactory.decodeResource(app.getResources(),
				R.drawable.ic_notify_awwpics_large)), largeIcon(n));
	}

	@Test
	public void picturePushShowsTheFetchedPictureOrPostsWithoutIt() throws Exception {
		// The fetched picture must match the centre of this file.
		byte[] picture = Files.readAllBytes(Paths.get("stubs/com/facebook/picture.png"));
		assertEquals(centre(BitmapFactory.decodeByteArray(picture, 0, picture.length)),
				largeIcon(push("Look", "http://graph.facebook.com/9002/picture", null)));
		// A url with no picture to fetch still posts the notification, with the app's own large
		// icon.
		assertEquals(centre(BitmapFactory.decodeResource(app.getResources(),
				R.drawable.ic_notify_awwpics_large)),
				largeIcon(push("Gone", "http://graph.facebook.com/none/picture", null)));
	}

	@Test
	public void tapOpensMainActivityWhenATokenIsStoredElseStartActivity() throws Exception {
		// With no token stored, the tap opens StartActivity.
		push("no token", null, null).contentIntent.send();
		Harness.idle();
		assertEquals(StartActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With a token stored, the next tap opens MainActivity instead.
		prefs.edit().putString("token", "a.b.c").commit();
		push("token", null, "photo:7").contentIntent.send();
		Harness.idle();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// MainActivity gets update=isneedupdate, which asks for a list reload, and the push's
		// extra under eXtra.
		assertEquals("isneedupdate", opened.getStringExtra("update"));
		assertEquals("photo:7", opened.getStringExtra("eXtra"));
	}
}

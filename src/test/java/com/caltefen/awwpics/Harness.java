/*
 * Supplies Android behaviour that Robolectric leaves out, plus helpers that drive loopers,
 * services, the network state and Server directly. setUp prepares the process. The waiting helpers
 * run queued work through the main looper, because under Robolectric that work runs only when a
 * test idles it, and idleUntil also sleeps so real background threads such as upload threads can
 * make progress.
 */
package com.caltefen.awwpics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.caltefen.server.Server;
import com.caltefen.sharlibs.Uploader;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.http.entity.mime.MultipartEntity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What Android would do for the app that Robolectric doesn't: used by the start and the tests.
 */
public class Harness {

	/**
	 * Call first (a test's @Before): starts the server replacement in this JVM (once; all class
	 * loaders share it), mounts external storage as on a phone, starts without a Facebook
	 * session and in the default explore mode, as a new process does, puts in the phone's media
	 * store and binds AwwService.
	 */
	public static void setUp() {
		Server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Session.setActiveSession(null);
		MainActivity.setEnv(1);
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		bindAwwService();
	}

	/** Creates AwwService and hands its binder to whoever binds it, as Android would. */
	public static AwwService bindAwwService() {
		// setupService creates the service, and registering its binder makes the app's bindService
		// calls receive this same instance.
		AwwService service = Robolectric.setupService(AwwService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AwwService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until nothing is left to do now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers the pending broadcasts, then starts each service the app asked for with its intent,
	 * runs every looper (an IntentService's worker too) until it is idle and stops the services.
	 */
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ServiceController<? extends Service>> started = new ArrayList<>();
		// Idling first delivers pending broadcasts, which may themselves start services.
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			// Each recorded start is built from its component's class name and given a
			// startCommand with start id 1.
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName())
					.asSubclass(Service.class);
			started.add(Robolectric.buildService(c, i).create().startCommand(0, 1));
		}
		// Every looper is idled, not only the main one, so that a service's worker thread handles
		// its intents.
		for (Looper l : ShadowLooper.getAllLoopers()) {
			shadowOf(l).idle();
		}
		for (ServiceController<? extends Service> s : started) {
			// The started services are destroyed afterwards, as a service stops once its work is
			// done.
			s.destroy();
		}
	}

	/** Runs the main looper, letting background threads go on, until done holds (at most 30 s). */
	public static void idleUntil(BooleanSupplier done) {
		// The deadline is 30,000,000,000 ns, or 30 s, measured with nanoTime so that wall-clock
		// changes cannot shift it.
		long end = System.nanoTime() + 30000000000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end)
				throw new AssertionError("timed out waiting");
			idle();
			try {
				// The 10 ms sleep lets other threads run between polls; an interrupt ends the wait
				// as a failure.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs any main-thread work posted by whatever made done true.
		idle();
	}

	/** Installs an app with an activity that takes ACTION_SEND of images, as a phone's share apps do. */
	public static void installShareApp(String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName activity = new ComponentName(pkg, pkg + ".Share");
		// addActivityIfNotPresent returns the activity's info, and the label is set on it so that
		// a chooser can show it.
		pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
		pm.addIntentFilterForActivity(activity, filter);
	}

	/** The body of a GET, as the app's clients read it. */
	public static String get(String url) throws Exception {
		return org.apache.http.util.EntityUtils.toString(new org.apache.http.impl.client.DefaultHttpClient()
				.execute(new org.apache.http.client.methods.HttpGet(url)).getEntity());
	}

	/** Uploads n pictures of w x h shared with friends, as the user with this token, as the app's uploader does. */
	public static void uploadPhotos(String token, int n, int w, int h) throws Exception {
		// One temporary JPEG is uploaded n times with share "true", hash h0, h1, ... and caption
		// photo 0, photo 1, ...; for example, n = 2 sends hashes h0 and h1.
		File f = File.createTempFile("pic", ".jpg");
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		for (int i = 0; i < n; i++)
			Uploader.upload(Uploader.buildURL("https://photo-host.example/upload-m", "true", token, f, null, "h" + i, "photo " + i), f, new MultipartEntity());
		// The file is deleted only after every upload has returned, since each upload reads it.
		f.delete();
	}

	/** Logs the user in as StartActivity leaves it: token, name and the friends' Facebook ids in "default_pref". */
	public static String logIn(String fbId, String name, String friends) {
		String token = Server.user(fbId, name);
		// Mode 0 is MODE_PRIVATE, and commit makes the values visible before the test goes on.
		RuntimeEnvironment.getApplication().getSharedPreferences("default_pref", 0).edit().putString("token", token)
				.putString("fb_uid", name).putString("friends", friends).commit();
		return token;
	}

	/** Connects or drops the phone's Wi-Fi, the active network the app checks. */
	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
		// online is also passed as the last argument, the connected flag, so Utils.isOnline
		// follows it; the network type is always Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
	}
}

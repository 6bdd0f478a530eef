package com.caltefen.awwpics;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What Android would do for the app that Robolectric doesn't: used by the start and the tests.
 */
public class Harness {

	/** Runs the main looper until nothing is left to do now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs an app with an activity that takes ACTION_SEND of images, as a phone's share apps do. */
	public static void installShareApp(String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName activity = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(activity).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
		pm.addIntentFilterForActivity(activity, filter);
	}
}

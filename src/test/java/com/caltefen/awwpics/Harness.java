package com.caltefen.awwpics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * What Android would do for the app that Robolectric doesn't: used by the start and the tests.
 */
public class Harness {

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
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			Class<? extends Service> c = Class.forName(i.getComponent().getClassName())
					.asSubclass(Service.class);
			started.add(Robolectric.buildService(c, i).create().startCommand(0, 1));
		}
		for (Looper l : ShadowLooper.getAllLoopers()) {
			shadowOf(l).idle();
		}
		for (ServiceController<? extends Service> s : started) {
			s.destroy();
		}
	}

	/** Waits up to 10 s for work on the app's own threads to make the condition true. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}

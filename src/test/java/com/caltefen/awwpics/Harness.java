package com.caltefen.awwpics;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * What Android would do for the app that Robolectric doesn't: used by the start and the tests.
 */
public class Harness {

	/** Runs the main looper until nothing is left to do now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}

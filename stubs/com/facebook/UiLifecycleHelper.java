// Stand-in for the Facebook SDK 3.x sign-in service: attaches the activity's callback to the
// active session.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	/**
	 * Unlike the SDK, never restores or creates a session when none is active.
	 */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() != null)
			Session.getActiveSession().addCallback(callback);
	}
}

// Stand-in for the Facebook SDK 3.x sign-in service: logging and install tracking do nothing here.
package com.facebook;

import android.content.Context;

public final class Settings {
	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}

	public static void publishInstallAsync(Context context, String applicationId) {
	}
}

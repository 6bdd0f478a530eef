// Stand-in for Google's push service client (GCM): hands each push or registration broadcast to
// the app's service, named by getGCMIntentServiceClassName.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(intent);
	}

	/**
	 * Abstract here; the library gives a default that names the package's GCMIntentService.
	 */
	protected abstract String getGCMIntentServiceClassName(Context context);
}

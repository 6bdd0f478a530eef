// Stand-in for the Facebook SDK 3.x sign-in service: the "me" request answers, on the main thread,
// with the local user that the session was opened for. No network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(final Session session, final GraphUserCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The empty Response never reports an error, unlike the SDK's, which carries a
				// failed request's error.
				callback.onCompleted(session.isOpened() ? Session.localUser() : null, new Response());
			}
		});
	}
}

// Stand-in for the Facebook SDK 3.x sign-in service. Opening a session opens it at once, for the
// local user named by the system properties facebook.user.id and facebook.user.name, and calls its
// callbacks; the access token names that user ("fbuser:<id>:<name>"). A publish-permission request
// is granted on the main thread. No network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest(android.support.v4.app.Fragment fragment, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			return this;
		}
	}

	private static Session s_active;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private Date expirationDate;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	static GraphUser localUser() {
		final String id = System.getProperty("facebook.user.id", "100000000000001");
		final String name = System.getProperty("facebook.user.name", "Local User");
		return new GraphUser() {
			public String getId() { return id; }
			public String getName() { return name; }
		};
	}

	public static Session getActiveSession() {
		return s_active;
	}

	public static void setActiveSession(Session session) {
		s_active = session;
	}

	/**
	 * Always null, so no cached session comes back; the SDK loads a cached token when one exists.
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		return null;
	}

	public static void saveSession(Session session, Bundle bundle) {
	}

	/**
	 * allowLoginUI is ignored and the session opens at once with no OPENING state and no login
	 * screen; the SDK may show the Facebook login first.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken token, StatusCallback callback) {
		Session session = new Session(context);
		setActiveSession(session);
		session.addCallback(callback);
		session.open(token.token, token.expires);
		return session;
	}

	public void openForRead(OpenRequest request) {
		addCallback(request.callback);
		permissions.addAll(request.permissions);
		GraphUser user = localUser();
		open("fbuser:" + user.getId() + ":" + user.getName(), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
	}

	private void open(String token, Date expires) {
		accessToken = token;
		expirationDate = expires;
		changeState(SessionState.OPENED);
	}

	private void changeState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, newState, null);
	}

	/**
	 * Grants every permission asked for, with no dialog; the SDK asks the user, who may refuse.
	 */
	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				permissions.addAll(request.permissions);
				changeState(SessionState.OPENED_TOKEN_UPDATED);
			}
		});
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return accessToken;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void close() {
		if (!isClosed())
			changeState(SessionState.CLOSED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions.clear();
		close();
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Always false, as no login activity runs here; the SDK handles its own login result and then
	 * returns true.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}

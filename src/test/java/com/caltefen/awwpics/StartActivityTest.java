/*
 * Checks StartActivity's login against the in-JVM server: what a launch shows with no stored
 * token, what a login stores before it starts MainActivity, how an error reply is handled, and
 * that a stored token logs in again without a tap. launch and login are shared by the tests. The
 * facebook.user.id system property picks the user the login sees, and tearDown clears it so each
 * test starts with the default user.
 */
package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.caltefen.server.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Before
	public void setUp() {
		Harness.setUp();
	}

	@After
	public void tearDown() {
		System.clearProperty("facebook.user.id");
	}

	private static ActivityController<StartActivity> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(StartActivity.class, launch).setup();
	}

	/** Taps the login button and waits until the screen finishes for MainActivity. */
	private static void login(final StartActivity activity) {
		activity.findViewById(R.id.login_button).performClick();
		// The activity finishes once it has started MainActivity, so the started intent can be
		// read after this wait.
		Harness.idleUntil(activity::isFinishing);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
	}

	@Test
	public void withoutStoredTokenShowsLoginButton() {
		StartActivity activity = launch().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_why).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void loginStoresTokenFriendsAndModeAndStartsMain() {
		// The friend is created before the login so the friends list stored at login includes
		// them.
		Server.user("200000000000002", "Friend Two");
		StartActivity activity = launch().get();
		login(activity);
		SharedPreferences pref = prefs(activity);
		// The stored token must equal what Server.user gives for the default login user.
		assertEquals(Server.user("100000000000001", "Local User"), pref.getString("token", null));
		assertEquals("Local User", pref.getString("fb_uid", null));
		assertTrue(pref.getString("friends", "").contains("200000000000002"));
		int modes = 0;
		// Exactly one of skip1 to skip4 must be set: with only skip2 true, modes ends at 1.
		for (int n = 1; n <= 4; n++)
			modes += pref.getBoolean("skip" + n, false) ? 1 : 0;
		assertEquals(1, modes);
	}

	@Test
	public void errorReplyShowsLoginAgainWithUsableSessionAndStops() {
		System.setProperty("facebook.user.id", "refused"); // no Facebook id: mauth.php answers ERROR
		ActivityController<StartActivity> controller = launch();
		StartActivity activity = controller.get();
		activity.findViewById(R.id.login_button).performClick();
		// The failure shows a toast; the wait ends when the first one appears.
		Harness.idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Failed to login with Facebook. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
		assertFalse(prefs(activity).contains("token"));
		// With the property cleared, the same activity logs in on the next tap, so the failed
		// attempt left its session usable.
		System.clearProperty("facebook.user.id");
		login(activity);
		// Destroyed here because this test keeps its controller, unlike the others.
		controller.pause().stop().destroy();
	}

	@Test
	public void storedTokenLogsInAgainAtOnceWithTheStoredFacebookToken() {
		login(launch().get());
		// Read through the app context, since the first activity has finished.
		String token = prefs(Aww.getAppContext()).getString("token", null);
		System.setProperty("facebook.user.id", "300000000000003"); // Facebook now has another user
		StartActivity again = launch().get();
		// No tap: a stored token makes the new launch log in and finish by itself.
		Harness.idleUntil(again::isFinishing);
		// The token is unchanged although the property now names another user, so the stored login
		// was reused.
		assertEquals(token, prefs(again).getString("token", null));
	}
}

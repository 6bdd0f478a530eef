/*
 * Drives MainActivity's photo tab end to end: each test starts from a real login through
 * StartActivity against the in-JVM server, then taps buttons, menu items and the pager and checks
 * what the server now serves for the user. The cached list file MainActivity writes is the shared
 * reference: shown reads a page's photo from it, served looks that photo up by object_id in the
 * server's list, and the await helpers idle until the two agree. setUp must keep its order, since
 * the login needs the friend's photos and the user id property in place before StartActivity
 * launches.
 */
package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.SpeechRecognizer;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.caltefen.awwpics.content.FriendsProgressDialog;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.server.Server;
import com.caltefen.sharlibs.Utils;
import com.facebook.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

/** The main screen and its photo (vote) tab, reached through StartActivity's login. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Static so the count carries from one test to the next; each setUp bumps it, giving every
	 * test a user that has not voted yet.
	 */
	private static int s_users;
	private ActivityController<MainActivity> m_controller;
	private MainActivity m_main;
	private ViewPager m_pager;
	/**
	 * The session token StartActivity stored; its second dot-separated part is the user id that
	 * Server.actions and Server.notify take.
	 */
	private String m_token;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// a friend shares two photos
		Harness.uploadPhotos(Server.user("520000000000001", "Friend One"), 2, 64, 48);
		// a new user logs in
		System.setProperty("facebook.user.id", "52100000000" + (++s_users));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, so the login button is
		// ready to click.
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class, launch).setup();
		start.get().findViewById(R.id.login_button).performClick();
		// The login is asynchronous; StartActivity finishes only after it has started
		// MainActivity, so the next started intent is read after this wait.
		Harness.idleUntil(start.get()::isFinishing);
		Intent main = shadowOf(start.get()).getNextStartedActivity();
		start.pause().stop().destroy();
		// Read after the login finished, when the token is in the shared preferences.
		m_token = start.get().getSharedPreferences("default_pref", 0).getString("token", null);
		m_controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		m_main = m_controller.get();
		m_pager = (ViewPager) m_main.findViewById(R.id.vote_pager);
		// The adapter is set once the vote list has loaded, so every test starts with the friend's
		// photos paged.
		Harness.idleUntil(() -> m_pager.getAdapter() != null);
	}

	@After
	public void tearDown() {
		m_controller.pause().stop().destroy();
		// Cleared so later tests, in this class or others, fall back to the default login user.
		System.clearProperty("facebook.user.id");
	}

	/**
	 * Positions follow the cached list MainActivity wrote, so pos 0 is the pager's first page.
	 */
	private JSONObject shown(int pos) throws Exception {
		return Utils.getJSONFromFile(MainActivity.s_jsonFile).getJSONObject(pos);
	}

	/** The user's vote on the photo at pos, as the server now serves it. */
	private int served(int pos) throws Exception {
		String id = shown(pos).getString("object_id");
		// Asks the server for the user's friends' photos, latest first, with the token the app
		// uses; the photo is matched by object_id rather than by position.
		JSONArray list = new JSONArray(Harness.get("https://photos.example/mphoto_2.php?token=" + m_token + "&type=Friends%27+photos&order=Latest"));
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("object_id").equals(id))
				return list.getJSONObject(i).getInt("voted");
		// A photo missing from the server list fails the test at once instead of reading as vote
		// 0.
		throw new AssertionError("not served: " + id);
	}

	/** Waits until trackui.php has recorded the action for this user. */
	private void awaitTracked(final String action) {
		Harness.idleUntil(() -> Server.actions(m_token.split("\\.")[1]).contains(action));
	}

	private void awaitServed(final int pos, final int vote) {
		Harness.idleUntil(() -> {
			try {
				return served(pos) == vote;
			} catch (Exception e) {
				// served throws checked exceptions; they surface as an AssertionError, so a failed
				// fetch or an unlisted photo ends the wait as a test failure.
				throw new AssertionError(e);
			}
		});
	}

	private void tap(int id) {
		m_main.findViewById(id).performClick();
		// Idles after each click so the work it posts runs before the test reads the result.
		Harness.idle();
	}

	private void menu(int id) {
		m_main.onOptionsItemSelected(new RoboMenuItem(id));
		Harness.idle();
	}

	@Test
	public void voteTabLoadsThroughServiceAndPagesWithOwnerInfo() throws Exception {
		// The loader dialog is recognised by its layout id among every dialog shown so far, so it
		// counts even if already dismissed.
		boolean loader = false;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			loader |= dialog.findViewById(R.id.friends_loader_main_layout) != null;
		assertTrue("FriendsProgressDialog while loading", loader);
		assertTrue(m_pager.getAdapter().getCount() >= 2);
		assertEquals(shown(0).getString("owner_name"), ((TextView) m_main.findViewById(R.id.vote_fb_info_tv1)).getText().toString());
		// the full picture arrives
		final AwwImageView picture = (AwwImageView) m_pager.findViewWithTag(Utils.takeHash(shown(0).getString("full"))).findViewById(R.id.awwImageView1);
		Harness.idleUntil(() -> picture.getDrawable() != null);
		// with the hint closed, a tap on the picture hides the owner's info, a second shows it again
		m_main.dismissPopup();
		View info = m_main.findViewById(R.id.vote_fb_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < 2; i++) {
			// A down and an up 50 ms apart at the centre make one tap; the 500 ms idle lets
			// delayed tap handling run before the visibility is read.
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picture.getWidth() / 2f, picture.getHeight() / 2f, 0));
			picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, picture.getWidth() / 2f, picture.getHeight() / 2f, 0));
			ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
			// Pass 0 expects INVISIBLE, pass 1 VISIBLE again.
			assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, info.getVisibility());
		}
	}

	@Test
	public void likeAsksPublishPermissionThenSendsLikeAndPages() throws Exception {
		// The publish permission is missing until the first like; the like both requests it and
		// then sends the vote.
		assertFalse(Session.getActiveSession().getPermissions().contains("publish_stream"));
		tap(R.id.vote_lay_btn_like);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_stream"));
		awaitServed(0, 1);
		// After a vote the pager moves on by one page.
		assertEquals(1, m_pager.getCurrentItem());
	}

	@Test
	public void skipAndUnlikeVoteValues() throws Exception {
		// Skip sends 2; Skip again on a skipped photo sends 0
		tap(R.id.vote_lay_btn_skip);
		awaitServed(0, 2);
		// The skip paged forward, so the pager is set back to page 0 to vote on the same photo
		// again.
		m_pager.setCurrentItem(0);
		Harness.idle();
		tap(R.id.vote_lay_btn_skip);
		awaitServed(0, 0);
		// Like on the next one, then Like again asks "Unlike it?": OK sends 3 (served as a skip)
		m_pager.setCurrentItem(1);
		Harness.idle();
		tap(R.id.vote_lay_btn_like);
		awaitServed(1, 1);
		// the first re-tap asks
		m_pager.setCurrentItem(1);
		Harness.idle();
		tap(R.id.vote_lay_btn_like);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Unlike it?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		awaitServed(1, 2);
	}

	@Test
	public void pagingForwardIsRefusedUntilVotedAndHintShows() throws Exception {
		m_pager.setCurrentItem(1);
		Harness.idle();
		// Refused: without a vote on page 0 the pager stays put.
		assertEquals(0, m_pager.getCurrentItem());
		// The refusal sets show_hint2, and the hint shows with the owner's info hidden.
		assertTrue(m_main.getSharedPreferences("default_pref", 0).getBoolean("show_hint2", false));
		assertEquals(View.INVISIBLE, m_main.findViewById(R.id.vote_fb_info).getVisibility());
	}

	@Test
	public void reopenedTabEndsTheOldDownloadsAndPagesPastAnUnlikedPhoto() throws Exception {
		// The old fragment's download pool is read before the tab is reopened, so the test can
		// later wait for it to end.
		ExecutorService downloads = ReflectionHelpers.<ExecutorService>getField(m_main.getSupportFragmentManager().findFragmentById(R.id.main_content), "m_priorExecutor");
		// the cached list holds the first photo as unliked (3)
		JSONArray list = Utils.getJSONFromFile(MainActivity.s_jsonFile);
		// Written back to the cache file so the reopened tab reads the first photo as unliked.
		list.getJSONObject(0).put("voted", 3);
		Utils.setJSONToFile(list, MainActivity.s_jsonFile);
		tap(R.id.main_tab_photo);
		Harness.idleUntil(downloads::isTerminated);
		final ViewPager pager = (ViewPager) m_main.findViewById(R.id.vote_pager);
		// A new ViewPager instance shows the tab was rebuilt rather than reused.
		Harness.idleUntil(() -> pager != m_pager && pager.getAdapter() != null);
		// The first page now shows photo 1, since the unliked photo 0 is paged past.
		assertEquals(shown(1).getString("owner_name"), ((TextView) m_main.findViewById(R.id.vote_fb_info_tv1)).getText().toString());
		tap(R.id.vote_lay_btn_skip);
		// The skip lands on photo 1, not photo 0.
		awaitServed(1, 2);
	}

	@Test
	public void voteReplyNoticesOpenRatingHintAdAndRequest() throws Exception {
		m_main.getSharedPreferences("default_pref", 0).edit().putBoolean("show_hint2", true).commit(); // no vote hint
		String uid = m_token.split("\\.")[1];
		// a brace ahead of the request marker leaves the markers read as they are
		for (String notice : new String[] { "{\"n\":1}", "x1R", "x1H", "ADS_ENABLE", "apprequest:4242}" })
			Server.notify(uid, notice);
		// The ad slot stays hidden until a vote reply carries the ad notice.
		assertEquals(View.GONE, m_main.findViewById(R.id.main_ad).getVisibility());
		tap(R.id.vote_lay_btn_skip);
		// The queued notices come back with the reply to this skip; the rating dialog fragment,
		// tagged RAT_DLG, shows the reply was handled.
		Harness.idleUntil(() -> m_main.getSupportFragmentManager().findFragmentByTag("RAT_DLG") != null);
		assertEquals(View.VISIBLE, m_main.findViewById(R.id.main_ad).getVisibility());
		// the ad slot is banner-high, the pager keeps the rest
		Harness.idle();
		// Banner height is 50 dp in pixels: at density 1.5 that is Math.round(75.0) = 75 px.
		assertEquals(Math.round(50 * m_main.getResources().getDisplayMetrics().density), m_main.findViewById(R.id.main_ad).getHeight());
		assertTrue(m_main.findViewById(R.id.vote_pager).getHeight() > m_main.findViewById(R.id.main_ad).getHeight());
		boolean request = false;
		// The app request dialog is found among all shown dialogs by a message naming request
		// 4242.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			request |= dialog instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()).contains("4242");
		assertTrue("the app request is named", request);
		// The last popup is the photo editor hint, since show_hint2 kept the vote hint off.
		android.widget.PopupWindow hint = shadowOf(m_main.getApplication()).getLatestPopupWindow();
		assertEquals(m_main.getString(R.string.main_hint_photoeditor), ((TextView) hint.getContentView()).getText().toString());
	}

	@Test
	public void voiceVotingListensHearsSkipAndStops() throws Exception {
		menu(R.id.menu_voice);
		// Turning voice voting on sets pref_rec_accept and has the server record a voice action.
		assertTrue(m_main.getSharedPreferences("default_pref", 0).getBoolean("pref_rec_accept", false));
		awaitTracked("voice");
		// the photo shown is listened to at once
		Harness.idleUntil(() -> m_main.findViewById(R.id.vote_pager) != m_pager && m_main.findViewById(R.id.vote_fb_info_tv1) != null
				&& ((TextView) m_main.findViewById(R.id.vote_fb_info_tv1)).length() > 0);
		// A recognizer intent means listening started on the shown photo.
		assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
		Bundle results = new Bundle();
		// The recognised phrase contains skip, which goes out as vote 2 on photo 0.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("please skip it")));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
		Harness.idle();
		awaitServed(0, 2);
		// the next photo is listened to with the system sounds muted; a busy recognizer gives them back
		AudioManager audio = (AudioManager) m_main.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
		Harness.idle();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_SYSTEM));
		// turned off, the photo tab no longer listens
		SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		menu(R.id.menu_voice);
		// A new recognizer is created but never given an intent, so nothing is listened to.
		assertTrue(ShadowSpeechRecognizer.getLatestSpeechRecognizer() != listening);
		assertEquals(null, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
	}

	@Test
	public void menuSavesSharesAndEdits() throws Exception {
		final AwwImageView picture = (AwwImageView) m_pager.findViewWithTag(Utils.takeHash(shown(0).getString("full"))).findViewById(R.id.awwImageView1);
		// Saving and editing need the full picture, so the test waits for the drawable first.
		Harness.idleUntil(() -> picture.getDrawable() != null);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// The folder may not exist before the first save; its count is then taken as 0.
		int saved = pictures.exists() ? pictures.list().length : 0;
		menu(R.id.menu_save);
		assertEquals(saved + 1, pictures.list().length);
		menu(R.id.menu_share);
		// Share shows an alert dialog with a custom view rather than a plain message.
		assertNotNull(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());
		menu(R.id.menu_edit);
		Intent edit = shadowOf(m_main).getNextStartedActivityForResult().intent;
		assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
		// The editor receives the picture as a file that already exists.
		assertTrue(new File(edit.getStringExtra("key_source")).exists());
		awaitTracked("photoedit");
		// the editor's result goes to ImageUploadActivity, which saves and uploads it
		Intent result = new Intent().putExtra("result_hash", edit.getStringExtra("key_hash")).putExtra("shar_mode", 1);
		shadowOf(m_main).receiveResult(edit, android.app.Activity.RESULT_OK, result);
		Intent upload = shadowOf(m_main).getNextStartedActivity();
		assertEquals(com.caltefen.awwpics.content.ImageUploadActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(edit.getStringExtra("key_hash"), upload.getStringExtra("result_hash"));
	}

	@Test
	public void offlineVotesAreQueuedThenSent() throws Exception {
		Harness.setOnline(false);
		tap(R.id.vote_lay_btn_skip);
		// Real time passes so that a send, if tried, would have reached the server; the vote is
		// still 0 there.
		Thread.sleep(300);
		assertEquals(0, served(0));
		Harness.setOnline(true);
		// Once online, the queued skip arrives without another tap.
		awaitServed(0, 2);
	}

	@Test
	public void notificationTapKeepsExtraAndReloadsTheList() throws Exception {
		// The cache is backdated to 0 so its rewrite by the reload shows as a later modification
		// time.
		MainActivity.s_jsonFile.setLastModified(0);
		// update=isneedupdate asks for a list reload; eXtra carries the push's payload.
		m_controller.newIntent(new Intent(m_main, MainActivity.class).putExtra("update", "isneedupdate").putExtra("eXtra", "awwpics://photo/1"));
		Harness.idle();
		final ViewPager pager = (ViewPager) m_main.findViewById(R.id.vote_pager);
		Harness.idleUntil(() -> pager != m_pager && pager.getAdapter() != null);
		assertTrue(MainActivity.s_jsonFile.lastModified() > 0);
		assertFalse("the extra was sent once", m_main.getSharedPreferences("default_pref", 0).contains("extra"));
	}

	@Test
	public void logoutClearsTheLoginAndReturnsToStart() {
		menu(R.id.menu_logout);
		assertFalse(m_main.getSharedPreferences("default_pref", 0).contains("token"));
		assertFalse(Session.getActiveSession().isOpened());
		assertEquals(StartActivity.class.getName(), shadowOf(m_main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m_main.isFinishing());
		// m_token still holds the old token, so the logout action is looked up for this user
		// although the preferences lost it.
		awaitTracked("logout");
	}

	@Test
	public void setEnvMapsTheFiveModes() {
		ContentManager.Type F = ContentManager.Type.FRIENDS, M = ContentManager.Type.ME;
		ContentManager.Order P = ContentManager.Order.POPULAR, T = ContentManager.Order.TREND, L = ContentManager.Order.LATEST;
		// Row i is the Type and Order that setEnv(i) must select: setEnv(3), for example, gives ME
		// with TREND.
		Object[][] modes = { { F, P }, { F, T }, { M, P }, { M, T }, { M, L } };
		for (int i = 0; i < modes.length; i++) {
			MainActivity.setEnv(i);
			// The spinner position is stored unchanged.
			assertEquals(i, MainActivity.m_spinnerPos1);
			assertEquals(modes[i][0], ContentManager.s_type);
			assertEquals(modes[i][1], ContentManager.s_order);
		}
	}
}

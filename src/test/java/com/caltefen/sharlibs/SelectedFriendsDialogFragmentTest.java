/*
 * Tests SelectedFriendsDialogFragment with the test itself as the selection listener, whose
 * reports pile up in m_reported. setUp creates a user and two others whose names contain Pickme,
 * and stores the user's token in default_pref, where the fragment reads it. show opens the dialog
 * under the tag select_diag and waits for its list adapter. The tests then search, tick rows,
 * rotate, press keys or serve a bad avatar from a local HttpServer, and check what the listener
 * and servers received.
 */
package com.caltefen.sharlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltefen.awwpics.Harness;
import com.caltefen.server.Server;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SelectedFriendsDialogFragmentTest implements SelectedFriendsDialogFragment.OnFriendsSelectedListener {

	/**
	 * Kept so a test can recreate the activity as a rotation would.
	 */
	private ActivityController<FragmentActivity> m_controller;
	private FragmentActivity m_activity;
	private List<String> m_reported = new ArrayList<String>();
	private SelectedFriendsDialogFragment m_dialog;

	@Override
	public void onFriendsSelected(String ids) {
		// Each call appends, so a list with one entry shows the listener fired exactly once.
		m_reported.add(ids);
	}

	@Before
	public void setUp() {
		Harness.setUp();
		String token = Server.user("410201", "Ann Sharlibs");
		Server.user("410202", "Bob Pickme");
		Server.user("410203", "Cid Pickme");
		m_controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		m_activity = m_controller.get();
		m_activity.getSharedPreferences("default_pref", 0).edit().putString("token", token).commit();
	}

	private ListView show(String shareUrl) {
		// No friends are preselected, and shareUrl is null when no share call is wanted.
		m_dialog = SelectedFriendsDialogFragment.newInstance(new ArrayList<String>(), shareUrl, 2);
		m_dialog.setOnFriendsListener(this);
		m_dialog.show(m_activity.getSupportFragmentManager(), "select_diag");
		Harness.idle();
		final ListView lv = (ListView) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		// The adapter is set only once the list loads asynchronously, so the list is returned
		// after that.
		Harness.idleUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void doneReportsTheCheckedFriendsAndCallsTheShareUrl() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HttpServer share = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request URI and answers 200 with no body (-1), so the dialog's share call
		// can be checked.
		share.createContext("/", ex -> {
			calls.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		share.start();
		// The ids are appended to this URL, which ends in ids=.
		final ListView lv = show("http://127.0.0.1:" + share.getAddress().getPort() + "/share?ids=");
		((EditText) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search)).setText("pickme");
		// Only Bob and Cid match pickme, giving two rows.
		Harness.idleUntil(() -> lv.getChildCount() == 2);
		final File avatars = new File(m_activity.getExternalFilesDir("cache"), "avatars");
		// Avatars are cached under cache/avatars as id_small; the test waits for the second one.
		Harness.idleUntil(() -> new File(avatars, "410203_small").exists());
		for (int i = 0; i < 2; i++) {
			View row = lv.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.selected_friend_dialog_item_tv);
			assertEquals(i == 0 ? "Bob Pickme" : "Cid Pickme", name.getText().toString());
			// Clicking the name ticks the row's checkbox.
			name.performClick();
			assertEquals(true, ((CheckBox) row.findViewById(R.id.selected_friend_dialog_item_cb)).isChecked());
		}
		// Waits until the second row's image is set, so avatar loading is done before the Done
		// click.
		Harness.idleUntil(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.selected_friend_dialog_item_iv)).getDrawable() != null);
		m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_done).performClick();
		Harness.idleUntil(() -> calls.size() == 1);
		share.stop(0);
		// Ids are joined by commas in row order, and the same string is appended to the share URL.
		assertEquals(Arrays.asList("410202,410203"), m_reported);
		assertEquals("/share?ids=410202,410203", calls.get(0));
		// Done also removes the fragment.
		assertFalse(m_dialog.isAdded());
	}

	/** Presses and releases the key in the dialog's focused search field. */
	private void key(int code) {
		// Focus goes to the search field first so the keys reach it.
		m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search).requestFocus();
		m_dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		m_dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Harness.idle();
	}

	@Test
	public void afterARotationEachSearchFiltersTheLoadedListAndAnEmptyOneListsAll() {
		final int all = show(null).getAdapter().getCount();
		// Recreating the activity rebuilds the fragment. The restored one is found by its tag and
		// must keep the loaded list and an enabled search.
		m_activity = m_controller.recreate().get();
		Harness.idle();
		m_dialog = (SelectedFriendsDialogFragment) m_activity.getSupportFragmentManager().findFragmentByTag("select_diag");
		final ListView lv = (ListView) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		assertEquals(all, lv.getAdapter().getCount());
		EditText search = (EditText) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search);
		assertTrue(search.isEnabled());
		for (String name : new String[] { "Bob Pickme", "Cid Pickme" }) {
			search.setText(name.substring(0, 3).toLowerCase() + "x");
			// The cursor sits at the end, so DEL removes the trailing x and leaves, for example,
			// bob, which must list only that friend.
			search.setSelection(4);
			key(KeyEvent.KEYCODE_DEL);
			Harness.idleUntil(() -> lv.getAdapter().getCount() == 1);
			assertEquals(name, ((Friend) lv.getAdapter().getItem(0)).getName());
		}
		// An empty search lists everyone again.
		search.setText("");
		Harness.idleUntil(() -> lv.getAdapter().getCount() == all);
	}

	@Test
	public void backCancelsAndReportsNull() {
		show(null);
		// Back cancels the dialog, and the listener gets a single null.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(Arrays.asList((String) null), m_reported);
	}

	/** Opened offline on the cached list, then online: the search redraws the row and fetches its avatar, no image. */
	@Test
	public void anAvatarThatIsNoImageLeavesItsRowBlank() throws Exception {
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions from any thread are collected instead of crashing, so a failing avatar load
		// shows in the assertion; the old handler is restored at the end.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		final List<String> calls = new ArrayList<String>();
		HttpServer avatars = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		avatars.createContext("/", ex -> {
			calls.add(ex.getRequestURI().toString());
			// Length 0 makes the server send a chunked body: an HTML page where an image is
			// expected.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html>moved</html>".getBytes());
			ex.close();
		});
		avatars.start();
		// A cached friends list with one friend whose avatar URL points at that server.
		Files.write(new File(m_activity.getExternalFilesDir("lists"), "friends.list").toPath(), ("[{\"id\":\"410299\",\"name\":\"Dan Noimage\","
				+ "\"url\":\"http://127.0.0.1:" + avatars.getAddress().getPort() + "/410299\"}]").getBytes());
		// Offline, the dialog lists the cached friend; back online, the search redraws the row and
		// fetches its avatar.
		Harness.setOnline(false);
		final ListView lv = show(null);
		Harness.setOnline(true);
		((EditText) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search)).setText("dan");
		Harness.idleUntil(() -> !calls.isEmpty());
		final boolean[] after = new boolean[1];
		// The serial executor runs tasks in order, so this marker runs after any task queued
		// before it, and waiting for it lets those finish.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> after[0] = true);
		Harness.idleUntil(() -> after[0]);
		// Leaves extra time for work started after the marker.
		Thread.sleep(200);
		avatars.stop(0);
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertEquals(Arrays.asList(), crashes);
		// No crash and no drawable: the row's image stays blank.
		assertEquals(null, ((ImageView) lv.getChildAt(0).findViewById(R.id.selected_friend_dialog_item_iv)).getDrawable());
	}
}

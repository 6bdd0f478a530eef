package com.caltefen.sharlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectedFriendsDialogFragmentTest implements SelectedFriendsDialogFragment.OnFriendsSelectedListener {

	private FragmentActivity m_activity;
	private List<String> m_reported = new ArrayList<String>();
	private SelectedFriendsDialogFragment m_dialog;

	@Override
	public void onFriendsSelected(String ids) {
		m_reported.add(ids);
	}

	@Before
	public void setUp() {
		Harness.setUp();
		String token = Server.user("410201", "Ann Sharlibs");
		Server.user("410202", "Bob Pickme");
		Server.user("410203", "Cid Pickme");
		m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		m_activity.getSharedPreferences("default_pref", 0).edit().putString("token", token).commit();
	}

	private ListView show(String shareUrl) {
		m_dialog = SelectedFriendsDialogFragment.newInstance(new ArrayList<String>(), shareUrl, 2);
		m_dialog.setOnFriendsListener(this);
		m_dialog.show(m_activity.getSupportFragmentManager(), "select_diag");
		Harness.idle();
		final ListView lv = (ListView) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_lv);
		Harness.idleUntil(() -> lv.getAdapter() != null);
		return lv;
	}

	@Test
	public void doneReportsTheCheckedFriendsAndCallsTheShareUrl() throws Exception {
		final List<String> calls = new ArrayList<String>();
		HttpServer share = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		share.createContext("/", ex -> {
			calls.add(ex.getRequestURI().toString());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		share.start();
		final ListView lv = show("http://127.0.0.1:" + share.getAddress().getPort() + "/share?ids=");
		((EditText) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search)).setText("pickme");
		Harness.idleUntil(() -> lv.getChildCount() == 2);
		final File avatars = new File(m_activity.getExternalFilesDir("cache"), "avatars");
		Harness.idleUntil(() -> new File(avatars, "410203_small").exists());
		for (int i = 0; i < 2; i++) {
			View row = lv.getChildAt(i);
			TextView name = (TextView) row.findViewById(R.id.selected_friend_dialog_item_tv);
			assertEquals(i == 0 ? "Bob Pickme" : "Cid Pickme", name.getText().toString());
			name.performClick();
			assertEquals(true, ((CheckBox) row.findViewById(R.id.selected_friend_dialog_item_cb)).isChecked());
		}
		Harness.idleUntil(() -> ((ImageView) lv.getChildAt(1).findViewById(R.id.selected_friend_dialog_item_iv)).getDrawable() != null);
		m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_done).performClick();
		Harness.idleUntil(() -> calls.size() == 1);
		share.stop(0);
		assertEquals(Arrays.asList("410202,410203"), m_reported);
		assertEquals("/share?ids=410202,410203", calls.get(0));
		assertFalse(m_dialog.isAdded());
	}

	@Test
	public void eachSearchFiltersTheLoadedListAndAnEmptyOneListsAll() {
		final ListView lv = show(null);
		final int all = lv.getAdapter().getCount();
		EditText search = (EditText) m_dialog.getDialog().findViewById(R.id.selected_friends_dialog_search);
		for (String name : new String[] { "Bob Pickme", "Cid Pickme" }) {
			search.setText(name.substring(0, 3).toLowerCase());
			Harness.idleUntil(() -> lv.getAdapter().getCount() == 1);
			assertEquals(name, ((Friend) lv.getAdapter().getItem(0)).getName());
		}
		search.setText("");
		Harness.idleUntil(() -> lv.getAdapter().getCount() == all);
	}

	@Test
	public void cancelReportsNull() {
		show(null);
		m_dialog.getDialog().cancel();
		Harness.idle();
		assertEquals(Arrays.asList((String) null), m_reported);
	}
}

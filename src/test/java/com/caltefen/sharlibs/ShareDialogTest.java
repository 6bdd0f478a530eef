/*
 * Robolectric tests for a sharing-mode picker dialog whose rows depend on four flags. Each test
 * opens the dialog through show(), which registers this class as its listener, so every mode the
 * dialog reports is appended to m_reported. check compares the rows with a string array, then
 * reopens the dialog once per row and taps it, expecting it to close. The recorded modes must then
 * equal the expected list in tap order.
 */
package com.caltefen.sharlibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.caltefen.awwpics.Harness;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest implements ShareDialog.ShareDialogListener {

	/**
	 * One activity per test instance hosts every dialog shown through its support fragment
	 * manager.
	 */
	private FragmentActivity m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	/**
	 * Accumulates across all dialogs shown in a test, so callers clear it between check calls.
	 */
	private List<Integer> m_reported = new ArrayList<Integer>();
	private ShareDialog m_dialog;

	@Override
	public void onShareDialogComplete(int sharingMode) {
		m_reported.add(sharingMode);
	}

	private ListView show(boolean sel, boolean plus, boolean link, boolean pub) {
		m_dialog = ShareDialog.newInstance(sel, plus, link, pub, 1);
		m_dialog.setShareDialogListener(this);
		// An empty selected-friends dialog is attached so that tapping its row has a fragment to
		// open.
		m_dialog.setSelectedFriendsDialog(SelectedFriendsDialogFragment.newInstance(new ArrayList<String>(), null, 2));
		m_dialog.show(m_activity.getSupportFragmentManager(), "share");
		Harness.idle();
		return (ListView) m_dialog.getDialog().findViewById(R.id.share_dialog_list_view);
	}

	/** Checks the variant's rows against its title array, then taps each row in a new dialog. */
	private void check(boolean sel, boolean plus, boolean link, boolean pub, int titles, Integer... modes) {
		ListView lv = show(sel, plus, link, pub);
		String[] expected = m_activity.getResources().getStringArray(titles);
		// The row count must equal the number of expected modes; for example, the n4 variant has
		// four rows reporting 0, 1, 2 and 4.
		assertEquals(modes.length, lv.getChildCount());
		for (int i = 0; i < modes.length; i++) {
			TextView name = (TextView) lv.getChildAt(i).findViewById(R.id.lst_shr_mode_name);
			assertEquals(expected[i], name.getText().toString());
			// Only the second row starts with its check flag selected.
			assertEquals(i == 1, lv.getChildAt(i).findViewById(R.id.lst_chekingFlagImgV).isSelected());
		}
		m_dialog.dismiss();
		for (int i = 0; i < modes.length; i++) {
			lv = show(sel, plus, link, pub);
			// Each tap uses a fresh dialog because a tap is expected to dismiss it.
			lv.performItemClick(lv.getChildAt(i), i, i);
			Harness.idle();
			assertFalse(m_dialog.isAdded());
		}
		assertEquals(Arrays.asList(modes), m_reported);
	}

	@Test
	public void publicVariantAsTitleFragmentOpensIt() {
		check(false, false, false, true, R.array.sharing_modes_n6, 0, 1, 2);
	}

	@Test
	public void selectedFriendsRowOpensTheirDialog() {
		ListView lv = show(true, false, false, false);
		// Row 2 reports mode 2 and leaves the "select_diag" fragment added.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		Harness.idle();
		assertTrue(m_activity.getSupportFragmentManager().findFragmentByTag("select_diag").isAdded());
		assertEquals(Arrays.asList(2), m_reported);
	}

	@Test
	public void otherVariantsReportTheirRowsModes() {
		check(true, true, true, false, R.array.sharing_modes_n2, 0, 1, 2, 3, 4);
		m_reported.clear();
		check(true, false, true, false, R.array.sharing_modes_n4, 0, 1, 2, 4);
		m_reported.clear();
		check(true, true, false, false, R.array.sharing_modes_n1, 0, 1, 2, 3);
		m_reported.clear();
		check(true, false, false, false, R.array.sharing_modes_n3, 0, 1, 2);
		m_reported.clear();
		check(false, true, true, false, R.array.sharing_modes_n5, 0, 1);
	}
}

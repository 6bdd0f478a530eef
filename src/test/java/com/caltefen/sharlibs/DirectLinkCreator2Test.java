/*
 * Checks the share grid that DirectLinkCreator2 shows for a picture file. Picking an ordinary app
 * sends it a copy of the file, while picking the messaging app first fetches a short link and
 * sends that as text. show installs fake apps, writes a three-byte picture and returns the
 * dialog's grid. tap clicks the cell for a package name and idles so the started activity is
 * recorded.
 */
package com.caltefen.sharlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;

import com.caltefen.awwpics.Harness;
import com.caltefen.server.Server;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectLinkCreator2Test {

	private FragmentActivity m_activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	/** Shows the share grid for a picture, as VoteFragment.share does, with the given apps installed. */
	private GridView show(File picture, String... packages) throws Exception {
		for (String pkg : packages) {
			// The same string serves as package and label.
			Harness.installShareApp(pkg, pkg);
		}
		// The content is arbitrary; the tests only compare bytes.
		Files.write(picture.toPath(), new byte[] {1, 2, 3});
		new DirectLinkCreator2(m_activity, true, picture.getPath()).show();
		Harness.idle();
		// The grid is the custom view of the latest alert dialog.
		return (GridView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private void tap(GridView grid, String pkg) {
		// Cells are matched by ListItem.packageName, not by position, and a package with no cell
		// clicks nothing.
		for (int i = 0; i < grid.getCount(); i++) {
			if (((DirectLinkCreator2.ListItem) grid.getItemAtPosition(i)).packageName.equals(pkg)) {
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
		Harness.idle();
	}

	@Test
	public void otherAppGetsACopyOfThePicture() throws Exception {
		File picture = new File(m_activity.getCacheDir(), "full");
		GridView grid = show(picture, "org.example.notes", "com.whatsapp", "com.android.mms");
		// Only two of the three installed apps get a cell.
		assertEquals(2, grid.getChildCount());
		tap(grid, "com.whatsapp");
		Intent sent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("image/jpeg", sent.getType());
		assertEquals("com.whatsapp", sent.getPackage());
		// The stream Uri is a file path, and that file must be a different file holding equal
		// bytes.
		File copy = new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertNotEquals(picture, copy);
		assertArrayEquals(Files.readAllBytes(picture.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void messagingAppGetsALinkBySms() throws Exception {
		Harness.setUp();
		// The token is read from preferences named default_pref, so it is stored before the grid
		// is shown.
		m_activity.getSharedPreferences("default_pref", 0).edit().putString("token", Server.user("410501", "Fay Sharlibs")).commit();
		File picture = new File(m_activity.getCacheDir(), "full");
		tap(show(picture, "com.android.mms"), "com.android.mms");
		// A progress dialog is up while the link is fetched.
		assertEquals("Getting link...", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		Harness.idleUntil(() -> shadowOf(m_activity).peekNextStartedActivity() != null);
		Intent sent = shadowOf(m_activity).getNextStartedActivity();
		assertEquals("com.android.mms", sent.getPackage());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Check out new photo - http://shortlink.example/"));
		// substring(22) drops the 22 character "Check out new photo - " prefix, leaving the URL,
		// whose body must equal the picture.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), DirectLinkCreatorTest.get(text.substring(22)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

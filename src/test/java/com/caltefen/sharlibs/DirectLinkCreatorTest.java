/*
 * Exercises the link dialog DirectLinkCreator opens for an uploaded photo. The short link it shows
 * serves the photo, and its list shares the link through an installed app. Reopening reuses the
 * same link, and the unlink button makes the link stop opening. An unknown hash yields an empty
 * result and leaves the dialog up with its link controls off. get is shared with
 * DirectLinkCreator2Test, which fetches its links through it.
 */
package com.caltefen.sharlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.caltefen.awwpics.Harness;
import com.caltefen.server.Server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.apache.http.entity.mime.MultipartEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectLinkCreatorTest {

	/** Opens the link dialog for the photo, as a caller would, and waits for the link. */
	private AlertDialog open(FragmentActivity activity, String token, String hash) {
		// The creator runs as a task and the dialog appears before the result, so the test waits
		// on the link field's text.
		new DirectLinkCreator(activity, token, hash, "-").execute();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final TextView link = (TextView) dialog.findViewById(R.id.direct_link_dialog_title_link);
		Harness.idleUntil(() -> link.getText().toString().startsWith("http://shortlink.example/"));
		return dialog;
	}

	/**
	 * Reads the whole body. A link that is gone shows up as a FileNotFoundException from
	 * openStream, which linkIsSharedThenUnlinked relies on.
	 */
	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	@Test
	public void linkIsSharedThenUnlinked() throws Exception {
		Harness.setUp();
		String token = Server.user("410301", "Dee Sharlibs");
		Harness.installShareApp("com.whatsapp", "WhatsApp");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		File photo = new File(activity.getCacheDir(), "photo.jpg");
		// A real 4x4 JPEG is uploaded under hash h410301 so the dialog has something to link.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(photo));
		Uploader.upload(Uploader.buildURL("https://photo-host.example/upload-m", "true", token, photo, null, "h410301", null), photo, new MultipartEntity());

		AlertDialog dialog = open(activity, token, "h410301");
		String link = ((TextView) dialog.findViewById(R.id.direct_link_dialog_title_link)).getText().toString();
		// The link path is the token's second dot-separated part, a dash, then word characters.
		assertTrue(link, link.matches("http://shortlink\\.example/" + token.split("\\.")[1] + "-\\w+"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), get(link));
		ListView list = dialog.getListView();
		// There are two rows, and the installed WhatsApp is at index 1.
		assertEquals(2, list.getCount());
		assertEquals("WhatsApp", ((TextView) list.getChildAt(1).findViewById(R.id.direct_link_dialog_item_tv)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.whatsapp", sent.getComponent().getPackageName());
		// The sent intent carries the link itself as EXTRA_TEXT.
		assertEquals(link, sent.getStringExtra(Intent.EXTRA_TEXT));

		dialog = open(activity, token, "h410301");
		// A second open of the same hash shows the same link, not a new one.
		assertEquals(link, ((TextView) dialog.findViewById(R.id.direct_link_dialog_title_link)).getText().toString());
		dialog.findViewById(R.id.direct_link_dialog_title_unlink_btn).performClick();
		final AlertDialog shown = dialog;
		// Unlinking closes the dialog, and the wait ends only once it is hidden.
		Harness.idleUntil(() -> !shown.isShowing());
		// Any successful read fails the test; only FileNotFoundException counts as the link being
		// gone.
		try {
			get(link);
			assertFalse("link still opens", true);
		} catch (FileNotFoundException dropped) {
		}
	}

	@Test
	public void refusedLinkLeavesTheDialogWithoutALink() throws Exception {
		Harness.setUp();
		String token = Server.user("410302", "Eve Sharlibs");
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		DirectLinkCreator creator = new DirectLinkCreator(activity, token, "no-such-hash", "-");
		creator.execute();
		// get waits up to 30 seconds for the task's result, here the empty string for a refused
		// hash.
		assertEquals("", creator.get(30, java.util.concurrent.TimeUnit.SECONDS));
		Harness.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// No http link, a hidden unlink button and a disabled list show the dialog stayed up
		// without a link.
		assertFalse(((TextView) dialog.findViewById(R.id.direct_link_dialog_title_link)).getText().toString().startsWith("http"));
		assertFalse(dialog.findViewById(R.id.direct_link_dialog_title_unlink_btn).isShown());
		assertFalse(dialog.getListView().isEnabled());
	}
}

/*
 * Drives adding a photo end to end under Robolectric: ImageUploadActivity takes a picture from the
 * camera or the gallery and starts PhotoEditorActivity, and on its result saves the picture to
 * Pictures and, except in mode 0, queues it on DataUploader for Server. Helpers write small JPEGs
 * where the activities expect files and build the intents they pass each other. setUp creates an
 * adder and a friend and stores the adder's token, and each upload is judged by polling Server's
 * photo lists through Harness.
 */
package com.caltefen.awwpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.caltefen.awwpics.content.ImageUploadActivity;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.TitleFragment;
import com.caltefen.server.Server;
import com.caltefen.sharlibs.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Adding a photo: camera or gallery, the editor, saving to Pictures and the upload. */
@RunWith(RobolectricTestRunner.class)
public class AddPhotoTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the preference file the app reads its token and image mode from; the writes use
	 * commit so each value is in place before the next step.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private String token, friend;

	@Before
	public void setUp() {
		// Harness.setUp must run first so that Server is up before the users are created.
		Harness.setUp();
		token = Server.user("800000000000001", "Adder One");
		friend = Server.user("800000000000002", "Friend Two");
		prefs.edit().putString("token", token).commit();
	}

	private static File jpeg(File f) throws Exception {
		// The parent directories are made first, because the app's folders may not exist yet in a
		// fresh test.
		f.getParentFile().mkdirs();
		jpeg(new FileOutputStream(f));
		return f;
	}

	private static void jpeg(OutputStream o) throws Exception {
		// A solid 64 x 48 bitmap at quality 90 gives a small, valid JPEG with a nonzero length for
		// the size checks.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		b.compress(Bitmap.CompressFormat.JPEG, 90, o);
		// The stream is closed here, including the content-resolver streams passed in.
		o.close();
	}

	/** The photo list mphoto_2.php serves to the token's user. */
	private static String list(String token, String type) {
		try {
			// The type is URL-encoded because "Friends' photos" holds a space and an apostrophe;
			// failures become AssertionError, so the method can be called inside an idleUntil
			// supplier.
			return Harness.get("https://photos.example/mphoto_2.php?order=Latest&token=" + token + "&type=" + URLEncoder.encode(type, "UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void awaitListed(String caption) {
		// The caption must show up in the adder's own list and in the friend's list, which proves
		// the upload arrived and was shared.
		Harness.idleUntil(() -> list(token, "My photos").contains(caption) && list(friend, "Friends' photos").contains(caption));
	}

	/** The editor's start intent for a camera picture of this name, as ImageUploadActivity makes it. */
	private static Intent edit(String name) throws Exception {
		// The source JPEG is written under CAMERA_PHOTO_RESULT_PATH, and its name also serves as
		// the hash.
		return new Intent().putExtra("key_save_path", Storage.TMP_IMAGE_DIR.getAbsolutePath()).putExtra("key_hash", name)
				.putExtra("key_source", jpeg(new File(Storage.CAMERA_PHOTO_RESULT_PATH, name)).getAbsolutePath());
	}

	/** What the editor returns (PhotoEditorActivity.setActivityResult), its picture written as it would be. */
	private static Intent editorResult(Intent edit, int mode, String caption) throws Exception {
		String hash = edit.getStringExtra("key_hash");
		// The edited picture goes to <hash>_f in the save path, the file whose length the saved
		// copy is later compared with.
		jpeg(new File(edit.getStringExtra("key_save_path"), hash + "_f"));
		// key_selected holds the id that setUp gave the friend.
		return new Intent().putExtra("shar_mode", mode).putExtra("result_hash", hash)
				.putExtra("result_source", edit.getStringExtra("key_source")).putExtra("fb_share", false)
				.putExtra("key_selected", "800000000000002").putExtra("result_caption", caption);
	}

	private static ImageUploadActivity upload(Intent result) {
		// The result's extras are copied into the start intent, as if the editor had just returned
		// them.
		return Robolectric.buildActivity(ImageUploadActivity.class, new Intent().putExtras(result)).setup().get();
	}

	private static DataUploader uploader() {
		// Each call creates and binds a new AwwService; queueSaved... relies on this to restart
		// the service.
		return ((AwwService.LocalBinder) Harness.bindAwwService().onBind(null)).getDataUploader();
	}

	/** Starts ImageUploadActivity in camera mode; the camera writes its picture where it is told. */
	private ImageUploadActivity shoot() throws Exception {
		prefs.edit().putString("img_mode", "camera").commit();
		ImageUploadActivity activity = Robolectric.buildActivity(ImageUploadActivity.class).setup().get();
		// peek leaves the capture request queued, so develop can still take it.
		Intent capture = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// As a camera app would, the picture is written through the content resolver to the
		// EXTRA_OUTPUT URI.
		jpeg(app.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
		return activity;
	}

	/** Returns the camera's picture to the activity and the editor intent it then starts on it. */
	private Intent develop(ImageUploadActivity activity) {
		ShadowActivity shadow = shadowOf(activity);
		// The shot is looked up by the name the activity stored in img_file, so it is found even
		// when in-memory state is gone.
		File shot = new File(Storage.CAMERA_PHOTO_RESULT_PATH, prefs.getString("img_file", ""));
		long size = shot.length();
		assertTrue(size > 0);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		// The editor may be started only after more main-looper work, so the test polls instead of
		// reading it at once.
		Harness.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent edit = shadow.getNextStartedActivityForResult().intent;
		assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(shot.getAbsolutePath(), edit.getStringExtra("key_source"));
		// Checking the size again shows that handling the result left the camera file as it was.
		assertEquals(size, shot.length());
		return edit;
	}

	@Test
	public void cameraPhotoGoesThroughTheEditorToPicturesAndTheServer() throws Exception {
		ImageUploadActivity activity = shoot();
		ShadowActivity shadow = shadowOf(activity);
		Intent edit = develop(activity);

		// s_sharingMode is static, so it is set here so that a value left by another test cannot
		// decide the mode.
		TitleFragment.s_sharingMode = 0;
		prefs.edit().putBoolean("pub_act_rec", true).commit();
		ActivityController<PhotoEditorActivity> controller = Robolectric.buildActivity(PhotoEditorActivity.class, edit).setup();
		PhotoEditorActivity editor = controller.get();
		Harness.idle();
		// The first Done press opens the title panel, and the test waits until the panel is shown
		// before it touches the icon.
		editor.findViewById(R.id.phedt_done_btn).performClick();
		Harness.idleUntil(() -> editor.findViewById(R.id.phedt_title_lo_ext_main).isShown());
		// a touch at the centre of the sharing-mode icon opens ShareDialog, where Public is picked
		View icon = editor.findViewById(R.id.phedit_share), root = editor.getWindow().getDecorView();
		int[] at = new int[2], origin = new int[2];
		icon.getLocationOnScreen(at);
		root.getLocationOnScreen(origin);
		// Subtracting the decor view's origin turns screen coordinates into its own coordinates,
		// and half the icon's width and height aims at its centre.
		float x = at[0] - origin[0] + icon.getWidth() / 2f, y = at[1] - origin[1] + icon.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A real down and up pair goes through the normal touch path, not performClick.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Harness.idle();
		ShareDialog modes = (ShareDialog) editor.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = (ListView) modes.getDialog().findViewById(R.id.share_dialog_list_view);
		// Position 2 is Public, which the sharing mode becoming 2 confirms.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Harness.idle();
		assertEquals(2, TitleFragment.s_sharingMode);
		((EditText) editor.findViewById(R.id.phedit_photo_caption)).setText("camera cap");
		// The second Done press returns the result and finishes the editor, and the controller
		// then tears it down.
		editor.findViewById(R.id.phedt_done_btn).performClick();
		assertTrue(editor.isFinishing());
		controller.pause().stop().destroy();

		// the server holds its reply while the test looks at the upload under way
		synchronized (System.getProperties().get("server.instance")) {
			shadow.receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
			List<Notification> shown = shadowOf(nm).getAllNotifications();
			assertEquals(1, shown.size());
			assertEquals("Uploading photo", shown.get(0).tickerText);
		}
		// These checks run after the lock is released: the saved copy must match the edited _f
		// file's length, and the last MediaStore insert must point at it.
		assertEquals("Photo has been saved and shared.", ShadowToast.getTextOfLatestToast());
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), prefs.getString("img_file", ""));
		assertEquals(new File(Storage.TMP_IMAGE_DIR, edit.getStringExtra("key_hash") + "_f").length(), saved.length());
		List<ShadowContentResolver.InsertStatement> rows = shadowOf(app.getContentResolver()).getInsertStatements();
		assertEquals(saved.getAbsolutePath(), rows.get(rows.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
		assertTrue(activity.isFinishing());
		awaitListed("camera cap");
		// The notification goes away only once the upload ends.
		Harness.idleUntil(() -> shadowOf(nm).size() == 0);
	}

	@Test
	public void cameraPhotoIsFoundWhenTheProcessDiedDuringTheCapture() throws Exception {
		ImageUploadActivity activity = shoot();
		// lost with the process; the name stored in the preferences is left
		ReflectionHelpers.setStaticField(ImageUploadActivity.class, "m_tmpImage", null);
		develop(activity);
	}

	@Test
	public void onlyMePhotoIsSavedAndNotUploaded() throws Exception {
		// Mode 0 only saves: the toast says saved, and no notification appears even after the
		// looper runs.
		ImageUploadActivity activity = upload(editorResult(edit("IMG_me.jpg"), 0, "only me cap"));
		assertTrue(activity.isFinishing());
		assertEquals("Photo has been saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_me.jpg").exists());
		Harness.idle();
		assertEquals(0, shadowOf(nm).size());
	}

	/** Taps the add-photo tab and the dialog's item. */
	private static void add(MainActivity main, int item) {
		main.findViewById(R.id.main_tab_add).performClick();
		Harness.idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void addTabOffersTheCameraAndTheGalleryWhosePhotoIsEditedAndUploaded() throws Exception {
		// a picture already in Pictures, which the saved edit must leave as it was
		File picked = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "picked.jpg"));
		// Appending 100 zero bytes gives the file a size unlike a fresh JPEG's, so the length
		// checks show that this exact file was copied and left unchanged.
		Files.write(picked.toPath(), new byte[100], StandardOpenOption.APPEND);
		long size = picked.length();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(main);
		add(main, 0);
		// the camera opens; the user goes back
		ImageUploadActivity camera = Robolectric.buildActivity(ImageUploadActivity.class, shadow.getNextStartedActivity()).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertTrue(camera.isFinishing());

		add(main, 1);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picked.getAbsolutePath());
		// The media-store row gives the pick a URI whose DATA column is the picked file's path.
		Uri item = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
		Intent edit = shadow.getNextStartedActivityForResult().intent;
		assertEquals(PhotoEditorActivity.class.getName(), edit.getComponent().getClassName());
		File copy = new File(edit.getStringExtra("key_source"));
		// The editor works on a copy with an IMG_ name under CAMERA_PHOTO_RESULT_PATH, never on
		// the original.
		assertEquals(Storage.CAMERA_PHOTO_RESULT_PATH, copy.getParentFile());
		assertTrue(copy.getName().startsWith("IMG_"));
		assertEquals(size, copy.length());

		shadow.receiveResult(edit, Activity.RESULT_OK, editorResult(edit, 2, "gallery cap"));
		ImageUploadActivity up = upload(shadow.getNextStartedActivity());
		Harness.idleUntil(up::isFinishing);
		awaitListed("gallery cap");
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), copy.getName()).exists());
		assertEquals(size, picked.length());
		// The second dot-separated part of the token is the key that Server.actions is queried
		// with.
		String uid = token.split("\\.")[1];
		Harness.idleUntil(() -> Server.actions(uid).contains("tab_addphoto") && Server.actions(uid).contains("photocamera")
				&& Server.actions(uid).contains("photogallery"));
	}

	@Test
	public void offlineUploadIsHeldUntilTheNetworkComesBack() throws Exception {
		Harness.setOnline(false);
		ImageUploadActivity activity = upload(editorResult(edit("IMG_off.jpg"), 1, "offline cap"));
		Harness.idleUntil(activity::isFinishing);
		// While offline, the upload stays queued and Server's list lacks it; once online, the
		// queue is sent.
		assertEquals(1, DataUploader.m_dataUploader.m_uloadingFilesQueue.size());
		assertFalse(list(token, "My photos").contains("offline cap"));
		Harness.setOnline(true);
		awaitListed("offline cap");
	}

	@Test
	public void refusedUploadIsHeldForARetryAndDropsItsNotification() throws Exception {
		// A token Server doesn't know makes it refuse the upload.
		prefs.edit().putString("token", "no.such.user").commit();
		DataUploader uploader = uploader();
		uploader.putDatatoQueue(jpeg(new File(Storage.TMP_IMAGE_DIR, "x_f")), DataUploader.SharingType.PUBLIC, null, "x", false, "x");
		// the retry waits: the checker sends nothing offline
		Harness.setOnline(false);
		// The refused upload goes back into the queue and its notification is removed; the queue
		// is then cleared so that it is not sent later.
		Harness.idleUntil(() -> uploader.m_uloadingFilesQueue.size() == 1 && shadowOf(nm).size() == 0);
		uploader.m_uloadingFilesQueue.clear();
	}

	@Test
	public void eachSharingModeBuildsItsUploadUrl() throws Exception {
		// Offline, every item stays queued, so the URLs can be taken back in the order they were
		// queued.
		Harness.setOnline(false);
		DataUploader uploader = uploader();
		uploader.m_uloadingFilesQueue.clear();
		File f = jpeg(new File(Storage.TMP_IMAGE_DIR, "h_f"));
		for (DataUploader.SharingType mode : DataUploader.SharingType.values())
			assertTrue(uploader.putDatatoQueue(f, mode, "11,12", "h", false, "a cap"));
		// The expected share values follow the declaration order of SharingType.values().
		String[] share = { "false", "true", "public" };
		for (int i = 0; i < 3; i++) {
			Uri url = Uri.parse(ReflectionHelpers.getField(uploader.m_uloadingFilesQueue.take(), "url"));
			assertEquals("https://photo-host.example/upload-m", url.buildUpon().clearQuery().build().toString());
			assertEquals(share[i], url.getQueryParameter("share"));
			assertEquals(token, url.getQueryParameter("token"));
			assertEquals(f.getAbsolutePath(), url.getQueryParameter("orig"));
			assertEquals("a cap", url.getQueryParameter("caption"));
			assertEquals("11,12", url.getQueryParameter("tag"));
			assertEquals("h", url.getQueryParameter("hash"));
		}
		// A file that doesn't exist is refused with false and is never queued.
		assertFalse(uploader.putDatatoQueue(new File(Storage.TMP_IMAGE_DIR, "missing"), DataUploader.SharingType.PUBLIC, null, null, false, null));
		assertTrue(uploader.m_uloadingFilesQueue.isEmpty());
	}

	@Test
	public void queueSavedWhenTheServiceIsDestroyedIsSentOnTheNextStart() throws Exception {
		Harness.setOnline(false);
		AwwService service = Harness.bindAwwService();
		DataUploader held = ((AwwService.LocalBinder) service.onBind(null)).getDataUploader();
		// the first saved photo is gone by the next start; the one after it is still sent
		File gone = jpeg(new File(Storage.TMP_IMAGE_DIR, "g_f"));
		held.putDatatoQueue(gone, DataUploader.SharingType.ALL_FRIENDS, null, "g", false, "gone cap");
		held.putDatatoQueue(jpeg(new File(Storage.TMP_IMAGE_DIR, "r_f")), DataUploader.SharingType.ALL_FRIENDS, null, "r", false, "restart cap");
		service.onDestroy();
		// onDestroy writes one line for each queued upload.
		assertEquals(2, Files.readAllLines(Storage.OFFLINE_PATH_UPLOADER.toPath()).size());
		gone.delete();
		Harness.setOnline(true);
		// Binding a new service reads the saved queue back and, now online, sends it; the deleted
		// file's entry is passed over while the second caption still arrives.
		uploader();
		awaitListed("restart cap");
	}
}

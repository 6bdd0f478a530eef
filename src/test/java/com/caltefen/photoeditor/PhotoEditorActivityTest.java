/*
 * Starts PhotoEditorActivity on a 400x300 blue JPEG and drives it through its buttons. setUp
 * writes the source and launches the activity with its extras. It then takes the
 * PhotoGLSurfaceView and, through reflection, its GLRenderer, and waits until the history has
 * replayed and the preview gallery is built. Tests press buttons with click() or clickChild(),
 * which both idle the looper afterwards, then wait until the action queue holds the expected
 * operations, and check results through op(i), its options and the renderer's vertex extents from
 * size(). recreate() refreshes the fields after the system rebuilds the activity.
 */
package com.caltefen.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.caltefen.awwpics.Harness;
import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;
import com.caltefen.sharlibs.ShareDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The editor's jobs, started as VoteFragment.edit starts it. GL draws nothing here, so the
 * pictures saved are blank, but every step, message and file goes as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

	/**
	 * Kept so tests can pause, stop, recreate or replace the activity.
	 */
	private ActivityController<PhotoEditorActivity> m_controller;
	private PhotoEditorActivity m_activity;
	/**
	 * The view and renderer belong to one activity instance, so recreate() and the gallery pause
	 * test fetch them again.
	 */
	private PhotoGLSurfaceView m_view;
	private GLRenderer m_renderer;
	/**
	 * The folder passed as "key_save_path"; Done writes "h1_f" and "h1.json" here.
	 */
	private File m_saveDir;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		// A plain activity, built only for its external folders.
		Activity app = Robolectric.buildActivity(Activity.class).get();
		File source = new File(app.getExternalFilesDir("temp"), "source");
		// 4:3, so the working picture spans 2 by 1.5 vertex units.
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(source);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		m_saveDir = app.getExternalFilesDir("photoeditor");
		// key_hash "h1" names the saved files and comes back as result_hash, just as key_time
		// comes back as result_time.
		Intent intent = new Intent(app, PhotoEditorActivity.class)
				.putExtra("key_save_path", m_saveDir.getAbsolutePath())
				.putExtra("key_source", source.getAbsolutePath())
				.putExtra("key_hash", "h1")
				.putExtra("key_uid", "7")
				.putExtra("key_time", "1700000000")
				.putExtra("key_token", "t.7.s");
		m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
		m_activity = m_controller.get();
		// The surface view is the first child of its container.
		m_view = (PhotoGLSurfaceView) ((ViewGroup) m_activity.findViewById(R.id.phedt_surface_container)).getChildAt(0);
		m_renderer = ReflectionHelpers.getField(m_view, "m_renderer");
		// the history replayed and the gallery's previews built
		Harness.idleUntil(() -> gallery() != null && gallery().getState() == PreviewGallery.STATE_IS_BUILT && !dialogShowing());
	}

	/**
	 * Null until the view creates the gallery, which is why the waits check for null first.
	 */
	private PreviewGallery gallery() {
		return ReflectionHelpers.getField(m_view, "m_prevGallery");
	}

	private static boolean dialogShowing() {
		// Any dialog counts, so a progress dialog still up reads as busy.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private void click(int id) {
		m_activity.findViewById(id).performClick();
		Harness.idle();
	}

	/**
	 * Each index steps one level down, so (0, 0, n) reaches child n of the first child of the
	 * first child.
	 */
	private void clickChild(int parentId, int... path) {
		android.view.View v = m_activity.findViewById(parentId);
		for (int i : path)
			v = ((ViewGroup) v).getChildAt(i);
		v.performClick();
		Harness.idle();
	}

	private void touch(int action, float x, float y) {
		// One pointer at (x, y), with zero times and no meta state.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		m_view.dispatchTouchEvent(e);
		e.recycle();
	}

	private int ops() {
		return m_view.editorActionQueue.getOperationsCount();
	}

	private IActionQueue.IOperation op(int i) {
		return m_view.editorActionQueue.getOperation(i);
	}

	private static Object option(IActionQueue.IOperation op, String name) {
		for (Pair<String, Object> p : ((IActionQueue.IFilterOperation) op).getFilterOptionStr())
			if (p.first.equals(name))
				return p.second;
		return null;
	}

	/** Width and height of the working picture, in vertex units. */
	private float[] size() {
		// Width is right minus left and height is top minus bottom; for 400x300 that gives {2,
		// 1.5}.
		return new float[] {m_renderer.getRight() - m_renderer.getLeft(), m_renderer.getTop() - m_renderer.getBottom()};
	}

	private void rotateClockwise() {
		click(R.id.phedt_show_rotationtb_btn);
		click(R.id.phedt_rotate_img_right_btn);
		click(R.id.phedt_apply_btn);
		final int count = ops();
		// After the turn the picture is taller than it is wide, so its top reaches 1 and size()
		// reads {1.5, 2}.
		Harness.idleUntil(() -> ops() == count && m_renderer.getTop() == 1f);
	}

	@Test
	public void opensPicture() {
		assertEquals(400, m_renderer.texW);
		assertEquals(300, m_renderer.texH);
		// The longer side spans 2 units, from -1 to 1, and the shorter side keeps the 4:3 ratio.
		assertArrayEquals(new float[] {2, 1.5f}, size(), 0);
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.phedt_done_btn).getVisibility());
	}

	@Test
	public void rotatesAndFlips() {
		click(R.id.phedt_show_rotationtb_btn);
		click(R.id.phedt_rotate_img_right_btn);
		click(R.id.phedt_horiz_flip_img_btn);
		click(R.id.phedt_apply_btn);
		// 400x300 turned clockwise: 1.5 wide, 2 high
		Harness.idleUntil(() -> m_renderer.getTop() == 1f);
		assertArrayEquals(new float[] {1.5f, 2}, size(), 1e-5f);
		assertEquals(2, ops());
		// One clockwise turn is recorded as -270 degrees, and the flip follows as a second
		// operation, of type 2.
		assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0);
		assertEquals(2, op(1).getType());
	}

	@Test
	public void cropsInEachFramingMode() {
		int[] modes = {R.id.phedt_free_framing_btn, R.id.phedt_square_framing_btn, R.id.phedt_3x4_framing_btn,
				R.id.phedt_9x16_framing_btn, R.id.phedt_4x3_framing_btn, R.id.phedt_16x9_framing_btn};
		// The expected width over height after each mode; the free mode stays at 4:3 because the
		// drag cuts the same fraction from both sides.
		float[] ratios = {4f / 3, 1, 3f / 4, 9f / 16, 4f / 3, 16f / 9};
		for (int i = 0; i < modes.length; i++) {
			click(R.id.phedt_show_cropframe_btn);
			click(modes[i]);
			if (i == 0) {
				// the free borders' top-left corner dragged a quarter in
				float x = m_renderer.viewPortX0, y = m_renderer.viewPortY0;
				touch(MotionEvent.ACTION_DOWN, x, y);
				touch(MotionEvent.ACTION_MOVE, x + m_renderer.viewPortWidth / 4f, y + m_renderer.viewPortHeight / 4f);
				touch(MotionEvent.ACTION_UP, x + m_renderer.viewPortWidth / 4f, y + m_renderer.viewPortHeight / 4f);
				// With the picture filling the viewport, a quarter of the width moves the left
				// border from -1 to -0.5 and a quarter of the height moves the top from 0.75 to
				// 0.375, leaving 1.5 by 1.125, still 4:3.
				assertEquals(-0.5f, m_view.getCropRect().leftBorder, 0.02f);
				assertEquals(0.375f, m_view.getCropRect().topBorder, 0.02f);
			}
			click(R.id.phedt_apply_btn);
			// Each mode adds one crop of type 3, made on the result of the one before.
			final int count = i + 1;
			// showCropFrame false means the crop has been applied and its frame closed.
			Harness.idleUntil(() -> ops() == count && !m_renderer.showCropFrame);
			assertEquals(3, op(i).getType());
			assertEquals("mode " + i, ratios[i], size()[0] / size()[1], 0.02f);
		}
	}

	@Test
	public void appliesFilter() {
		click(R.id.phedt_show_filterstb_btn);
		// after the cancel button come the filters: sepia first
		clickChild(R.id.phedt_toolbar_buttons_lo, 1);
		Harness.idleUntil(() -> !m_view.isFilterProcessing());
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		assertEquals(4, op(0).getType());
		assertEquals("sepia", ((IActionQueue.IFilterOperation) op(0)).getFilterName());
	}

	@Test
	public void appliesEachEnhanceThroughItsPopup() {
		// the enhance's tool id, the popup button that raises it and the option it raises
		Object[][] enhances = {{11001, R.id.phedt_morecontrast_btn, "value_contrast"},
				{11002, R.id.phedt_moreharpness_btn, "value"}, {11003, R.id.phedt_more_saturation_btn, "value_saturation"}};
		for (int i = 0; i < enhances.length; i++) {
			click(R.id.phedt_show_enchance_btn);
			int num = 0;
			// The toolbar's buttons follow the collection's order, so the index of the tool id in
			// the collection is the position of its button.
			while (m_activity.enhancesCollection.getFilterByNum(num).getToolID() != (Integer) enhances[i][0])
				num++;
			clickChild(R.id.phedt_toolbar_buttons_lo, 0, 0, num);
			// The enhance button opens a popup holding its raise and lower buttons.
			PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(popup.isShowing());
			popup.getContentView().findViewById((Integer) enhances[i][1]).performClick();
			Harness.idleUntil(() -> !m_view.isFilterProcessing());
			click(R.id.phedt_apply_btn);
			final int count = i + 1;
			Harness.idleUntil(() -> ops() == count);
			assertEquals(6, op(i).getType());
			// One raise must leave the raised option above zero.
			assertTrue(((Integer) option(op(i), (String) enhances[i][2])) > 0);
		}
	}

	@Test
	public void addsNoteWithTextColourAndFont() {
		click(R.id.phedt_show_notestb_btn);
		((EditText) m_activity.findViewById(R.id.phedt_note_text)).setText("Hello");
		click(R.id.phedt_color_btn);
		DialogFragment colours = (DialogFragment) m_activity.getSupportFragmentManager().findFragmentByTag("colorDlg");
		GridView grid = (GridView) colours.getDialog().findViewById(R.id.phedt_colors_grid);
		// a tap on the third cell of the first row, orange
		Harness.idleUntil(() -> grid.getChildCount() > 2);
		View cell = grid.getChildAt(2);
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A real down and up, 50 ms apart, lets the grid's own touch handling pick the cell, as a
		// finger would.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The grid handles the tap through posted messages, so the main looper's clock is moved on
		// before the next step.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		click(R.id.phedt_font_btn);
		// The first font in the list is "junction", as asserted below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Harness.idle();
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		assertEquals("label", ((IActionQueue.IFilterOperation) op(0)).getFilterName());
		assertEquals("Hello", option(op(0), "text"));
		// as RRGGBBAA
		assertEquals("FF6400FF", option(op(0), "color"));
		assertEquals("junction", option(op(0), "font"));
	}

	@Test
	public void movesAndAppliesSticker() {
		click(R.id.phedt_show_stickerstb_btn);
		clickChild(R.id.phedt_toolbar_buttons_lo, 0, 0, 0);
		// the sticker takes its size on the GL thread, at its first render
		Harness.idleUntil(() -> !m_view.isFilterProcessing());
		// Dragging 60 px to the right moves the sticker's centre past the middle.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 160, 100);
		touch(MotionEvent.ACTION_UP, 160, 100);
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		assertEquals(7, op(0).getType());
		assertTrue((Float) option(op(0), "x") > 0.5f);
	}

	@Test
	public void showsServedFrameAndApplies() {
		click(R.id.phedt_show_framestb_btn);
		// the first button: frame 17, a square, from frames.example
		clickChild(R.id.phedt_frames_buttons_lo, 0);
		Harness.idleUntil(() -> ReflectionHelpers.getField(m_renderer, "m_frame") != null && !dialogShowing());
		// Served frames are stored under the external "frames" folder.
		assertTrue(new File(m_activity.getExternalFilesDir(null), "frames/frame17_mask_pic.jpg").exists());
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		assertEquals(5, op(0).getType());
		assertEquals(17, ((IActionQueue.IFrameOperation) op(0)).getFrameID());
		// The square frame turns the 2 by 1.5 picture into 1.5 by 1.5.
		assertArrayEquals(new float[] {1.5f, 1.5f}, size(), 1e-5f);
		// After apply the view has no frame selected, shown as -1.
		assertEquals(-1, m_view.frameID);
	}

	@Test
	public void frameThatCannotLoadGivesErrorDialog() {
		ConnectivityManager cm = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the frame download fails.
		shadowOf(cm).setActiveNetworkInfo(null);
		click(R.id.phedt_show_framestb_btn);
		clickChild(R.id.phedt_frames_buttons_lo, 0);
		// the frame's loading ProgressDialog shows first; the error dialog follows it
		Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Frame downloading error", shadowOf(error).getTitle());
		assertEquals("Try again?", shadowOf(error).getMessage());
		assertTrue(m_renderer.frameLoadingError);
		// The negative button declines a retry; it must clear the renderer's error flag and leave
		// no frame.
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idle();
		assertFalse(m_renderer.frameLoadingError);
		assertEquals(null, m_view.getCurrentFrame());
	}

	@Test
	public void undoAndRedoReplayTheHistory() {
		rotateClockwise();
		click(R.id.phedt_show_cropframe_btn);
		click(R.id.phedt_square_framing_btn);
		click(R.id.phedt_apply_btn);
		// The square crop of the 1.5 by 2 picture leaves 1.5 by 1.5.
		Harness.idleUntil(() -> ops() == 2 && size()[1] == 1.5f);

		// undo replays the rotation alone, from the source
		click(R.id.phedit_undo_btn);
		// getCurrentPos is the index of the last operation in effect, or -1 for none; each step
		// replays from the source behind a dialog, hence the wait for the dialog to close.
		Harness.idleUntil(() -> m_view.editorActionQueue.getCurrentPos() == 0 && !dialogShowing());
		assertArrayEquals(new float[] {1.5f, 2}, size(), 1e-5f);
		click(R.id.phedit_undo_btn);
		Harness.idleUntil(() -> m_view.editorActionQueue.getCurrentPos() == -1 && !dialogShowing());
		assertArrayEquals(new float[] {2, 1.5f}, size(), 1e-5f);

		click(R.id.phedit_redo_btn);
		Harness.idleUntil(() -> m_view.editorActionQueue.getCurrentPos() == 0 && !dialogShowing());
		assertArrayEquals(new float[] {1.5f, 2}, size(), 1e-5f);
		click(R.id.phedit_redo_btn);
		Harness.idleUntil(() -> m_view.editorActionQueue.getCurrentPos() == 1 && !dialogShowing());
		assertArrayEquals(new float[] {1.5f, 1.5f}, size(), 1e-5f);
		// Undo and redo only move the position; both operations stay in the queue.
		assertEquals(2, ops());
	}

	@Test
	public void appliesPresetFromGallery() {
		// 19 previews; slot 0 is the empty rule, every other one starts with brightness and contrast
		ViewGroup previews = ReflectionHelpers.getField(gallery(), "m_contentLayout");
		assertEquals(19, previews.getChildCount());
		// a rule that doesn't parse leaves the next one free to apply
		m_view.applyRule("[{");
		previews.getChildAt(1).performClick();
		// isHistory false means the rule's replay has ended.
		Harness.idleUntil(() -> !m_renderer.isHistory && !dialogShowing() && ops() > 0);
		assertEquals("brightness_contrast", ((IActionQueue.IFilterOperation) op(0)).getFilterName());
	}

	@Test
	public void doneSavesSharesAndReturnsResult() throws Exception {
		rotateClockwise();
		click(R.id.phedt_done_btn);
		Harness.idle();
		// The full picture is saved as the hash plus "_f"; after one clockwise turn the 400x300
		// source becomes 300 by 400.
		Bitmap saved = BitmapFactory.decodeFile(new File(m_saveDir, "h1_f").getPath());
		assertEquals(300, saved.getWidth());
		assertEquals(400, saved.getHeight());
		// The history beside it lists each operation by name.
		JSONObject history = new JSONObject(new String(Files.readAllBytes(new File(m_saveDir, "h1.json").toPath())));
		assertEquals("rotation", history.getJSONArray("operations").getJSONObject(0).getString("name"));

		// the sharing panel: caption, mode and the public share
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.phedt_title_lo_ext_main).getVisibility());
		click(R.id.phedit_share);
		ShareDialog share = (ShareDialog) m_activity.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView modes = (ListView) share.getDialog().findViewById(com.caltefen.sharlibs.R.id.share_dialog_list_view);
		// Item 2 of the share dialog comes back in the result as "shar_mode" 2.
		modes.performItemClick(modes.getChildAt(2), 2, 2);
		Harness.idle();
		click(R.id.phedit_public);
		// The public option asks first through an alert dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		((EditText) m_activity.findViewById(R.id.phedit_photo_caption)).setText("My cat");

		// A second Done, with the sharing panel up, finishes the activity with the result.
		click(R.id.phedt_done_btn);
		assertTrue(m_activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(m_activity).getResultCode());
		Intent result = shadowOf(m_activity).getResultIntent();
		assertEquals(2, result.getIntExtra("shar_mode", -1));
		assertEquals(m_saveDir + "/h1_f", result.getStringExtra("result_path_image_full"));
		assertEquals("h1", result.getStringExtra("result_hash"));
		assertEquals("1700000000", result.getStringExtra("result_time"));
		assertEquals("My cat", result.getStringExtra("result_caption"));
	}

	@Test
	public void backLeavesAToolbarAsApplyDoesThenTwiceLeavesWithoutSaving() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		click(R.id.phedt_show_framestb_btn);
		// Back on a tool's toolbar closes it as Apply would, so the frames row is gone.
		m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Harness.idle();
		assertEquals(null, m_activity.findViewById(R.id.phedt_frames_buttons_lo));
		// a frame applied later: Frames opens again
		click(R.id.phedt_show_framestb_btn);
		clickChild(R.id.phedt_frames_buttons_lo, 0);
		Harness.idleUntil(() -> ReflectionHelpers.getField(m_renderer, "m_frame") != null && !dialogShowing());
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		click(R.id.phedt_show_framestb_btn);
		assertTrue(m_activity.findViewById(R.id.phedt_frames_buttons_lo) != null);
		m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		Harness.idle();
		// on the main toolbar, two Backs leave
		m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first Back on the main toolbar alone does not leave.
		assertFalse(m_activity.isFinishing());
		m_activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(m_activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(m_activity).getResultCode());
		// Leaving by Back saves nothing.
		assertFalse(new File(m_saveDir, "h1_f").exists());
	}

	@Test
	public void galleryPausedWhileBuildingGivesEachRuleOnePreview() {
		// The first activity is taken down, so only the new one runs the gallery.
		m_controller.pause().stop().destroy();
		m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, m_activity.getIntent()).setup();
		m_view = (PhotoGLSurfaceView) ((ViewGroup) m_controller.get().findViewById(R.id.phedt_surface_container)).getChildAt(0);
		// m_currRule at 2 or more means the gallery is midway through its rules when the pause
		// comes.
		Harness.idleUntil(() -> gallery() != null && (Integer) ReflectionHelpers.getField(gallery(), "m_currRule") >= 2);
		m_controller.pause();
		// as a phone's pause waits for the GL thread, the preview it was building comes in paused
		java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
		// Events on the GL queue run in order, so once this one has run, everything queued before
		// the pause has run too.
		m_view.queueEvent(() -> drained.set(true));
		Harness.idleUntil(drained::get);
		m_controller.resume();
		// each rule's preview once, and no dialog left up
		Harness.idleUntil(() -> gallery().getState() == PreviewGallery.STATE_IS_BUILT && !dialogShowing());
		ViewGroup previews = ReflectionHelpers.getField(gallery(), "m_contentLayout");
		assertEquals(19, previews.getChildCount());
		// Tag i at position i shows that every rule was built once, in order, with no second copy
		// from the pause.
		for (int i = 0; i < 19; i++)
			assertEquals(i, previews.getChildAt(i).getTag());
	}

	@Test
	public void framedHistoryAsOperationsListReplaysItsFrame() throws Exception {
		click(R.id.phedt_show_framestb_btn);
		clickChild(R.id.phedt_frames_buttons_lo, 0);
		Harness.idleUntil(() -> ReflectionHelpers.getField(m_renderer, "m_frame") != null && !dialogShowing());
		click(R.id.phedt_apply_btn);
		Harness.idleUntil(() -> ops() == 1);
		// Writes the queue as the history JSON the editor saves, in which the frame operation is
		// named "frame2".
		JSONObject list = JSONFileBuilder.createJSONSObject("7", "h1", m_view.editorActionQueue, "t.7.s", "1700000000", -1, true);
		assertEquals("frame2", list.getJSONArray("operations").getJSONObject(0).getString("name"));
		// read back as the history that the next resume replays from the source
		assertTrue(EditorActionQueueFiller.fillActionQueue(m_view.editorActionQueue, list, m_activity.filtersCollection, 400f / 300));
		// Resume replays the filled queue from the source.
		m_controller.pause().resume();
		Harness.idleUntil(() -> !m_renderer.isHistory && !dialogShowing());
		assertEquals(1, ops());
		assertEquals(17, ((IActionQueue.IFrameOperation) op(0)).getFrameID());
		// the picture stays centred in its frame
		assertEquals(0, ((IActionQueue.IFrameOperation) op(0)).getPictureOffset().y, 1e-3f);
		// The framed picture stays square, 1.5 by 1.5.
		assertArrayEquals(new float[] {1.5f, 1.5f}, size(), 1e-5f);
	}

	@Test
	public void stopAfterSaveHidesSharingPanelWithItsState() {
		click(R.id.phedt_done_btn);
		Harness.idle();
		// After the first Done the sharing panel replaces the editing buttons, so undo is hidden.
		assertEquals(View.INVISIBLE, m_activity.findViewById(R.id.phedit_undo_btn).getVisibility());
		m_controller.pause().stop().start().resume();
		Harness.idleUntil(() -> !m_renderer.isHistory && !dialogShowing());
		// After the restart the editor is back in editing mode: the panel is gone, undo is shown
		// and Done reads "DONE".
		assertEquals(View.GONE, m_activity.findViewById(R.id.phedt_title_lo_ext_main).getVisibility());
		assertEquals(View.VISIBLE, m_activity.findViewById(R.id.phedit_undo_btn).getVisibility());
		assertEquals("DONE", ((android.widget.Button) m_activity.findViewById(R.id.phedt_done_btn)).getText().toString());
	}

	/** The editor recreated by the system (a configuration change), its toolbars and dialogs restored. */
	private void recreate() {
		// recreate() saves the instance state, destroys the activity and builds a new one from
		// that state.
		m_controller.recreate();
		// The old view and renderer belong to the destroyed activity, so all three are fetched
		// again.
		m_activity = m_controller.get();
		m_view = (PhotoGLSurfaceView) ((ViewGroup) m_activity.findViewById(R.id.phedt_surface_container)).getChildAt(0);
		m_renderer = ReflectionHelpers.getField(m_view, "m_renderer");
		Harness.idleUntil(() -> !m_renderer.isHistory && !dialogShowing());
	}

	@Test
	public void recreatedFramesToolbarKeepsTheFrameChosen() {
		click(R.id.phedt_show_framestb_btn);
		// the third button: frame 4
		clickChild(R.id.phedt_frames_buttons_lo, 2);
		Harness.idleUntil(() -> ReflectionHelpers.getField(m_renderer, "m_frame") != null && !dialogShowing());
		recreate();
		// The restored toolbar marks the chosen third button as selected again.
		assertTrue(((ViewGroup) m_activity.findViewById(R.id.phedt_frames_buttons_lo)).getChildAt(2).isSelected());
	}

	@Test
	public void recreatedColourDialogDoesNotOutliveItsNote() {
		click(R.id.phedt_show_notestb_btn);
		click(R.id.phedt_color_btn);
		recreate();
		// the note's colour dialog, whose note is gone, is closed: the colour button opens it anew
		assertEquals(null, m_activity.getSupportFragmentManager().findFragmentByTag("colorDlg"));
		click(R.id.phedt_color_btn);
		// The colour button must open a fresh dialog that shows.
		assertTrue(((DialogFragment) m_activity.getSupportFragmentManager().findFragmentByTag("colorDlg")).getDialog().isShowing());
	}
}

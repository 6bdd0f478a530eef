package com.caltefen.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.caltefen.awwpics.Harness;
import com.caltefen.photoeditor.renderer.GLRenderer;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The editor's jobs, started as VoteFragment.edit starts it. GL draws nothing here, so the
 * pictures saved are blank, but every step, message and file goes as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorActivityTest {

	private ActivityController<PhotoEditorActivity> m_controller;
	private PhotoEditorActivity m_activity;
	private PhotoGLSurfaceView m_view;
	private GLRenderer m_renderer;
	private File m_saveDir;

	@Before
	public void setUp() throws Exception {
		Harness.setUp();
		Activity app = Robolectric.buildActivity(Activity.class).get();
		File source = new File(app.getExternalFilesDir("temp"), "source");
		Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(source);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		m_saveDir = app.getExternalFilesDir("photoeditor");
		Intent intent = new Intent(app, PhotoEditorActivity.class)
				.putExtra("key_save_path", m_saveDir.getAbsolutePath())
				.putExtra("key_source", source.getAbsolutePath())
				.putExtra("key_hash", "h1")
				.putExtra("key_uid", "7")
				.putExtra("key_time", "1700000000")
				.putExtra("key_token", "t.7.s");
		m_controller = Robolectric.buildActivity(PhotoEditorActivity.class, intent).setup();
		m_activity = m_controller.get();
		m_view = (PhotoGLSurfaceView) ((ViewGroup) m_activity.findViewById(R.id.phedt_surface_container)).getChildAt(0);
		m_renderer = ReflectionHelpers.getField(m_view, "m_renderer");
		Harness.idleUntil(() -> previews() == 19 && !dialogShowing());
	}

	private int previews() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null)
			return 0;
		return ((ViewGroup) popup.getContentView().findViewById(R.id.phedt_content_view_lo)).getChildCount();
	}

	private static boolean dialogShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing();
	}

	private void click(int id) {
		m_activity.findViewById(id).performClick();
		Harness.idle();
	}

	private IActionQueue.IOperation op(int i) {
		return m_view.editorActionQueue.getOperation(i);
	}

	@Test
	public void rotatesAndFlips() {
		click(R.id.phedt_show_rotationtb_btn);
		click(R.id.phedt_rotate_img_right_btn);
		click(R.id.phedt_horiz_flip_img_btn);
		click(R.id.phedt_apply_btn);
		// 400x300 turned clockwise: 1.5 wide, 2 high in vertex units
		Harness.idleUntil(() -> m_renderer.getTop() == 1f);
		assertEquals(-0.75f, m_renderer.getLeft(), 1e-5);
		assertEquals(2, m_view.editorActionQueue.getOperationsCount());
		assertEquals(-270f, ((IActionQueue.IRotationOperation) op(0)).getAngle(), 0);
		assertEquals(2, op(1).getType());
	}

	@Test
	public void opensPicture() {
		assertEquals(400, m_renderer.texW);
		assertEquals(300, m_renderer.texH);
		assertTrue(!m_renderer.isHistory);
	}
}

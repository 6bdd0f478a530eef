/*
 * Drives GLRenderer through the same calls the GL thread makes and checks crop framing, frame
 * placement and merging, and the size of the saved picture. A Handler records each message code
 * the renderer posts. setUp builds the state every test starts from: a 400x300 picture, a 480x800
 * surface, default values and one drawn frame, after which the recorded messages are cleared. The
 * helpers read the picture rectangle and the crop borders in vertex units, so each expectation is
 * a plain number.
 */
package com.caltefen.photoeditor.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltefen.awwpics.Harness;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The renderer's rules, driven as the GL thread drives it, on a 400x300 picture in a 480x800
 * view: 2 x 1.5 vertex units, 240 pixels a unit.
 */
@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

	private final GLRenderer m_renderer = new GLRenderer();
	private final List<Integer> m_messages = new ArrayList<Integer>();

	@Before
	public void setUp() {
		// Records each message's what code instead of acting on it, so tests can assert the exact
		// sequence the renderer posts.
		m_renderer.msgSender = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				m_messages.add(msg.what);
			}
		};
		m_renderer.setBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		// Null GL arguments are passed. The order created, changed, defaults, draw is the one the
		// GL thread follows, and 480 view pixels over 2 picture units gives the 240 pixels a unit
		// used below.
		m_renderer.onSurfaceCreated(null, null);
		m_renderer.onSurfaceChanged(null, 480, 800);
		m_renderer.setDefaultValues();
		m_renderer.onDrawFrame(null);
		// Idling runs the main looper so messages from the first draw are delivered before the
		// clear, leaving m_messages empty at each test's start.
		Harness.idle();
		m_messages.clear();
	}

	/**
	 * Order is left, top, right, bottom; top is larger than bottom because y grows upward.
	 */
	private float[] rect() {
		return new float[] {m_renderer.getLeft(), m_renderer.getTop(), m_renderer.getRight(), m_renderer.getBottom()};
	}

	private float[] borders() {
		GLRenderer.CropTool t = m_renderer.cropTool;
		return new float[] {t.m_leftBorder, t.m_topBorder, t.m_rightBorder, t.m_bottomBorder};
	}

	@Test
	public void cropBordersFollowTheFramingMode() {
		// Each ratio is fitted inside 2 x 1.5: square gives a 1.5 side, 3x4 a width of 1.5*3/4 =
		// 1.125, 9x16 a width of 0.84375 and 16x9 a height of 2*9/16 = 1.125, each halved into
		// symmetric borders.
		float[][] expected = {
				{-1, 0.75f, 1, -0.75f},                   // free: the whole picture
				{-0.75f, 0.75f, 0.75f, -0.75f},           // square
				{-0.5625f, 0.75f, 0.5625f, -0.75f},       // 3x4
				{-0.421875f, 0.75f, 0.421875f, -0.75f},   // 9x16
				{-1, 0.75f, 1, -0.75f},                   // 4x3, the picture's own shape
				{-1, 0.5625f, 1, -0.5625f}};              // 16x9
		for (int mode = 0; mode < 6; mode++) {
			m_renderer.cropTool.setFramingMode(mode);
			// showCropFrame is called after each mode change so the borders are recomputed for
			// that mode.
			m_renderer.showCropFrame();
			assertArrayEquals("mode " + mode, expected[mode], borders(), 1e-5f);
		}

		// in square mode, the top-left corner (60, 580 from the bottom) dragged in stays square
		m_renderer.cropTool.setFramingMode(1);
		m_renderer.showCropFrame();
		// Touch points are view pixels with y from the bottom: (60-240)/240 = -0.75 and
		// (580-400)/240 = 0.75, the square frame's top-left corner.
		m_renderer.cropTool.beginDrag(60, 580);
		// The target (108, 556) is 0.2 units right and 0.1 units down, yet the corner moves 0.1 on
		// both axes, leaving a 1.4 unit square.
		m_renderer.cropTool.setBorders(108, 556);
		m_renderer.cropTool.stopDrag();
		assertArrayEquals(new float[] {-0.65f, 0.65f, 0.75f, -0.75f}, borders(), 1e-5f);

		// the crop keeps the unit: 280x280 texels, 1.4 units a side, centred again
		m_renderer.crop();
		assertArrayEquals(new float[] {-0.7f, 0.7f, 0.7f, -0.7f}, rect(), 1e-5f);
	}

	@Test
	public void pictureSitsInTheFrameAndTheMergeTakesTheFrame() {
		final Bitmap art = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		m_renderer.addFrame(new IGLPicturesFrame() {
			public Bitmap getBitmap() {
				return art;
			}

			public Bitmap getMask() {
				return art;
			}

			public boolean isScalable() {
				return false;
			}
		});
		// a square frame on the shorter side fills the view's width: 320 pixels a unit
		m_renderer.onDrawFrame(null);
		assertArrayEquals(new int[] {0, 160, 480, 480}, new int[] {m_renderer.viewPortX0, m_renderer.viewPortY0,
				m_renderer.viewPortWidth, m_renderer.viewPortHeight});
		// the picture is moved by view pixels, turned and scaled inside the frame
		m_renderer.moveFrame(32, 16);
		m_renderer.rotate(90);
		m_renderer.incFrameScale();
		assertEquals(0.1f, m_renderer.pictureInFrameOffsetX, 1e-6f);
		assertEquals(0.05f, m_renderer.pictureInFrameOffsetY, 1e-6f);
		assertEquals(90f, m_renderer.pictureInFrameAngle, 0);
		assertEquals(1.1f, m_renderer.pictureInFrameScale, 1e-6f);
		assertEquals(0f, m_renderer.totalAngle, 0);
		// the frame's top-left corner, back in the turned, scaled picture: 1/1.1 left of its top
		float[] uv = GLRenderer.pictureInFrameUv(new float[] {-0.75f, 0.75f}, 2, 1.5f, 90, 1.1f, 0.1f, 0.05f);
		assertEquals((0.7f / 1.1f + 1) / 2, uv[0], 1e-5f);
		assertEquals((0.75f - 0.85f / 1.1f) / 1.5f, uv[1], 1e-5f);

		// merged, the frame is the picture
		m_renderer.applyFrame = true;
		m_renderer.applyFrame();
		assertArrayEquals(new float[] {-0.75f, 0.75f, 0.75f, -0.75f}, rect(), 1e-5f);
		// Message codes are seen only after the looper runs, and 4 then 9 must arrive in that
		// order.
		Harness.idle();
		assertEquals(Arrays.asList(4, 9), m_messages);
	}

	@Test
	public void savedPictureKeepsWithinTheSizeLimit() {
		// The flag asks the next draw to render into resultImage, and that draw clears it.
		m_renderer.savePicture = true;
		m_renderer.maxResPicSideSize = 300;
		m_renderer.onDrawFrame(null);
		assertFalse(m_renderer.savePicture);
		// With a limit of 300, the 400 wide side is cut to 300 and the height follows by the same
		// 0.75 to 225.
		assertEquals(300, m_renderer.resultImage.getWidth());
		assertEquals(225, m_renderer.resultImage.getHeight());
		assertEquals(Bitmap.Config.ARGB_8888, m_renderer.resultImage.getConfig());

		// a smaller picture is not enlarged
		m_renderer.savePicture = true;
		// 960 is above both sides, so the result stays 400x300.
		m_renderer.maxResPicSideSize = 960;
		m_renderer.onDrawFrame(null);
		assertEquals(400, m_renderer.resultImage.getWidth());
		assertEquals(300, m_renderer.resultImage.getHeight());
	}
}

/*
 * Exercises the editor's tool collections without the activity. Collections come from
 * getInstance(ctx, updater, true) or are constructed, and apply() initialises a tool once and
 * calls applyFilter with fixed parameters for a 400x300 picture. Replay is checked by reading
 * getFilterOptions after one apply, handing those options to the tool fetched again by name,
 * applying again and comparing with assertOptions. Gesture tools get synthetic touch events from
 * touch(), and Text2Bitmap is reached by reflection.
 */
package com.caltefen.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.caltefen.photoeditor.downloadableframes.DownloadablePicturesFramesCollection;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.PictureFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.customizable.PictureEnhancesCollections;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.forpreview.PicPreviewFramesCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;
import com.caltefen.photoeditor.stickers.StickerCollection;

import java.nio.FloatBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The editor's tools as PhotoGLSurfaceView builds, applies and replays them (GL calls do nothing here).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorToolsTest {

	/**
	 * Collections and toolbars are built on the application context.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * An updater that ignores its calls; the tests read options, not rendered pixels.
	 */
	private final IPictureUpdater updater = () -> { };

	// What the renderer hands a tool: a 400x300 picture over texture coordinates 0..1
	private static void apply(Object tool) {
		IGLBasePictureFilter f = (IGLBasePictureFilter) tool;
		// Initialising only when needed lets apply() be called again and again on one tool.
		if (!f.isInitialized(1))
			f.initialize();
		float[] identity = new float[16];
		// An identity transform passes the texture coordinates through unchanged.
		Matrix.setIdentityM(identity, 0);
		((IGLPictureFilter) f).applyFilter(new IGLBasePictureFilter.FilterParams(0, 0, 400, 300, 400, 300,
				1f, 1f, new int[] { 1, 2 }, 0, 1, identity, FloatBuffer.allocate(12), FloatBuffer.allocate(8), true));
	}

	private static Object option(Pair<String, Object>[] options, String key) {
		// Returns the value of the first pair with this key, or null when the key is absent.
		for (Pair<String, Object> p : options)
			if (p.first.equals(key))
				return p.second;
		return null;
	}

	/**
	 * The lengths must match and every expected key must be present with an equal value; floats
	 * get a 1e-4 tolerance because placements are computed.
	 */
	private static void assertOptions(Pair<String, Object>[] expected, Pair<String, Object>[] actual) {
		assertEquals(expected.length, actual.length);
		for (Pair<String, Object> p : expected) {
			if (p.second instanceof Float)
				assertEquals(p.first, (Float) p.second, (Float) option(actual, p.first), 1e-4f);
			else
				assertEquals(p.first, p.second, option(actual, p.first));
		}
	}

	@Test
	public void collectionsFindEveryToolByNameAndId() {
		IPicturesFiltersCollection filters = PictureFiltersCollection.getInstance(ctx, true);
		// 24 registrations, sunset twice: every other filter keeps an id of its own
		assertEquals(23, filters.getToolCount());
		for (int i = 0; i < filters.getToolCount(); i++) {
			// Each filter must be found again by its own name and id, so a name or id shared with
			// another filter fails here.
			IPicturesFilter f = filters.getFilterByNum(i);
			assertSame(f, filters.getFilterByName(f.getFilterName()));
			assertSame(f, filters.getFilterByID(f.getToolID()));
			assertNotNull(f.getFilterName(), f.getButtonImage());
		}
		// preset rule 17
		assertNotNull(filters.getFilterByName("toon"));

		IPictureEnhancesCollections enhances = PictureEnhancesCollections.getInstance(ctx, updater, true);
		IPictureEnhancesCollections stickers = StickerCollection.getInstance(ctx, updater, true);
		assertEquals(6, enhances.getToolCount());
		assertEquals(37, stickers.getToolCount());
		for (IPictureEnhancesCollections c : new IPictureEnhancesCollections[] { enhances, stickers }) {
			for (int i = 0; i < c.getToolCount(); i++) {
				IPictureEnhance e = c.getFilterByNum(i);
				assertSame(e, c.getFilterByName(e.getFilterName()));
				assertSame(e, c.getFilterByID(e.getToolID()));
				// For label alone, a button image is not required.
				if (!e.getFilterName().equals("label"))
					assertNotNull(e.getFilterName(), e.getButtonImage());
			}
		}

		IPicturesFramesCollection frames = new DownloadablePicturesFramesCollection(ctx);
		IPicturesFramesCollection previews = new PicPreviewFramesCollection(ctx);
		// Downloadable and preview frames must each be found again by id and carry a button image.
		for (IPicturesFramesCollection c : new IPicturesFramesCollection[] { frames, previews }) {
			for (int i = 0; i < c.getToolCount(); i++) {
				IPicturesFrame f = c.getFrameByNum(i);
				assertSame(f, c.getFrameByID(f.getToolID()));
				assertNotNull(f.getButtonImage());
			}
		}
		// preview frames are decoded from the resources
		for (int i = 0; i < previews.getToolCount(); i++) {
			// Each preview frame's picture and mask are 200 px wide.
			IGLPicturesFrame f = (IGLPicturesFrame) previews.getFrameByNum(i);
			assertEquals(200, f.getBitmap().getWidth());
			assertEquals(200, f.getMask().getWidth());
		}
	}

	@Test
	public void optionsRoundTripThroughReplay() {
		IPictureEnhancesCollections enhances = PictureEnhancesCollections.getInstance(ctx, updater, true);
		IPictureEnhancesCollections stickers = StickerCollection.getInstance(ctx, updater, true);
		for (IPictureEnhancesCollections c : new IPictureEnhancesCollections[] { enhances, stickers }) {
			for (int i = 0; i < c.getToolCount(); i++) {
				IPictureEnhance e = c.getFilterByNum(i);
				if (e.getFilterName().equals("label"))
					continue;
				// chosen in a toolbar, applied, recorded...
				e.setFilterOptions(null);
				apply(e);
				// The options as recorded after one apply.
				Pair<String, Object>[] saved = e.getFilterOptions();
				// ...and replayed by undo/redo
				IPictureEnhance replayed = c.getFilterByName(e.getFilterName());
				replayed.setFilterOptions(saved);
				apply(replayed);
				assertOptions(saved, replayed.getFilterOptions());
			}
		}

		// A note: text typed and font picked in its toolbar, recorded with a nearly clear colour...
		IPictureEnhance label = enhances.getFilterByName("label");
		View toolbar = label.getToolbar();
		((EditText) toolbar.findViewById(R.id.phedt_note_text)).setText("Hello there");
		toolbar.findViewById(R.id.phedt_font_btn).performClick();
		// Item 0 of the font dialog, the first font listed.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		apply(label);
		Pair<String, Object>[] saved = label.getFilterOptions();
		for (int i = 0; i < saved.length; i++)
			if (saved[i].first.equals("color"))
				saved[i] = new Pair<String, Object>("color", "11223305");
		// ...and replayed by an editor opened anew, in that font and colour
		IPictureEnhance replayed = PictureEnhancesCollections.getInstance(ctx, updater, true).getFilterByName("label");
		replayed.setFilterOptions(saved);
		apply(replayed);
		assertOptions(saved, replayed.getFilterOptions());
	}

	private static void touch(ITouchManagedEnhance tool, int action, float... xy) {
		// xy holds one x,y pair per pointer, and the pointers get ids 0 to n-1 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The action passes through unchanged, so callers encode the pointer index into it
		// themselves.
		tool.setMouseParams(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0), 300);
	}

	@Test
	public void stickerPlacedByGesturesKeepsPlacement() {
		IPictureEnhancesCollections stickers = StickerCollection.getInstance(ctx, updater, true);
		ITouchManagedEnhance hat = (ITouchManagedEnhance) stickers.getFilterByName("hat1");
		hat.setFilterOptions(null);
		// Applied once first, so the sticker has its starting placement before the drag.
		apply(hat);

		// one finger drags it 40 px right and 30 px down
		touch(hat, MotionEvent.ACTION_DOWN, 100, 100);
		touch(hat, MotionEvent.ACTION_MOVE, 140, 130);
		// 40 px of the 400 px width and 30 px of the 300 px height each move the centre by a
		// tenth, from 0.5 to 0.6, as asserted below.
		touch(hat, MotionEvent.ACTION_UP, 140, 130);
		// two fingers, 100 px apart, turn 30 degrees anticlockwise about their middle
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Half of 100 px along a 30 degree line: dx is about 43.3 and dy is 25, so the fingers end
		// near (106.7, 225) and (193.3, 175), still 100 px apart about (150, 200); the distance is
		// unchanged, hence scale 1, and the turn reads as -30.
		float dx = 50 * (float) Math.cos(Math.PI / 6), dy = 50 * (float) Math.sin(Math.PI / 6);
		touch(hat, MotionEvent.ACTION_DOWN, 100, 200);
		touch(hat, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200, 200, 200);
		touch(hat, MotionEvent.ACTION_MOVE, 150 - dx, 200 + dy, 150 + dx, 200 - dy);
		touch(hat, MotionEvent.ACTION_POINTER_UP | second, 150 - dx, 200 + dy, 150 + dx, 200 - dy);
		touch(hat, MotionEvent.ACTION_UP, 150 - dx, 200 + dy);

		Pair<String, Object>[] placed = hat.getFilterOptions();
		assertEquals(0.6f, (Float) option(placed, "x"), 1e-4f);
		assertEquals(0.6f, (Float) option(placed, "y"), 1e-4f);
		assertEquals(-30f, (Float) option(placed, "angle"), 1e-3f);
		assertEquals(1f, (Float) option(placed, "scale"), 1e-4f);

		// applied again from the history, it comes back where it was put
		ITouchManagedEnhance replayed = (ITouchManagedEnhance) StickerCollection.getInstance(ctx, updater, true)
				.getFilterByName("hat1");
		// The placement, replayed into a tool fetched again, must come back with every option.
		replayed.setFilterOptions(placed);
		apply(replayed);
		assertOptions(placed, replayed.getFilterOptions());
	}

	@Test
	public void sharpenButtonsChangeSharpness() {
		IPictureEnhance sharp = PictureEnhancesCollections.getInstance(ctx, updater, true).getFilterByName("sharp");
		sharp.setFilterOptions(null);
		View toolbar = sharp.getToolbar();
		View more = toolbar.findViewById(R.id.phedt_moreharpness_btn);
		// From the reset value 0, three raises and one lowering leave 2, which the first option
		// must hold.
		more.performClick();
		more.performClick();
		more.performClick();
		toolbar.findViewById(R.id.phedt_lesssharpness_btn).performClick();
		assertEquals(2, sharp.getFilterOptions()[0].second);
	}

	@Test
	public void notePinchedSmallKeepsASize() {
		IPictureEnhance label = PictureEnhancesCollections.getInstance(ctx, updater, true).getFilterByName("label");
		View toolbar = label.getToolbar();
		((EditText) toolbar.findViewById(R.id.phedt_note_text)).setText("Hello");
		// Applied once, so the note has its text and size before the pinch.
		apply(label);
		// two fingers 600 px apart pinch in, 40 px a step, far past the note's 30 px text
		ITouchManagedEnhance note = (ITouchManagedEnhance) label;
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(note, MotionEvent.ACTION_DOWN, 0, 150);
		touch(note, MotionEvent.ACTION_POINTER_DOWN | second, 0, 150, 600, 150);
		// d runs from 20 to 260 in 13 steps, so the fingers end at 260 and 340, 80 px apart,
		// shrinking the span from 600 px to about 13 percent.
		for (int d = 20; d < 280; d += 20)
			touch(note, MotionEvent.ACTION_MOVE, d, 150, 600 - d, 150);
		// The second apply takes in the pinched size, which must still be positive.
		apply(label);
		assertTrue((Integer) option(label.getFilterOptions(), "size") > 0);
	}

	@Test
	public void textDrawnLeftAlignedFitsItsBitmap() throws Exception {
		// Text2Bitmap is loaded by name, and its static drawText is called through reflection.
		Class<?> text2Bitmap = Class.forName("com.caltefen.photoeditor.notes.Text2Bitmap");
		Bitmap hello = draw(text2Bitmap, "Hello");
		// ink in the first and the last column: nothing clipped
		assertTrue(columnHasInk(hello, 0));
		assertTrue(columnHasInk(hello, hello.getWidth() - 1));
		// spaces alone measure empty, and still make a bitmap
		assertNotNull(draw(text2Bitmap, "   "));
	}

	private static Bitmap draw(Class<?> text2Bitmap, String text) {
		// drawText gets the text, white, no typeface, size 30 and a Rect array of two slots.
		return ReflectionHelpers.callStaticMethod(text2Bitmap, "drawText", ClassParameter.from(String.class, text),
				ClassParameter.from(int.class, Color.WHITE), ClassParameter.from(Typeface.class, null),
				ClassParameter.from(float.class, 30f), ClassParameter.from(Rect[].class, new Rect[2]));
	}

	private static boolean columnHasInk(Bitmap b, int x) {
		// A column has ink when any pixel in it is not fully transparent.
		for (int y = 0; y < b.getHeight(); y++)
			if (Color.alpha(b.getPixel(x, y)) > 0)
				return true;
		return false;
	}

	@Test
	public void tiltShiftsFollowTheToolbarResetAndThePinch() {
		IPictureEnhancesCollections enhances = PictureEnhancesCollections.getInstance(ctx, updater, true);
		// the band dragged 60 px down, then chosen again in the toolbar: back at the centre, untilted
		ITouchManagedEnhance line = (ITouchManagedEnhance) enhances.getFilterByName("tiltline");
		line.setFilterOptions(null);
		apply(line);
		touch(line, MotionEvent.ACTION_DOWN, 200, 150);
		touch(line, MotionEvent.ACTION_MOVE, 200, 210);
		apply(line);
		touch(line, MotionEvent.ACTION_UP, 200, 210);
		apply(line);
		// Null options again, as a choice in the toolbar, must drop the drag.
		line.setFilterOptions(null);
		apply(line);
		float[] centred = new float[16];
		Matrix.setIdentityM(centred, 0);
		// The reset transform is only a shift of -0.5 in x and y, with no rotation or drag left in
		// it.
		Matrix.translateM(centred, 0, -0.5f, -0.5f, 0);
		assertArrayEquals(centred, (float[]) ReflectionHelpers.getField(line, "m_transformMatrix"), 1e-6f);

		// a pinch while the first finger moves 40 px, then that finger alone drags 20 px on
		ITouchManagedEnhance point = (ITouchManagedEnhance) enhances.getFilterByName("tiltpoint");
		point.setFilterOptions(null);
		apply(point);
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(point, MotionEvent.ACTION_DOWN, 200, 150);
		touch(point, MotionEvent.ACTION_POINTER_DOWN | second, 200, 150, 300, 150);
		// During the pinch both fingers move 40 px together, and the assertion below shows that
		// this does not move the point.
		touch(point, MotionEvent.ACTION_MOVE, 240, 150, 340, 150);
		touch(point, MotionEvent.ACTION_POINTER_UP | second, 240, 150, 340, 150);
		touch(point, MotionEvent.ACTION_MOVE, 260, 150);
		touch(point, MotionEvent.ACTION_UP, 260, 150);
		// Only the later one-finger drag counts: 20 px of the 400 px width moves x from 0.5 to
		// 0.55.
		assertEquals(0.5f + 20f / 400, (Float) option(point.getFilterOptions(), "x"), 1e-4f);
	}
}

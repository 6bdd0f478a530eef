package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.Log;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2.0 renderer of the photo editor. PhotoGLSurfaceView sets its fields and calls it on
 * the UI thread and, through queueEvent, on the GL thread, and gets its answers through msgSender:
 * 1 start the history replay, 2 replay finished, 4 frame shown, 5 and 7 render again (7 also
 * closes the undo/redo dialog), 8 filter rendered, 9 frame merged by applyCurrentFrame, 10 preview
 * ready, 11 create or update the preview gallery, 12 frame merged by a replay, 13 frame not loaded.
 * 
 * Geometry is in vertex coordinates: the source picture spans x -1..1 and y -1/ratio..1/ratio.
 * A unit keeps its size through crops, rotations and frames, and the working picture stays
 * centred on the origin, with top greater than bottom.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

	/**
	 * Texture slots. Filters get them as texture units too, so they stay below 6, the unit the
	 * filters use themselves.
	 */
	private static final int TEX_WORK = 0;
	private static final int TEX_FILTER = 1;
	private static final int TEX_TMP = 2;
	private static final int TEX_SRC = 3;
	private static final int TEX_FRAME = 4;
	private static final int TEX_MASK = 5;
	
	/** Longest side of the pictures made for the preview gallery. */
	private static final int PREVIEW_SIDE = 200;
	
	/** One stamp per EGL context, so filters set themselves up again in a new context. */
	private static long s_contexts = 0;
	
	private static final String VERTEX_SHADER =
		"attribute vec2 position;" +
		"attribute vec2 texCoord;" +
		"attribute vec2 picCoord;" +
		"varying vec2 vTex;" +
		"varying vec2 vPic;" +
		"void main() {" +
		"gl_Position = vec4(position, 0.0, 1.0);" +
		"vTex = texCoord;" +
		"vPic = picCoord;" +
		"}";
	
	private static final String TEXTURE_SHADER =
		"precision mediump float;" +
		"uniform sampler2D tex;" +
		"varying vec2 vTex;" +
		"void main() {" +
		"gl_FragColor = texture2D(tex, vTex);" +
		"}";
	
	/** The mask is a JPEG: its red channel is 1 where the picture shows through the frame. */
	private static final String FRAME_SHADER =
		"precision mediump float;" +
		"uniform sampler2D tex;" +
		"uniform sampler2D mask;" +
		"uniform sampler2D pic;" +
		"varying vec2 vTex;" +
		"varying vec2 vPic;" +
		"void main() {" +
		"vec4 frame = texture2D(tex, vTex);" +
		"vec4 picture = texture2D(pic, vPic);" +
		"if (vPic.x < 0.0 || vPic.x > 1.0 || vPic.y < 0.0 || vPic.y > 1.0) picture = vec4(0.0, 0.0, 0.0, 1.0);" +
		"gl_FragColor = vec4(mix(frame.rgb, picture.rgb, texture2D(mask, vTex).r), 1.0);" +
		"}";
	
	private static final String COLOR_SHADER =
		"precision mediump float;" +
		"uniform vec4 color;" +
		"void main() {" +
		"gl_FragColor = color;" +
		"}";
	
	/** Texture coordinates of a picture's corners, in quad order: top-left, bottom-left, top-right, bottom-right. */
	private static final float[] PICTURE_UV = {0, 0, 0, 1, 1, 0, 1, 1};
	
	public Handler msgSender;
	
	public volatile boolean isHistory = false;
	/** Set by PhotoGLSurfaceView while it adds a pending frame again after a replay. */
	public volatile boolean canShowFrame = false;
	public volatile boolean frameLoadingError = false;
	public volatile boolean showCropFrame = false;
	public volatile boolean applyFrame = false;
	public volatile boolean makingPreview = false;
	
	/** Set by the saving thread, cleared here once resultImage holds the picture. */
	public volatile boolean savePicture = false;
	public volatile int maxResPicSideSize;
	public volatile Bitmap resultImage;
	
	public volatile boolean isHorizFlipped = false;
	public volatile boolean isVertFlipped = false;
	/** Rotation not yet applied, in degrees, counterclockwise. */
	public volatile float totalAngle = 0;
	
	/** Placement of the picture inside the shown frame: degrees, factor and vertex coordinates. */
	public volatile float pictureInFrameAngle = 0;
	public volatile float pictureInFrameScale = 1;
	public volatile float pictureInFrameOffsetX = 0;
	public volatile float pictureInFrameOffsetY = 0;
	
	/** Size of the source picture. */
	public volatile int texW, texH;
	
	/** Picture rectangle on the view, in pixels from the top left. */
	public volatile int viewPortX0, viewPortY0, viewPortWidth, viewPortHeight;
	
	public final CropTool cropTool = new CropTool();
	
	private volatile Bitmap m_srcBitmap;
	private volatile boolean m_srcChanged = false;
	private int m_srcW, m_srcH;
	
	/** Texture ids and sizes by slot. */
	private int[] m_tex = new int[6];
	private int[] m_texWidth = new int[6];
	private int[] m_texHeight = new int[6];
	
	/** Working picture: size in texels and vertex units per texel. */
	private volatile int m_workW, m_workH;
	private volatile float m_unit;
	
	private volatile IGLBasePictureFilter m_filter;
	private volatile boolean m_isEnhance = false;
	private volatile boolean m_filterChanged = false;
	/** The filter output is up to date with the working picture. */
	private boolean m_filterRendered = false;
	
	/** Shown frame and its size in vertex units. */
	private volatile IGLPicturesFrame m_frame;
	private volatile float m_frameW, m_frameH;
	
	private volatile boolean m_showSrc = false;
	private boolean m_historyStarted = false;
	
	private long m_stamp;
	private int m_texProgram, m_frameProgram, m_colorProgram;
	private int m_iconTex;
	private Bitmap m_iconUploaded;
	
	private int m_viewW, m_viewH;
	/** Pixels per vertex unit on the view. */
	private volatile float m_scale = 1;
	
	private final float[] m_identity = new float[16];
	private final FloatBuffer m_canvasCoords = floatBuffer(new float[] {-1, -1, 0, -1, 1, 0, 1, -1, 0, 1, 1, 0});
	private final FloatBuffer m_texCoords = floatBuffer(new float[] {0, 0, 0, 1, 1, 0, 1, 1});
	
	/** Editor state kept aside while preview pictures are made. */
	private Saved m_saved;
	
	public GLRenderer() {
		Matrix.setIdentityM(m_identity, 0);
	}
	
	/**
	 * Takes a new source picture. Its size is known at once; it goes up as a texture on the GL
	 * thread.
	 */
	public void setBitmap(Bitmap bmp) {
		texW = bmp.getWidth();
		texH = bmp.getHeight();
		m_srcBitmap = bmp;
		m_srcChanged = true;
		msgSender.sendEmptyMessage(5);
	}
	
	/** Working picture back to the source; rotation, flips, filter and frame dropped. */
	public void setDefaultValues() {
		prepareSource();
		copySourceToWork();
		totalAngle = 0;
		isHorizFlipped = false;
		isVertFlipped = false;
		m_filter = null;
		m_frame = null;
		applyFrame = false;
	}
	
	public void applyFilter(IGLBasePictureFilter filter) {
		m_isEnhance = false;
		m_filter = filter;
		m_filterChanged = true;
	}
	
	/** Like applyFilter, but rendered again on every draw, as its settings change. */
	public void applyEnhance(IGLBasePictureFilter enhance) {
		m_isEnhance = true;
		m_filter = enhance;
		m_filterChanged = true;
	}
	
	public void renderCurentFilter() {
		if (m_filter != null)
			renderFilter();
	}
	
	/** The current filter's result becomes the working picture. */
	public void addAppliedFilter() {
		if (m_filter == null)
			return;
		if (!m_filterRendered || m_filterChanged || m_isEnhance)
			renderFilter();
		swap(TEX_WORK, TEX_FILTER);
		m_filter = null;
		m_filterRendered = false;
	}
	
	public void discardFilter() {
		m_filter = null;
	}
	
	public void renderRequest() {
		msgSender.sendEmptyMessage(7);
	}
	
	/** Turns the picture, or the picture inside the shown frame, counterclockwise. */
	public void rotate(float angle) {
		if (m_frame != null) {
			pictureInFrameAngle += angle;
		} else {
			totalAngle = normAngle(totalAngle + angle);
		}
	}
	
	public void vFlip() {
		isVertFlipped = !isVertFlipped;
	}
	
	public void hFlip() {
		isHorizFlipped = !isHorizFlipped;
	}
	
	/** Bakes the rotation, then the flips, into the working picture. */
	public void applyRotation() {
		float angle = totalAngle;
		boolean hf = isHorizFlipped, vf = isVertFlipped;
		totalAngle = 0;
		isHorizFlipped = false;
		isVertFlipped = false;
		if (angle == 0 && !hf && !vf)
			return;
		float[] corners = placeCorners(pictureWidth(), pictureHeight(), angle, hf, vf, 1, 0, 0);
		float[] size = boundingSize(corners);
		int w = Math.max(1, Math.round(size[0] / m_unit));
		int h = Math.max(1, Math.round(size[1] / m_unit));
		drawIntoTexture(TEX_TMP, w, h, TEX_WORK, corners, 0, 0, size[0], size[1]);
		setWork(TEX_TMP, w, h);
	}
	
	public void discardRotation() {
		totalAngle = 0;
		isHorizFlipped = false;
		isVertFlipped = false;
	}
	
	/** Shows the crop borders for the current picture and framing mode. */
	public void showCropFrame() {
		cropTool.setPicture(pictureWidth(), pictureHeight());
		cropTool.initBorders();
		showCropFrame = true;
	}
	
	/** Crops the working picture to the crop tool's borders. */
	public void crop() {
		int[] r = cropTexels(cropTool.m_leftBorder, cropTool.m_topBorder, cropTool.m_rightBorder,
				cropTool.m_bottomBorder, m_workW, m_workH, m_unit);
		int w = r[2] - r[0], h = r[3] - r[1];
		float cx = (r[0] + r[2]) / 2f * m_unit - pictureWidth() / 2;
		float cy = pictureHeight() / 2 - (r[1] + r[3]) / 2f * m_unit;
		float[] corners = placeCorners(pictureWidth(), pictureHeight(), 0, false, false, 1, 0, 0);
		drawIntoTexture(TEX_TMP, w, h, TEX_WORK, corners, cx, cy, w * m_unit, h * m_unit);
		setWork(TEX_TMP, w, h);
	}
	
	/** Shows the source picture on the next draw. */
	public void showSrcPic() {
		m_showSrc = true;
	}
	
	/**
	 * Loads the frame's picture and mask (this may wait for a download) and shows the frame
	 * around the working picture: scalable frames take the picture's shape, the others are
	 * squares on its shorter side.
	 */
	public void addFrame(IGLPicturesFrame frame) {
		Bitmap bmp = frame.getBitmap();
		Bitmap mask = bmp == null ? null : frame.getMask();
		if (bmp == null || mask == null) {
			Log.d("DEBUG", "frame loading error");
			m_frame = null;
			frameLoadingError = true;
			if (!makingPreview)
				msgSender.sendEmptyMessage(13);
			return;
		}
		prepareSource();
		upload(TEX_FRAME, bmp);
		upload(TEX_MASK, mask);
		float[] size = frameSize(pictureWidth(), pictureHeight(), frame.isScalable());
		m_frameW = size[0];
		m_frameH = size[1];
		pictureInFrameAngle = 0;
		pictureInFrameScale = 1;
		pictureInFrameOffsetX = 0;
		pictureInFrameOffsetY = 0;
		m_frame = frame;
		if (!makingPreview)
			msgSender.sendEmptyMessage(4);
	}
	
	public void deleteFrame() {
		m_frame = null;
	}
	
	/** Merges the picture into the shown frame; the result becomes the working picture. */
	public void applyFrame() {
		if (!applyFrame || m_frame == null)
			return;
		applyFrame = false;
		int w = Math.max(1, Math.round(m_frameW / m_unit));
		int h = Math.max(1, Math.round(m_frameH / m_unit));
		prepareTexture(TEX_TMP, w, h);
		int[] fb = bindFramebuffer(TEX_TMP, w, h);
		drawFrame(0, 0, 2 / m_frameW, -2 / m_frameH);
		unbindFramebuffer(fb);
		setWork(TEX_TMP, w, h);
		m_frame = null;
		if (!makingPreview)
			msgSender.sendEmptyMessage(isHistory ? 12 : 9);
	}
	
	public void incFrameScale() {
		pictureInFrameScale *= 1.1f;
	}
	
	public void decFrameScale() {
		pictureInFrameScale /= 1.1f;
	}
	
	/** Moves the picture inside the frame by view pixels, dy upward. */
	public void moveFrame(float dx, float dy) {
		pictureInFrameOffsetX += dx / m_scale;
		pictureInFrameOffsetY += dy / m_scale;
	}
	
	public float getLeft() {
		return -pictureWidth() / 2;
	}
	
	public float getTop() {
		return pictureHeight() / 2;
	}
	
	public float getRight() {
		return pictureWidth() / 2;
	}
	
	public float getBottom() {
		return -pictureHeight() / 2;
	}
	
	public void sendStopProcHistoryMsg() {
		msgSender.sendEmptyMessage(2);
	}
	
	/**
	 * Puts the editor's state aside and makes a small working picture for a preview, from the
	 * given picture or, with null, from the source.
	 */
	public void startPreviewCreating(Bitmap picture) {
		prepareSource();
		m_saved = new Saved();
		int src = m_tex[TEX_SRC];
		int w = m_srcW, h = m_srcH;
		m_tex = new int[6];
		m_texWidth = new int[6];
		m_texHeight = new int[6];
		if (picture != null) {
			upload(TEX_SRC, picture);
			src = m_tex[TEX_SRC];
			w = picture.getWidth();
			h = picture.getHeight();
		}
		makingPreview = true;
		int[] size = fitSize(w, h, PREVIEW_SIDE);
		m_tex[TEX_SRC] = src;
		m_unit = 2f / size[0];
		m_workW = size[0];
		m_workH = size[1];
		drawIntoTexture(TEX_WORK, size[0], size[1], TEX_SRC,
				placeCorners(pictureWidth(), pictureHeight(), 0, false, false, 1, 0, 0), 0, 0, pictureWidth(), pictureHeight());
		m_filter = null;
		m_frame = null;
		totalAngle = 0;
		isHorizFlipped = false;
		isVertFlipped = false;
	}
	
	/** Renders the working picture, at most PREVIEW_SIDE on its long side, and with readBack reads it into resultImage. */
	public void renderToTexture(boolean readBack) {
		Bitmap bmp = readPicture(PREVIEW_SIDE, readBack);
		if (readBack)
			resultImage = bmp;
	}
	
	/** Drops the preview's textures, restores the editor's state and reports the preview (msg 10). */
	public void stopPreviewCreating() {
		if (m_saved != null) {
			if (m_tex[TEX_SRC] == m_saved.tex[TEX_SRC])
				m_tex[TEX_SRC] = 0;
			GLES20.glDeleteTextures(6, m_tex, 0);
			m_saved.restore();
			m_saved = null;
		}
		makingPreview = false;
		msgSender.sendEmptyMessage(10);
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new context holds none of the old textures or programs.
		m_stamp = ++s_contexts;
		m_tex = new int[6];
		m_texWidth = new int[6];
		m_texHeight = new int[6];
		m_texProgram = 0;
		m_iconTex = 0;
		m_iconUploaded = null;
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		m_viewW = width;
		m_viewH = height;
		layoutView();
		msgSender.sendEmptyMessage(11);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		prepareSource();
		if (m_workW == 0)
			return;
		// Message 1 goes once for each replay that applyAllHistory asks for.
		if (!isHistory) {
			m_historyStarted = false;
		} else if (!m_historyStarted) {
			m_historyStarted = true;
			msgSender.sendEmptyMessage(1);
		}
		if (savePicture) {
			resultImage = readPicture(maxResPicSideSize, true);
			savePicture = false;
		}
		if (m_filter != null && (m_filterChanged || m_isEnhance || !m_filterRendered))
			renderFilter();
		drawView();
	}
	
	/** Width of the working picture in vertex units. */
	private float pictureWidth() {
		return m_workW * m_unit;
	}
	
	private float pictureHeight() {
		return m_workH * m_unit;
	}
	
	/** Uploads a new source picture and makes sure there is a working picture. */
	private void prepareSource() {
		if (m_texProgram == 0) {
			m_texProgram = createProgram(TEXTURE_SHADER);
			m_frameProgram = createProgram(FRAME_SHADER);
			m_colorProgram = createProgram(COLOR_SHADER);
		}
		Bitmap src = m_srcBitmap;
		if (src != null && (m_srcChanged || m_tex[TEX_SRC] == 0) && !makingPreview) {
			m_srcChanged = false;
			upload(TEX_SRC, src);
			m_srcW = src.getWidth();
			m_srcH = src.getHeight();
			if (m_tex[TEX_WORK] == 0)
				copySourceToWork();
		}
	}
	
	private void copySourceToWork() {
		m_unit = 2f / m_srcW;
		m_workW = m_srcW;
		m_workH = m_srcH;
		drawIntoTexture(TEX_WORK, m_srcW, m_srcH, TEX_SRC,
				placeCorners(pictureWidth(), pictureHeight(), 0, false, false, 1, 0, 0), 0, 0, pictureWidth(), pictureHeight());
		m_filterRendered = false;
	}
	
	/** The picture in slot becomes the working picture, the old one is kept there for reuse. */
	private void setWork(int slot, int w, int h) {
		swap(TEX_WORK, slot);
		m_workW = w;
		m_workH = h;
		m_filterRendered = false;
	}
	
	private void swap(int a, int b) {
		int t = m_tex[a];
		m_tex[a] = m_tex[b];
		m_tex[b] = t;
		t = m_texWidth[a];
		m_texWidth[a] = m_texWidth[b];
		m_texWidth[b] = t;
		t = m_texHeight[a];
		m_texHeight[a] = m_texHeight[b];
		m_texHeight[b] = t;
	}
	
	/** Runs the current filter from the working picture into the filter slot. */
	private void renderFilter() {
		IGLBasePictureFilter filter = m_filter;
		boolean changed = m_filterChanged;
		m_filterChanged = false;
		if (!filter.isInitialized(m_stamp))
			filter.initialize();
		prepareTexture(TEX_FILTER, m_workW, m_workH);
		GLES20.glViewport(0, 0, m_workW, m_workH);
		m_canvasCoords.position(0);
		m_texCoords.position(0);
		IGLBasePictureFilter.FilterParams params = new IGLBasePictureFilter.FilterParams(viewPortX0, viewPortY0,
				viewPortWidth, viewPortHeight, m_workW, m_workH, 1f, 1f, m_tex, TEX_WORK, TEX_FILTER,
				m_identity, m_canvasCoords, m_texCoords, true);
		((IGLPictureFilter) filter).applyFilter(params);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		m_filterRendered = true;
		if (changed)
			msgSender.sendEmptyMessage(8);
	}
	
	/** Draws the picture, or the frame with the picture in it, and the crop borders on the view. */
	private void drawView() {
		layoutView();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, m_viewW, m_viewH);
		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		float sx = 2 * m_scale / m_viewW, sy = 2 * m_scale / m_viewH;
		if (m_frame != null) {
			drawFrame(0, 0, sx, sy);
		} else if (m_showSrc) {
			m_showSrc = false;
			float w = 2, h = 2f * m_srcH / m_srcW;
			drawTexture(TEX_SRC, toNdc(placeCorners(w, h, 0, false, false, 1, 0, 0), 0, 0, sx, sy), PICTURE_UV);
		} else {
			int slot = m_filter != null && m_filterRendered ? TEX_FILTER : TEX_WORK;
			float[] corners = placeCorners(pictureWidth(), pictureHeight(), totalAngle, isHorizFlipped, isVertFlipped, 1, 0, 0);
			drawTexture(slot, toNdc(corners, 0, 0, sx, sy), PICTURE_UV);
		}
		if (showCropFrame)
			drawCropFrame(sx, sy);
	}
	
	/**
	 * Fits what is shown (the frame, or the picture as turned) into the view, and keeps the
	 * picture rectangle and the crop tool's view mapping.
	 */
	private void layoutView() {
		if (m_viewW == 0 || m_workW == 0)
			return;
		float[] size;
		if (m_frame != null)
			size = new float[] {m_frameW, m_frameH};
		else
			size = boundingSize(placeCorners(pictureWidth(), pictureHeight(), totalAngle, false, false, 1, 0, 0));
		int[] rect = viewRect(m_viewW, m_viewH, size[0], size[1]);
		viewPortX0 = rect[0];
		viewPortY0 = rect[1];
		viewPortWidth = rect[2];
		viewPortHeight = rect[3];
		m_scale = Math.min(m_viewW / size[0], m_viewH / size[1]);
		cropTool.setView(m_viewW, m_viewH, m_scale);
	}
	
	/** Draws the frame with the picture placed in it, from vertex units by a centred projection. */
	private void drawFrame(float cx, float cy, float sx, float sy) {
		float[] frame = placeCorners(m_frameW, m_frameH, 0, false, false, 1, 0, 0);
		float[] picUv = pictureInFrameUv(frame, pictureWidth(), pictureHeight(), pictureInFrameAngle,
				pictureInFrameScale, pictureInFrameOffsetX, pictureInFrameOffsetY);
		GLES20.glUseProgram(m_frameProgram);
		bindTexture(m_frameProgram, "tex", 0, m_tex[TEX_FRAME]);
		bindTexture(m_frameProgram, "mask", 1, m_tex[TEX_MASK]);
		bindTexture(m_frameProgram, "pic", 2, m_tex[TEX_WORK]);
		drawQuad(m_frameProgram, toNdc(frame, cx, cy, sx, sy), PICTURE_UV, picUv);
	}
	
	private void drawCropFrame(float sx, float sy) {
		float[] lines = cropTool.m_lines;
		float[] ndc = toNdc(lines, 0, 0, sx, sy);
		GLES20.glUseProgram(m_colorProgram);
		GLES20.glUniform4f(GLES20.glGetUniformLocation(m_colorProgram, "color"), 1, 1, 1, 0.8f);
		int pos = GLES20.glGetAttribLocation(m_colorProgram, "position");
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(ndc));
		GLES20.glLineWidth(2);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, ndc.length / 2);
		GLES20.glDisableVertexAttribArray(pos);
		Bitmap icon = cropTool.m_icon;
		if (icon == null)
			return;
		if (m_iconUploaded != icon) {
			int[] id = {m_iconTex};
			if (id[0] == 0)
				GLES20.glGenTextures(1, id, 0);
			m_iconTex = id[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_iconTex);
			setTextureParams();
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, icon, 0);
			m_iconUploaded = icon;
		}
		float w = icon.getWidth() / m_scale, h = icon.getHeight() / m_scale;
		float[] xs = {cropTool.m_leftBorder, cropTool.m_rightBorder};
		float[] ys = {cropTool.m_topBorder, cropTool.m_bottomBorder};
		for (float x : xs)
			for (float y : ys)
				drawTextureId(m_iconTex, toNdc(placeCorners(w, h, 0, false, false, 1, x, y), 0, 0, sx, sy), PICTURE_UV);
	}
	
	/**
	 * Renders the working picture, at most limit on its long side, and reads it back. Rows come
	 * top first, as the framebuffer holds pictures top row first.
	 */
	private Bitmap readPicture(int limit, boolean readBack) {
		int[] size = fitSize(m_workW, m_workH, limit);
		float[] corners = placeCorners(pictureWidth(), pictureHeight(), 0, false, false, 1, 0, 0);
		prepareTexture(TEX_TMP, size[0], size[1]);
		int[] fb = bindFramebuffer(TEX_TMP, size[0], size[1]);
		drawTexture(TEX_WORK, toNdc(corners, 0, 0, 2 / pictureWidth(), -2 / pictureHeight()), PICTURE_UV);
		Bitmap bmp = null;
		if (readBack) {
			ByteBuffer pixels = ByteBuffer.allocateDirect(size[0] * size[1] * 4).order(ByteOrder.nativeOrder());
			GLES20.glReadPixels(0, 0, size[0], size[1], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			pixels.rewind();
			bmp = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
			bmp.copyPixelsFromBuffer(pixels);
		}
		unbindFramebuffer(fb);
		return bmp;
	}
	
	/**
	 * Draws the texture in srcSlot, with its corners at the given vertex coordinates, into the
	 * texture of slot (w x h texels), which shows the rectangle of size rectW x rectH centred on
	 * cx, cy; its top row comes first.
	 */
	private void drawIntoTexture(int slot, int w, int h, int srcSlot, float[] corners, float cx, float cy, float rectW, float rectH) {
		prepareTexture(slot, w, h);
		int[] fb = bindFramebuffer(slot, w, h);
		drawTexture(srcSlot, toNdc(corners, cx, cy, 2 / rectW, -2 / rectH), PICTURE_UV);
		unbindFramebuffer(fb);
	}
	
	private void drawTexture(int slot, float[] ndc, float[] uv) {
		drawTextureId(m_tex[slot], ndc, uv);
	}
	
	private void drawTextureId(int texId, float[] ndc, float[] uv) {
		GLES20.glUseProgram(m_texProgram);
		bindTexture(m_texProgram, "tex", 0, texId);
		drawQuad(m_texProgram, ndc, uv, uv);
	}
	
	private void bindTexture(int program, String name, int unit, int texId) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, name), unit);
	}
	
	private void drawQuad(int program, float[] ndc, float[] uv, float[] picUv) {
		int pos = GLES20.glGetAttribLocation(program, "position");
		int tex = GLES20.glGetAttribLocation(program, "texCoord");
		int pic = GLES20.glGetAttribLocation(program, "picCoord");
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(ndc));
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(uv));
		if (pic >= 0) {
			GLES20.glEnableVertexAttribArray(pic);
			GLES20.glVertexAttribPointer(pic, 2, GLES20.GL_FLOAT, false, 0, floatBuffer(picUv));
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(pos);
		GLES20.glDisableVertexAttribArray(tex);
		if (pic >= 0)
			GLES20.glDisableVertexAttribArray(pic);
		GLES20.glUseProgram(0);
	}
	
	/** Makes the texture of slot w x h texels, unless it is already. */
	private void prepareTexture(int slot, int w, int h) {
		if (m_tex[slot] != 0 && m_texWidth[slot] == w && m_texHeight[slot] == h)
			return;
		if (m_tex[slot] == 0) {
			int[] id = new int[1];
			GLES20.glGenTextures(1, id, 0);
			m_tex[slot] = id[0];
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_tex[slot]);
		setTextureParams();
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		m_texWidth[slot] = w;
		m_texHeight[slot] = h;
	}
	
	private void upload(int slot, Bitmap bmp) {
		if (m_tex[slot] == 0) {
			int[] id = new int[1];
			GLES20.glGenTextures(1, id, 0);
			m_tex[slot] = id[0];
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_tex[slot]);
		setTextureParams();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
		m_texWidth[slot] = bmp.getWidth();
		m_texHeight[slot] = bmp.getHeight();
	}
	
	private static void setTextureParams() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}
	
	private int[] bindFramebuffer(int slot, int w, int h) {
		int[] fb = new int[1];
		GLES20.glGenFramebuffers(1, fb, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, m_tex[slot], 0);
		GLES20.glViewport(0, 0, w, h);
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		return fb;
	}
	
	private void unbindFramebuffer(int[] fb) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glDeleteFramebuffers(1, fb, 0);
	}
	
	private static int createProgram(String fragmentShader) {
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
		GLES20.glLinkProgram(program);
		return program;
	}
	
	private static int loadShader(int type, String code) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		return shader;
	}
	
	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}
	
	/** The angle in 0..360. */
	static float normAngle(float angle) {
		angle %= 360;
		return angle < 0 ? angle + 360 : angle;
	}
	
	/**
	 * Corners, in quad order (top-left, bottom-left, top-right, bottom-right), of a w x h picture
	 * turned by angle degrees counterclockwise, then flipped, scaled and moved by ox, oy.
	 */
	static float[] placeCorners(float w, float h, float angle, boolean hFlip, boolean vFlip, float scale, float ox, float oy) {
		double a = Math.toRadians(angle);
		float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
		float[] local = {-w / 2, h / 2, -w / 2, -h / 2, w / 2, h / 2, w / 2, -h / 2};
		float[] res = new float[8];
		for (int i = 0; i < 8; i += 2) {
			float x = local[i] * cos - local[i + 1] * sin;
			float y = local[i] * sin + local[i + 1] * cos;
			res[i] = (hFlip ? -x : x) * scale + ox;
			res[i + 1] = (vFlip ? -y : y) * scale + oy;
		}
		return res;
	}
	
	/** Width and height of the box around the given points. */
	static float[] boundingSize(float[] points) {
		float minX = points[0], maxX = points[0], minY = points[1], maxY = points[1];
		for (int i = 0; i < points.length; i += 2) {
			minX = Math.min(minX, points[i]);
			maxX = Math.max(maxX, points[i]);
			minY = Math.min(minY, points[i + 1]);
			maxY = Math.max(maxY, points[i + 1]);
		}
		return new float[] {maxX - minX, maxY - minY};
	}
	
	/** Points in vertex units to normalized device coordinates, around the centre cx, cy. */
	static float[] toNdc(float[] points, float cx, float cy, float sx, float sy) {
		float[] res = new float[points.length];
		for (int i = 0; i < points.length; i += 2) {
			res[i] = (points[i] - cx) * sx;
			res[i + 1] = (points[i + 1] - cy) * sy;
		}
		return res;
	}
	
	/** Picture texture coordinates at the frame's corners, for the picture's placement in the frame. */
	static float[] pictureInFrameUv(float[] frameCorners, float w, float h, float angle, float scale, float ox, float oy) {
		double a = Math.toRadians(-angle);
		float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
		float[] res = new float[frameCorners.length];
		for (int i = 0; i < frameCorners.length; i += 2) {
			float x = (frameCorners[i] - ox) / scale;
			float y = (frameCorners[i + 1] - oy) / scale;
			float px = x * cos - y * sin;
			float py = x * sin + y * cos;
			res[i] = (px + w / 2) / w;
			res[i + 1] = (h / 2 - py) / h;
		}
		return res;
	}
	
	/** Size of a frame around a w x h picture: its own shape when scalable, else a square on the shorter side. */
	static float[] frameSize(float w, float h, boolean scalable) {
		if (scalable)
			return new float[] {w, h};
		float side = Math.min(w, h);
		return new float[] {side, side};
	}
	
	/** Size within limit on the long side, keeping the shape; never enlarged. */
	static int[] fitSize(int w, int h, int limit) {
		int longSide = Math.max(w, h);
		if (longSide <= limit)
			return new int[] {w, h};
		float k = (float) limit / longSide;
		return new int[] {Math.max(1, Math.round(w * k)), Math.max(1, Math.round(h * k))};
	}
	
	/** The rectangle (x, y from the top, width, height) of a w x h picture fitted and centred in the view. */
	static int[] viewRect(int viewW, int viewH, float w, float h) {
		float s = Math.min(viewW / w, viewH / h);
		int pw = Math.round(w * s), ph = Math.round(h * s);
		return new int[] {(viewW - pw) / 2, (viewH - ph) / 2, pw, ph};
	}
	
	/**
	 * Texels (left, top, right, bottom, from the top left) inside a w x h texel picture with unit
	 * vertex units per texel, covered by the given borders; at least one texel.
	 */
	static int[] cropTexels(float left, float top, float right, float bottom, int w, int h, float unit) {
		float pw = w * unit, ph = h * unit;
		int x0 = clamp(Math.round((left + pw / 2) / unit), 0, w - 1);
		int x1 = clamp(Math.round((right + pw / 2) / unit), x0 + 1, w);
		int y0 = clamp(Math.round((ph / 2 - top) / unit), 0, h - 1);
		int y1 = clamp(Math.round((ph / 2 - bottom) / unit), y0 + 1, h);
		return new int[] {x0, y0, x1, y1};
	}
	
	private static int clamp(int v, int min, int max) {
		return Math.max(min, Math.min(max, v));
	}
	
	/** The editor's state while preview pictures are made. */
	private class Saved {
		final int[] tex = m_tex, texWidth = m_texWidth, texHeight = m_texHeight;
		final int workW = m_workW, workH = m_workH;
		final float unit = m_unit;
		final IGLBasePictureFilter filter = m_filter;
		final boolean isEnhance = m_isEnhance, filterChanged = m_filterChanged, filterRendered = m_filterRendered;
		final IGLPicturesFrame frame = m_frame;
		final float frameW = m_frameW, frameH = m_frameH;
		final float angle = totalAngle, inFrameAngle = pictureInFrameAngle, inFrameScale = pictureInFrameScale;
		final float inFrameX = pictureInFrameOffsetX, inFrameY = pictureInFrameOffsetY;
		final boolean hFlip = isHorizFlipped, vFlip = isVertFlipped, loadingError = frameLoadingError, frameApplying = applyFrame;
		final float[] borders = {cropTool.m_leftBorder, cropTool.m_topBorder, cropTool.m_rightBorder, cropTool.m_bottomBorder};
		
		void restore() {
			m_tex = tex;
			m_texWidth = texWidth;
			m_texHeight = texHeight;
			m_workW = workW;
			m_workH = workH;
			m_unit = unit;
			m_filter = filter;
			m_isEnhance = isEnhance;
			m_filterChanged = filterChanged;
			m_filterRendered = filterRendered;
			m_frame = frame;
			m_frameW = frameW;
			m_frameH = frameH;
			totalAngle = angle;
			pictureInFrameAngle = inFrameAngle;
			pictureInFrameScale = inFrameScale;
			pictureInFrameOffsetX = inFrameX;
			pictureInFrameOffsetY = inFrameY;
			isHorizFlipped = hFlip;
			isVertFlipped = vFlip;
			frameLoadingError = loadingError;
			applyFrame = frameApplying;
			cropTool.m_leftBorder = borders[0];
			cropTool.m_topBorder = borders[1];
			cropTool.m_rightBorder = borders[2];
			cropTool.m_bottomBorder = borders[3];
			cropTool.setLinesCoords();
		}
	}
	
	/**
	 * The crop borders, in vertex units around the picture's centre, their lines and corner icon,
	 * and their dragging by touch (view pixels, y upward).
	 */
	public static class CropTool {
		/** Width to height of the framing modes: 0 free, 1 square, 2 3x4, 3 9x16, 4 4x3, 5 16x9. */
		private static final float[] RATIOS = {0, 1, 3f / 4, 9f / 16, 4f / 3, 16f / 9};
		/** Touches this close to a corner, in view pixels, drag it. */
		private static final float GRAB_RADIUS = 60;
		/** Shortest side of the borders, in vertex units. */
		private static final float MIN_SIDE = 0.1f;
		private static final int GRAB_NONE = -1;
		private static final int GRAB_MOVE = 4;
		
		public volatile float m_topBorder, m_bottomBorder, m_leftBorder, m_rightBorder;
		volatile float[] m_lines = new float[0];
		volatile Bitmap m_icon;
		private volatile int m_mode = 0;
		private volatile float m_picW, m_picH;
		private volatile float m_viewW, m_viewH, m_scale = 1;
		private int m_grab = GRAB_NONE;
		private float m_lastX, m_lastY;
		
		public void setTopBorder(float border) {
			m_topBorder = border;
		}
		
		public void setBottomBorder(float border) {
			m_bottomBorder = border;
		}
		
		public void setLeftBorder(float border) {
			m_leftBorder = border;
		}
		
		public void setRightBorder(float border) {
			m_rightBorder = border;
		}
		
		public void setFramingMode(int mode) {
			m_mode = mode;
		}
		
		/** Kept until a GL context can take it. */
		public void setIcon(Bitmap icon) {
			m_icon = icon;
		}
		
		void setPicture(float w, float h) {
			m_picW = w;
			m_picH = h;
		}
		
		void setView(int w, int h, float scale) {
			m_viewW = w;
			m_viewH = h;
			m_scale = scale;
		}
		
		/** The whole picture in free mode, else the largest centred rectangle of the mode's shape. */
		void initBorders() {
			float w = m_picW, h = m_picH;
			float ratio = RATIOS[m_mode];
			if (ratio != 0) {
				if (w / h > ratio)
					w = h * ratio;
				else
					h = w / ratio;
			}
			m_leftBorder = -w / 2;
			m_rightBorder = w / 2;
			m_topBorder = h / 2;
			m_bottomBorder = -h / 2;
			setLinesCoords();
		}
		
		/** The border lines and the lines at the thirds, as pairs of points. */
		public void setLinesCoords() {
			float l = m_leftBorder, r = m_rightBorder, t = m_topBorder, b = m_bottomBorder;
			float dx = (r - l) / 3, dy = (t - b) / 3;
			m_lines = new float[] {
					l, t, r, t, r, t, r, b, r, b, l, b, l, b, l, t,
					l + dx, t, l + dx, b, r - dx, t, r - dx, b,
					l, b + dy, r, b + dy, l, t - dy, r, t - dy};
		}
		
		/** Grabs the corner near the touch, or the borders when the touch is inside them. */
		public synchronized void beginDrag(float x, float yUp) {
			float px = toX(x), py = toY(yUp);
			float[] corners = {m_leftBorder, m_topBorder, m_rightBorder, m_topBorder,
					m_leftBorder, m_bottomBorder, m_rightBorder, m_bottomBorder};
			m_grab = GRAB_NONE;
			float best = GRAB_RADIUS / m_scale;
			for (int i = 0; i < 4; i++) {
				float d = (float) Math.hypot(px - corners[2 * i], py - corners[2 * i + 1]);
				if (d <= best) {
					best = d;
					m_grab = i;
				}
			}
			if (m_grab == GRAB_NONE && px > m_leftBorder && px < m_rightBorder && py > m_bottomBorder && py < m_topBorder)
				m_grab = GRAB_MOVE;
			m_lastX = px;
			m_lastY = py;
		}
		
		/** Drags the grabbed corner (keeping the mode's shape) or moves the borders, inside the picture. */
		public synchronized void setBorders(float x, float yUp) {
			float px = toX(x), py = toY(yUp);
			float halfW = m_picW / 2, halfH = m_picH / 2;
			if (m_grab == GRAB_MOVE) {
				float dx = clampF(px - m_lastX, -halfW - m_leftBorder, halfW - m_rightBorder);
				float dy = clampF(py - m_lastY, -halfH - m_bottomBorder, halfH - m_topBorder);
				m_leftBorder += dx;
				m_rightBorder += dx;
				m_topBorder += dy;
				m_bottomBorder += dy;
			} else if (m_grab != GRAB_NONE) {
				boolean right = (m_grab & 1) != 0, top = m_grab < 2;
				// the opposite corner stays
				float ax = right ? m_leftBorder : m_rightBorder;
				float ay = top ? m_bottomBorder : m_topBorder;
				float maxW = right ? halfW - ax : ax + halfW;
				float maxH = top ? halfH - ay : ay + halfH;
				float w = clampF(right ? px - ax : ax - px, MIN_SIDE, maxW);
				float h = clampF(top ? py - ay : ay - py, MIN_SIDE, maxH);
				float ratio = RATIOS[m_mode];
				if (ratio != 0) {
					w = Math.min(Math.max(w, h * ratio), Math.min(maxW, maxH * ratio));
					h = w / ratio;
				}
				if (right)
					m_rightBorder = ax + w;
				else
					m_leftBorder = ax - w;
				if (top)
					m_topBorder = ay + h;
				else
					m_bottomBorder = ay - h;
			}
			m_lastX = px;
			m_lastY = py;
			setLinesCoords();
		}
		
		public synchronized void stopDrag() {
			m_grab = GRAB_NONE;
		}
		
		private float toX(float x) {
			return (x - m_viewW / 2) / m_scale;
		}
		
		private float toY(float yUp) {
			return (yUp - m_viewH / 2) / m_scale;
		}
		
		private static float clampF(float v, float min, float max) {
			return Math.max(min, Math.min(max, v));
		}
	}
}

/*
 * Draws a bitmap resource as a movable layer over the picture, rendering in two passes into a
 * framebuffer on the destination texture. initialize compiles one shader program and flags the
 * sticker for setup. The first applyFilter after that does the setup: it sizes a quad from the
 * bitmap in image pixels, uploads the bitmap to texture unit 6 and builds fixed projection and
 * view matrices. Placement is kept in the inherited fields m_offsetX, m_offsetY, m_angle and
 * m_scale. setFilterOptions only queues new values, and applyFilter converts them once the
 * GL-per-pixel factors are known. getFilterOptions turns the current placement back into fractions
 * that setFilterOptions accepts.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.View;

import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.TouchManagedEnhance;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A picture (m_resID) drawn over the image, moved, turned and scaled by touch gestures.
 */
public abstract class BaseSticker extends TouchManagedEnhance {

	/**
	 * Keys written by getFilterOptions and matched by applyFilter; a queued pair with any other
	 * key is skipped without effect.
	 */
	private final String X_COORD_PARAM = "x";
	private final String Y_COORD_PARAM = "y";
	private final String ANGLE_PARAM = "angle";
	private final String SCALE_PARAM = "scale";

	// Set by each sticker after super(), so it is read only when the texture is built
	protected int m_resID;

	/**
	 * Four vertices of three floats each; a new buffer is allocated at every setup and filled by
	 * createStickerTexture.
	 */
	private FloatBuffer m_stickerCoords;
	/**
	 * Starts as 0, which glIsTexture rejects, so the first build deletes nothing.
	 */
	private int[] m_texStickerID;
	/**
	 * Projection and view are fixed at setup, while model and the combined matrix are rebuilt on
	 * every draw from the current placement.
	 */
	private float[] m_stickerProjM = new float[16];
	private float[] m_stickerViewM = new float[16];
	private float[] m_stickerModelM = new float[16];
	private float[] m_stickerMVP = new float[16];

	// Placement waiting for the image size; applied on the next applyFilter
	private Pair<String, Object>[] m_params;

	/**
	 * Both passes use this program, changing only the bound texture unit and the matrix.
	 */
	private static final String stickerFragmentShader =
			"precision highp float;" +
			"varying highp vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" +
			"void main()" +
			"{" +
			"gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
			"}";

	private static final String shaderCode =
			"attribute vec4 position;" +
			"attribute vec4 inputTextureCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"varying vec2 textureCoordinate;" +
			"void main()" +
			"{" +
			"gl_Position = uMVPMatrix * position;" +
			"textureCoordinate = inputTextureCoordinate.xy;" +
			"}";

	public BaseSticker(Context context) {
		super(context);
	}

	@Override
	public View getToolbar() {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// Centre as a fraction of the image (y from the top), angle and angle sign as ImageNote
		Pair<String, Object>[] resParams = new Pair[4];
		// With imgW 1000 and width factor 0.5, m_offsetX 125 gives 125 / 500 + 0.5 = 0.75, and
		// applyFilter maps 0.75 back to (0.75 - 0.5) * 500 = 125.
		resParams[0] = new Pair<String, Object>(X_COORD_PARAM, m_offsetX / (m_gl2ScrWidthFactor * imgW) + 0.5f);
		resParams[1] = new Pair<String, Object>(Y_COORD_PARAM, 0.5f - m_offsetY / (m_gl2ScrHeightFactor * imgH));
		// Stored negated, so the option equals the degrees that applyFilter hands to rotateM.
		resParams[2] = new Pair<String, Object>(ANGLE_PARAM, -m_angle);
		resParams[3] = new Pair<String, Object>(SCALE_PARAM, m_scale);
		return resParams;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// null puts the sticker back in the centre, upright, at its own size
		if (option == null) {
			m_offsetX = 0;
			m_offsetY = 0;
			m_angle = 0;
			m_scale = 1;
		}
		// Any array, null included, replaces what is queued; a null queue applies nothing, so the
		// reset above stands.
		m_params = option;
	}

	@Override
	public void initialize() {
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, shaderCode);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, stickerFragmentShader);
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);

		// The texture is built in applyFilter, where the image size is known
		m_texStickerID = new int[1];

		// m_needInit makes the next applyFilter allocate the buffer and build the texture, because
		// the size factors come from that call's params.
		m_isInit = true;
		m_needInit = true;
	}

	private void createStickerTexture() {
		// decodeResource returns null when m_resID is not a decodable bitmap, and the getWidth
		// call below would then throw.
		Bitmap sticker = BitmapFactory.decodeResource(m_context.getResources(), m_resID);

		// The sticker keeps its own size in image pixels
		m_width = sticker.getWidth() * m_gl2ScrWidthFactor;
		m_height = sticker.getHeight() * m_gl2ScrHeightFactor;
		// With a factor of 0.002, a 200-pixel-wide bitmap gives m_width 0.4, so the strip spans x
		// from -0.2 to 0.2.
		float w = m_width / 2, h = m_height / 2;
		// A triangle strip over the sticker rectangle, centred on the origin
		m_stickerCoords.put(new float[] { -w, -h, 0.02f, -w, h, 0.02f, w, -h, 0.02f, w, h, 0.02f });
		((Buffer) m_stickerCoords).position(0);

		// Setup runs again whenever m_needInit is set, so the previous texture is freed before a
		// new name is generated.
		if (GLES20.glIsTexture(m_texStickerID[0]))
			GLES20.glDeleteTextures(1, m_texStickerID, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
		GLES20.glGenTextures(1, m_texStickerID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_texStickerID[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				(float) GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				(float) GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		// Only mip level 0 is uploaded, which is enough because the LINEAR minification filter
		// samples no other levels.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sticker, 0);
		// The upload is complete before recycle releases the bitmap's memory.
		GLES20.glFinish();
		sticker.recycle();
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		if (m_needInit) {
			ByteBuffer tb = ByteBuffer.allocateDirect(12 * 4);
			tb.order(ByteOrder.nativeOrder());
			m_stickerCoords = tb.asFloatBuffer();

			setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight,
					params.texWidth, params.texHeight);
			// GL units per image pixel along each axis; the sticker size and offsets are image
			// pixels multiplied by these.
			m_gl2ScrWidthFactor = params.glWidth / params.texWidth;
			m_gl2ScrHeightFactor = params.glHeight / params.texHeight;

			createStickerTexture();

			// The orthographic box is centred on the origin and is glWidth by glHeight, so units
			// map straight through with no perspective; depth from -10 to 10 keeps the z 0.02
			// strip visible.
			Matrix.orthoM(m_stickerProjM, 0, -params.glWidth / 2.0f, params.glWidth / 2.0f,
					-params.glHeight / 2.0f, params.glHeight / 2.0f, -10.0f, 10f);
			Matrix.setLookAtM(m_stickerViewM, 0, 0f, 0f, 1f, 0f, 0.0f, 0f, 0.f, 1.0f, 0.0f);

			m_needInit = false;
		}

		// The queue is applied only after the setup block because the conversions need the
		// factors. Every value must be a Float or the cast throws, and clearing the queue makes it
		// apply once.
		if (m_params != null) {
			for (Pair<String, Object> p : m_params) {
				if (p.first.equals(X_COORD_PARAM))
					m_offsetX = ((Float) p.second - 0.5f) * m_gl2ScrWidthFactor * imgW;
				if (p.first.equals(Y_COORD_PARAM))
					m_offsetY = (0.5f - (Float) p.second) * m_gl2ScrHeightFactor * imgH;
				if (p.first.equals(ANGLE_PARAM))
					m_angle = -(Float) p.second;
				if (p.first.equals(SCALE_PARAM))
					m_scale = (Float) p.second;
			}
			m_params = null;
		}

		// First pass: the source picture into the destination
		GLES20.glUseProgram(m_glProgram);
		int[] fb = createFrameBufer(params.texArray[params.destTexture]);
		// A source factor of ONE expects colour already multiplied by alpha; the method's last
		// lines set straight-alpha blending back.
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// A stride of 12 bytes is three floats per vertex, which matches the three-component
		// position attribute.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);

		int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(textureHandle, params.srcTexture);

		int textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
		GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		// Second pass: the sticker, moved, turned and scaled, blended over it
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, m_stickerCoords);
		// The sticker uses unit 6, the same unit its texture was created on.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_texStickerID[0]);
		GLES20.glUniform1i(textureHandle, 6);
		((Buffer) params.texCoords).position(0);
		// The canvas texture coordinates are reused, so they must list the corners in the same
		// order as the strip in m_stickerCoords.
		GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

		// Vertices take these steps in reverse: scale, then rotate about the sticker's centre,
		// then translate. Scaling and turning therefore never move the centre; m_offsetY enters
		// with its sign flipped.
		Matrix.setIdentityM(m_stickerModelM, 0);
		Matrix.translateM(m_stickerModelM, 0, m_offsetX, -m_offsetY, 0.f);
		Matrix.rotateM(m_stickerModelM, 0, -m_angle, 0.f, 0.f, 1.0f);
		Matrix.scaleM(m_stickerModelM, 0, m_scale, m_scale, 1.0f);
		Matrix.multiplyMM(m_stickerMVP, 0, m_stickerViewM, 0, m_stickerModelM, 0);
		Matrix.multiplyMM(m_stickerMVP, 0, m_stickerProjM, 0, m_stickerMVP, 0);
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, m_stickerMVP, 0);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Both draws are complete before the framebuffer is deleted below.
		GLES20.glFinish();

		GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glUseProgram(0);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glDeleteFramebuffers(1, fb, 0);
	}
}

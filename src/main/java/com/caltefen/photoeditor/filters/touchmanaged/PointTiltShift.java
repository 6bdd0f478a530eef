/*
 * Draws a circular focus area on a picture: inside the circle the source image stays sharp, and
 * outside it the pixel is replaced by a second layer, with a soft edge between half the radius and
 * the full radius. setMouseParams moves the circle with one finger and resizes it with a
 * two-finger pinch, storing center and radius as fractions of the image viewport, then requests a
 * repaint. applyFilter reads that state: while a finger is down it draws a quick preview that
 * whitens everything outside the circle, and after the finger lifts it blurs the image and merges
 * the sharp and blurred layers into a new destination texture. getFilterOptions and
 * setFilterOptions export and import the same state, converting the radius between viewport units
 * and stored units.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PointTiltShift extends BaseTiltShiftEnhance implements ITouchManagedEnhance {

	protected static final String FILTER_NAME = "tiltpoint";
	private final static int FILTER_ID = 11005;

	private final static String SHADER_PARAM_RADIUS = "excludeCircleRadius";
	private final static String SHADER_PARAM_POINT = "excludeCirclePoint";
	private final static String SHADER_PARAM_ORIGTEX = "inputImageTexture2";
	private final static String SHADER_PARAM_GRADIENT = "excludeBlurSize";
	private final static String SHADER_PARAM_RATIO = "aspectRatio";

	/**
	 * The shader only tests mode > 1.0, so MODE_SELECTION (0.5) makes it blend toward plain white
	 * and MODE_MERGING (1.5) makes it blend toward the inputImageTexture layer.
	 */
	private final static String SHADER_PARAM_MODE = "mode";
	private final static float MODE_SELECTION = 0.5f;
	private final static float MODE_MERGING = 1.5f;

	/**
	 * Keys shared by getFilterOptions and setFilterOptions; setFilterOptions reads only x, y and
	 * r, so the exported gradient value has no effect on import.
	 */
	private static final String SERV_PARAM_X = "x";
	private static final String SERV_PARAM_Y = "y";
	private static final String SERV_PARAM_RADIUS = "r";
	private static final String SERV_PARAM_GRADIENT = "gradient";

	//Fragment shader with exclusion area
	private static final String pointTiltFragmentShader = "varying highp vec2 textureCoordinate;"
		+ "uniform sampler2D inputImageTexture;uniform sampler2D inputImageTexture2;"
		+ "uniform lowp float excludeCircleRadius;uniform lowp vec2 excludeCirclePoint;"
		+ "uniform highp float aspectRatio;uniform lowp float mode;"
		+ "void main()" + "{"
		+ "highp float excludeBlurSize = excludeCircleRadius*0.5;"

		+ "lowp vec4 sharpImageColor = texture2D(inputImageTexture2, textureCoordinate);"
		+ "lowp vec4 blurredImageColor;"
		+ "if (mode > 1.0){"
		+ "blurredImageColor= texture2D(inputImageTexture, textureCoordinate);"
		+ "}else{"
		+ " blurredImageColor = vec4(1.0);"
		+ "}"
		+ "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, (textureCoordinate.y * aspectRatio + 0.5 - 0.5 * aspectRatio));"
		+ "highp float distanceFromCenter = distance(excludeCirclePoint, textureCoordinateToUse);"

		+ "gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter));"
		+

		"}";

	/**
	 * Stays -1 until initialize links it. The fragment shader measures the distance from
	 * excludeCirclePoint and mixes the sharp inputImageTexture2 toward the other color with
	 * smoothstep from radius/2 to radius. With radius 0.2, a pixel at distance 0.1 or less stays
	 * fully sharp, one at 0.15 is partly mixed, and one at 0.2 or more is fully replaced.
	 */
	private int pointTiltProgram = -1;
	int blurVertexShaderID = -1, pointTiltFragmentShaderID = -1;

	//Touch processing vars

	//Previous coordinates of touch event
	private float m_baseRadius = 0, m_radius = 0.2f, m_PreviousX = -1, m_PreviousY = -1;

	//Values for UI rendering
	//Tool coordinates
	private volatile float m_offsetX = 0.5f, m_offsetY = 0.5f;

	//Size of view port 
	//Offset of image from control corner (for not aligned images)
	private int imgX0, imgY0, imgW = -1, imgH = -1;
	//Current touch ID
	private int fID;

	private boolean m_selectionMode = false;
	private boolean m_resizingMode = false;
	/**
	 * A radius from setFilterOptions, still in exported units, with -1 meaning none is waiting;
	 * applyFilter converts it into m_radius once it knows the viewport size.
	 */
	float m_pendingRadius = -1;

	public PointTiltShift(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		super.initialize();
		// The vertex shader transforms position by uMVPMatrix and passes the texture coordinate
		// through as textureCoordinate for the fragment shader.
		blurVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER,
			"attribute vec4 position;attribute vec4 inputTextureCoordinate;"
			+ "uniform mat4 uMVPMatrix;const lowp int GAUSSIAN_SAMPLES = 9;"
			+ "uniform highp float texelWidthOffset;uniform highp float texelHeightOffset;"
			+ "uniform highp float blurSize;"
			+ "varying highp vec2 textureCoordinate;"
			+ "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];"
			+ "void main(){"
			+ "gl_Position = position * uMVPMatrix;"
			+ "textureCoordinate = inputTextureCoordinate.xy;"
			+ "int multiplier = 0;highp vec2 blurStep;"
			+ "highp vec2 singleStepOffset = vec2(texelHeightOffset, texelWidthOffset) * blurSize;"
			+ "for (lowp int i = 0; i < GAUSSIAN_SAMPLES; i++) {"
			+ "multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));"
			+ "blurStep = float(multiplier) * singleStepOffset;"
			+ "blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;"
			+ "}}");
		pointTiltFragmentShaderID = loadShader(
			GLES20.GL_FRAGMENT_SHADER, pointTiltFragmentShader);

		pointTiltProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(pointTiltProgram, blurVertexShaderID);
		GLES20.glAttachShader(pointTiltProgram, pointTiltFragmentShaderID);
		GLES20.glLinkProgram(pointTiltProgram);
		// The filter is marked ready only after both shaders are loaded and the program is linked.
		m_isInit = true;
	}

	@Override
	public View getToolbar() {
		return null;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// The exported radius is relative to the longer viewport side, while m_radius is a
		// fraction of the width. A landscape viewport keeps m_radius as it is; a portrait or
		// square one scales it by imgW/imgH, so 0.4 in a 600x1200 viewport exports as 0.2. Before
		// applyFilter runs, imgW and imgH are both -1, so the ratio is 1.
		float res_r;
		Pair<String, Object> resParams[] = new Pair[4];
		resParams[0] = new Pair<String, Object>(SERV_PARAM_X, Float.valueOf(m_offsetX));
		resParams[1] = new Pair<String, Object>(SERV_PARAM_Y, Float.valueOf(m_offsetY));

		if (imgW > imgH) {
			res_r = m_radius;
		} else {
			res_r = m_radius * imgW / imgH;
		}
		resParams[2] = new Pair<String, Object>(SERV_PARAM_RADIUS, Float.valueOf(res_r));
		// The gradient entry repeats the radius value.
		resParams[3] = new Pair<String, Object>(SERV_PARAM_GRADIENT, Float.valueOf(res_r));
		return resParams;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// A null array restores the defaults: the circle is centered at 0.5, 0.5 with radius 0.2.
		if (option == null) {
			m_radius = 0.2f;
			m_offsetX = 0.5f;
			m_offsetY = 0.5f;
		} else {
			// Keys that match nothing are ignored, and a later duplicate key overwrites an earlier
			// one. Each matched value must be a Float, or the cast throws ClassCastException.
			for (int i = 0; i < option.length; i++) {
				if (option[i].first.equals(SERV_PARAM_X)) {
					m_offsetX = (Float) option[i].second;
				}
				if (option[i].first.equals(SERV_PARAM_Y)) {
					m_offsetY = (Float) option[i].second;
				}
				if (option[i].first.equals(SERV_PARAM_RADIUS)) {
					// The radius is held back instead of applied, because converting it needs imgW
					// and imgH, which only applyFilter sets.
					m_pendingRadius = (Float) option[i].second;
				}
			}

		}
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_pointtilt_enhance);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void setMouseParams(MotionEvent mouseParams, int viewHeight) {

		// Every position is mapped into image fractions as (x - imgX0) / imgW. For example, a
		// touch at 440 with imgX0 40 and imgW 800 gives 0.5.
		switch (mouseParams.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch-down switches applyFilter to the preview path, and the stored position
				// and pointer ID become the baseline for the first move.
				m_selectionMode = true;
				m_PreviousX = (mouseParams.getX() - imgX0) / imgW;
				m_PreviousY = (mouseParams.getY() - imgY0) / imgH;
				fID = mouseParams.getPointerId(0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Ending the touch leaves preview mode, so the next repaint runs the full
				// blur-and-merge path.
				m_selectionMode = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float x, y;
				x = (mouseParams.getX() - imgX0) / imgW;
				y = (mouseParams.getY() - imgY0) / imgH;

				// dx and dy are the absolute finger separations as image fractions, and half their
				// hypotenuse is compared with the previous value; only the change is added, so the
				// radius follows the pinch relatively. Base 0.1 with separations 0.3 and 0.4 gives
				// r_cur 0.25, so the radius grows by 0.15. The radius never drops below 0.05.
				if (m_resizingMode) {
					float dx, dy, r_cur, dr;
					dx = (float) Math.sqrt((mouseParams.getX(0) - mouseParams.getX(1))
						* (mouseParams.getX(0) - mouseParams.getX(1))) / imgW;
					dy = (float) Math.sqrt((mouseParams.getY(0) - mouseParams.getY(1))
						* (mouseParams.getY(0) - mouseParams.getY(1))) / imgH;
					r_cur = (float) Math.hypot(dx, dy) / 2;
					dr = r_cur - m_baseRadius;
					m_radius = m_radius + dr;
					if (m_radius < 0.05f) {
						m_radius = 0.05f;
					}
					m_baseRadius = r_cur;
					// The previous position is kept current during a pinch, so a drag that
					// continues after one finger lifts starts from here instead of jumping.
					m_PreviousX = x;
					m_PreviousY = y;
				} else {
					float dX, dY;
					// The circle pans only when a baseline exists and the first pointer is the one
					// that set it. Otherwise the baseline is simply re-anchored, so the circle
					// does not jump by the distance between two different fingers.
					if ((m_PreviousX != -1 || m_PreviousY != -1)
						&& (fID == mouseParams.getPointerId(0))) {
						dX = x - m_PreviousX;
						dY = y - m_PreviousY;

						m_offsetX = m_offsetX + dX;
						m_offsetY = m_offsetY + dY;
						m_PreviousX = x;
						m_PreviousY = y;
					} else {
						m_PreviousX = x;
						m_PreviousY = y;
						fID = mouseParams.getPointerId(0);
					}
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// getPointerCount includes the new finger: exactly two starts resizing and records
				// the baseline half-distance, and a third finger stops resizing.
				if (mouseParams.getPointerCount() == 2) {
					float dx, dy;
					dx = (float) Math.sqrt((mouseParams.getX(0) - mouseParams.getX(1))
						* (mouseParams.getX(0) - mouseParams.getX(1))) / imgW;
					dy = (float) Math.sqrt((mouseParams.getY(0) - mouseParams.getY(1))
						* (mouseParams.getY(0) - mouseParams.getY(1))) / imgH;
					m_resizingMode = true;
					m_baseRadius = (float) Math.hypot(dx, dy) / 2;
				} else {
					m_resizingMode = false;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger being lifted still counts here, so 3 means two remain and resizing
				// resumes; any other count leaves fewer than two or more than two fingers.
				if (mouseParams.getPointerCount() == 3) {
					m_resizingMode = true;
				} else {
					m_resizingMode = false;
				}
				break;
		}
		// A repaint is requested for every event, including actions the switch does not handle.
		m_updater.repaint();
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		int[] fb;
		// The viewport is stored so that setMouseParams and getFilterOptions can convert between
		// pixels and fractions.
		imgX0 = params.viewPortX0;
		imgY0 = params.viewPortY0;
		imgW = params.viewPortWidth;
		imgH = params.viewPortHeight;

		// This is the inverse of getFilterOptions: an exported 0.2 in a 600x1200 viewport becomes
		// 0.2 * 1200 / 600 = 0.4.
		if (m_pendingRadius != -1) {
			if (imgW > imgH) {
				m_radius = m_pendingRadius;
			} else {
				m_radius = m_pendingRadius * imgH / imgW;
			}

			m_pendingRadius = -1;
		}
		// The framebuffer is built on the current destination texture and deleted at the end of
		// both branches.
		fb = createFrameBufer(params.texArray[params.destTexture]);
		// The preview path is a single pass with no blur.
		if (m_selectionMode) {
			GLES20.glUseProgram(pointTiltProgram);

			int positionHandle = GLES20.glGetAttribLocation(pointTiltProgram, "position");
			GLES20.glEnableVertexAttribArray(positionHandle);
			GLES20.glVertexAttribPointer(
				positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);

			// The sharp source is bound as inputImageTexture2 on the unit numbered by srcTexture.
			// inputImageTexture is left unset because the shader only samples it when mode > 1.0.
			int srcTexHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_ORIGTEX);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
			GLES20.glUniform1i(srcTexHandle, params.srcTexture);

			//Select texture to previous working copy
			int textureCoordinateHandle = GLES20.glGetAttribLocation(pointTiltProgram,
				"inputTextureCoordinate");
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.destTexture);
			GLES20.glBindTexture(
				GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture]);
			GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
			GLES20.glVertexAttribPointer(
				textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

			//Pass mode
			int uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_MODE);
			GLES20.glUniform1f(uniformHandle, MODE_SELECTION);

			//Pass aspect ratio
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_RATIO);
			// The ratio texHeight/texWidth lets the shader stretch y around 0.5, so distances come
			// out in width units. With ratio 2, y 0 maps to -0.5 and y 1 maps to 1.5, which keeps
			// the circle round on tall images.
			GLES20.glUniform1f(uniformHandle, (float) (params.texHeight) / params.texWidth);

			//Pass radius
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_RADIUS);
			GLES20.glUniform1f(uniformHandle, m_radius);

			//Pass point of circle center
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_POINT);
			float pt[] = new float[2];
			pt[0] = m_offsetX;
			pt[1] = m_offsetY;
			GLES20.glUniform2fv(uniformHandle, 1, pt, 0);

			int MVPMatrixHandle = GLES20.glGetUniformLocation(pointTiltProgram, "uMVPMatrix");

			//Pass transformation matrix
			GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

			// Draw the rect.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			//Finish drawing
			GLES20.glFinish();
			// Disable vertex array
			GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glUseProgram(0);

		} else {
			// On the full path, makeBluredImage runs first. The merge then renders into a fresh
			// texture, which finally replaces the destination.
			makeBluredImage(
				params.mvpMatrix, params.texArray, params.srcTexture,
				params.canvasCoords, params.texCoords,
				((params.glWidth) / params.texWidth), ((params.glHeight) / params.texHeight));

			Buffer texBuf;
			int[] tmp_textures = new int[1];
			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);

			// The buffer holds 4 bytes per pixel for RGBA or 2 for 5_6_5, matching the format
			// given to glTexImage2D below; a 1000x800 RGBA texture needs 3,200,000 bytes.
			// allocateDirect fills it with zeros.
			if (params.useFullColor) {
				texBuf = ByteBuffer.allocateDirect(params.texWidth
					* params.texHeight * 4).order(ByteOrder.nativeOrder())
					.asIntBuffer();
			} else {
				texBuf = ByteBuffer.allocateDirect(params.texWidth
					* params.texHeight * 2).order(ByteOrder.nativeOrder())
					.asShortBuffer();
			}

			GLES20.glGenTextures(1, tmp_textures, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmp_textures[0]);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(
				GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);

			if (params.useFullColor) {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					params.texWidth, params.texHeight, 0, GLES20.GL_RGBA,
					GLES20.GL_UNSIGNED_BYTE, texBuf);
			} else {
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,
					params.texWidth, params.texHeight, 0, GLES20.GL_RGB,
					GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuf);
			}

			//Finish drawing
			GLES20.glFinish();

			//Select framebuffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
			// specify texture as color attachment
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0,
				GLES20.GL_TEXTURE_2D, tmp_textures[0], 0);

			// This clears the freshly attached temporary texture before drawing into it.
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

			GLES20.glFinish();

			// The merge draws into the temporary texture rather than the destination, because a
			// texture sampled by the shader should not also be the render target.
			GLES20.glUseProgram(pointTiltProgram);

			int positionHandle = GLES20.glGetAttribLocation(pointTiltProgram, "position");
			GLES20.glEnableVertexAttribArray(positionHandle);
			GLES20.glVertexAttribPointer(
				positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);

			int textureHandle = GLES20.glGetUniformLocation(pointTiltProgram, "inputImageTexture");
			int textureCoordinateHandle = GLES20.glGetAttribLocation(pointTiltProgram,
				"inputTextureCoordinate");

			//Select texture to previous working copy
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.destTexture);
			GLES20.glBindTexture(
				GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture]);
			// The destination texture is fed to the shader as inputImageTexture, the layer used
			// outside the circle.
			GLES20.glUniform1i(textureHandle, params.destTexture);
			GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
			GLES20.glVertexAttribPointer(
				textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

			//setting source
			int srcTexHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_ORIGTEX);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
			GLES20.glUniform1i(srcTexHandle, params.srcTexture);

			//Pass mode
			int uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_MODE);
			GLES20.glUniform1f(uniformHandle, MODE_MERGING);

			//Pass aspect ratio
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_RATIO);
			GLES20.glUniform1f(uniformHandle, (float) (params.texHeight) / params.texWidth);

			//Pass radius
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_RADIUS);
			GLES20.glUniform1f(uniformHandle, m_radius);

			//Pass point of circle center
			uniformHandle = GLES20.glGetUniformLocation(pointTiltProgram, SHADER_PARAM_POINT);
			float pt[] = new float[2];
			pt[0] = m_offsetX;
			pt[1] = m_offsetY;
			GLES20.glUniform2fv(uniformHandle, 1, pt, 0);

			int MVPMatrixHandle = GLES20.glGetUniformLocation(pointTiltProgram, "uMVPMatrix");

			//Pass transformation matrix
			GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);

			// Draw the rect.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

			//Finish drawing
			GLES20.glFinish();
			// Disable vertex array
			GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glUseProgram(0);
			// Swap the rendered texture into the destination slot and free the old one
			int tmp = tmp_textures[0];
			// After the swap, tmp_textures holds the old destination handle, so the delete below
			// frees that texture. texArray, which is modified in place, now points at the merged
			// result.
			tmp_textures[0] = params.texArray[params.destTexture];
			params.texArray[params.destTexture] = tmp;
			GLES20.glDeleteTextures(1, tmp_textures, 0);
			final Runtime rt = Runtime.getRuntime();
			rt.gc();
		}
		// The framebuffer is freed whichever branch ran.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glFinish();
	}

}

/*
 * Runs a GPU dilation pass in which each output pixel takes, separately for each colour channel
 * and for alpha, the largest value among nine samples of the source texture spaced evenly along a
 * line through the pixel. initialize must run first, because it compiles both shader strings and
 * links them into m_glProgram. applyFilter then samples the texture picked by params.srcTexture
 * and draws a four-vertex strip with a frame buffer created for the destination texture. It finds
 * every attribute and uniform by the exact names declared in the shader strings. The vertex shader
 * computes all nine sample coordinates per vertex, so the fragment shader only samples and
 * compares.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class RGBDilationFilter extends PictureFilter implements IGLPictureFilter, IPicturesFilter {

	private final String FILTER_NAME = "dilate";
	private final int FILTER_ID = 10008;
    /**
     * The nine coordinates depend linearly on the texture coordinate, so computing them per vertex
     * and interpolating them as varyings gives the same positions a per-pixel computation would.
     * With a step of 0.002 on an axis, the outermost taps sit 0.008 either side of the centre on
     * that axis.
     */
    private final String dilateVertexShader =
        "attribute vec4 position;attribute vec2 inputTextureCoordinate;uniform mat4 uMVPMatrix;" +
        "uniform float texelWidthOffset;uniform float texelHeightOffset;" +

        "varying vec2 centerTextureCoordinate;varying vec2 oneStepPositiveTextureCoordinate;" +
        "varying vec2 oneStepNegativeTextureCoordinate;varying vec2 twoStepsPositiveTextureCoordinate;" +
        "varying vec2 twoStepsNegativeTextureCoordinate;varying vec2 threeStepsPositiveTextureCoordinate;" +
        "varying vec2 threeStepsNegativeTextureCoordinate;varying vec2 fourStepsPositiveTextureCoordinate;" +
        "varying vec2 fourStepsNegativeTextureCoordinate;" +

        "void main(){" +
        "gl_Position = uMVPMatrix * position;vec2 offset = vec2(texelWidthOffset, texelHeightOffset);" +
        "centerTextureCoordinate = inputTextureCoordinate;oneStepNegativeTextureCoordinate = inputTextureCoordinate - offset;" +
        "oneStepPositiveTextureCoordinate = inputTextureCoordinate + offset;" +
        "twoStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 2.0);" +
        "twoStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 2.0);" +
        "threeStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 3.0);" +
        "threeStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 3.0);" +
        "fourStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 4.0);" +
        "fourStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 4.0);}";

    /**
     * max works per component, so the channels are chosen independently. A centre of (0.2, 0.9,
     * 0.1, 1.0) and a tap of (0.8, 0.1, 0.1, 1.0) give (0.8, 0.9, 0.1, 1.0). Taps that fall
     * outside the texture read whatever the sampler's wrap mode returns.
     */
    private final String dilateFragmentShader =
        "precision highp float;" +
        "varying vec2 centerTextureCoordinate;" +
        "varying vec2 oneStepPositiveTextureCoordinate;" +
        "varying vec2 oneStepNegativeTextureCoordinate;" +
        "varying vec2 twoStepsPositiveTextureCoordinate;" +
        "varying vec2 twoStepsNegativeTextureCoordinate;" +
        "varying vec2 threeStepsPositiveTextureCoordinate;" +
        "varying vec2 threeStepsNegativeTextureCoordinate;" +
        "varying vec2 fourStepsPositiveTextureCoordinate;" +
        "varying vec2 fourStepsNegativeTextureCoordinate;" +
        "uniform sampler2D inputImageTexture;" +

        "void main() {" +
        "lowp vec4 centerIntensity = texture2D(inputImageTexture, centerTextureCoordinate);" +
        "lowp vec4 oneStepPositiveIntensity = texture2D(inputImageTexture, oneStepPositiveTextureCoordinate);" +
        "lowp vec4 oneStepNegativeIntensity = texture2D(inputImageTexture, oneStepNegativeTextureCoordinate);" +
        "lowp vec4 twoStepsPositiveIntensity = texture2D(inputImageTexture, twoStepsPositiveTextureCoordinate);" +
        "lowp vec4 twoStepsNegativeIntensity = texture2D(inputImageTexture, twoStepsNegativeTextureCoordinate);" +
        "lowp vec4 threeStepsPositiveIntensity = texture2D(inputImageTexture, threeStepsPositiveTextureCoordinate);" +
        "lowp vec4 threeStepsNegativeIntensity = texture2D(inputImageTexture, threeStepsNegativeTextureCoordinate);" +
        "lowp vec4 fourStepsPositiveIntensity = texture2D(inputImageTexture, fourStepsPositiveTextureCoordinate);" +
        "lowp vec4 fourStepsNegativeIntensity = texture2D(inputImageTexture, fourStepsNegativeTextureCoordinate);" +

        "lowp vec4 maxValue = max(centerIntensity, oneStepPositiveIntensity);" +
        "maxValue = max(maxValue, oneStepNegativeIntensity);" +
        "maxValue = max(maxValue, twoStepsPositiveIntensity);" +
        "maxValue = max(maxValue, twoStepsNegativeIntensity);" +
        "maxValue = max(maxValue, threeStepsPositiveIntensity);" +
        "maxValue = max(maxValue, threeStepsNegativeIntensity);" +
        "maxValue = max(maxValue, fourStepsPositiveIntensity);" +
        "gl_FragColor = max(maxValue, fourStepsNegativeIntensity);" +
        "}";


	public RGBDilationFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_dilate_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// The filter has no adjustable options, so callers receive null rather than an empty
		// array, and setFilterOptions below ignores whatever it is given.
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {

        // Both shaders must exist before they are attached and linked into the program. m_isInit
        // is set only after the link call has been issued.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, dilateVertexShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, dilateFragmentShader);

        m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(m_glProgram);                  // creates GL program executable
        m_isInit = true;

	}

    @Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {

    	// The returned handle array is kept until the end of the method, so that exactly this
    	// frame buffer can be deleted once the draw is done.
    	int[] fb = createFrameBufer(params.texArray[params.destTexture]);

        // Add program to OpenGL ES environment
        GLES20.glUseProgram(m_glProgram);

        // get handle to vertex shader\s member position
        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                12, params.canvasCoords);

        // get handle to fragment shader\s member inputImageTexture
        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");

        // get handle to vertex shader\s member inputTextureCoordinate
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

        // Set the active texture unit to the source texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);

        // Tell the texture uniform sampler to use this texture in the shader by binding to the source texture unit.
        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        // Texture coordinates are read as two tightly packed floats per vertex (stride 0).
        // Positions above are read as three floats with a 12-byte stride, and the shader's vec4
        // position receives 1.0 as its fourth component.
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        // One step is one texel along each axis (glWidth/texWidth, glHeight/texHeight), so the
        // nine taps lie on the diagonal line through the pixel.
        int texelWidthOffsetHandle = GLES20.glGetUniformLocation(m_glProgram, "texelWidthOffset");
        // Each quotient sets the step along its own axis, so the horizontal and vertical steps can
        // differ. The nine taps then follow the line whose slope is the ratio of the two steps.
        GLES20.glUniform1f(texelWidthOffsetHandle, params.glWidth/params.texWidth);
        int texelHeightOffsetHandle = GLES20.glGetUniformLocation(m_glProgram, "texelHeightOffset");
        GLES20.glUniform1f(texelHeightOffsetHandle, params.glHeight/params.texHeight);
        
    	// This vertex shader puts the matrix on the left of the position, unlike the shaders in
    	// SimplePictureFilter.
    	int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");

        // Apply a ModelView Projection transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);
        
        // Draw the triangle strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

    	// Delete the frame buffer
        GLES20.glDeleteFramebuffers(1, fb, 0);
        // Setting the program back to 0 leaves no filter program bound for whatever GL code runs
        // next.
        GLES20.glUseProgram(0);

	}

}

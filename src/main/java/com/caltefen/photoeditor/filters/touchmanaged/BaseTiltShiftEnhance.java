/*
 * Gives tilt-shift subclasses a one-dimensional nine-sample Gaussian blur program and a helper
 * that draws a source texture through it. initialize compiles and links the program into
 * m_blurFilterProgram, and it must run before makeBluredImage. That helper renders into whatever
 * framebuffer is bound when it is called. The blur direction and spacing come from the width and
 * height factors the caller passes, scaled by a fixed blur size of 2.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Base class for tilt shift enhances 
 *
 */
public abstract class BaseTiltShiftEnhance extends TouchManagedEnhance implements ITouchManagedEnhance {

	
	 /**
	  * Stays 0 until initialize links the blur program.
	  */
	 protected int m_blurFilterProgram = 0;
	
	 // fast blur
    protected static final String blurVertexShader = "" +
            "attribute vec4 position;" + "attribute vec4 inputTextureCoordinate;" + "uniform mat4 uMVPMatrix;"
            +

            "const lowp int GAUSSIAN_SAMPLES = 9;" +

            "uniform highp float texelWidthOffset;" + "uniform highp float texelHeightOffset;"
            + "uniform highp float blurSize;" +

            "varying highp vec2 textureCoordinate;" + "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];"
            + "void main()" + "{" +
            
            "gl_Position = position * uMVPMatrix;" + "textureCoordinate = inputTextureCoordinate.xy;" +

            "int multiplier = 0;"
            + "highp vec2 blurStep;" 
            + "highp vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * blurSize;"
            +

            "for (lowp int i = 0; i < GAUSSIAN_SAMPLES; i++) " + "{"
            +
            "multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));"
            + "blurStep = float(multiplier) * singleStepOffset;"
            + "blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;" + "}" + "}";

    /**
     * The vertex shader above places the nine samples at -4 to +4 steps of (texelWidthOffset,
     * texelHeightOffset) times blurSize. Here they are weighted symmetrically from 0.05 up to 0.18
     * at the centre, and the weights sum to exactly 1.0, so overall brightness is kept. With
     * blurSize 2 the outer samples lie 8 offset units from the centre.
     */
    protected static final String blurFragmentShader = ""
            + "uniform sampler2D inputImageTexture;" +

            "const lowp int GAUSSIAN_SAMPLES = 9;" +

            "varying highp vec2 textureCoordinate;" + "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];"
            + "void main()" + "{" + "lowp vec4 sum = vec4(0.0);" +
            "sum += texture2D(inputImageTexture, blurCoordinates[0]) * 0.05;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[1]) * 0.09;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[2]) * 0.12;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[3]) * 0.15;" +
            "sum += texture2D(inputImageTexture, blurCoordinates[4]) * 0.18;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[5]) * 0.15;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[6]) * 0.12;"
            + "sum += texture2D(inputImageTexture, blurCoordinates[7]) * 0.09;" +
            "sum += texture2D(inputImageTexture, blurCoordinates[8]) * 0.05;" + "gl_FragColor = sum;" + "}";

    /**
     * These names must match the uniforms in blurVertexShader. BLUR_PARAM_BLUR_SIZE_VALUE doubles
     * the spacing between samples.
     */
    protected final String BLUR_PARAM_TEXEL_WIDTH_OFFSET = "texelWidthOffset";
    protected final String BLUR_PARAM_TEXEL_HEIGHT_OFFSET = "texelHeightOffset";
    protected final String BLUR_PARAM_BLUR_SIZE = "blurSize";
    protected final float BLUR_PARAM_BLUR_SIZE_VALUE = 2;
    
    public BaseTiltShiftEnhance(Context context) {
		super(context);	
	}
    
    /**
     * Draws texArr[srcTex] through the blur program as a four-vertex strip into the currently
     * bound framebuffer; it binds no framebuffer itself. widthFactor and heightFactor give one
     * sample step, so a zero heightFactor blurs only horizontally and a zero widthFactor only
     * vertically.
     */
    protected void makeBluredImage(float[] matrix, int[] texArr, int srcTex, FloatBuffer imgCoords,
			FloatBuffer texCoords, float widthFactor, float heightFactor) {

		GLES20.glUseProgram(m_blurFilterProgram);
		int positionHandle = GLES20.glGetAttribLocation(m_blurFilterProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, imgCoords);

		int mTextureHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, "inputImageTexture");
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_blurFilterProgram, "inputTextureCoordinate");

		// The texture unit and the sampler uniform both use the srcTex index, so the shader reads
		// the texture bound here.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + srcTex);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texArr[srcTex]);
		GLES20.glUniform1i(mTextureHandle, srcTex);

		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords);

		// set up the blur parameters
		int widthFactorHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_TEXEL_WIDTH_OFFSET);
		// Passed through unchanged; the shader multiplies these factors by blurSize to get the
		// distance between neighbouring samples.
		GLES20.glUniform1f(widthFactorHandle, widthFactor);
		int heightFactorHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_TEXEL_HEIGHT_OFFSET);
		GLES20.glUniform1f(heightFactorHandle, heightFactor);
		int blurSizeHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, BLUR_PARAM_BLUR_SIZE);
		GLES20.glUniform1f(blurSizeHandle, BLUR_PARAM_BLUR_SIZE_VALUE);
		// get handle to shape's transformation matrix
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_blurFilterProgram, "uMVPMatrix");
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, matrix, 0);
		// Draw the square
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Blocks until the GPU has finished the blur, so the result is complete before this method
		// returns.
		GLES20.glFinish();
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// Leaves no program active, so later GL calls start from no active program.
		GLES20.glUseProgram(0);
	}
    
    @Override
    public void initialize() {
    	// Builds only the blur program, then sets m_isInit once it is linked.
    	int blurVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER, blurVertexShader);
		int blurFragmentShaderID = loadShader(GLES20.GL_FRAGMENT_SHADER, blurFragmentShader);

		m_blurFilterProgram = GLES20.glCreateProgram(); // create empty OpenGL ES Program
		GLES20.glAttachShader(m_blurFilterProgram, blurVertexShaderID); // add the vertex shader to program
		GLES20.glAttachShader(m_blurFilterProgram, blurFragmentShaderID); // add the fragment shader to program
		GLES20.glLinkProgram(m_blurFilterProgram); // creates OpenGL ES program
		// executable
        
        m_isInit = true;
    }
}

/*
 * Dilates an image on the GPU. Each output pixel takes the per-channel maximum of nine samples
 * spaced up to four steps to either side along one axis. Two passes, one vertical and one
 * horizontal, make the result cover a 9×9 neighbourhood. initialize compiles both shaders into the
 * one program that applyFilter uses. applyFilter draws the vertical pass from the source texture,
 * then draws the horizontal pass from that result into a newly allocated texture. That new texture
 * then replaces the destination handle in params.texArray, and the old texture is deleted.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DilationFilter extends SimplePictureFilter 
						    implements IPicturesFilter, IGLPictureFilter {

	private final String FILTER_NAME = "dilate";
	private final int FILTER_ID = 10011;
	/**
	 * Computes all nine sample coordinates once per vertex, at -4 to +4 multiples of
	 * (texelWidthOffset, texelHeightOffset). When one of the two offsets is zero, the taps lie on
	 * a single row or column.
	 */
	private final static String dilateRadius4VertexCode = 
			"attribute vec4 position;" +
	        "attribute vec2 inputTextureCoordinate;" +
	        "uniform mat4 uMVPMatrix;" +
	        "uniform float texelWidthOffset;" +
	        "uniform float texelHeightOffset;" +
	        "varying vec2 centerTextureCoordinate;" +
	        "varying vec2 oneStepPositiveTextureCoordinate;" +
	        "varying vec2 oneStepNegativeTextureCoordinate;" +
	        "varying vec2 twoStepsPositiveTextureCoordinate;" +
	        "varying vec2 twoStepsNegativeTextureCoordinate;" +
	        "varying vec2 threeStepsPositiveTextureCoordinate;" +
	        "varying vec2 threeStepsNegativeTextureCoordinate;" +
	        "varying vec2 fourStepsPositiveTextureCoordinate;" +
	        "varying vec2 fourStepsNegativeTextureCoordinate;" +
	        "void main()" +
	        "{" +
	        "gl_Position = position * uMVPMatrix;" +
	        "vec2 offset = vec2(texelWidthOffset, texelHeightOffset);"+
	        // Inner offset from the center texel is texel offset * 1.0
	        "centerTextureCoordinate = inputTextureCoordinate;" +
	        "oneStepNegativeTextureCoordinate = inputTextureCoordinate - offset;" +
	        "oneStepPositiveTextureCoordinate = inputTextureCoordinate + offset;" +
	        // Outer offset from the center texel is texel offset * 2.0 
	        "twoStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 2.0);" +
	        "twoStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 2.0);" +
	        // Outest offset from the center texel is texel offset * 3.0
	        "threeStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 3.0);"+ 
	        "threeStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 3.0);"+
	        // Outest offset from the center texel is texel offset * 4.0
	        "fourStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 4.0);"+ 
	        "fourStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 4.0);"+
	        "}";
	
	/**
	 * Takes the componentwise max of the nine samples, alpha included. For example, if the centre
	 * is 0.2 red and a tap three steps away is 0.9 red, the output red is 0.9, so bright areas
	 * grow by up to four steps along the pass axis.
	 */
	private final static String dilateRadius4FragmentCode = 
				"precision highp float;"+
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
		        "void main()" +
		        "{" +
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
	
	public DilationFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_dilate_filter_btn);
	}

	@Override
	public void initialize() {
	    m_vertexShader = SimplePictureFilter.loadShader(GLES20.GL_VERTEX_SHADER,
	    												dilateRadius4VertexCode);
	    m_fragmentShader = SimplePictureFilter.loadShader(GLES20.GL_FRAGMENT_SHADER,
	    												  dilateRadius4FragmentCode);
	    
	    m_glProgram = GLES20.glCreateProgram();             
	    GLES20.glAttachShader(m_glProgram, m_vertexShader);   
	    GLES20.glAttachShader(m_glProgram, m_fragmentShader); 
	    GLES20.glLinkProgram(m_glProgram);
	    
	    m_isInit = true;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		int[] fb = createFrameBufer(params.texArray[params.destTexture]);
		// The vertical pass steps only in y and the horizontal pass only in x. Each step is
		// params.glHeight divided by params.texHeight, or params.glWidth divided by
		// params.texWidth.
		float verticalPassTexelWidthOffset = 0.0f;
		float verticalPassTexelHeightOffset = params.glHeight/params.texHeight;
		float horizontalPassTexelWidthOffset = params.glWidth/params.texWidth;
		float horizontalPassTexelHeightOffset = 0.0f;
		GLES20.glUseProgram(m_glProgram);
		// These attribute and uniform names must match those in the shader strings; otherwise the
		// lookups return -1.
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// Positions are three floats per vertex, 12 bytes apart.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
		int mTextureHandle = GLES20.glGetUniformLocation (m_glProgram, "inputImageTexture" );
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate" );
		// The first pass samples the source texture from the unit numbered srcTexture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
									 0, params.texCoords );
		int texelWidthOffsetHandle = GLES20.glGetUniformLocation (m_glProgram, "texelWidthOffset" );
		// Loads the vertical-pass offsets: zero in x and one step in y.
		GLES20.glUniform1f(texelWidthOffsetHandle, verticalPassTexelWidthOffset);
		int texelHeightOffsetHandle = GLES20.glGetUniformLocation (m_glProgram, "texelHeightOffset");
		GLES20.glUniform1f(texelHeightOffsetHandle, verticalPassTexelHeightOffset);
		int MVPMatrixHandle = GLES20.glGetUniformLocation (m_glProgram, "uMVPMatrix" );
		GLES20.glUniformMatrix4fv (MVPMatrixHandle, 1, false, params.mvpMatrix, 0 );
		// First pass: the vertical maximum is drawn through the framebuffer made for the
		// destination texture.
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_STRIP, 0, 4 );
		GLES20.glDisableVertexAttribArray(positionHandle);
		// glFinish blocks until the first pass completes, before the second pass reads its output.
		GLES20.glFinish();
		int tmp_textures[] = new int[1];
		// Unit 6 is used both to create the temporary texture and, later, to sample the
		// vertical-pass result in the second pass.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6 );
		Buffer texBuf;
	    // Allocates zero-filled storage for one frame: 4 bytes per pixel for RGBA or 2 for RGB
	    // 5_6_5. At 1024×768 that is 3,145,728 or 1,572,864 bytes.
	    if (params.useFullColor)
	    	texBuf = ByteBuffer.allocateDirect(params.texWidth * params.texHeight *  4)
	                           .order(ByteOrder.nativeOrder()).asIntBuffer();
	    else
	    	texBuf = ByteBuffer.allocateDirect(params.texWidth * params.texHeight *  2)
	                           .order(ByteOrder.nativeOrder()).asShortBuffer();
		GLES20.glGenTextures(1, tmp_textures, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmp_textures[0]);
		// Clamping keeps taps that fall past an edge on the edge texel instead of wrapping to the
		// opposite side. Linear filtering blends neighbouring texels when a tap lands between
		// them.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		// The same useFullColor choice selects both the buffer above and this texture format, so
		// the byte counts agree.
		if (params.useFullColor)
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,	
	                            params.texWidth, params.texHeight, 0, 
	                            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
	                            texBuf);	    
	    else
	    	GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB,	
	                            params.texWidth, params.texHeight, 0, 
	                            GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, 
	                            texBuf);
		GLES20.glFinish();
		// The framebuffer is reattached to the new texture, so the second pass writes there and
		// not into the destination texture it reads from.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
									  GLES20.GL_TEXTURE_2D, tmp_textures[0], 0);
		// Clears the new texture's colour, and depth, before the second draw.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glFinish();
		// The position array was disabled after the first draw and must be enabled again for the
		// second.
		GLES20.glEnableVertexAttribArray(positionHandle);
		// The vertical result, held in the destination texture, is bound on unit 6, and the
		// sampler is pointed at unit 6.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture]);
		GLES20.glUniform1i(mTextureHandle, 6);
		// Horizontal pass: one step in x and zero in y.
		GLES20.glUniform1f(texelWidthOffsetHandle, horizontalPassTexelWidthOffset);
		GLES20.glUniform1f(texelHeightOffsetHandle, horizontalPassTexelHeightOffset);
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_STRIP, 0, 4 );
		GLES20.glDisableVertexAttribArray(positionHandle);
		GLES20.glFinish();
		// Swaps the handles so that the destination slot now holds the new texture with the
		// two-pass result. The old destination texture is then deleted through tmp_textures.
		int temp = params.texArray[params.destTexture];
		params.texArray[params.destTexture] = tmp_textures[0];
		tmp_textures[0] = temp;
		GLES20.glDeleteTextures(1, tmp_textures, 0);
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// The framebuffer is deleted, while the new texture stays in params.texArray.
		GLES20.glDeleteFramebuffers(1, fb, 0); 
		GLES20.glUseProgram(0);
		GLES20.glFinish();
		// Requests garbage collection after the large direct pixel buffer has been allocated.
		Runtime rt = Runtime.getRuntime();
	    rt.gc();
	}

}

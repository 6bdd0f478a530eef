/*
 * Pixellates a picture on the GPU by drawing the source texture into the destination texture
 * through a fragment shader that samples one color per block. initialize compiles both shaders and
 * links them into m_glProgram, and it must run before applyFilter. applyFilter binds that program
 * and feeds it the vertex coordinates, texture coordinates and uniforms from FilterParams. It then
 * draws a four-vertex strip into a framebuffer attached to the destination texture. The filter has
 * no user options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class PixellateFilter extends SimplePictureFilter implements IGLPictureFilter,	IPicturesFilter {
	
	private final String FILTER_NAME = "pixelize";
	private final int FILTER_ID = 10007;
	
	/**
	 * Default block size in texture coordinates, applied to both axes; 0.01 makes each block one
	 * hundredth of the picture's width by one hundredth of its height.
	 */
	private final float FRAC_WIDTH_OF_PIXEL = 0.01f;
	
	/**
	 * Subtracting mod(coord, width) snaps each coordinate down to a multiple of the width, so
	 * every fragment in a block reads the same texel. With width 0.01, a coordinate of 0.237
	 * becomes 0.23.
	 */
	private final String pixelizeShaderCode =
		  "precision mediump float;"
		  
		+ "varying vec2 v_texCoord;"
		
		+ "uniform sampler2D s_texture;"
		+ "uniform highp float fractionalWidthOfPixel;"

		+ "void main() {"
		+ "highp vec2 sampleDivisor = vec2(fractionalWidthOfPixel);"
		+ "highp vec2 samplePos = v_texCoord - mod(v_texCoord, sampleDivisor);"
		 + "gl_FragColor = texture2D(s_texture, samplePos );"
		+ "}";
	
	public PixellateFilter(Context context) {
		super(context);
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(
				R.drawable.photoeditor_pixelize_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {

		return null;
	}
	
	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {

	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		
		// The vertex shader multiplies vPosition by uMVPMatrix and copies a_texCoord unchanged
		// into v_texCoord.
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec2 a_texCoord;uniform mat4 uMVPMatrix;varying vec2 v_texCoord;attribute vec4 vPosition;void main() {gl_Position = vPosition * uMVPMatrix;v_texCoord = a_texCoord;}");
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, pixelizeShaderCode);
		
		m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the m_vertexShader to program
		GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment m_fragmentShader to program
		GLES20.glLinkProgram(m_glProgram);                  // creates OpenGL program executables
		
		m_isInit = true;

	}

	
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams fp) {
		// The framebuffer targets the destination texture, so the draw below writes its result
		// there; the framebuffer is deleted once drawing ends.
		int[] tFB = createFrameBufer(fp.texArray[fp.destTexture]);

		GLES20.glUseProgram(m_glProgram);
		
		// get handle to vertex shader's vPosition member
	    int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");
	    // Positions are read as three floats per vertex with a 12-byte stride; texture coordinates
	    // are read as two tightly packed floats.
	    GLES20.glEnableVertexAttribArray(mPositionHandle);
	    // Prepare the triangle coordinate data
	    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, fp.canvasCoords);
	    
		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "s_texture");
		
	    int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord");
		// The source texture is bound to the texture unit numbered fp.srcTexture, and the sampler
		// uniform is set to that same unit number.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + fp.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fp.texArray[fp.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, fp.srcTexture);
	    
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
				GLES20.GL_FLOAT, false, 0, fp.texCoords);

		
		float xUnit = fp.glWidth / fp.texWidth;
		
		// The block width is the larger of the fixed fraction and glWidth/texWidth, so it never
		// falls below that ratio.
		float fraxPixWidth = FRAC_WIDTH_OF_PIXEL < xUnit ? xUnit: FRAC_WIDTH_OF_PIXEL;
		int fraxPixWidthHandle = GLES20.glGetUniformLocation(m_glProgram, "fractionalWidthOfPixel");
		GLES20.glUniform1f(fraxPixWidthHandle, fraxPixWidth);
		
	    int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
	    // Apply the projection and view transformation
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, fp.mvpMatrix, 0);
	    
	    // Draw the triangle

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	    GLES20.glDisableVertexAttribArray(mPositionHandle);
		
	    // Releases the temporary framebuffer and switches back to program 0 before the next pass.
	    GLES20.glDeleteFramebuffers(1, tFB, 0);
		GLES20.glUseProgram(0);
		
	}
	
}

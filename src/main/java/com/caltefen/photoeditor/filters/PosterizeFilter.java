/*
 * Posterizes a picture on the GPU by cutting each color channel down to a few evenly spaced
 * levels. initialize compiles a pass-through vertex shader and the posterize fragment shader into
 * m_glProgram, and it must run before applyFilter. applyFilter draws the source texture through
 * that program into the framebuffer attached to the destination texture. The number of levels is
 * fixed, and the filter has no options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class PosterizeFilter extends SimplePictureFilter implements IGLPictureFilter,	IPicturesFilter {
	
	private final String FILTER_NAME = "posterize";
	private final int FILTER_ID = 10006;
	
	/**
	 * With 6 levels, each channel ends up as one of seven values: 0, 1/6, up to 1.
	 */
	private final float COLOR_LEVELS = 6.0f;
	
	/**
	 * Adding 0.5 before floor rounds to the nearest level. For a channel of 0.45: 0.45*6 = 2.7,
	 * plus 0.5 gives 3.2, floor gives 3, and 3/6 = 0.5. Alpha is rounded the same way, so an alpha
	 * of 1.0 stays 1.0.
	 */
	private final String posterizeShaderCode =
			  "precision mediump float;"
		        + "varying vec2 v_texCoord;"
		        
		        + "uniform sampler2D s_texture;"
		        + "uniform highp float colorLevels;"
		 
		        + "void main() {"
		        + "highp vec4 textureColor = texture2D(s_texture, v_texCoord);"
		        + "gl_FragColor = floor((textureColor * colorLevels) + vec4(0.5)) / colorLevels;"
		        + "}";
	
	
	public PosterizeFilter(Context context) {
		super(context);
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(
				R.drawable.photoeditor_posterize_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {

		// null means the filter has no adjustable options, and setFilterOptions ignores its
		// argument.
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
		
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec2 a_texCoord;uniform mat4 uMVPMatrix;varying vec2 v_texCoord;attribute vec4 vPosition;void main() {gl_Position = vPosition * uMVPMatrix;v_texCoord = a_texCoord;}");
		
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, posterizeShaderCode);
		
		m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the m_vertexShader to program
		GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment m_fragmentShader to program
		GLES20.glLinkProgram(m_glProgram);                  // creates OpenGL program executables
		
		m_isInit = true;

	}

	
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams fp) {
		// The temporary framebuffer targets the destination texture, so the draw writes its result
		// there; it is deleted after the draw.
		int[] tFB = createFrameBufer(fp.texArray[fp.destTexture]);

		GLES20.glUseProgram(m_glProgram);
		
		// get handle to vertex shader's vPosition member
	    int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");
	    // Positions are three floats per vertex with a 12-byte stride; texture coordinates are two
	    // tightly packed floats.
	    GLES20.glEnableVertexAttribArray(mPositionHandle);
	    // Prepare the triangle coordinate data
	    GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 12, fp.canvasCoords);
	    
		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "s_texture");
		
	    int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord");
		// The source texture goes into the texture unit numbered fp.srcTexture, and s_texture is
		// pointed at that same unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + fp.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fp.texArray[fp.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, fp.srcTexture);
	    
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
				GLES20.GL_FLOAT, false, 0, fp.texCoords);

	
		int colorLevelsHandle = GLES20.glGetUniformLocation(m_glProgram, "colorLevels");
		GLES20.glUniform1f(colorLevelsHandle, COLOR_LEVELS);
	    
	    int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
	    // Apply the projection and view transformation
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, fp.mvpMatrix, 0);
	    
	    // Draw the triangle

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		// Disable vertex array
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	    GLES20.glDisableVertexAttribArray(mPositionHandle);
		
	    // Releases the framebuffer and unbinds the program, so the next pass starts without them.
	    GLES20.glDeleteFramebuffers(1, tFB, 0);
		GLES20.glUseProgram(0);
		
	}
	
}

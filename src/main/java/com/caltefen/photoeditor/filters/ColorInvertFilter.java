/*
 * Inverts the colours of a source texture on the GPU. initialize builds a program from a
 * pass-through vertex shader and the inversion fragment shader, and it must run before
 * applyFilter. applyFilter binds the source texture to the unit numbered srcTexture and draws a
 * four-vertex quad through a framebuffer made for the destination texture. It then deletes that
 * framebuffer and unbinds the program. There are no options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class ColorInvertFilter extends SimplePictureFilter 
							   implements IGLPictureFilter, IPicturesFilter {

	private final static String FILTER_NAME = "invert";
	private final static int FILTER_ID = 10004;
	/**
	 * Each colour channel becomes 1.0 minus itself, so (0.2, 0.5, 1.0) turns into (0.8, 0.5, 0.0);
	 * the fourth component, alpha, is kept.
	 */
	private final static String colorInvertShaderCode = "precision mediump float;" +
	  "varying vec2 v_texCoord;"+
      "uniform sampler2D s_texture;" +
      "void main() {" +
	      "lowp vec4 textureColor = texture2D(s_texture, v_texCoord);" +
	      "gl_FragColor = vec4((1.0 - textureColor.rgb), textureColor.w);" +
      "}";
	
	public ColorInvertFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_invert_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// A null return means no options, and setFilterOptions does nothing.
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
	    // The vertex shader multiplies the position by uMVPMatrix and passes the texture
	    // coordinate unchanged to the fragment shader.
	    m_vertexShader = SimplePictureFilter.loadShader(GLES20.GL_VERTEX_SHADER,
	    												"attribute vec2 a_texCoord;" +
	    												"uniform mat4 uMVPMatrix;" +
	    												"varying vec2 v_texCoord;" +
	    												"attribute vec4 vPosition;" +
	    												"void main() {" +
	    													"gl_Position = vPosition * uMVPMatrix;" +
	    													"v_texCoord = a_texCoord;" +
	    												"}");
	    m_fragmentShader = SimplePictureFilter.loadShader(GLES20.GL_FRAGMENT_SHADER,
	    												  colorInvertShaderCode);

	    // create empty OpenGL ES Program
	    m_glProgram = GLES20.glCreateProgram();             

	    // add the vertex shader to program
	    GLES20.glAttachShader(m_glProgram, m_vertexShader);   

	    // add the fragment shader to program
	    GLES20.glAttachShader(m_glProgram, m_fragmentShader); 

	    // creates OpenGL ES program executable
	    GLES20.glLinkProgram(m_glProgram);    
	    
	    m_isInit = true;
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		int[] fb = createFrameBufer(params.texArray[params.destTexture]);
		GLES20.glUseProgram(m_glProgram);
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(positionHandle);
		// Positions are three floats per vertex, 12 bytes apart.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
		int mTextureHandle = GLES20.glGetUniformLocation (m_glProgram, "s_texture" );
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		// The sampler uniform and the active unit both use srcTexture, which keeps them in step.
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord" );
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
									 0, params.texCoords );
		int MVPMatrixHandle = GLES20.glGetUniformLocation (m_glProgram, "uMVPMatrix" );
		GLES20.glUniformMatrix4fv (MVPMatrixHandle, 1, false, params.mvpMatrix, 0 );
		// Draws the quad as a four-vertex triangle strip.
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_STRIP, 0, 4 );
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// Deleting the framebuffer leaves the destination texture and its pixels in place.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
	}
}

/*
 * Turns a source texture grayscale on the GPU. initialize compiles a pass-through vertex shader
 * and the luminance fragment shader into one program, and it must run before applyFilter.
 * applyFilter draws a four-vertex quad from params.texArray[srcTexture] through a framebuffer made
 * for params.texArray[destTexture], then deletes that framebuffer and unbinds the program. The
 * filter has no options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class BlackAndWhiteFilter extends SimplePictureFilter 
								 implements IGLPictureFilter, IPicturesFilter{
	
	private static final String FILTER_NAME = "grayscale";
	private final static int FILTER_ID = 10001;
	/**
	 * Each pixel becomes the weighted sum of its channels, so pure red (1,0,0) gives gray 0.2125,
	 * and white gives 1.0 because the weights add to 1.0; alpha passes through unchanged.
	 */
	private final static String bwShaderCode = "precision mediump float;" +
	"varying vec2 v_texCoord;"+
      "uniform sampler2D s_texture;" +
      "const highp vec3 W = vec3(0.2125, 0.7154, 0.0721);" + 
      "void main() {" +
            "lowp vec4 textureColor = texture2D(s_texture, v_texCoord);" +      
             "float luminance = dot(textureColor.rgb, W);" + 
             "gl_FragColor = vec4(vec3(luminance), textureColor.a);"+
     "}";
	
	public BlackAndWhiteFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {		
		return m_context.getResources().getDrawable(R.drawable.photoeditor_grayscale_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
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
	    												 bwShaderCode);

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
		// Each vertex is three floats read from params.canvasCoords, with a 12-byte stride (3 × 4
		// bytes).
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
		int mTextureHandle = GLES20.glGetUniformLocation (m_glProgram, "s_texture" );
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord" );
		// The active unit number equals srcTexture, and the sampler uniform is set to the same
		// number, so the shader reads the source texture.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// A stride of 0 means the two-float texture coordinates are tightly packed.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 
									 0, params.texCoords );
		int MVPMatrixHandle = GLES20.glGetUniformLocation (m_glProgram, "uMVPMatrix" );
		GLES20.glUniformMatrix4fv (MVPMatrixHandle, 1, false, params.mvpMatrix, 0 );
		// Four vertices drawn as a triangle strip cover the quad with two triangles.
		GLES20.glDrawArrays (GLES20.GL_TRIANGLE_STRIP, 0, 4 );
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		// Only the framebuffer object is deleted; the destination texture it targeted keeps the
		// drawn pixels.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// There are no adjustable options: callers receive null, and setFilterOptions ignores its
		// argument.
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
	}

}

/*
 * Applies a 3x3 Laplacian edge-detection pass on the GPU. initialize compiles a pass-through
 * vertex shader and a fragment shader that weighs each texel against its four side neighbours,
 * then links them into m_glProgram. applyFilter renders a textured quad from the source texture
 * into the destination texture through a temporary framebuffer. initialize must have run on the
 * current GL thread before applyFilter, and the filter has no adjustable options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class LaplacianFilter extends SimplePictureFilter implements IGLPictureFilter, IPicturesFilter{

	// 5x5 gaussian blur kernel, not used by this filter
	private static final String BlurShaderCode = 
			"precision mediump float;" +
			"varying vec2 v_texCoord;" +
			"uniform sampler2D s_texture;" +
			"void main(){" +
				"vec4 sample[25];" +
				"for (int i = 0; i < 25; i++){" +
					"sample[i] = texture(quadTexture, vTex + tcOffset[i]);" +
				"}" +
				"gl_FragColor = ((1.0  * (sample[0] + sample[4]  + sample[20] + sample[24])) +" +
				"(4.0  * (sample[1] + sample[3]  + sample[5]  + sample[9] + sample[15] + sample[19] + sample[21] + sample[23])) +" +
				"(7.0  * (sample[2] + sample[10] + sample[14] + sample[22])) +" +
				"(16.0 * (sample[6] + sample[8]  + sample[16] + sample[18])) +" +
				"(26.0 * (sample[7] + sample[11] + sample[13] + sample[17])) +" +
				"(41.0 * sample[12])) / 273.0;";

	private final static  int FILTER_ID = 10999;
	private final static String FILTER_NAME = "laplacian";
	
	/**
	 * Kernel 0 1 0 / 1 -4 1 / 0 1 0 weighs the centre by -4 and each side neighbour by 1, so a
	 * flat area of colour c gives 4c - 4c = 0 (black) and only changes in intensity survive. sum
	 * starts with alpha 1.0 and the weights add to zero, so with uniform input alpha the output
	 * alpha stays 1.0.
	 */
	private static final String laplacianShaderCode = 
			"precision mediump float;" +
		    "float kernel[9];"+
		    "varying vec2 v_texCoord;"+
		    "uniform sampler2D s_texture;"+
		    "uniform float width;"+
		    "uniform float height;"+
		    "float step_w = 1.0/width;"+
		    "float step_h = 1.0/height;"+
		    "vec2 offset[9];"+
		    "void main(){"+
		    	    "int i = 0;"+
		    		"vec4 sum = vec4(0.0, 0.0, 0.0, 1.0);"+
		    		"offset[0] = vec2(-step_w, -step_h);"+
		    		"offset[1] = vec2(0.0, -step_h);"+
		    		"offset[2] = vec2(step_w, -step_h);"+
		    		"offset[3] = vec2(-step_w, 0.0);"+
		    		"offset[4] = vec2(0.0, 0.0);"+
		    		"offset[5] = vec2(step_w, 0.0);"+
		    		"offset[6] = vec2(-step_w, step_h);"+
		    		"offset[7] = vec2(0.0, step_h);"+
		    		"offset[8] = vec2(step_w, step_h);"+
		    		"kernel[0] = 0.0; "+ 
		    		"\tkernel[1] = 1.0;"+
	    			"\tkernel[2] = 0.0;"+
	    			"kernel[3] = 1.0;"+
	    			"\t\tkernel[4] = -4.0;"+
	    			"\tkernel[5] = 1.0;"+
	    			"kernel[6] = 0.0;"+
	    			"   \tkernel[7] = 1.0;"+
	    			"\tkernel[8] = 0.0;"+
		    	    "for( i=0; i<9; i++ )"+
		    		"{"+
		    			"vec4 tmp = texture2D(s_texture, v_texCoord.st + offset[i]);"+
		    			"sum += tmp * kernel[i];"+
		    		"}"+
		    		"gl_FragColor = sum;"+
		 "}";
	 
	
	private final float WIDTH_PARAM_VALUE = 0.005f;
	private final float HEIGHT_PARAM_VALUE = 0.003f;
	
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	public LaplacianFilter(Context context) {
		super(context);
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_laplas_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	
	@Override 
	public void initialize()
	{
		
		// a_texCoord is passed through unchanged, and writing vPosition on the left of uMVPMatrix
		// treats the position as a row vector.
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec2 a_texCoord;"+
				"uniform mat4 uMVPMatrix;" + 
				"varying vec2 v_texCoord;" +
				"attribute vec4 vPosition;" +
				"void main() {" +
				// the matrix must be included as a modifier of gl_Position
				"gl_Position = vPosition * uMVPMatrix;" +
				"v_texCoord = a_texCoord;"
				+"}");
		
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, laplacianShaderCode);
		
		// create empty OpenGL ES Program
		m_glProgram = GLES20.glCreateProgram();             
		// add the vertex shader to program
		GLES20.glAttachShader(m_glProgram, vertexShader);   
		// add the fragment shader to program
		GLES20.glAttachShader(m_glProgram, fragmentShader);
		// creates OpenGL ES program executables
		GLES20.glLinkProgram(m_glProgram);         
				
		// Set only after linking; PictureFilter.isInitialized clears it when called from another
		// thread, so a thread change makes it report false again.
		m_isInit = true;
	}

	@Override
	public void applyFilter(FilterParams params) 
	{		
		// Binds a new framebuffer with the destination texture as colour attachment and clears it,
		// so the draw below writes into params.texArray[params.destTexture]; the returned name is
		// deleted at the end of this method.
		int[] frameBuffer = createFrameBufer(params.texArray[params.destTexture]);
						
		GLES20.glUseProgram(m_glProgram);             
		
		int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(
				mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false,
				VERTEX_STRIDE, params.canvasCoords);
						
		
		int mTextureUniformHandle = GLES20.glGetUniformLocation(m_glProgram, "s_texture");
		
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord");
		
		// The source index doubles as the texture unit number: with srcTexture 1 the texture is
		// bound on GL_TEXTURE1 and the sampler uniform is set to 1, so these two values must stay
		// equal.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureUniformHandle, params.srcTexture);
		
		
		int widthHandle = GLES20.glGetUniformLocation(m_glProgram, "width");
		// The shader steps by 1.0/width, so the step is one texel, glWidth/texWidth. For example,
		// texWidth 600 with glWidth 1 gives a uniform of 600 and a step of 1/600.
		GLES20.glUniform1f(widthHandle, params.texWidth/params.glWidth);
		
		int heightHandle = GLES20.glGetUniformLocation(m_glProgram, "height");
		// Same derivation as width: the uniform is texHeight/glHeight and the shader's vertical
		// step is its reciprocal.
		GLES20.glUniform1f(heightHandle, params.texHeight/params.glHeight);
		
		// Pass in the texture coordinate information												
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		// Two floats per vertex with stride 0, so the texture coordinates must be tightly packed.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false,
				0, params.texCoords);
		
		int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, MATRIX_PARAM);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);
		
		// Four vertices as a triangle strip form two triangles covering the quad given by
		// canvasCoords, at three floats and twelve bytes per vertex.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
		
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		
		GLES20.glDisableVertexAttribArray(mPositionHandle);		
		
		// Deleting the bound framebuffer returns the binding to the default framebuffer; the
		// rendered result stays in the destination texture.
		GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
		GLES20.glUseProgram(0); 
	}


	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// No options: callers get null, not an empty array.
		return null;
	}


	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		
	}
}

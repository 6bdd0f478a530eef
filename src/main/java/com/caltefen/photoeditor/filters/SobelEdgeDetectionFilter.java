/*
 * Produces an edge-strength image. The fragment shader reads the red channel at each pixel and at
 * its eight neighbours, applies the two Sobel kernels, and writes the gradient length as a grey
 * value with alpha 1. The neighbour coordinates arrive as varyings from the base class's
 * matrixVertexShader. initialize compiles and links both shaders into m_glProgram and must run
 * before applyFilter. applyFilter then draws the source texture into the destination texture
 * through a temporary framebuffer. The filter has no options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class SobelEdgeDetectionFilter extends MatrixPictureFilter implements IGLPictureFilter, IPicturesFilter {
	
	private static final String FILTER_NAME = "sobel";
	private static final int FILTER_ID = 10005;

	/**
	 * Only the red channel is read, so colour input gives edges of red alone. h weighs the top row
	 * against the bottom row and v weighs the right column against the left, each with weights 1,
	 * 2, 1. A flat area gives h = v = 0, which is black. A step with the top row at 0 and the
	 * bottom row at 1 gives h = 4, so mag = 4, which a normalized colour target clamps to white.
	 */
	private static final String sobelFragmentShader = "precision highp float;" +
	"varying vec2 textureCoordinate;" +     
     "varying vec2 leftTextureCoordinate;"+
     "varying vec2 rightTextureCoordinate;"+
     
     "varying vec2 topTextureCoordinate;"+
     "varying vec2 topLeftTextureCoordinate;"+
     "varying vec2 topRightTextureCoordinate;"+
     
     "varying vec2 bottomTextureCoordinate;"+
     "varying vec2 bottomLeftTextureCoordinate;"+
     "varying vec2 bottomRightTextureCoordinate;"+

  	"uniform sampler2D inputImageTexture;" +  
    "void main()"+
    "{"+
    	 "float i00   = texture2D(inputImageTexture, textureCoordinate).r;"+
    	 "float im1m1 = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;"+
    	 "float ip1p1 = texture2D(inputImageTexture, topRightTextureCoordinate).r;"+
    	 "float im1p1 = texture2D(inputImageTexture, topLeftTextureCoordinate).r;"+
    	 "float ip1m1 = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;"+
    	 "float im10 = texture2D(inputImageTexture, leftTextureCoordinate).r;"+
    	 "float ip10 = texture2D(inputImageTexture, rightTextureCoordinate).r;"+
    	 "float i0m1 = texture2D(inputImageTexture, bottomTextureCoordinate).r;"+
    	 "float i0p1 = texture2D(inputImageTexture, topTextureCoordinate).r;"+
    	 
    	 "float h = -im1p1 - 2.0 * i0p1 - ip1p1 + im1m1 + 2.0 * i0m1 + ip1m1;"+
    	 "float v = -im1m1 - 2.0 * im10 - im1p1 + ip1m1 + 2.0 * ip10 + ip1p1;"+

    	 "float mag = length(vec2(h, v));"+
    	 
    	 
    	 "gl_FragColor = vec4(vec3(mag), 1.0);"+
    	
     "}";

	
	public SobelEdgeDetectionFilter(Context context) {
		super(context);		
	}
	
	@Override
	public int getToolID() {		
		return FILTER_ID;
	}
	

	@Override
	public Drawable getButtonImage() {	
		return m_context.getResources().getDrawable(R.drawable.photoeditor_laplas_filter_btn);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {			
		// The filter has no adjustable settings, so there is nothing to report.
		return null;
	}

	/**
	 * The input is ignored, because no parameter affects the shader.
	 */
	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {	
				
	}
	
	@Override
	public void initialize() {		
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, matrixVertexShader);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sobelFragmentShader);
		
		    
	    // Both shaders must be attached before glLinkProgram, or the program lacks a stage.
	    m_glProgram = GLES20.glCreateProgram();		    
	    GLES20.glAttachShader(m_glProgram, m_vertexShader);   
	     
	    GLES20.glAttachShader(m_glProgram, m_fragmentShader);   
	     
	    GLES20.glLinkProgram(m_glProgram);   
	    
	    m_isInit=true;		
	}
	
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// The framebuffer wraps the destination texture, so the draw lands there and not on
		// screen. OpenGL ES leaves reading and writing the same texture in one draw undefined, so
		// srcTexture and destTexture are expected to differ.
		final int[] fb = createFrameBufer( params.texArray[params.destTexture]);
			
		GLES20.glUseProgram(m_glProgram);
	
	    int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");    		    
	    GLES20.glEnableVertexAttribArray(positionHandle);  
	    // The stride of 12 bytes is three 4-byte floats, one x, y, z position per vertex.
	    GLES20.glVertexAttribPointer(positionHandle, 3,
	                                 GLES20.GL_FLOAT, false, 
	                                 12, params.canvasCoords);
	    int mTextureHandle=GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture"); 	    
	    int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
			
	    // The texture unit number equals srcTexture, and the sampler uniform is given the same
	    // number so that it reads that unit.
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);		
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);	    
	    GLES20.glUniform1i(mTextureHandle, params.srcTexture);		
	
	    GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  
	    // A stride of 0 means the texture coordinates are tightly packed, two floats per vertex.
	    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
	                                 GLES20.GL_FLOAT, false, 
	                                 0, 
	                                 params.texCoords);	    
	    
	    int imageWidthFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageWidthFactor");  
	    // If the linked program has no such uniform, the location is -1 and OpenGL ignores
	    // glUniform1f for it without error.
	    GLES20.glUniform1f(imageWidthFactorHandler, params.glWidth/params.texWidth);
	    
	    int imageHeightFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageHeightFactor");  
	    GLES20.glUniform1f(imageHeightFactorHandler, params.glHeight/params.texHeight);
	    
	    int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");  	 	    
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);    
	    
	    // The four vertices form a triangle strip that covers the quad given in canvasCoords.
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);  
	
	    GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	    GLES20.glDisableVertexAttribArray(positionHandle);
	    
	    // The framebuffer is only a wrapper. Deleting it keeps the rendered pixels in the
	    // destination texture.
	    GLES20.glDeleteFramebuffers(1, fb, 0);	    
	    GLES20.glUseProgram(0);  

	}
}

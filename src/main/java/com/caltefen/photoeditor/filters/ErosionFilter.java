/*
 * Erodes an image on the GPU by replacing each pixel with the per-channel minimum of its
 * neighbours, in two one-dimensional passes. initialize must run first to link the shader program.
 * applyFilter then takes nine samples down each column of the source texture to produce the
 * destination texture, and nine samples along each row of that result to fill a newly allocated
 * texture. The new texture then replaces the destination handle in the caller's texture array, so
 * the two nine-texel lines together cover a nine-by-nine square. Because the shader keeps the
 * minimum, dark areas grow and small bright details shrink.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class ErosionFilter extends SimplePictureFilter implements IPicturesFilter,IGLPictureFilter{

    /**
     * getFilterName returns this name, and getToolID returns the ID 10012 below to identify this
     * tool.
     */
    private final String FILTER_NAME="erode";
    private final int FILTER_ID=10012;
	public ErosionFilter(Context context) {
		super(context);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_erode_filter_btn);
	}

	/**
	 * Does nothing: the filter has no adjustable settings, so any options passed in are ignored.
	 */
	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {

	}

	/**
	 * Returns null rather than an empty array, so callers must check for null before iterating.
	 */
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		// Both shaders are compiled before the program is created; they are attached and linked
		// below, and m_isInit is set only after the link call.
		m_vertexShader=loadShader(GLES20.GL_VERTEX_SHADER,erodeRadius4VertexCode);
    	m_fragmentShader=loadShader(GLES20.GL_FRAGMENT_SHADER,erodeRadius4FragmentCode);
    	
    	m_glProgram = GLES20.glCreateProgram();    
    	GLES20.glAttachShader(m_glProgram, m_vertexShader);
    	GLES20.glAttachShader(m_glProgram, m_fragmentShader);        
    	GLES20.glLinkProgram(m_glProgram);    
    	m_isInit=true;
	}	
	
	
	
	/**
	 * Fragment shader: reads nine samples on a line (the centre plus one to four steps each way)
	 * and writes their component-wise minimum, alpha included. With a step of one texel, this is a
	 * radius-4 minimum filter along one axis.
	 */
	private static final String erodeRadius4FragmentCode = ""+
	    "precision highp float;"+
		"varying vec2 centerTextureCoordinate;"+
		"varying vec2 oneStepPositiveTextureCoordinate;"+
		"varying vec2 oneStepNegativeTextureCoordinate;"+
		"varying vec2 twoStepsPositiveTextureCoordinate;"+
		"varying vec2 twoStepsNegativeTextureCoordinate;"+
		"varying vec2 threeStepsPositiveTextureCoordinate;"+
		"varying vec2 threeStepsNegativeTextureCoordinate;"+
		"varying vec2 fourStepsPositiveTextureCoordinate;"+
		"varying vec2 fourStepsNegativeTextureCoordinate;"+
		"uniform sampler2D inputImageTexture;"+
		""+
		"void main()"+
		"{"+
		"lowp vec4 centerIntensity = texture2D(inputImageTexture, centerTextureCoordinate);"+
		"lowp vec4 oneStepPositiveIntensity = texture2D(inputImageTexture, oneStepPositiveTextureCoordinate);"+
		"lowp vec4 oneStepNegativeIntensity = texture2D(inputImageTexture, oneStepNegativeTextureCoordinate);"+
		"lowp vec4 twoStepsPositiveIntensity = texture2D(inputImageTexture, twoStepsPositiveTextureCoordinate);"+
		"lowp vec4 twoStepsNegativeIntensity = texture2D(inputImageTexture, twoStepsNegativeTextureCoordinate);"+
		"lowp vec4 threeStepsPositiveIntensity = texture2D(inputImageTexture, threeStepsPositiveTextureCoordinate);"+
		"lowp vec4 threeStepsNegativeIntensity = texture2D(inputImageTexture, threeStepsNegativeTextureCoordinate);"+
		"lowp vec4 fourStepsPositiveIntensity = texture2D(inputImageTexture, fourStepsPositiveTextureCoordinate);"+
		"lowp vec4 fourStepsNegativeIntensity = texture2D(inputImageTexture, fourStepsNegativeTextureCoordinate);"+
		""+
		"lowp vec4 minValue = min(centerIntensity, oneStepPositiveIntensity);"+
		"minValue = min(minValue, oneStepNegativeIntensity);"+
		"minValue = min(minValue, twoStepsPositiveIntensity);"+
		"minValue = min(minValue, twoStepsNegativeIntensity);"+
	    "minValue = min(minValue, threeStepsPositiveIntensity);"+
	    "minValue = min(minValue, threeStepsNegativeIntensity);"+
	    "minValue = min(minValue, fourStepsPositiveIntensity);"+
	    "gl_FragColor = min(minValue, fourStepsNegativeIntensity);"+
	    "}";
	
	
	/**
	 * Vertex shader: computes the nine sample coordinates per vertex from the offset uniforms, and
	 * the fragment shader receives them interpolated. Setting one offset to zero keeps the samples
	 * on the other axis; for example, height offset 1/512 with width offset 0 places them at
	 * ±1/512 … ±4/512 vertically.
	 */
	private static final String erodeRadius4VertexCode = ""+
			"attribute vec4 position;"+
		    "attribute vec2 inputTextureCoordinate;"+
		    "uniform mat4 uMVPMatrix;"+		    
		    "uniform float texelWidthOffset;"+
		    "uniform float texelHeightOffset;"+
		    ""+
		    "varying vec2 centerTextureCoordinate;"+
		    "varying vec2 oneStepPositiveTextureCoordinate;"+
		    "varying vec2 oneStepNegativeTextureCoordinate;"+
		    "varying vec2 twoStepsPositiveTextureCoordinate;"+
		    "varying vec2 twoStepsNegativeTextureCoordinate;"+
		    "varying vec2 threeStepsPositiveTextureCoordinate;"+
		    "varying vec2 threeStepsNegativeTextureCoordinate;"+
		    "varying vec2 fourStepsPositiveTextureCoordinate;"+
		    "varying vec2 fourStepsNegativeTextureCoordinate;"+
		"void main()"+
		"{"+
		"gl_Position = position * uMVPMatrix;"+
		"vec2 offset = vec2(texelWidthOffset, texelHeightOffset);"+
		"centerTextureCoordinate = inputTextureCoordinate;"+
		"oneStepNegativeTextureCoordinate = inputTextureCoordinate - offset;"+
		"oneStepPositiveTextureCoordinate = inputTextureCoordinate + offset;"+
		"twoStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 2.0);"+
		"twoStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 2.0);"+
		"threeStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 3.0);"+
		"threeStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 3.0);"+
		"fourStepsNegativeTextureCoordinate = inputTextureCoordinate - (offset * 4.0);"+
		"fourStepsPositiveTextureCoordinate = inputTextureCoordinate + (offset * 4.0);"+
		"}";

	@Override
	public void applyFilter(FilterParams params) {
		FilterParams vfParam,hfParam;		
		// Both names refer to the same params object; they only label which fields each pass
		// reads.
		hfParam=params;
		vfParam=hfParam;
		
    	/*****************************************************************/
    	/*                  Vertical pass                                */
    	/*****************************************************************/
    	float texelWidthOffset=0, texelHeightOffset=vfParam.glHeight/vfParam.texHeight;
    	// The vertical step is glHeight/texHeight; with glHeight 1.0 and texHeight 512, each step
    	// is 1/512, one texel in texture coordinates. The frame buffer is built from the
    	// destination texture handle, and the horizontal pass later reads that texture as its
    	// input.
    	int frameBuffer[]=createFrameBufer(vfParam.texArray[vfParam.destTexture]);
    	int mVPMatrixHandle, positionHandle, mTextureHandle,mTextureCoordinateHandle;
    	int texelWidthOffsetHandle, texelHeightOffsetHandle;
    
    
    	GLES20.glUseProgram(m_glProgram);
        positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);        
        // Each vertex is three floats packed into 12 bytes, and canvasCoords must hold the four
        // vertices of the strip drawn below.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3*4,vfParam.canvasCoords);
        
        mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        mTextureCoordinateHandle= GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        
        // srcTexture is used both as the index into texArray and as the texture unit, so
        // glUniform1i must receive the same value.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0+vfParam.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vfParam.texArray[vfParam.srcTexture]);
        GLES20.glUniform1i(mTextureHandle, vfParam.srcTexture);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  
        // These attribute pointers stay recorded for the program and are reused by the horizontal
        // pass, which only re-enables the arrays.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0,vfParam.texCoords);
         

        
        texelWidthOffsetHandle = GLES20.glGetUniformLocation(m_glProgram, "texelWidthOffset");
        // A width offset of 0 keeps this pass to columns.
        GLES20.glUniform1f(texelWidthOffsetHandle, texelWidthOffset);
        texelHeightOffsetHandle = GLES20.glGetUniformLocation(m_glProgram, "texelHeightOffset");
        GLES20.glUniform1f(texelHeightOffsetHandle, texelHeightOffset);
        
    	
        mVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mVPMatrixHandle, 1, false, vfParam.mvpMatrix, 0);
        
        
        
    	GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    	GLES20.glDisableVertexAttribArray(positionHandle); 
    	// Blocks until the vertical pass has finished, before its output is used as the next
    	// input.
    	GLES20.glFinish();


    	
    	/*****************************************************************/
    	/*                  Horizontal pass                              */
    	/*****************************************************************/
    	
    	int tmp_textures[]=new int[1];    	
    	// The horizontal pass uses texture unit 6. The temporary texture is bound here only to
    	// configure and allocate it, and is replaced on this unit by the destination texture
    	// before drawing.
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
    	IntBuffer rgbaBuffer=null;
    	ShortBuffer colorBufer=null;
    	// This zero-filled buffer only sizes the new texture: 4 bytes per pixel for RGBA and 2 for
    	// RGB 5-6-5. For example, 1024×768 gives 3,145,728 or 1,572,864 bytes.
    	if(vfParam.useFullColor){
    		rgbaBuffer=ByteBuffer.allocateDirect(vfParam.texWidth*vfParam.texHeight*4)
				    				.order(ByteOrder.nativeOrder()).asIntBuffer(); 
    	}else{
    		colorBufer=ByteBuffer.allocateDirect(vfParam.texWidth*vfParam.texHeight*2)
						    			.order(ByteOrder.nativeOrder()).asShortBuffer(); 
    	}
    	GLES20.glGenTextures(1, tmp_textures, 0);
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmp_textures[0]); 
    	// Clamping makes samples up to four steps past an edge read the border texel instead of
    	// wrapping to the opposite side.
    	GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);    
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);    
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);    
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);         
    	// The temporary texture's format follows useFullColor, matching the buffer allocated
    	// above.
    	if(vfParam.useFullColor){
    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 
    				vfParam.texWidth, vfParam.texHeight, 0, GLES20.GL_RGBA, 
    				GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
    	}else{    	
    		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, 
    				 vfParam.texWidth, vfParam.texHeight, 0, GLES20.GL_RGB, 
    				 GLES20.GL_UNSIGNED_SHORT_5_6_5, colorBufer);
    	}

    	GLES20.glFinish();
    	
    	// Reattaches the same frame buffer to the temporary texture, so the second draw writes
    	// there and not into the texture it samples.
    	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]); 
    	GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
        		GLES20.GL_TEXTURE_2D, tmp_textures[0], 0);  
    	GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT); 
    	GLES20.glFinish();   
    	
    	GLES20.glEnableVertexAttribArray(positionHandle);    	
    	// The vertical result in the destination texture becomes the input; unit 6 is still active
    	// from the glActiveTexture call above.
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vfParam.texArray[vfParam.destTexture]);
    	GLES20.glUniform1i(mTextureHandle, 6);
    	GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);    	
        // A horizontal step of glWidth/texWidth with a zero height offset keeps the same nine
        // samples to a row.
        GLES20.glUniform1f(texelWidthOffsetHandle, hfParam.glWidth/hfParam.texWidth);
        GLES20.glUniform1f(texelHeightOffsetHandle, 0);		
		    	
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);    
	    GLES20.glDisableVertexAttribArray(positionHandle); 
	    GLES20.glFinish();
    	    	    	
	    
	    // Swaps handles: texArray[destTexture] now names the horizontally eroded texture, and the
	    // old destination texture moves into tmp_textures to be deleted. Callers must re-read
	    // texArray after this call rather than keep an earlier handle.
	    int tmp=vfParam.texArray[vfParam.destTexture];
	    vfParam.texArray[vfParam.destTexture]=tmp_textures[0];
	    tmp_textures[0]=tmp;
	    
	    
	    GLES20.glDeleteTextures(1, tmp_textures, 0);	    
	    GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle); 
	    GLES20.glDisableVertexAttribArray(positionHandle); 
	    // Deletes the frame buffer made for this call and then unbinds the program, so each call
	    // creates and frees its own frame buffer and temporary texture.
	    GLES20.glDeleteFramebuffers(1, frameBuffer, 0); 
	    GLES20.glUseProgram(0);  
	    GLES20.glFinish(); 
	    
	    // Requests a garbage collection, which can reclaim the direct pixel buffer allocated
	    // during this call.
	    Runtime rt=Runtime.getRuntime();
	    rt.gc();
	
	}
	
	
	
	

}

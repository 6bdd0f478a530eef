/*
 * Recolours an image through a colour lookup table held in a texture, where each output pixel
 * takes the table colour addressed by the input's red, green and blue and keeps the input alpha.
 * Subclasses call initialize, which builds the shader program, and then loadLookupTable with their
 * own image. applyFilter then samples the source texture on its own unit and the table on unit 6,
 * drawing into the destination texture through a temporary framebuffer. The filter exposes no
 * options.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Pair;

public abstract class LookupBaseFilter  extends SimplePictureFilter implements IPicturesFilter , IGLPictureFilter{

	/**
	 * Unit 6 must match GL_TEXTURE6 in loadLookupTable and the unit bound in applyFilter;
	 * params.srcTexture must not be 6, or the table binding replaces the source on that unit.
	 */
	protected final int LOOKUP_TEXTURE = 6;
	protected final String SHADER_LOOKUP_TEXTURE = "inputImageTexture2";
	/**
	 * The table is an 8x8 grid of tiles, each 0.125 of the texture wide. Blue scaled to 0..63
	 * picks two neighbouring tiles and fract(blue) blends them, while red and green place the
	 * sample inside a tile, inset by half a texel of a 512-pixel table. Example: blue 0.5 gives
	 * 31.5, so tile 31 (column 7, row 3) and tile 32 (column 0, row 4) are mixed half and half;
	 * with red 0 the x in tile 31 is 0.875 + 0.5/512.
	 */
	private static final String LookupFragmentShader = 
			"varying highp vec2 textureCoordinate;" +
			"uniform sampler2D inputImageTexture;" + 
			"uniform sampler2D inputImageTexture2;" + 

			"void main()" +
			"{" +
				"highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +
			    "highp float blueColor = textureColor.b * 63.0;" +

			    "highp vec2 quad1;" +
			    "quad1.y = floor(floor(blueColor) / 8.0);" +
			    "quad1.x = floor(blueColor) - (quad1.y * 8.0);" +

			    "highp vec2 quad2;" +
			    "quad2.y = floor(ceil(blueColor) / 8.0);" +
			    "quad2.x = ceil(blueColor) - (quad2.y * 8.0);" +

			    "highp vec2 texPos1;" +
			    "texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);"+
			    "texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);" +

			    "highp vec2 texPos2;" +
			    "texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);" +
			    "texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);" +

			    "highp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);" +
			    "highp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);" +

			    "highp vec4 newColor = mix(newColor1, newColor2, fract(blueColor));" +
			    "gl_FragColor = vec4(newColor.rgb, textureColor.w);" +
			"}";				

	public LookupBaseFilter(Context context) {
		super(context);		
	}
	
	/**
	 * Texture name from glGenTextures in loadLookupTable; it is 0 until a subclass loads its
	 * table, and applyFilter binds it on unit 6.
	 */
	protected int[] m_lookupTex = new int[1];
	
	/**
	 * Needs the GL context current, as when called from a subclass's initialize; each call
	 * generates a new texture name and overwrites m_lookupTex[0].
	 */
	protected void loadLookupTable(int resId)
	{
		Bitmap lookupBmp = BitmapFactory.decodeResource(m_context.getResources(), resId);		
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
			GLES20.glGenTextures(1, m_lookupTex, 0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_lookupTex[0]);

			// Linear filtering interpolates between neighbouring table entries, and clamping keeps
			// samples near the texture's border from wrapping to the opposite side.
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);                
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);  			
			
			// Uploads only mip level 0 in the bitmap's own format; the non-mipmap LINEAR min
			// filter set above lets a texture without mipmaps be sampled.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, lookupBmp, 0);
		}
	}

	@Override
	public void initialize() 
	{		
		// The attribute names position and inputTextureCoordinate match VERTEXES_COORDES_PARAM and
		// TEXTURE_COORDS_FRAGMENT_PARAM, which applyFilter looks up.
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec4 position;" +
						"attribute vec4 inputTextureCoordinate;" +

					"uniform mat4 uMVPMatrix;" + 
						
					"varying vec2 textureCoordinate;" +
					"void main()" +
					"{" +
						"gl_Position = position* uMVPMatrix;" + // must be multiplied by the MVP matrix
						"textureCoordinate = inputTextureCoordinate.xy;" +
					"}"
				);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,  LookupFragmentShader);
		
		// create empty OpenGL ES Program
		m_glProgram = GLES20.glCreateProgram();             
		// add the vertex shader to program
		GLES20.glAttachShader(m_glProgram, vertexShader);   
		// add the fragment shader to program
		GLES20.glAttachShader(m_glProgram, fragmentShader);
		// creates OpenGL ES program executables
		GLES20.glLinkProgram(m_glProgram);         
				
		m_isInit = true;
	}
	
	@Override
	public void applyFilter(FilterParams params) 
	{
		int[] frameBuffer = createFrameBufer(params.texArray[params.destTexture]);
						
		GLES20.glUseProgram(m_glProgram);             
		
		int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, VERTEXES_COORDES_PARAM);
		GLES20.glEnableVertexAttribArray(mPositionHandle);
		GLES20.glVertexAttribPointer(
				mPositionHandle, COORDS_PER_VERTEX,
				GLES20.GL_FLOAT, false,
				VERTEX_STRIDE, params.canvasCoords);
						
		int mTextureUniformHandle = GLES20.glGetUniformLocation(m_glProgram, TEXTURE_FRAGMENT_PARAM);
		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
		GLES20.glUniform1i(mTextureUniformHandle, params.srcTexture);
		
		// Pass in the texture coordinate information
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, TEXTURE_COORDS_FRAGMENT_PARAM);
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize,
				GLES20.GL_FLOAT, false,
				0, params.texCoords);					
		
		int mLookupTextureHandle = GLES20.glGetUniformLocation(m_glProgram, SHADER_LOOKUP_TEXTURE);		
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + LOOKUP_TEXTURE);
		// Bind the texture to this unit.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_lookupTex[0]);
		// The sampler gets the unit index 6, not the texture name, matching the unit activated
		// above.
		GLES20.glUniform1i(mLookupTextureHandle, LOOKUP_TEXTURE);
		
		int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, MATRIX_PARAM);
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);			
		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
		// glFinish blocks until the draw has executed, before the attribute arrays are disabled
		// and the framebuffer is deleted.
		GLES20.glFinish();			
						
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(mPositionHandle);									
				
		GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
		GLES20.glUseProgram(0); 
		GLES20.glFinish();			
	}
	
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
	}
}

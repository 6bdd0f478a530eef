/*
 * Gives photos a "70s" look: a colour lookup table remaps each pixel, then an orange tint is added
 * that grows stronger along the texture's vertical coordinate. initialize builds its own program
 * from an inline vertex shader and the fragment shader below, then loads the chrome lookup image.
 * applyFilter hands drawing to the lookup base class with blending switched off.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import com.caltefen.photoeditor.R;

public class F70SFilter extends LookupBaseFilter implements  IPicturesFilter,IGLPictureFilter{
    private static final String FILTER_NAME="70s";
    private static final int FILTER_ID=10016;
	public F70SFilter(Context context) {
		super(context);
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_70s_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		// Unlike F80SFilter, this does not call super.initialize; it builds a program around this
		// class's own fragment shader.
		int vertexShader=loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec4 position;attribute vec4 inputTextureCoordinate;uniform mat4 uMVPMatrix;varying vec2 textureCoordinate;void main(){gl_Position = position* uMVPMatrix;textureCoordinate = inputTextureCoordinate.xy;}");
    	int colorShader=loadShader(GLES20.GL_FRAGMENT_SHADER,F70SFragmentShader);
    	
    	m_glProgram = GLES20.glCreateProgram();    
    	GLES20.glAttachShader(m_glProgram, vertexShader);
    	GLES20.glAttachShader(m_glProgram, colorShader);        
    	GLES20.glLinkProgram(m_glProgram);  
  	
    	m_isInit=true;
    	
    	loadLookupTable(R.drawable.lookup_chrome);
	}
	
	
	public void applyFilter(FilterParams params) {
		// Blending is disabled so the output replaces the target instead of mixing with it, and it
		// is always re-enabled afterwards, whatever its earlier state.
		GLES20.glDisable(GLES20.GL_BLEND);
		super.applyFilter(params);
		GLES20.glEnable(GLES20.GL_BLEND);
	}

	
	
	/**
	 * Blue × 63 picks one of 64 tiles in an 8×8 grid, and red and green pick the cell inside that
	 * tile, with half-texel insets sized for a 512-wide image. For blue 0.5, blueColor is 31.5:
	 * tile 31 (row 3, column 7) and tile 32 (row 4, column 0) are blended 50/50. The tint then
	 * adds 0.5·a to red and subtracts 0.5·a from blue, where a is half the y coordinate. At y 1.0
	 * that is +0.25 and −0.25, clamped to 0..1, and alpha is forced to 1.
	 */
	private static final String F70SFragmentShader = ""+
		"varying highp vec2 textureCoordinate;"+
	    ""+
	    "uniform sampler2D inputImageTexture;"+
	    "uniform sampler2D inputImageTexture2;"+
	    ""+
	    "void main()"+
	    "{"+
	    "highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);"+
	    ""+
	    "highp float blueColor = textureColor.b * 63.0;"+
	    ""+
	    "highp vec2 quad1;"+
	    "quad1.y = floor(floor(blueColor) / 8.0);"+
	    "quad1.x = floor(blueColor) - (quad1.y * 8.0);"+
	    ""+
	    "highp vec2 quad2;"+
	    "quad2.y = floor(ceil(blueColor) / 8.0);"+
	    "quad2.x = ceil(blueColor) - (quad2.y * 8.0);"+
	    ""+
	    "highp vec2 texPos1;"+
	    "texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);"+
	    "texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);"+
	    ""+
	    "highp vec2 texPos2;"+
	    "texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.r);"+
	    "texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * textureColor.g);"+
	    ""+
	    "highp vec4 newColor1 = texture2D(inputImageTexture2, texPos1);"+
	    "highp vec4 newColor2 = texture2D(inputImageTexture2, texPos2);"+
        ""+
        "highp vec4 newColor = vec4(mix(newColor1, newColor2, fract(blueColor)).rgb, textureColor.a);"+
        ""+
        "highp vec4 mixColor = vec4(1.0, 0.5, 0.0, textureCoordinate.y*0.5);"+
        "highp vec3 resRGB = clamp(newColor.rgb + mixColor.rgb*mixColor.a - vec3(0.5)*mixColor.a,  vec3(0.0), vec3(1.0));"+
        "gl_FragColor = vec4(resRGB, 1.0);"+        
        "}";
}

/*
 * Base for filters that sample a 3x3 neighbourhood. Its vertex shader passes on the centre texture
 * coordinate and the eight coordinates around it, offset by the imageWidthFactor and
 * imageHeightFactor uniforms, so a fragment shader can read all nine without computing offsets.
 * The name constants give those uniform and attribute names for subclasses to look up.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;

public abstract class MatrixPictureFilter  extends  PictureFilter{

	protected final String POSITION_VERTEX_PARAM = "position";	
	protected final String WIDTH_FACTOR_PARAM = "imageWidthFactor";
	protected final String HEIGHT_FACTOR_PARAM = "imageHeightFactor";

	/**
	 * Top means +heightStep. topLeft subtracts (w, -h), giving (x - w, y + h), and bottomRight
	 * adds it, giving (x + w, y - h). Example: factors 0.01 and 0.02 at (0.5, 0.5) give topLeft
	 * (0.49, 0.52). A factor of 1/width moves one texel.
	 */
	protected static String matrixVertexShader = 
			"attribute vec4 position;" +
					"uniform mat4 uMVPMatrix;" + 
			"attribute vec4 inputTextureCoordinate;" +
					"uniform highp float imageWidthFactor;" + 
					"uniform highp float imageHeightFactor;" + 
					"varying vec2 textureCoordinate;" +
					"varying vec2 leftTextureCoordinate;" +
					"varying vec2 rightTextureCoordinate;" +
					"varying vec2 topTextureCoordinate;" +
					"varying vec2 topLeftTextureCoordinate;" +
					"varying vec2 topRightTextureCoordinate;" + 
					"varying vec2 bottomTextureCoordinate;" +
					"varying vec2 bottomLeftTextureCoordinate;" +
					"varying vec2 bottomRightTextureCoordinate;" +               
					"void main()" + 
					"{" +
					"gl_Position = uMVPMatrix * position;" +
					"vec2 widthStep = vec2(imageWidthFactor, 0.0);" +
					"vec2 heightStep = vec2(0.0, imageHeightFactor);" +
					"vec2 widthHeightStep = vec2(imageWidthFactor, imageHeightFactor);" +
					"vec2 widthNegativeHeightStep = vec2(imageWidthFactor, -imageHeightFactor);" +
					"textureCoordinate = inputTextureCoordinate.xy;" +
					"leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;" +
					"rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;" +
					"topTextureCoordinate = inputTextureCoordinate.xy + heightStep;" +
					"topLeftTextureCoordinate = inputTextureCoordinate.xy - widthNegativeHeightStep;" +
					"topRightTextureCoordinate = inputTextureCoordinate.xy + widthHeightStep;" +
					"bottomTextureCoordinate = inputTextureCoordinate.xy - heightStep;" +
					"bottomLeftTextureCoordinate = inputTextureCoordinate.xy - widthHeightStep;" +
					"bottomRightTextureCoordinate = inputTextureCoordinate.xy + widthNegativeHeightStep;" +
					"}";
	
	public MatrixPictureFilter(Context context) {
		super(context);
	}
}

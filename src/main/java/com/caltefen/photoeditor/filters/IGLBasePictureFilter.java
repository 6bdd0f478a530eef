/*
 * Declares what every GL filter shares: a tool ID, an initialisation step with a readiness check,
 * and a flag for whether rendering to a texture is needed. FilterParams carries everything a
 * single draw uses.
 */
package com.caltefen.photoeditor.filters;

import java.nio.FloatBuffer;

public interface IGLBasePictureFilter {
	public boolean isRenderingToTexRequred();	
	public int getToolID();
	public void initialize();
	public boolean isInitialized(long renderingTime);

	
	/**
	 * Arrays and buffers are stored by reference, so a filter that rewrites texArray changes the
	 * caller's array; ErosionFilter replaces the destTexture entry this way. srcTexture and
	 * destTexture are indices into texArray.
	 */
	public static class FilterParams{
		public FilterParams(int viewPortX0, int viewPortY0,int viewPortWidth, int viewPortHeight, int texWidth, int texHeight, float glWidth, float glHeight, int[] texArray, int srcTexture,int destTexture, float[] mvpMatrix, FloatBuffer canvasCoords, FloatBuffer texCoords, boolean useFullColor) {
			this.viewPortX0 = viewPortX0;
			this.viewPortY0 = viewPortY0;
			this.viewPortWidth = viewPortWidth;
			this.viewPortHeight = viewPortHeight;
			this.texWidth=texWidth;
			this.texHeight=texHeight;
			this.glWidth=glWidth;
			this.glHeight=glHeight;
			this.texArray = texArray;
			this.srcTexture=srcTexture;
			this.destTexture=destTexture;			
			this.mvpMatrix=mvpMatrix;
			this.canvasCoords=canvasCoords;
			this.texCoords=texCoords;
			this.useFullColor=useFullColor;
		}		
		public int viewPortX0,viewPortY0,viewPortWidth, viewPortHeight, texWidth, texHeight;
		public float glWidth,glHeight;		
		public int texArray[]; 
		public int srcTexture,destTexture;
		public float mvpMatrix[];
		public FloatBuffer canvasCoords, texCoords;
		public boolean useFullColor;		
		
	}

}

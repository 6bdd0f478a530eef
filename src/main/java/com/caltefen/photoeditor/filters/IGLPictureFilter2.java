/*
 * A GL filter whose draw method takes the viewport size, GL extents, matrix and vertex buffers as
 * separate arguments, with the GL objects to use supplied in RenderingParams.
 */
package com.caltefen.photoeditor.filters;

import java.nio.FloatBuffer;

public interface IGLPictureFilter2 extends IGLBasePictureFilter{
	public void applyFilter(int viewPortWidth, int viewPortHeight,
            float glWidth, float glHeight,
            RenderingParams parameters, FloatBuffer canvasCoords, FloatBuffer texCoords,
            float mvpMatrix[], int texWidth); 
	
	
	/**
	 * Holds arrays of frame buffer, render buffer and texture handles, each with an integer
	 * selector. The arrays are stored by reference, not copied, so changes a filter makes are
	 * visible to the caller.
	 */
	public static class RenderingParams{
		public RenderingParams(int[] frameBuffers, int useFrameBufer, int[] renderBuffers, int useRenderBufer, int[] textures, int srcTexture, int destTexture, float rotationAngle) {
			this.frameBuffers = frameBuffers;
			this.useFrameBufer = useFrameBufer;
			this.renderBuffers = renderBuffers;
			this.useRenderBufer = useRenderBufer;
			this.textures = textures;
			this.srcTexture = srcTexture;
			this.destTexture = destTexture;
			this.rotationAngle = rotationAngle;
		}
		public int[] frameBuffers,renderBuffers;
		public int[] textures; 
		public int srcTexture,destTexture;
		public int useFrameBufer, useRenderBufer;
		public float rotationAngle;
	}
	
	

}

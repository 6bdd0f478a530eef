/*
 * Contract for an interactive crop tool. It chooses a framing ratio, shows or hides the crop
 * frame, sets the frame's corner icon, reads or sets the rectangle and applies the crop.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.Bitmap;

public interface ICropPicture
{	
	/**
	 * Mutable holder with public fields and no check on the order of its edges.
	 */
	public static class CropRect
	{
		public float topBorder;
		public float leftBorder;
		public float bottomBorder;
		public float rightBorder;		
	}
	
	public void setFreeFraming();
	public void setSquareFraming();
	
	public void set9x16RectangleFraming();
	public void set3x4RectangleFraming();
	
	public void set16x9RectangleFraming();
	public void set4x3RectangleFraming();
	
	public void showCropFrame();
	public void hideCropFrame();
	public void cropPicture();
	
	public void setCornerIcon(Bitmap cornerBitmap);
	
	public CropRect getCropRect();
	public void setCropRect(CropRect rect);
}

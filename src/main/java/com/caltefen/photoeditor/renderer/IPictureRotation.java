package com.caltefen.photoeditor.renderer;

/**
 * Rotation and flip actions on the current picture.
 */
public interface IPictureRotation
{
	/**
	 * Rotates picture Clockwise
	 */
	public void rotataPictureClockwise();

	/**
	 * Rotates picture Anticlockwise
	 */
	public void rotatePictureAnticlockwise();
	
	/**
	 * Flips picture Horizontally
	 */
	public void hFlipPicture();
	
	
	/**
	 * Flips picture Vertically
	 */
	public void vFlipPicture();
	

}

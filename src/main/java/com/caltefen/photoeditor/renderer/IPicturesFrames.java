/*
 * Contract for showing a frame by index, removing it and counting frames.
 */
package com.caltefen.photoeditor.renderer;

public interface IPicturesFrames
{
	public void showFrame(int frameIndex);
	public void deleteFrame();
	
	public int getFramesCount();
}

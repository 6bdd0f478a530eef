/*
 * Single-method contract for anything that can redraw the picture.
 */
package com.caltefen.photoeditor.renderer;

public interface IPictureUpdater
{
	/**
	 * Repaints picture  
	 */
	public void repaint();
}

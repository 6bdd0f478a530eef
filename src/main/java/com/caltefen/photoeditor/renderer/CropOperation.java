/*
 * Operation record that holds the crop rectangle chosen by a crop step and stores and returns it
 * by reference.
 */
package com.caltefen.photoeditor.renderer;

import com.caltefen.photoeditor.renderer.ICropPicture.CropRect;

class CropOperation implements IActionQueue.ICropOperation
{
	private CropRect m_curCropRecr;
	
	@Override
	public int getType()
	{
		return TYPE_CROP;
	}

	@Override
	public CropRect getCurCropRect()
	{
		return m_curCropRecr;
	}

	@Override
	public void setCurCropRect(CropRect rect)
	{
		m_curCropRecr = rect;
	}
}

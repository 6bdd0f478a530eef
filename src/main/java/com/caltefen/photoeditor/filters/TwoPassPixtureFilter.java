package com.caltefen.photoeditor.filters;

import android.graphics.drawable.Drawable;

/**
 * An abstract base with default answers for both interfaces: no render to texture, tool ID 0, an
 * empty initialize, no button image, and never selected.
 */
public abstract class TwoPassPixtureFilter implements IGLPictureFilter2, IPicturesFilter {

	@Override
	public boolean isRenderingToTexRequred() {		
		return false;
	}

	@Override
	public int getToolID() {		
		return 0;
	}

	@Override
	public void initialize() {
				
	}

	@Override
	public Drawable getButtonImage() {
		
		return null;
	}

	@Override
	public boolean isSelected() {
		
		return false;
	}

}

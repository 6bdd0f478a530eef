/*
 * Contract for a list of selectable tools, each with an id, a button image and a selection state.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.drawable.Drawable;

public interface IPicturesToolsCollection
{
	public static interface IPicturesTool
	{
		int getToolID();
		Drawable getButtonImage();
		void setSelected(boolean mode);
		boolean isSelected();		
	}

	int getToolCount();	
}

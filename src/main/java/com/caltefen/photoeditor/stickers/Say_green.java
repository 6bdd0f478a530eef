/*
 * Points BaseSticker at the drawable say_green_full and supplies this sticker's name, button
 * drawable and tool ID; loading, placement and drawing all come from BaseSticker.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

public class Say_green extends BaseSticker implements ITouchManagedEnhance {
	private final String FILTER_NAME = "say_green";
	/**
	 * Returned by getToolID; each sticker class here carries its own distinct value.
	 */
	private final int FILTER_ID = 30016;
	
	public Say_green(Context context) {
		super(context);
		
		m_resID = R.drawable.say_green_full;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}	
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_say_green_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

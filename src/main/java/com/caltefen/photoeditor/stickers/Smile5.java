/*
 * Declares a sticker that draws smile5_full through BaseSticker, and as an ITouchManagedEnhance
 * reports the name "smile5", tool id 30035 and the photoeditor_smile5_btn button image.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

public class Smile5 extends BaseSticker implements ITouchManagedEnhance {
	private final String FILTER_NAME = "smile5";
	private final int FILTER_ID = 30035;
	
	public Smile5(Context context) {
		super(context);
		
		// This is assigned after super(context) returns, so BaseSticker's constructor runs before
		// m_resID holds this sticker's drawable.
		m_resID = R.drawable.smile5_full;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}	
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_smile5_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

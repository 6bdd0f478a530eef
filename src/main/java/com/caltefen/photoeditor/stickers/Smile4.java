/*
 * Points BaseSticker at the drawable smile4_full and supplies this sticker's name, button drawable
 * and tool ID; loading, placement and drawing all come from BaseSticker.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

public class Smile4 extends BaseSticker implements ITouchManagedEnhance {
	private final String FILTER_NAME = "smile4";
	/**
	 * Returned by getToolID; each sticker class here carries its own distinct value.
	 */
	private final int FILTER_ID = 30034;
	
	public Smile4(Context context) {
		super(context);
		
		m_resID = R.drawable.smile4_full;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}	
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_smile4_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

/*
 * Points BaseSticker at the drawable gift_bag1_full and supplies this sticker's name, button
 * drawable and tool ID; loading, placement and drawing all come from BaseSticker.
 */
package com.caltefen.photoeditor.stickers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

public class Gift_bag1 extends BaseSticker implements ITouchManagedEnhance {
	private final String FILTER_NAME = "gift_bag1";
	/**
	 * Returned by getToolID; each sticker class here carries its own distinct value.
	 */
	private final int FILTER_ID = 30024;
	
	public Gift_bag1(Context context) {
		super(context);
		
		m_resID = R.drawable.gift_bag1_full;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}	
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_gift_bag1_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

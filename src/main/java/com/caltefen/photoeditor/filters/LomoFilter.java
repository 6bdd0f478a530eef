/*
 * Lomo colour look that reuses the LookupBaseFilter shader and pass; it differs from the other
 * lookup filters only in its table image, button image, name and tool id.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class LomoFilter extends LookupBaseFilter implements IPicturesFilter,IGLPictureFilter {
	
	private final static  int FILTER_ID = 10017;
	private final static String FILTER_NAME = "lomo";
	
	public LomoFilter(Context context) {
		super(context);
		
	}

	@Override
	public void initialize() {
		super.initialize();
		
		// Uploads the lomo table into m_lookupTex, which applyFilter samples on unit 6.
		loadLookupTable(R.drawable.lookup_lomo);
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_lomo_filter);
	}
	
	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

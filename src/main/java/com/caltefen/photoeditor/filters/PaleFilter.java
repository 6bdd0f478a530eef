/*
 * Pale colour look that reuses the LookupBaseFilter shader and pass; it differs from the other
 * lookup filters only in its table image, button image, name and tool id.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class PaleFilter  extends LookupBaseFilter implements IPicturesFilter,IGLPictureFilter {
	
	private final static  int FILTER_ID = 10020;
	private final static String FILTER_NAME = "pale";
	
	public PaleFilter(Context context) {
		super(context);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// Uploads the pale table into m_lookupTex, which applyFilter samples on unit 6.
		loadLookupTable(R.drawable.lookup_pale);
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_pale_filter);
	}
	
	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

/*
 * Nevada colour look that reuses the LookupBaseFilter shader and pass; it differs from the other
 * lookup filters only in its table image, button image, name and tool id.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class NevadaFilter   extends LookupBaseFilter implements IPicturesFilter,IGLPictureFilter {
	
	private final static  int FILTER_ID = 10015;
	private final static String FILTER_NAME = "nevada";
	
	public NevadaFilter(Context context) {
		super(context);
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The table comes from the lookup_kelvin resource and is sampled by applyFilter on unit 6.
		loadLookupTable(R.drawable.lookup_kelvin);
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_nevada_filter);
	}
	
	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

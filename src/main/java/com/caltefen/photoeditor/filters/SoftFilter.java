/*
 * A colour filter that reuses LookupBaseFilter's rendering and only chooses its table. initialize
 * runs the base setup first, then loads lookup_el2. The name "soft" and ID 10018 identify it among
 * the tools.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class SoftFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {

	private final static String FILTER_NAME = "soft";
	private final static int FILTER_ID = 10018;
	
	public SoftFilter(Context context) {
		super(context);		
	}
	
	@Override
	public void initialize() {
		super.initialize();
		loadLookupTable(R.drawable.lookup_el2);		
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_soft_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

}

/*
 * A colour filter built on LookupBaseFilter. initialize runs the base setup, then loads
 * lookup_vintage as its colour table. The name "vintage" and ID 10024 identify it to the editor.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class VintageFilter  extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {

	private final static String FILTER_NAME = "vintage";
	private final static int FILTER_ID = 10024;
	
	public VintageFilter(Context context) {
		super(context);		
	}
	
	@Override
	public void initialize() {
		super.initialize();
		loadLookupTable(R.drawable.lookup_vintage);		
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_vintage_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

}

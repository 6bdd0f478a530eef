/*
 * Sets up a lookup-table colour filter: initialize runs the base class setup and then loads the
 * lookup_amatorka drawable as its table. The other methods report the filter name "arctic", its
 * tool ID and its button image.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class ArcticFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {
	
	private static final String FILTER_NAME = "arctic";
	private final static int FILTER_ID = 10014;
	
	public ArcticFilter(Context m_context) {
		super(m_context);
	}

	@Override
	public void initialize() {
		super.initialize();
		loadLookupTable(R.drawable.lookup_amatorka);
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_arctic_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

/*
 * Gives photos an "80s" look. It reuses the lookup base class's program and shader, and supplies
 * only the nashville lookup image, a button image, a name and the tool ID 10013.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class F80SFilter extends LookupBaseFilter implements  IPicturesFilter,IGLPictureFilter{
    private static final String FILTER_NAME="80s";
    private static final int FILTER_ID=10013;

	public F80SFilter(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		super.initialize();
		loadLookupTable(R.drawable.lookup_nashville);		
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_80s_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

}

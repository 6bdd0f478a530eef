/*
 * Applies a color lookup table to the picture through LookupBaseFilter, registering as tool 10021
 * under the name "purple"; the name and ID are static constants shared by all instances.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class PurpleFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {
	private final static String FILTER_NAME = "purple";
	private final static int FILTER_ID = 10021;
	
	public PurpleFilter(Context context) {
		super(context);

	}

	@Override
	public void initialize() {
		super.initialize();

		// Base initialization runs first, and then the lookup_ps15 image is loaded as the color
		// table.
		loadLookupTable(R.drawable.lookup_ps15);
		
	}
	

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(
				R.drawable.photoeditor_purple_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

/*
 * Applies a color lookup table to the picture through LookupBaseFilter, registering as tool 10009
 * under the name "polaroid2".
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class PolaroidFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {
	private final String FILTER_NAME = "polaroid2";
	private final int FILTER_ID = 10009;
	
	public PolaroidFilter(Context context) {
		super(context);

	}

	@Override
	public void initialize() {
		super.initialize();

		// Base initialization runs first, and then the lookup_tzexp image is loaded as this
		// filter's table.
		loadLookupTable(R.drawable.lookup_tzexp);
	}
	

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(
				R.drawable.photoeditor_polaroid_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
}

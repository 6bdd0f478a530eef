/*
 * Retro colour filter that reuses the lookup-table pipeline of LookupBaseFilter and only supplies
 * its own table resource, name, button image and tool ID.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class RetroFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {

	private static final String FILTER_NAME = "retro";
	private static final int FILTER_ID = 10019;

	public RetroFilter(Context context) {
		super(context);
	}

	@Override
	public void initialize() {
		super.initialize();

        // The base setup runs first, and then lookup_cr is loaded as the colour table.
        loadLookupTable(R.drawable.lookup_cr);

	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_retro_filter);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

}

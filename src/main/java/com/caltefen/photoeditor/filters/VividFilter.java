/*
 * A colour filter built on LookupBaseFilter. initialize runs the base setup, then loads
 * lookup_vivid as its colour table. The name "vivid2" and ID 10010 identify it to the editor.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class VividFilter extends LookupBaseFilter implements IPicturesFilter, IGLPictureFilter {

	private final String FILTER_NAME = "vivid2";
	private final int FILTER_ID = 10010;
	
	public VividFilter(Context context) {
		super(context);		
	}
	
	@Override
	public void initialize() {
		super.initialize();
		loadLookupTable(R.drawable.lookup_vivid);		
	}
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_vivid_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

}

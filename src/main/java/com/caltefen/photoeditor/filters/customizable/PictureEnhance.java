/*
 * Base class holding what the enhancements share: the updater a subclass calls to repaint, a
 * state-change listener, and a needs-init flag. reInitialize only sets that flag; the collection's
 * lookups call it each time they hand out a filter.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.content.Context;
import android.view.View;

import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.SimplePictureFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public abstract class PictureEnhance extends SimplePictureFilter implements IGLPictureFilter, IPictureEnhance {

	protected View m_toolbar = null;
	protected OnEnchanceChangedState m_chngStateListener;
	protected boolean m_needInit = true;
	protected IPictureUpdater m_updater;
	
	
	public PictureEnhance(Context _context) {
		super(_context);		
	}
	
	@Override
	public void setUpdeter(IPictureUpdater updater){
		m_updater = updater;
	}
	
	@Override
	public void setOnEnchanceChangedStateListener(OnEnchanceChangedState l){
		m_chngStateListener = l;
	}
	
	@Override
	public void reInitialize(){
		m_needInit = true;
	}	

}

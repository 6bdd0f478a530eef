/*
 * Contract for adjustable picture filters: besides the base filter methods, each one supplies a
 * control view, accepts a repaint updater and a state listener, and can be flagged for
 * re-initialization.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.view.View;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

public interface IPictureEnhance extends IPicturesFilter {

	interface OnEnchanceChangedState {		
		void OnChangedState(boolean isOriginal);
	}
	
	View getToolbar();
	
	void reInitialize();
	
	void setOnEnchanceChangedStateListener(OnEnchanceChangedState l);	
	
	void setUpdeter(IPictureUpdater updater);
}

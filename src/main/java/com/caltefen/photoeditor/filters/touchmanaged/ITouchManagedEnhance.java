package com.caltefen.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;

/**
 * An enhance driven by touch input, which receives each motion event together with
 * the height of the view.
 */
public interface ITouchManagedEnhance extends IPictureEnhance {
	void setMouseParams(MotionEvent event, int viewHeight);
}

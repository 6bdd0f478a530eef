package com.caltefen.photoeditor.filters.touchmanaged;

import android.view.MotionEvent;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;

/**
 * An enhance driven by touch input, which receives each motion event together with a separate
 * action code.
 */
public interface ITouchManagedEnhance extends IPictureEnhance {
	void setMouseParams(MotionEvent event, int action);
}

/*
 * PhotoView subclass with only the layout-inflation constructor, so it can be declared in XML
 * layouts.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

public class AwwImageView extends PhotoView {

	public AwwImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

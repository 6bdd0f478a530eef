/*
 * A free downloadable frame with tool ID 5, fetching frame5_pic.jpg and frame5_mask_pic.jpg, that
 * also reports itself as scalable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame5 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 5;

	public DownloadableFrame5(Context context) {
		super(context);
		
		// Set after super so it replaces the base default of false, and isScalable then returns
		// true.
		m_scalable = true;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame5_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

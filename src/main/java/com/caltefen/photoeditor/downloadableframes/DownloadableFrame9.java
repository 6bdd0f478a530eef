/*
 * A free downloadable frame with tool ID 9; that ID names the files it fetches, frame9_pic.jpg and
 * frame9_mask_pic.jpg, with a bundled button drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame9 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 9;

	public DownloadableFrame9(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame9_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

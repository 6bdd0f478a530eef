/*
 * A free downloadable frame with tool ID 7; that ID names the files it fetches, frame7_pic.jpg and
 * frame7_mask_pic.jpg, with a bundled button drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame7 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 7;

	public DownloadableFrame7(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame7_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

/*
 * A free downloadable frame with tool ID 6; that ID names the files it fetches, frame6_pic.jpg and
 * frame6_mask_pic.jpg, with a bundled button drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame6 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 6;

	public DownloadableFrame6(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame6_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

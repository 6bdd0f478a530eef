/*
 * A free downloadable frame with tool ID 8; that ID names the files it fetches, frame8_pic.jpg and
 * frame8_mask_pic.jpg, with a bundled button drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame8 extends DownloadablePicturesFrame{
	private final static int FRAME_ID = 8;

	public DownloadableFrame8(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame8_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

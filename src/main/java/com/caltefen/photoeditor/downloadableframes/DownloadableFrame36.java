/*
 * A free downloadable frame with tool ID 36; that ID names the files it fetches, frame36_pic.jpg
 * and frame36_mask_pic.jpg, and its button shows a bundled drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame36 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 36;
	
	public DownloadableFrame36(Context context) {
        super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame36_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

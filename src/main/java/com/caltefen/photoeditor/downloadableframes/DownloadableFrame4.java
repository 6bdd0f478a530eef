/*
 * A free downloadable frame with tool ID 4; that ID names the files it fetches, frame4_pic.jpg and
 * frame4_mask_pic.jpg, and its button shows a bundled drawable.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame4 extends DownloadablePicturesFrame {
	private final static int FRAME_ID = 4;

    public DownloadableFrame4(Context context) {
        super(context);
    }
    
    @Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame4_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

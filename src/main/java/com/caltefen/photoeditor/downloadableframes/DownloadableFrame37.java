/*
 * A premium downloadable frame with tool ID 37, so it fetches frame37_pic.jpg and
 * frame37_mask_pic.jpg; the purchase flag passed in is kept by the premium base class.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame37 extends DownloadablePremiumPicturesFrame{
	private final static int FRAME_ID = 37;
    
    public DownloadableFrame37(Context context, boolean hasBeenBought) {
        super(context, hasBeenBought);
    }
    
    @Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame37_btn);
	};

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
}

/*
 * Base for paid downloadable frames: it marks the frame premium so isPremium reports true, stores
 * the purchase flag given by the caller, and supplies the coin icon.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;

public abstract class DownloadablePremiumPicturesFrame extends DownloadablePicturesFrame implements IPremiumPictureFrame {
	
	protected boolean m_hasBeenBought = false;
	
	public DownloadablePremiumPicturesFrame(Context context, boolean hasBeenBought) {
		super(context);
		
		m_hasBeenBought = hasBeenBought;
		m_isPremium = true;
	}
	
	/**
	 * Placeholders returning null and 0; subclasses such as frame 37 override both, and the ID
	 * also names the downloaded files.
	 */
	@Override
	public Drawable getButtonImage() {
		return null;
	}
	@Override
	public int getToolID() {
		return 0;
	}
	
	@Override
	public boolean hasBeenBought() {
		return m_hasBeenBought;
	}

	@Override
	public Drawable getCoinIcon() {
		return m_context.getResources().getDrawable(R.drawable.coin);
	}
}

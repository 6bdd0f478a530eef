/*
 * Supplies one preview picture frame: a button drawable, a frame bitmap and its mask bitmap
 * decoded from resources, and the tool id 4.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame4 extends PicturesFrame {

	private static final int FRAME_ID = 4;

	/**
	 * Unlike frames 35 and 36, m_scalable is not set here, so it keeps whatever value
	 * PicturesFrame gives it.
	 */
	public PreviewFrame4(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame4_btn);
	}

	@Override
	public Bitmap getBitmap() {
		// Each call decodes a new Bitmap from resources, and nothing here caches it.
		return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame4_200);
	}

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
	
	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame4_mask_200);
	}
}

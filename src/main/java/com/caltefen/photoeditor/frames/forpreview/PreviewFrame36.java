/*
 * Supplies one preview picture frame: a button drawable, a frame bitmap and its mask bitmap
 * decoded from resources, and the tool id 36. The constructor also sets m_scalable, which
 * PreviewFrame4, 5, 6 and 9 do not.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame36 extends PicturesFrame {

	private static final int FRAME_ID = 36;

	public PreviewFrame36(Context context) {
		super(context);
		m_scalable = true;
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_frame36_btn);
	}

	@Override
	public Bitmap getBitmap() {
		// Each call decodes a new Bitmap from resources, and nothing here caches it, so repeated
		// calls allocate again.
		return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_200);
	}

	@Override
	public int getToolID() {
		return FRAME_ID;
	}
	
	@Override
	public Bitmap getMask()
	{
		return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame36_mask_200);
	}
}

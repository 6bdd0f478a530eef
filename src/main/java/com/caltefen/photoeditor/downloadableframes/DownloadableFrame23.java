/*
 * Describes premium downloadable frame 23: it reports tool ID 23, draws its button from the
 * bundled photoeditor_frame23_btn drawable, and hands the caller's hasBeenBought flag straight to
 * the premium base class.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame23 extends DownloadablePremiumPicturesFrame
{
	private static final int FRAME_ID = 23; 
	
	public DownloadableFrame23(Context context, boolean hasBeenBought)
	{
		super(context, hasBeenBought);
	}
	

	@Override
	public int getToolID() 
	{
		return FRAME_ID;
	}

	@Override
	public Drawable getButtonImage() 
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame23_btn );
	}
}

/*
 * Describes downloadable frame 1 for the shared base class: it reports tool ID 1, draws its button
 * from the bundled photoeditor_frame1_btn drawable, and sets m_scalable to false.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame1 extends DownloadablePicturesFrame
{
	private static final int FRAME_ID = 1; 
	
	public DownloadableFrame1(Context context)
	{
		super(context);

		m_scalable = false;
	}
	

	@Override
	public int getToolID() 
	{
		return FRAME_ID;
	}

	@Override
	public Drawable getButtonImage() 
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame1_btn );
	}
}

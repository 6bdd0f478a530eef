/*
 * Describes downloadable frame 2 for the shared base class: it reports tool ID 2, draws its button
 * from the bundled photoeditor_frame2_btn drawable, and sets m_scalable to true.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame2 extends DownloadablePicturesFrame
{
	
	private static final int FRAME_ID = 2; 
	
	public DownloadableFrame2(Context context)
	{
		super(context);
		
		m_scalable = true;
	}
	

	@Override
	public int getToolID() 
	{
		return FRAME_ID;
	}

	@Override
	public Drawable getButtonImage() 
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame2_btn );
	}
}

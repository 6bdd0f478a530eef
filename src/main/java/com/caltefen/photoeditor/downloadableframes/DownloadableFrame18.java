/*
 * Describes downloadable frame 18 for the shared base class: it reports tool ID 18, draws its
 * button from the bundled photoeditor_frame18_btn drawable, and sets m_scalable to true.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame18 extends DownloadablePicturesFrame
{
	
	private static final int FRAME_ID = 18; 
	
	public DownloadableFrame18(Context context)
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
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame18_btn );
	}
}

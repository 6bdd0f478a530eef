/*
 * Describes downloadable frame 20 for the shared base class: it reports tool ID 20 and draws its
 * button from the bundled photoeditor_frame20_btn drawable; everything else is inherited.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class DownloadableFrame20 extends DownloadablePicturesFrame
{
	
	private static final int FRAME_ID = 20; 
	
	public DownloadableFrame20(Context context)
	{
		super(context);
	}
	

	@Override
	public int getToolID() 
	{
		return FRAME_ID;
	}

	@Override
	public Drawable getButtonImage() 
	{
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame20_btn );
	}
}

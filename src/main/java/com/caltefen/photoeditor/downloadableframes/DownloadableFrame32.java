/*
 * Describes scalable downloadable frame 32, which reports tool ID 32 but takes every asset from
 * frame 4: the bundled photoeditor_frame4_btn button, and a picture and mask fetched under frame4
 * names.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

import java.util.concurrent.ExecutionException;

public class DownloadableFrame32 extends DownloadablePicturesFrame
{
	
	private static final int REAL_FRAME_ID = 4;		// id used in the downloaded resource names
	private static final int FRAME_ID = 32; 
	
	public DownloadableFrame32(Context context)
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
		return m_context.getResources().getDrawable( R.drawable.photoeditor_frame4_btn );
	}
	
	// overridden, because the downloaded resources use the real id 4
	@Override
	protected void downloadFrame()
	{
		DownloadFrameTask frameTask = new DownloadFrameTask( DownloadFrameTask.DOWNLOADING_FRAME );
		frameTask.execute( new String[] { "frame" + REAL_FRAME_ID + "_pic" } );
		
		// Both frame4_pic here and frame4_mask_pic below are fetched synchronously, with get()
		// blocking the caller until the task returns; on interruption or failure the exception is
		// only printed and m_frame keeps its earlier value.
		try 
		{
			m_frame = frameTask.get();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		} 
		catch (ExecutionException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void downloadMask()
	{
		// Same steps as downloadFrame, but in mask mode, and the result lands in m_mask.
		DownloadFrameTask frameTask = new DownloadFrameTask( DownloadFrameTask.DOWNLOADING_MASK );
		frameTask.execute( new String[] { "frame" + REAL_FRAME_ID + "_mask_pic" } );
		
		try 
		{
			m_mask = frameTask.get();
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		} 
		catch (ExecutionException e) 
		{
			e.printStackTrace();
		}
	}
}

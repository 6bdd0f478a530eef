/*
 * Preview frame tool with ID 26 that reports itself scalable and supplies its button drawable,
 * frame image and mask from drawable resources through the stored context.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame26 extends PicturesFrame
{
    private static final int FRAME_ID = 26;
    
    public PreviewFrame26(Context context)
    {
        super(context);
        // Overrides the inherited false, making isScalable return true.
        m_scalable = true;
    }
    
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame26_btn);
    }

    @Override
    public Bitmap getBitmap()
    {
        // No cached copy is kept, so each call decodes a new Bitmap, and a decode failure makes
        // BitmapFactory return null.
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame26_200);
    }

    @Override
    public int getToolID()
    {
        return FRAME_ID;
    }
    
    @Override
    public Bitmap getMask()
    {
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame26_mask_200);
    }
}

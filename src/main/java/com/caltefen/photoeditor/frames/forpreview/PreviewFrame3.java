/*
 * Preview frame tool with ID 3 that keeps the base non-scalable setting and reads its button
 * drawable, frame picture and mask from drawable resources through the context.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame3 extends PicturesFrame
{
    private static final int FRAME_ID = 3;
    
    public PreviewFrame3(Context context)
    {
        super(context);
    }
    
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame3_btn);
    }

    @Override
    public Bitmap getBitmap()
    {
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame3_200);
    }

    @Override
    public int getToolID()
    {
        return FRAME_ID;
    }
    
    @Override
    public Bitmap getMask()
    {
        // Each request decodes the mask anew into a separate Bitmap, with null returned if the
        // resource cannot be decoded.
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame3_mask_200);
    }
}

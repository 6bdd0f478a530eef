/*
 * Preview frame tool with ID 11, not scalable by the base default, that loads its button drawable
 * and decodes both its frame image and its mask from drawable resources through the context.
 */
package com.caltefen.photoeditor.frames.forpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.frames.PicturesFrame;

public class PreviewFrame11 extends PicturesFrame
{
    private static final int FRAME_ID = 11;
    
    public PreviewFrame11(Context context)
    {
        super(context);
    }
    
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame11_btn);
    }

    @Override
    public Bitmap getBitmap()
    {
        // Decodes a new Bitmap on every call rather than caching one; BitmapFactory returns null
        // if the resource cannot be decoded.
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame11_200);
    }

    @Override
    public int getToolID()
    {
        return FRAME_ID;
    }
    
    @Override
    public Bitmap getMask()
    {
        return BitmapFactory.decodeResource(m_context.getResources(), R.drawable.frame11_mask_200);
    }
}

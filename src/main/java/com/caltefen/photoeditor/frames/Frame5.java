/*
 * Frame tool with ID 5 that supplies a button drawable and reports itself scalable; getBitmap and
 * getMask both return null, so callers get no frame or mask image from it.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class Frame5 extends PicturesFrame
{
    private static final int FRAME_ID = 5;
    
    public Frame5(Context context)
    {
        super(context);
        // Overrides the base default of false, so isScalable returns true.
        m_scalable = true;
    }
    
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame5_btn);
    }

    @Override
    public Bitmap getBitmap()
    {
        return null;
    }

    @Override
    public int getToolID()
    {
        return FRAME_ID;
    }
    
    @Override
    public Bitmap getMask()
    {
        return null;
    }

}

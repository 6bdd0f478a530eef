/*
 * Frame tool with ID 7 that loads its button drawable through the stored context, stays
 * non-scalable by the base default, and returns null from both getBitmap and getMask, so no frame
 * or mask image comes from it.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class Frame7 extends PicturesFrame
{
    private static final int FRAME_ID = 7;
    
    public Frame7(Context context)
    {
        super(context);
    }
    
    @Override
    public Drawable getButtonImage()
    {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_frame7_btn);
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

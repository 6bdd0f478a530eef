/*
 * Base frame for tools that must be paid for. The constructor records whether the frame has been
 * bought and sets the inherited premium flag, so isPremium returns true for every instance. Its
 * image getters return null and its tool ID is 0, while getCoinIcon loads the shared coin drawable
 * through the stored context.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class PremiumPicturesFrame extends PicturesFrame implements IPremiumPictureFrame
{
    /** This flag takes true if frame has been bought */
    protected boolean m_hasBeenBought = false;

    /** Constructor takes flag if frame has been bought */
    public PremiumPicturesFrame(Context context, boolean hasBeenBought)
    {
        super(context);
        m_hasBeenBought = hasBeenBought;
        // Overrides the base default of false; scalability stays false unless a subclass changes
        // it.
        m_isPremium = true;
    }

    @Override
    public Drawable getButtonImage()
    {
        return null;
    }

    @Override
    public int getToolID()
    {
        return 0;
    }

    @Override
    public Bitmap getBitmap()
    {
        return null;
    }

    @Override
    public Bitmap getMask()
    {
        return null;
    }

    @Override
    public boolean hasBeenBought()
    {
        return m_hasBeenBought;
    }

    @Override
    public Drawable getCoinIcon()
    {
        return m_context.getResources().getDrawable(R.drawable.coin);
    }

}

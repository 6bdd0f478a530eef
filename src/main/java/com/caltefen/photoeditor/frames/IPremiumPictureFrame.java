package com.caltefen.photoeditor.frames;

import android.graphics.drawable.Drawable;

/** Interface of frames that hasn't been bought yet */
public interface IPremiumPictureFrame extends IPicturesFrame
{
    /** Flag which shows if frame has been bought */
    boolean hasBeenBought();
    /** Coin icon of the frame */
    Drawable getCoinIcon();
}

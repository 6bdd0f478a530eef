/*
 * Bitmap-side view of a frame: its image, its mask and whether it may scale.
 */
package com.caltefen.photoeditor.frames;

import android.graphics.Bitmap;

public interface IGLPicturesFrame
{
    Bitmap getBitmap();
    Bitmap getMask();
    boolean isScalable();
}

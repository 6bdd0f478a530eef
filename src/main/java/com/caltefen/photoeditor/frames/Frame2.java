/*
 * Picture frame tool with id 2 on PicturesFrame: it marks itself scalable, loads its button
 * drawable from the app resources, reports its tool id, and returns null for mask and bitmap.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class Frame2 extends PicturesFrame {

   private static final int FRAME_ID = 2;

   public Frame2(Context context) {
      super(context);
      // Must come after super(context) so this true value is not replaced by the base constructor.
      m_scalable = true;
   }

   @Override
   public Drawable getButtonImage() {
      return m_context.getResources().getDrawable(R.drawable.photoeditor_frame2_btn);
   }

   @Override
   public int getToolID() {
      return FRAME_ID;
   }

   @Override
   public Bitmap getMask() {
      return null;
   }

   @Override
   public Bitmap getBitmap() {
      return null;
   }

   
}

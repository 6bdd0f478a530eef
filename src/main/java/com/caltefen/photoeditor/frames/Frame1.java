/*
 * Picture frame tool with id 1 on PicturesFrame: it loads its button drawable from the app
 * resources, reports its tool id, and returns null for both mask and bitmap.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class Frame1 extends PicturesFrame {

   private static final int FRAME_ID = 1;

   public Frame1(Context context) {
      super(context);
      // Runs after super(context), so this false value replaces whatever the base constructor left
      // in m_scalable.
      m_scalable = false;
   }

   @Override
   public Drawable getButtonImage() {
      return m_context.getResources().getDrawable(R.drawable.photoeditor_frame1_btn);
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

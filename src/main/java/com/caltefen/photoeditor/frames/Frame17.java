/*
 * Picture frame tool with id 17 on PicturesFrame: it loads its button drawable from the app
 * resources, reports its tool id, and returns null for both mask and bitmap.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

public class Frame17 extends PicturesFrame {

   /**
    * Constant handed back by getToolID; no other member reads it.
    */
   private static final int FRAME_ID = 17;

   public Frame17(Context context) {
      super(context);
   }

   @Override
   public Drawable getButtonImage() {
      return m_context.getResources().getDrawable(R.drawable.photoeditor_frame17_btn);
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

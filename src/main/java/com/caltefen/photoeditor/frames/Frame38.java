/*
 * Premium frame tool on PremiumPicturesFrame: the constructor passes the purchase flag up, and the
 * class loads its button drawable from the app resources, reports its id and returns null for mask
 * and bitmap.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.caltefen.photoeditor.R;

/**
 * Premium picture frame reporting tool id 38.
 */
public class Frame38 extends PremiumPicturesFrame {

   private static final int FRAME_ID = 38;

   public Frame38(Context context, boolean has_been_bought) {
      // The purchase flag goes straight to PremiumPicturesFrame; this class keeps no copy of it.
      super(context, has_been_bought);
   }

   @Override
   public Drawable getButtonImage() {
      return m_context.getResources().getDrawable(R.drawable.photoeditor_frame38_btn);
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

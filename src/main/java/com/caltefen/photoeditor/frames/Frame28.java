/*
 * Premium frame tool with id 28 on PremiumPicturesFrame: the constructor passes the purchase flag
 * up, and getButtonImage, getMask and getBitmap all return null, so only the tool id carries a
 * value.
 */
package com.caltefen.photoeditor.frames;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class Frame28 extends PremiumPicturesFrame {

   private static final int FRAME_ID = 28;

   public Frame28(Context context, boolean has_been_bought) {
      // The purchase flag goes straight to PremiumPicturesFrame; this class keeps no copy.
      super(context, has_been_bought);
   }

   @Override
   public Drawable getButtonImage() {
      return null;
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

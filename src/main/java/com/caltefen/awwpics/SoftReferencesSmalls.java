/*
 * Loads small bitmaps by file name from a temp directory, downsampled and then scaled to at most
 * 960 pixels per side or twice the screen's longer side if that is smaller, and keeps them in a
 * static map of soft references shared by all callers. get looks in the map first, decodes from
 * disk on a miss or a cleared reference, and returns the empty_file drawable for a null key or a
 * missing file. decodeFile does the two-pass decode and caches what it produces, while clear
 * recycles cached bitmaps and empties the map.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public class SoftReferencesSmalls {
	
    
	/**
	 * Keys are held weakly and values softly, so an entry can disappear once its key string is
	 * unreferenced, and a present entry can still yield null after the GC clears its bitmap.
	 */
	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();
	public static String TAG = "BitmapSoftRefrences";
		
	public static Bitmap get (final String key) {	
		Bitmap bit = null;
		File f      = null;	
		
		// Picks the same directory as decodeFile, so the existence check below looks at the very
		// file decodeFile will read.
		if (Utils.externalStorageIsMounted())
        	f = Aww.getAppContext().getExternalFilesDir(".temp");
        else
        	f = Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	
		if(key == null)
			bit = BitmapFactory.decodeResource(Aww.getAppContext().getResources(), R.drawable.empty_file);
		else {
			
			// Any exception during the lookup is swallowed and control falls through to the file
			// check below.
			try {
				if(mCache.containsKey(key)) {
					SoftReference<Bitmap> ref = mCache.get(key);
					bit = ref.get();
					if(bit == null) {
						// A cleared reference is refilled from disk; decodeFile puts the fresh
						// bitmap back in the map on success.
						bit = decodeFile(key);
					}
					
					return bit;
				}
			}
			catch(Exception u) {
			}

			File pic = new File(f, key);
			if(pic.exists()){
				bit = decodeFile(key);
			}else {
				bit = BitmapFactory.decodeResource(Aww.getAppContext().getResources(), R.drawable.empty_file);
			}
		}
		
		return bit;
	}
	
	public static Bitmap decodeFile(String key) {
		File f = null;	
		
		if (Utils.externalStorageIsMounted())
        	f = Aww.getAppContext().getExternalFilesDir(".temp");
        else
        	f = Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
		
		File img = new File(f, key);
		String filename = img.getAbsolutePath();
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight without allocating pixels, so the
		// sample size can be chosen before the real decode.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, o);
		
		// Steps scale up until half the sampled size is under 960 on both sides; e.g. 4000x3000:
		// at 1 and 2 half the width is 2000 and 1000, at 3 it is 666 and 500, so scale is 3.
		int scale = 1;
		while (o.outWidth / scale / 2 >= 960 || o.outHeight / scale / 2 >= 960)
			scale ++;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		
		Log.d("DEBUG", scale + " " + o.outWidth + " " + o.outHeight);
		
		Bitmap bit = BitmapFactory.decodeFile(filename, o2);
		
		if(bit == null)
			return null;
		
		Bitmap bit_s = null;
		WindowManager windowManager = (WindowManager) Aww.getAppContext().getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		int max = display.getHeight();
		int val =  display.getWidth();
    	
	    // max becomes twice the longer display side, capped at 960; a 480x800 screen gives 1600,
	    // cut to 960.
	    if (val > max)
	    	max = val;
	    
	    max = max * 2;
	    
	    if (max > 960)
	    	max = 960;
	    
		//Проверяем Bitmap, а вдруг он слишкам большой
		if (bit != null) {
			// sc is the larger of the two ratios, floored at 1 so a bitmap is never enlarged; a
			// decoded 1200x900 with max 960 gives sc 1.25 and 960x720.
			float s1 = (float)bit.getWidth() / max;
			float s2 = (float)bit.getHeight() / max;
			
			float sc = s1;
			if (s2 > sc)
				sc = s2;
			
			if (sc < 1)
				sc = 1;
			
			bit_s = Bitmap.createScaledBitmap(bit, 
					                          (int)(bit.getWidth()/ sc),
					                          (int)(bit.getHeight() / sc), false);
			
			// createScaledBitmap can hand back the same object when the size is unchanged, so only
			// a distinct source is recycled.
			if (bit != bit_s)
				bit.recycle();	

		}
		
		// The placeholder is returned but never cached; only real scaled bitmaps go into the map.
		if(bit_s == null)
			bit_s = BitmapFactory.decodeResource(Aww.getAppContext().getResources(), R.drawable.empty_file);
		else 
			mCache.put(key, new SoftReference<Bitmap>(bit_s));
		
		return bit_s;
		
	}
	
	/**
	 * Recycles every cached bitmap still reachable, so bitmaps obtained from get before this call
	 * must not be drawn afterwards.
	 */
	public static void clear() {
		for(String key : mCache.keySet()) {
			SoftReference<Bitmap> ref = mCache.get(key);
			Bitmap bit = ref != null ? ref.get() : null;
			// soft references may already have been cleared by the GC
			if (bit != null)
				bit.recycle();
		}
		
		mCache.clear();
	}
}

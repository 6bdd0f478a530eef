/*
 * Caches scaled bitmaps of image files in a temp directory, keyed by file name and held through
 * soft references. get returns the cached bitmap if it is still alive, decodes the file again
 * otherwise, and falls back to the empty_file drawable. decodeFile loads the file at reduced size,
 * scales it down to fit a bound derived from the display, and stores the result in the cache.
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

public class SoftReferences {


	public static WeakHashMap<String, SoftReference<Bitmap>> mCache = new WeakHashMap<String, SoftReference<Bitmap>>();

	public static String TAG = "BitmapSoftRefrences";

	public static Bitmap get(String key) {
		File dir;
		// External ".temp" files directory when storage is mounted, otherwise the private "data"
		// directory; decodeFile chooses the same way, so both resolve keys in the same place.
		if (Utils.externalStorageIsMounted()) {
			dir = Aww.getAppContext().getExternalFilesDir(".temp");
		} else {
			dir = Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}
		Bitmap b = null;

		if (key == null) {
			b = BitmapFactory.decodeResource(Aww.getAppContext().getResources(),
					R.drawable.empty_file);
		} else {
			try {

				if (mCache.containsKey(key)) {

					SoftReference<Bitmap> softRef = mCache.get(key);

					b = softRef.get();
					// If this decode also returns null, control falls through to the file check
					// below.
					if (b == null) {
						// Reference has been cleared by the garbage collector
						b = decodeFile(key);
					}
					if (b != null) {
						return b;
					}
				}

			} catch (Exception e) {
				// fall back to loading from the file
			}
			File temp = new File(dir, key);
			if (temp.exists()) {
				// This can return null when the file exists but cannot be decoded.
				b = decodeFile(key);
			} else {
				b = BitmapFactory.decodeResource(Aww.getAppContext()
						.getResources(), R.drawable.empty_file);
			}
		}
		return b;

	}

	/**
	 * Empties the whole cache.
	 */
	public static void clear() {

		for (String key : mCache.keySet()) {

		}

		mCache.clear();

	}

	public static Bitmap decodeFile(String key) {

		File dir;
		if (Utils.externalStorageIsMounted()) {
			dir = Aww.getAppContext().getExternalFilesDir(".temp");
		} else {
			dir = Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
		}

		String temp = new File(dir, key).getAbsolutePath();

		final int REQUIRED_SIZE = 960;

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		Bitmap b;
		BitmapFactory.decodeFile(temp, o);

		// Example: a 4000x3000 image gives 1000 >= 960 at sc 2, then 666 and 500 at sc 3, so sc is
		// 3.
		int sc = 1;
		while (o.outWidth / sc / 2 >= REQUIRED_SIZE
				|| o.outHeight / sc / 2 >= REQUIRED_SIZE) {
			sc++;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = sc;
		Log.d("DEBUG",
				new StringBuilder().append(sc).append(" ").append(o.outWidth)
						.append(" ").append(o.outHeight).toString());
		b = BitmapFactory.decodeFile(temp, o2);

		if (b == null) {
			return null;
		}

		WindowManager wm = (WindowManager) (Aww.getAppContext()
				.getSystemService(Context.WINDOW_SERVICE));
		Display display = wm.getDefaultDisplay();
		int h = display.getHeight(); // deprecated
		int w = display.getWidth();
		if (w > h) {
			h = w;
		}
		// The bound is twice the larger display side, capped at 960: an 800-pixel side doubles to
		// 1600, which the cap reduces to 960.
		h *= 2;

		if (h > REQUIRED_SIZE) {
			h = REQUIRED_SIZE;
		}

		// The longer side decides the scale: a 1200x900 bitmap has ratios 1.25 and 0.94, so it
		// becomes 960x720. The ratio is clamped to at least 1, so images are never enlarged.
		float ratio = b.getWidth() / (float) h;
		float ratio2 = b.getHeight() / (float) h;
		if (ratio2 > ratio) {
			ratio = ratio2;
		}
		if (ratio < 1) {
			ratio = 1;
		}
		Bitmap bpNew = Bitmap.createScaledBitmap(b, (int) (b.getWidth() / ratio),
				(int) (b.getHeight() / ratio), false);

		// Recycles the unscaled bitmap only when scaling produced a different object, so a
		// returned bitmap is never recycled.
		if (b != bpNew) {
			b.recycle();
		}

		if (bpNew == null) {
			return BitmapFactory.decodeResource(Aww.getAppContext()
					.getResources(), R.drawable.empty_file);
		}

		mCache.put(key, new SoftReference<Bitmap>(bpNew));

		return bpNew;
	}

}

// Replacement for the PhotoView library's attacher: only the tap listener that the app sets.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

	public interface OnPhotoTapListener {
		/** x and y are the tap's position relative to the picture, from 0 to 1. */
		void onPhotoTap(View view, float x, float y);
	}
}

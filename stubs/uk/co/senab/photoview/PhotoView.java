// Replacement for the PhotoView library: an ImageView that reports a single tap on its picture,
// with the tap's position relative to the picture.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	private PhotoViewAttacher.OnPhotoTapListener m_listener;
	private final GestureDetector m_detector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		m_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Drawable d = getDrawable();
				if (m_listener == null || d == null)
					return false;
				RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postTranslate(getPaddingLeft(), getPaddingTop());
				matrix.mapRect(rect);
				if (!rect.contains(e.getX(), e.getY()))
					return false;
				m_listener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
				return true;
			}
		});
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		m_listener = listener;
	}

	/**
	 * Only single taps are handled, with no pinch or double-tap zoom and no panning, which the
	 * library's PhotoView gives.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_detector.onTouchEvent(event);
	}
}

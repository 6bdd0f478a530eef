// Replacement for the almeros multitouch rotation detector: reports how far the line through the
// first two fingers turns between touch events.
package com.almeros.android.multitouch.gesturedetectors;

import android.content.Context;
import android.view.MotionEvent;

public class RotateGestureDetector {

	public static class SimpleOnRotateGestureListener {
		public boolean onRotate(RotateGestureDetector detector) {
			return false;
		}
	}

	private final SimpleOnRotateGestureListener m_listener;
	// Angle of the finger line in degrees, NaN while fewer than two fingers are down
	private float m_angle = Float.NaN;
	private float m_angleDelta = 0;

	public RotateGestureDetector(Context context, SimpleOnRotateGestureListener listener) {
		m_listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			m_angle = angle(event, -1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			m_angle = angle(event, event.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			float a = angle(event, -1);
			if (!Float.isNaN(m_angle) && !Float.isNaN(a)) {
				m_angleDelta = m_angle - a;
				// The shorter way round, when the line passes the -180/180 seam
				if (m_angleDelta > 180)
					m_angleDelta -= 360;
				if (m_angleDelta < -180)
					m_angleDelta += 360;
				m_listener.onRotate(this);
			}
			m_angle = a;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_angle = Float.NaN;
			break;
		}
		return true;
	}

	// Angle of the line from the first to the second finger still down, in screen degrees
	// (clockwise growing, as y grows downwards)
	private static float angle(MotionEvent event, int skip) {
		int first = -1;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			if (first < 0) {
				first = i;
			} else {
				return (float) Math.toDegrees(Math.atan2(event.getY(i) - event.getY(first),
						event.getX(i) - event.getX(first)));
			}
		}
		return Float.NaN;
	}

	/** Degrees the finger line turned since the previous event, anticlockwise on screen positive. */
	public float getRotationDegreesDelta() {
		return m_angleDelta;
	}
}

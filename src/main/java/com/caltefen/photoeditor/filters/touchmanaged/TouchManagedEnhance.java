/*
 * Turns touch gestures into changes of a movable, rotatable, scalable tool rectangle whose state
 * is shared with subclasses. setMouseParams passes each event to the move, scale and rotate
 * detectors in that order and then repaints. The detectors' listeners update the protected offset,
 * scale and angle fields and, when a listener is set, notify m_userActionListener. Subclasses
 * supply geometry through setImageParams and setBaseRectParams, and through the m_gl2Scr factors
 * that scale screen-pixel deltas into offset units.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.caltefen.photoeditor.filters.customizable.PictureEnhance;

public abstract class TouchManagedEnhance extends PictureEnhance implements
        ITouchManagedEnhance {

	public interface IUserActionsListener {
		void onRectangleMove(float dX, float dY);

		void onRectAngleChanged(float angle);

		void onScaleChanged(float scale);
	}

	protected IUserActionsListener m_userActionListener;
	private ScaleGestureDetector m_scaleDetector;
	private RotateGestureDetector m_rotateDetector;
	private MoveGestureDetector m_moveDetector;

	protected float MAX_SCALE = 3;
	protected float MIN_SCALE = 0.3f;

	// Base rectangle params
	// rotation angle
	protected volatile float m_angle;
	// Tool coordinates
	protected volatile float m_offsetX, m_offsetY;
	// size of tool 
	protected volatile float m_width, m_height;
	//scale of displayed area in viewport
	protected volatile float m_scale = 1.0f;

	//Size of view port 
	protected int viewPortW, viewPortH;
	//Offset of image from control corner (for not aligned images)
	protected int imgX0, imgY0, imgW, imgH;
	protected boolean m_selectionMode = false;
	protected boolean m_resizingMode = false;

	//Factors for messages for conversion of coordinates from OpenGL to screen
	protected volatile float m_gl2ScrWidthFactor, m_gl2ScrHeightFactor;

	//Initial coordinates of image center
	protected float m_glX0, m_glY0;

	protected final float MIN_HEIGTH = 0.03f;
	protected final float MIN_WIDTH = 0.03f;

	public TouchManagedEnhance(Context context) {
		super(context);
		//Detection of scale gesture
		m_scaleDetector = new ScaleGestureDetector(m_context, new ScaleListener());
		//Detection of rotation gesture
		m_rotateDetector = new RotateGestureDetector(m_context, new RotateListener());
		//Detection of movement gesture
		m_moveDetector = new MoveGestureDetector(m_context, new MoveListener());
	}

	protected void setImageParams(int imageX, int imageY, int viewPortWidth, int viewPortHeight,
			int imageWidth, int imageHeight) {
		// Store image parameters
		imgX0 = imageX;
		imgY0 = imageY;
		viewPortW = viewPortWidth;
		viewPortH = viewPortHeight;
		imgW = imageWidth;
		imgH = imageHeight;
		// Integer division truncates half the viewport: with imgX0 10 and viewPortW 801, m_glX0
		// becomes 410.
		m_glX0 = imgX0 + viewPortW / 2;
		m_glY0 = imgY0 + viewPortH / 2;

	}

	protected void setBaseRectParams(float x0, float y0, float angle, float width, float height) {
		m_offsetX = x0;
		m_offsetY = y0;
		m_angle = angle;
		m_width = width;
		m_height = height;
	}

	@Override
	public void setMouseParams(MotionEvent mouseParams, int viewHeight) {
		m_moveDetector.onTouchEvent(mouseParams);
		m_scaleDetector.onTouchEvent(mouseParams);
		m_rotateDetector.onTouchEvent(mouseParams);
		m_updater.repaint();
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale is a running product with no bounds applied here: factors 1.2 then 1.5
			// starting from 1.0 give 1.8.
			m_scale *= detector.getScaleFactor();
			if (m_userActionListener != null) {
				m_userActionListener.onScaleChanged(m_scale);
			}

			return true;
		}
	}

	private class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			// The angle adds up degree deltas and is never wrapped into a range.
			m_angle += detector.getRotationDegreesDelta();
			if (m_userActionListener != null) {
				m_userActionListener.onRectAngleChanged(m_angle);
			}

			return true;
		}
	}

	private class MoveListener
        extends MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMoveBegin(MoveGestureDetector detector) {
			// Selection mode is true only between the start and end of a move gesture.
			m_selectionMode = true;
			return super.onMoveBegin(detector);
		}

		@Override
		public void onMoveEnd(MoveGestureDetector detector) {
			m_selectionMode = false;
			super.onMoveEnd(detector);
		}

		@Override
		public boolean onMove(MoveGestureDetector detector) {
			PointF d = detector.getFocusDelta();
			// Screen Y axis points down, OpenGL Y axis points up
			m_offsetX += d.x * m_gl2ScrWidthFactor / m_scale;
			m_offsetY -= d.y * m_gl2ScrHeightFactor / m_scale;

			if (m_userActionListener != null) {
				m_userActionListener.onRectangleMove(d.x, d.y);
			}
			return true;
		}
	}
}

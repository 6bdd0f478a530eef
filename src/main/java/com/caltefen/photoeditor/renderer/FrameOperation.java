/*
 * Record of a frame step. It holds the picture's scale, rotation angle and offset, the picture
 * size before and after the frame, the frame id and whether the frame is square. Every field is
 * set and returned as given, and rectangles and points are kept by reference.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;

class FrameOperation implements IActionQueue.IFrameOperation
{
	private float m_scale;
	private RectF m_prevPictureSize;
	private RectF m_curPictureSize;
	private float m_angle;
	private PointF m_pictureOffset;
	/**
	 * True for a square frame, as passed to setFrameType.
	 */
	private boolean m_frameType;
	/**
	 * Stays 0 until setFrameID is called; the float fields start at 0 and the object fields start
	 * at null.
	 */
	private int m_frameID = 0;

	@Override
	public int getFrameID()
	{
		return m_frameID;
	}

	@Override
	public void setFrameID(int frameID)
	{
		this.m_frameID = frameID;
	}

	@Override
	public int getType()
	{
		return TYPE_FRAME;
	}

	@Override
	public float getScale()
	{
		return m_scale;
	}

	@Override
	public void setScale(float scale)
	{
		this.m_scale = scale;
	}

	@Override
	public RectF getPrevPictureSize()
	{
		return this.m_prevPictureSize;
	}

	@Override
	public RectF getCurPictureSize()
	{
		return this.m_curPictureSize;
	}

	@Override
	public void setPrevPictureSize(RectF rect)
	{
		this.m_prevPictureSize = rect;	
	}

	@Override
	public void setCurPictureSize(RectF rect)
	{
		this.m_curPictureSize = rect;		
	}

	@Override
	public void setAngle(float angle)
	{
		this.m_angle = angle;
	}

	@Override
	public float getAngle()
	{
		return this.m_angle;
	}

	@Override
	public PointF getPictureOffset()
	{
		return this.m_pictureOffset;
	}

	@Override
	public void setPictureOffset(PointF picOffset)
	{
		m_pictureOffset = picOffset;
	}

	@Override
	public void setFrameType(boolean isSquare)
	{
		m_frameType = isSquare;		
	}

	@Override
	public boolean getFrameType()
	{
		return m_frameType;
	}
}

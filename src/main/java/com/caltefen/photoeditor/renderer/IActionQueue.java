/*
 * Contract for the edit history and for the operation records stored in it. Each record reports a
 * TYPE_ code from getType, and createOperation maps those codes to empty records. The queue
 * methods move a cursor through the recorded steps for undo and redo. Enhance and sticker records
 * reuse the fields of the filter record.
 */
package com.caltefen.photoeditor.renderer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.Pair;

import com.caltefen.photoeditor.renderer.ICropPicture.CropRect;

public interface IActionQueue
{
	public static interface IOperation
	{
		/**
		 * The codes run in sequence from 0 and are the values that createOperation switches on, so
		 * a new type needs a constant here and a case in ActionQueue.
		 */
		public static final int TYPE_ROTATION = 0;				// Rotation of the picture
		public static final int TYPE_VERT_FLIP = 1;				// Vertical flip of the picture
		public static final int TYPE_HORIZ_FLIP = 2;			// Horizontal flip of the picture
		public static final int TYPE_CROP = 3;					// Crop tool
		public static final int TYPE_FILTER = 4;				// Filter
		public static final int TYPE_FRAME = 5;					// Frame
		public static final int TYPE_ENHANCE = 6;				// Enhance
		public static final int TYPE_STICKER = 7;				// Sticker

		public int getType();
	}
	
	/**
	 * Stores the angle of a rotation step.
	 */
	public static interface IRotationOperation extends IOperation
	{
		public float getAngle();
		public void setAngle(float angle);		
	}
	
	public static interface IVertFlipOperation extends IOperation
	{
	}
	
	public static interface IHorizFlipOperation extends IOperation
	{
	}
	
	public static interface ICropOperation extends IOperation
	{
		public CropRect getCurCropRect();
		public void setCurCropRect(CropRect rect);
	}
	
	public static interface IFilterOperation extends IOperation
	{
		public void setFilterOptionStr(Pair<String, Object>[] options);
		public Pair<String, Object>[] getFilterOptionStr();
		public void setFilterID(int id);
		public int getFilterID();
		public void setFilterName(String name);
		public String getFilterName();
	}
	
	public static interface IFrameOperation extends IOperation
	{
		public void setScale(float scale);
		public void setPrevPictureSize(RectF srcPictureSize);
		public void setCurPictureSize(RectF srcPictureSize);
		public void setAngle(float angle);
		public void setPictureOffset(PointF picOffset);
		public float getScale();
		public float getAngle();
		public PointF getPictureOffset();
		public RectF getPrevPictureSize();
		public RectF getCurPictureSize();
		public void setFrameID(int frameID);
		public int getFrameID();
		public void setFrameType(boolean isSquare);
		public boolean getFrameType();
	}
	
	/**
	 * Adds no members, so an enhance step differs from a filter only in its type code.
	 */
	public static interface IEnhanceOperation extends IFilterOperation
	{
	}
	
	/**
	 * Adds no members, so a sticker step differs from a filter only in its type code.
	 */
	public static interface IStickerOperation extends IFilterOperation
	{
	}
	
	//----------------------------------------------------------------------------------------------------------
	public void addOperation(IOperation operation);
	public int getOperationsCount();
	/**
	 * In ActionQueue this also moves the cursor to the given position.
	 */
	public IOperation getOperation(int position);
	public IOperation getLastOperation(); 
	/**
	 * These two return null when the cursor cannot move any further in that direction.
	 */
	public IOperation getPrevOperation();
	public IOperation getNextOperation();
	public int getCurrentPos();
	public void clear();
	public void setCurrentPos(int pos);
	public IOperation createOperation(int operationType);
	/**
	 * In ActionQueue the copy shares its operation objects with the original.
	 */
	public IActionQueue clone();
	public void delLastOperation();
}

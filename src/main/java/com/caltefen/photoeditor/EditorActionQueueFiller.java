/*
 * Rebuilds an editing action queue from a JSON description whose operations array lists crop,
 * flip, rotation, frame and filter steps in order. The string overload only parses the text and
 * hands the object to the main overload. The main overload clears the queue, then creates, sets up
 * and appends one operation per array entry. Crop and frame steps share a running rectangle that
 * starts as the whole picture, in coordinates where x spans -1 to 1 and y spans -1/pictureRatio to
 * 1/pictureRatio, and each crop replaces it. Both overloads report failure by returning false
 * instead of throwing.
 */
package com.caltefen.photoeditor;

import android.graphics.PointF;
import android.graphics.RectF;

import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorActionQueueFiller extends JsonParsers {
	
	/**
	 * Fulfills the queue according to the string which is in JSON form.
	 * @param queue - reference to the queue
	 * @param strData - info in JSON form
	 * @param filtersCollect - collect of FX
	 * @param pictureRatio - ratio of picture
	 */
	static public boolean fillActionQueue (IActionQueue queue, String strData, IPicturesFiltersCollection filtersCollect, float pictureRatio) {
		JSONObject data = null;
		try { 
        	data = new JSONObject(strData);
        } catch (JSONException e) {
			e.printStackTrace();
			return false;
		} 
        return fillActionQueue(queue, data, filtersCollect, pictureRatio);
	}

	/**
	 * Fulfills the queue according to a JSON describing object.
	 * @param queue - reference to the queue
	 * @param data - info in JSON form
	 * @param filtersCollect - collect of FX
	 * @param pictureRatio - ratio of picture
	 */
	static public boolean fillActionQueue (IActionQueue queue, JSONObject data, IPicturesFiltersCollection filtersCollect, float pictureRatio) {		
		queue.clear();		
		
		// Starts as the full picture, with y growing upward; for pictureRatio 2 the borders are
		// left -1, right 1, top 0.5 and bottom -0.5.
		ICropPicture.CropRect prevRect = new ICropPicture.CropRect();
		prevRect.bottomBorder = -1.0f/pictureRatio;
		prevRect.leftBorder = -1.0f;
		prevRect.rightBorder = 1.0f;
		prevRect.topBorder = 1.0f/pictureRatio;
		
		try	{
			
			// A missing operations field, a bad cast or an unparsable number anywhere in this
			// block lands in the catch below and returns false; operations already appended stay
			// in the queue.
			JSONArray actionArray = (JSONArray) data.get(FIELD_NAME_OPERATIONS);	
		
			for (int i = 0; i < actionArray.length(); i++) {
				JSONObject operation = actionArray.getJSONObject(i);
				String operName = operation.getString(OPERATION_FIELD_NAME);
				if ( operName.equals(OPERATION_NAME_CROP) ) {
				
					IActionQueue.ICropOperation oper = (IActionQueue.ICropOperation)queue.createOperation(IActionQueue.IOperation.TYPE_CROP);
					ICropPicture.CropRect rect = new ICropPicture.CropRect();
					// Crop borders in the JSON are fractions of the previous rectangle, measured
					// from its left and top edges, so crops nest. With the full ratio-2 rectangle
					// (w 2, h 1), fractions left 0.25, right 0.75, top 0 and bottom 1 give left
					// -0.5, right 0.5, top 0.5 and bottom -0.5.
					float w = prevRect.rightBorder - prevRect.leftBorder;
					float h = prevRect.topBorder - prevRect.bottomBorder;					
					float X0 = prevRect.leftBorder;
					float Y0 = prevRect.topBorder;					
					rect.bottomBorder = (Y0 - (Float.parseFloat(operation.getString(CROP_RECT_BOTTOM_BORDER)) * h));
					rect.topBorder = (Y0 - (Float.parseFloat(operation.getString(CROP_RECT_TOP_BORDER)) * h));
					rect.leftBorder = (X0 + Float.parseFloat(operation.getString(CROP_RECT_LEFT_BORDER)) * w );
					rect.rightBorder = (X0 + Float.parseFloat(operation.getString(CROP_RECT_RIGHT_BORDER)) * w );					
					oper.setCurCropRect(rect);
					// Later crops and frames are measured against this rectangle.
					prevRect = rect;
					queue.addOperation(oper);					
					
				} else if (operName.equals(OPERATION_NAME_FLIP)) {					
						
					String flipType = operation.getString(FLIP_PARAM_ORIENTATION);
					// Any orientation other than the horizontal one becomes a vertical flip.
					if (flipType.equals(FLIP_HORIZ_ORIENTATION)) {
						IActionQueue.IHorizFlipOperation oper = (IActionQueue.IHorizFlipOperation)queue.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
						queue.addOperation(oper);						
					} else {
						IActionQueue.IVertFlipOperation oper = (IActionQueue.IVertFlipOperation)queue.createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
						queue.addOperation(oper);
					}
					
				} else if (operName.equals(OPERATION_NAME_ROTATION)) {
				
					IActionQueue.IRotationOperation oper = (IActionQueue.IRotationOperation)queue.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
					// The JSON angle is negated and then reduced by 360 when above 180, so an
					// input of -270 becomes 270 and then -90, while an input of 90 becomes -90.
					float angle = 0.f - Float.parseFloat(operation.getString(ROTATION_PARAM_ANGLE));
					if (angle > 180.f) {
						angle -= 360.f;
					} 
					oper.setAngle(angle);
					queue.addOperation(oper);
					
				} else if (operName.equals(OPERATION_NAME_FRAME)) {
				
					int frameID = Integer.parseInt(operation.getString(FRAME_ID_PARAM_NAME));
					float angle = Float.parseFloat(operation.getString(FRAME_ANGLE_PARAM_NAME));
					float scale = Float.parseFloat(operation.getString(FRAME_SCALE_PARAM_NAME));
					float centerX = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_X));
					float centerY = Float.parseFloat(operation.getString(FRAME_CENTER_PARAM_Y));
					
					IActionQueue.IFrameOperation frmOper = (IActionQueue.IFrameOperation)queue.createOperation(IActionQueue.IOperation.TYPE_FRAME);
					frmOper.setFrameID(frameID);
					frmOper.setAngle(angle);
					frmOper.setScale(scale);					
					
					// Frames read the current crop rectangle without replacing it; a rectangle
					// wider than it is tall gives a ratio above 1.
					float w = prevRect.rightBorder - prevRect.leftBorder;
					float h = prevRect.topBorder - prevRect.bottomBorder;
					float ratio = w / h;
					float frameCenterX = (prevRect.rightBorder + prevRect.leftBorder) / 2.f , frameCenterY = (prevRect.topBorder + prevRect.bottomBorder) / 2.f;
					float frameW, frameH;
					// These frames use a square area based on the shorter side
					if (frameID == 3 ||
							frameID == 8 ||
							frameID == 9 ||
							frameID == 10 ||
							frameID == 11 ||
							frameID == 13 ||
							frameID == 14)
					{
						if (ratio > 1) {
							frameW = h;
							frameH = h;
						}
						else {
							frameW = w;
							frameH = w;
						}
					}
					else {
						frameW = w;
						frameH = h;
					}
					// The frame-center terms cancel, leaving (centerX - 0.5) * frameW; for
					// example, centerX 0.75 with frameW 2 gives 0.5.
					float offsetX = centerX * frameW  - frameCenterX  + (frameCenterX - frameW / 2.f);
					// y is measured down from the frame's top, so this reduces to frameH / 2 -
					// centerY * frameH, e.g. centerY 0.5 gives 0.
					float offsetY = (frameH / 2.f + frameCenterY) - frameCenterY - centerY * frameH;
					frmOper.setPictureOffset(new PointF(offsetX, offsetY));
					// RectF takes left, top, right, bottom in that order, so its top holds the
					// larger y value here.
					frmOper.setPrevPictureSize( new RectF(prevRect.leftBorder, prevRect.topBorder, prevRect.rightBorder, prevRect.bottomBorder));
					queue.addOperation(frmOper);
					
				} else {
				
					// Any name not matched above is taken as a filter, and the operation name
					// itself is stored as the filter name.
					IActionQueue.IFilterOperation oper = (IActionQueue.IFilterOperation)queue.createOperation(IActionQueue.IOperation.TYPE_FILTER);
					String filterName = operation.getString(OPERATION_FIELD_NAME);
					oper.setFilterName(filterName);					
					queue.addOperation(oper);
				}				
	        }
		} catch(Exception e) {
			return false;
		}
		return true;	
	}
	
	
}

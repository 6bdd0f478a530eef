/*
 * Serializes an IActionQueue's edit history into a JSON object. The object holds header fields for
 * the uid, hash, token and time, plus an "operations" array with one entry for each queue position
 * up to a chosen index. Each crop is written relative to the crop before it, which is tracked in
 * four running variables. Rotation and frame angles are negated and shifted into positive degrees.
 * createJSONString wraps the object builder and pretty-prints the result. Both methods return null
 * when a JSONException occurs.
 */
package com.caltefen.photoeditor;

import android.graphics.RectF;

import com.caltefen.photoeditor.renderer.IActionQueue;
import com.caltefen.photoeditor.renderer.ICropPicture;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONFileBuilder extends JsonParsers {

	/**
	 * Scales by a power of ten, rounds, then divides back; e.g. round(0.123456f, 4) gives 1234.56,
	 * which rounds to 1235 and then becomes 0.1235.
	 */
	protected static float round(float d, int decimalPlace) {
        return (float) Math.round(d*Math.pow(10,decimalPlace))/(float) Math.pow(10,decimalPlace);
    }
	
	/**
	 * Creates JSON object with all photoeditor operations.
	 */
	static JSONObject createJSONSObject(String uid, String hash, IActionQueue actionQueue,
			String token, String time, int frameID, boolean fullHistory){
		try{

			int size;
			
			// With fullHistory, every recorded operation is written, including those past the
			// current position; otherwise the loop stops at the current position, inclusive.
			if(fullHistory)
				size = actionQueue.getOperationsCount() - 1;
			else
				size = actionQueue.getCurrentPos();
			
			// A negative size means there are no operations to write; null is returned only when
			// frameID is also 0, otherwise a header with an empty operations array is produced.
			if(size < 0 && frameID == 0)
				return null;
			
			int i = 0;
			JSONObject main_obj = new JSONObject(); 
			JSONObject jOper;
			
			main_obj.put(FIELD_NAME_PROCESSING, PROCESSING_TYPE);
			main_obj.put(FIELD_NAME_UID, uid);
			main_obj.put(FIELD_NAME_HASH, hash);
			main_obj.put(FIELD_NAME_TOKEN, token);
			main_obj.put(FIELD_NAME_TIME, time);
			
			JSONArray operationList = new JSONArray();
			
			// The reference starts as the full range, x from -1 to 1 (width 2) and y from 1 down
			// to -1 (height 2), so the first crop comes out as fractions from 0 to 1 with y
			// measured downward from the top.
			float prev_width = 2.0f;
			float prev_height = 2.0f;
			float prev_x = -1.0f;
			float prev_y = 1.0f;
			
			//Not applied operations is skipped
			for(i = 0; i <= size; i++){
				jOper = new JSONObject();
				final IActionQueue.IOperation op = actionQueue.getOperation(i);
					
				switch (op.getType()) {
					case IActionQueue.IOperation.TYPE_HORIZ_FLIP:{
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_HORIZ_ORIENTATION);
						break;
					}

					case IActionQueue.IOperation.TYPE_VERT_FLIP:{
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION, FLIP_VERT_ORIENTATION);
						break;
					}
					
					case IActionQueue.IOperation.TYPE_ROTATION:{
						float angle;
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_ROTATION);
						// The angle is negated and any result not above zero gets 360 added: an
						// angle of 90 becomes 270, and an angle of 0 becomes 360.
						angle = 0-((IActionQueue.IRotationOperation)op).getAngle();
						if(!(angle > 0))
							angle += 360f;
						jOper.put(ROTATION_PARAM_ANGLE, Integer.toString(Math.round(angle)));
						break;
					}
					case IActionQueue.IOperation.TYPE_CROP:{
						ICropPicture.CropRect rect = ((IActionQueue.ICropOperation)op).getCurCropRect();
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_CROP);
	
	                    // Example against the initial reference: leftBorder -0.5 gives (-0.5 + 1)
	                    // / 2 = 0.25, and topBorder 0.5 gives (1 - 0.5) / 2 = 0.25.
	                    jOper.put(CROP_RECT_LEFT_BORDER, Float.toString(round((rect.leftBorder - prev_x)/prev_width,4)));
	                    jOper.put(CROP_RECT_RIGHT_BORDER, Float.toString(round((rect.rightBorder - prev_x)/prev_width,4)));
	                    jOper.put(CROP_RECT_TOP_BORDER, Float.toString(round((prev_y-rect.topBorder)/prev_height,4)));
	                    jOper.put(CROP_RECT_BOTTOM_BORDER, Float.toString(round((prev_y -rect.bottomBorder)/prev_height,4)));
	                    
	                    // This crop becomes the reference for the next one, so each later crop is
	                    // written as a fraction of the area already cropped.
	                    prev_width = rect.rightBorder - rect.leftBorder;
	                    prev_height = rect.topBorder - rect.bottomBorder;
	                    prev_x = rect.leftBorder;
	                    prev_y = rect.topBorder;
						break;
					}
					case IActionQueue.IOperation.TYPE_FILTER:{
						IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation)op;
						jOper.put(OPERATION_FIELD_NAME, fop.getFilterName());
						break;
					}
					case IActionQueue.IOperation.TYPE_FRAME:{
						IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation)op;
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FRAME);
						jOper.put(FRAME_ID_PARAM_NAME, Integer.toString(frmop.getFrameID()));
						float pic_angle = 0f - frmop.getAngle();
						// Here the test is >= 0, so an angle of 0 stays 0 rather than becoming 360
						// as it does for rotation.
						if(!(pic_angle >= 0))
							pic_angle += 360f;
						jOper.put(FRAME_ANGLE_PARAM_NAME, Integer.toString(Math.round(pic_angle)));
						jOper.put(FRAME_SCALE_PARAM_NAME, Float.toString(round(frmop.getScale(),2)));
						
						RectF frame = frmop.getCurPictureSize();
						RectF picture = frmop.getPrevPictureSize();
						// The picture's centre plus its offset is measured from the frame's left
						// edge, and downward from the frame's top, then divided by the frame size
						// below to give fractions.
						final float centerX = (picture.right + picture.left)/2 + frmop.getPictureOffset().x - frame.left;
						final float centerY = frame.top - ((picture.top + picture.bottom)/2 + frmop.getPictureOffset().y);
						jOper.put(FRAME_CENTER_PARAM_X, Float.toString(round(centerX/frame.width(),4)));
						// RectF.height() is bottom minus top, so when top lies above bottom in a
						// y-up space the height is negative, and negating it gives a positive
						// divisor.
						jOper.put(FRAME_CENTER_PARAM_Y, Float.toString(round(centerY/-frame.height(),4)));
						break;
					}

				// Unknown types still add an empty object, which keeps array indices aligned with
				// queue positions.
				default:
					break;					
				}
				operationList.put(i, jOper);
			}
			main_obj.put(FIELD_NAME_OPERATIONS, operationList);
			return main_obj;
		}catch(JSONException ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Creates JSON string with all photoeditor operations.
	 */
	static String createJSONString(String uid, String hash, IActionQueue actionQueue,
			String token, String time, int frameID, boolean fullHistory){
		String res = null;
		try{
			JSONObject resObj = createJSONSObject(uid, hash, actionQueue, token, time, frameID, fullHistory);
			if(resObj != null)
				res = resObj.toString(4);
		}catch(JSONException ex){}
		return res;
	}
}

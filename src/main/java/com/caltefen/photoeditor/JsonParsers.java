/*
 * Holds the JSON keys and fixed values that JSONFileBuilder inherits to describe editor
 * operations. These cover header fields, operation names and the parameters of each operation
 * type.
 */
package com.caltefen.photoeditor;

/**
 * {@hide}
 * Field names and values of the JSON description of photoeditor operations.
 * 
 * @see
 * <br> {@link JSONFileBuilder} class 
 */
public abstract class JsonParsers {
	/**
	 * Written under the "proc" key of every generated document.
	 */
	protected static final String PROCESSING_TYPE = "offline"; 
	
	protected static final String FIELD_NAME_HASH = "hash";
	protected static final String FIELD_NAME_UID = "uid";
	protected static final String FIELD_NAME_TOKEN = "token";
	protected static final String FIELD_NAME_PROCESSING = "proc";
	protected static final String FIELD_NAME_OPERATIONS = "operations";
	protected static final String FIELD_NAME_TIME = "time";
	
	protected static final String OPERATION_FIELD_NAME = "name";
	protected static final String OPERATION_NAME_ROTATION = "rotation";
	protected static final String OPERATION_NAME_FLIP = "flip";
	protected static final String OPERATION_NAME_CROP = "crop";
	/**
	 * Frame operations are named "frame2" in the output, not "frame".
	 */
	protected static final String OPERATION_NAME_FRAME = "frame2";

	protected static final String ROTATION_PARAM_ANGLE = "angle";
	
	protected static final String FLIP_PARAM_ORIENTATION = "orientation";
	protected static final String FLIP_VERT_ORIENTATION = "v";
	protected static final String FLIP_HORIZ_ORIENTATION = "h";
	
	//Crop rect params
	protected static final String CROP_RECT_LEFT_BORDER = "x1";
	/**
	 * The crop keys hold border positions as fractions of the previous crop area, rounded to four
	 * decimals.
	 */
	protected static final String CROP_RECT_RIGHT_BORDER = "x2";
	protected static final String CROP_RECT_TOP_BORDER = "y1";
	protected static final String CROP_RECT_BOTTOM_BORDER = "y2";

	/**
	 * The frame centre keys hold fractions of the frame's width and height.
	 */
	protected static final String FRAME_CENTER_PARAM_X = "x"; 
	protected static final String FRAME_CENTER_PARAM_Y = "y"; 
	protected static final String FRAME_ID_PARAM_NAME = "num";
	/**
	 * This reuses the same "angle" key as rotation; there is no clash, because each operation is
	 * written as its own JSON object.
	 */
	protected static final String FRAME_ANGLE_PARAM_NAME = "angle";
	protected static final String FRAME_SCALE_PARAM_NAME = "scale";
	
}

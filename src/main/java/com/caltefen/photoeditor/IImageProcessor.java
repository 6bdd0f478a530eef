package com.caltefen.photoeditor;

import android.graphics.Bitmap;

/**
 * Interface to implement custom image processing
 */
public interface IImageProcessor {
		
	/**
	 * Callback to be invoked when the bitmap has been built.
	 */
	public interface OnFinishBuildingImageListener {
		/**
		 * The main callback to invoke after picture is created
		 * @param image - image, which is built
		 */
		void onFinishBuilding(Bitmap image);
	}
	
	/**
	 * Build an image by the rule and pass it to the listener.
	 * @param ruleString - the rule to apply
	 * @param listener - callback receiving the built image
	 */
	void processImage(String ruleString, final IImageProcessor.OnFinishBuildingImageListener listener);
	
	/**
	 * Apply a rule.
	 * @param ruleString - the rule to apply
	 */
	void applyRule(String ruleString);
	
	/**
	 * Notify the processor that application is locked to show any processing progress at foreground.
	 */
	void showGallery();
	
	/**
	 * Notify the processor that application is unlocked.
	 */
	void hideGallery();
}

package com.caltefen.photoeditor;

/**
 * Interface to implement custom picture management
 */
public interface IPictureManager {
	
	/**
	 * Save current picture to some internal collection stored in application.
	 * @param tryShare - use 'share' marketing tools.
	 */
	void savePicture(boolean tryShare);
}

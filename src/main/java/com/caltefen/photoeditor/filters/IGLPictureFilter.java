/*
 * A GL filter whose single draw method takes one FilterParams bundle.
 */
package com.caltefen.photoeditor.filters;

public interface IGLPictureFilter extends IGLBasePictureFilter{
	public void applyFilter(FilterParams params);

}

/*
 * Lookup contract for the set of enhancement tools, by position, numeric ID or filter name.
 */
package com.caltefen.photoeditor.filters.customizable;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPictureEnhancesCollections extends IPicturesToolsCollection{
	
	IPictureEnhance getFilterByNum(int num);
	
	IPictureEnhance getFilterByID(int id);
	
	IPictureEnhance getFilterByName(String name);

}

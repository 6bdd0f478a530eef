/*
 * A tool collection that can look up a filter by tool ID, by number or by name.
 */
package com.caltefen.photoeditor.filters;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFiltersCollection extends IPicturesToolsCollection{
	public IPicturesFilter getFilterByID(int filterID);
	public IPicturesFilter getFilterByNum(int filterNumID);
	public IPicturesFilter getFilterByName(String filterName);
}

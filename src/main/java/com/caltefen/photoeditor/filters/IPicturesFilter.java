/*
 * A picture tool that also has a display name and options exchanged as name/value pairs.
 */
package com.caltefen.photoeditor.filters;

import android.util.Pair;

import com.caltefen.photoeditor.renderer.IPicturesToolsCollection;

public interface IPicturesFilter extends IPicturesToolsCollection.IPicturesTool{	 
	public void setFilterOptions(Pair<String, Object>[] option);
	public Pair<String, Object>[] getFilterOptions();
	public String getFilterName();
}

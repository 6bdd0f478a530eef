/*
 * Plain record of a filter step that holds its numeric id, name and option pairs exactly as given.
 */
package com.caltefen.photoeditor.renderer;

import android.util.Pair;

class FilterOperation implements IActionQueue.IFilterOperation
{
	private int m_filterID;
	private String m_filterName;
	/**
	 * The array is kept by reference, so later changes the caller makes to it show through
	 * getFilterOptionStr.
	 */
	private Pair<String,Object>[] m_filterOpt;
	
	@Override
	public int getType()
	{
		return TYPE_FILTER;
	}

	@Override
	public void setFilterOptionStr(Pair<String, Object>[] options)
	{
		this.m_filterOpt = options;
	}

	@Override
	public Pair<String, Object>[] getFilterOptionStr()
	{
		return this.m_filterOpt;
	}

	@Override
	public void setFilterID(int id)
	{
		this.m_filterID = id;	
	}

	@Override
	public int getFilterID()
	{
		return this.m_filterID;
	}

	@Override
	public void setFilterName(String name)
	{
		this.m_filterName = name;	
	}

	@Override
	public String getFilterName()
	{
		return this.m_filterName;
	}

}

/*
 * Builds one shared registry of the picture filters the editor offers, and looks them up by list
 * position, tool ID or name. getInstance creates the registry on first use, or again when reInit
 * is true. The private constructor creates each filter with the given Context and stores it in two
 * insertion-ordered maps, one keyed by tool ID and one by filter name. Both maps hold the same
 * filter objects, so fetching a filter by ID or by name returns the same instance. Position
 * lookups follow the ID map's insertion order, which is the order of registration in the
 * constructor.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class PictureFiltersCollection implements
		IPicturesFiltersCollection {
	/**
	 * Replaced as a whole when getInstance is called with reInit true; callers still holding the
	 * old reference keep the old filter objects.
	 */
	private static IPicturesFiltersCollection instance = null;
	private Context m_context;
	/**
	 * Keyed by getToolID(); its iteration order gives the positions used by getFilterByNum, and
	 * its size is what getToolCount reports.
	 */
	private LinkedHashMap<Integer, IPicturesFilter> m_filtersArray;
	/**
	 * Keyed by getFilterName(); only getFilterByName reads it.
	 */
	private LinkedHashMap<String, IPicturesFilter> m_filtersArrayByName;

	/**
	 * The context matters only when a new registry is built; a later call without reInit returns
	 * the existing registry whatever context is passed.
	 */
	public static IPicturesFiltersCollection getInstance(Context context, boolean reInit) {
	     if(instance == null || reInit) {
	         instance = new PictureFiltersCollection(context);
	     }
	     return instance;
	  }
	
	private PictureFiltersCollection(Context context){
		m_context = context;
		m_filtersArray = new LinkedHashMap<Integer, IPicturesFilter>();
		m_filtersArrayByName = new LinkedHashMap<String, IPicturesFilter>();
		
		// Registration order here fixes each filter's position. Putting a filter whose ID or name
		// is already present replaces the stored filter but keeps that key's original position, so
		// the count does not grow.
		IPicturesFilter filter = new SepiaFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new BlackAndWhiteFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new SketchFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new ColorInvertFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		filter = new SobelEdgeDetectionFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new PosterizeFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		filter = new PixellateFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 8
		filter = new DilationFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 9
		filter = new ErosionFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 10 toon
		filter = new ToonFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 11
		filter = new PolaroidFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		// 12
		filter = new VividFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		// 13
		filter = new F80SFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 14 arctic
		filter = new ArcticFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 15
		filter = new NevadaFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 16
		filter = new F70SFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 17
		filter = new LomoFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 18
		filter = new SoftFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		// 19
		filter = new RetroFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 20 pale
		filter = new PaleFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 21 purple
		filter = new PurpleFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		// 22 sunset
		filter = new SunsetFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);

		// 23
		filter = new SunsetFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		// 24 vintage
		filter = new VintageFilter(context);
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
	}

	@Override
	public int getToolCount() {
		// Counts distinct tool IDs, so getFilterByNum accepts positions 0 to count minus 1.
		return m_filtersArray.size();
	}

	@Override
	public IPicturesFilter getFilterByNum(int num) {
		// Positions past the end return null; a negative num also returns null because the loop
		// below never runs.
		if(num > m_filtersArray.size() - 1)
			return null;
		
		IPicturesFilter result = null;

		
		// LinkedHashMap has no indexed access, so the key iterator is stepped num+1 times. For num
		// 2, next() runs three times and the third registered filter is returned; the cost grows
		// linearly with num.
		Iterator<Integer> it = m_filtersArray.keySet().iterator();
		 
		// walk the insertion order up to the requested position
		for (int i = 0; i <= num; i++) {
			result = m_filtersArray.get(it.next());
		}

		return result;
	}

	@Override
	public IPicturesFilter getFilterByID(int id) {
		// Returns null when no filter has this tool ID.
		return m_filtersArray.get(id);
	}
	
	@Override
	public IPicturesFilter getFilterByName(String name){
		// Needs an exact, case-sensitive match on getFilterName(); returns null when the name is
		// absent.
		return m_filtersArrayByName.get(name);
	}

}

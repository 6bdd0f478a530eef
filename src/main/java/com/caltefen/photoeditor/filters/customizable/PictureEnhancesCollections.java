/*
 * Builds and holds one process-wide registry of six enhancement tools. Each tool is given the
 * shared repaint updater and indexed twice, by tool ID and by filter name. Every lookup calls
 * reInitialize on the filter it returns, so callers receive it flagged for fresh setup.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.content.Context;

import com.caltefen.photoeditor.filters.touchmanaged.LineTiltShift;
import com.caltefen.photoeditor.filters.touchmanaged.PointTiltShift;
import com.caltefen.photoeditor.notes.ImageNote;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class PictureEnhancesCollections implements IPictureEnhancesCollections{
	
	protected static IPictureEnhancesCollections instance;
	
	protected LinkedHashMap<Integer, IPictureEnhance> m_filtersArray;
	protected LinkedHashMap<String, IPictureEnhance> m_filtersArrayByName;
	protected Context m_context;	
	protected IPictureUpdater m_updater;
	
	public static IPictureEnhancesCollections getInstance(Context context,
			IPictureUpdater updater,
			boolean reInit){
		// Once an instance exists, later context and updater arguments are ignored unless reInit
		// is true, which builds a new registry with new filter objects.
		if (instance == null || reInit){
			instance = new PictureEnhancesCollections(context, updater);
		}
		return instance;
	}
	
	/**
	 * Registration order is the order getFilterByNum walks: 0 brightness/contrast, 1 sharpen, 2
	 * hue/saturation, 3 and 4 tilt shifts, 5 image note. A repeated ID or name would overwrite the
	 * earlier entry in that map only.
	 */
	protected void initialization(){
		
		IPictureEnhance filter = new BrightnessContrastEnhance(m_context);		
		filter.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter.getFilterName(), filter);
		m_filtersArray.put(filter.getToolID(), filter);
		
		IPictureEnhance filter1 = new SharpenEnhance(m_context);
		filter1.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter1.getFilterName(), filter1);
		m_filtersArray.put(filter1.getToolID(), filter1);
		
		IPictureEnhance filter2 = new HueSaturationEnhance(m_context);		
		filter2.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter2.getFilterName(), filter2);
		m_filtersArray.put(filter2.getToolID(), filter2);
		
		IPictureEnhance filter3 = new LineTiltShift(m_context);
		filter3.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter3.getFilterName(), filter3);
		m_filtersArray.put(filter3.getToolID(), filter3);
		
		IPictureEnhance filter4 = new PointTiltShift(m_context);
		filter4.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter4.getFilterName(), filter4);
		m_filtersArray.put(filter4.getToolID(), filter4);
		
		IPictureEnhance filter5 = new ImageNote(m_context);
		filter5.setUpdeter(m_updater);
		
		m_filtersArrayByName.put(filter5.getFilterName(), filter5);
		m_filtersArray.put(filter5.getToolID(), filter5);
	}
	
	protected PictureEnhancesCollections(Context context,
											IPictureUpdater updater
											){
		
		m_updater = updater;
		m_context = context;
		
		// Both maps must exist before initialization fills them; LinkedHashMap keeps insertion
		// order, which index lookups rely on.
		m_filtersArray = new LinkedHashMap<Integer, IPictureEnhance>();
		m_filtersArrayByName = new LinkedHashMap<String, IPictureEnhance>();
		
		initialization();
	}
	
	@Override
	public int getToolCount() {
		return m_filtersArray.size();
	}
	
	@Override
	public IPictureEnhance getFilterByNum(int num) {
		// An index past the last entry returns null. Otherwise the loop advances num + 1 times, so
		// num 2 yields the third registered filter, the hue/saturation one.
		if (num <= m_filtersArray.size() - 1){
			Iterator<Integer> it = m_filtersArray.keySet().iterator();
			IPictureEnhance filter = null;
			
			for (int i = 0; i <= num; i++){
				
				filter = m_filtersArray.get(it.next());
			}
			filter.reInitialize();
			return filter;
		}
		else return null;
	}
	
	@Override
	public IPictureEnhance getFilterByID(int id) {
		// id must be one registered in initialization; for any other id, get returns null and the
		// reInitialize call throws.
		IPictureEnhance pe = m_filtersArray.get(id);
		pe.reInitialize();
		return pe;
	}
	
	@Override
	public IPictureEnhance getFilterByName(String name) {
		// Same rule for names: an unregistered name yields null and the next call throws.
		IPictureEnhance pe = m_filtersArrayByName.get(name);
		pe.reInitialize();
		return pe;
	}
}

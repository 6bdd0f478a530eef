/*
 * Shows a strip with a cancel button followed by one button per filter from the activity's
 * collection, and applies the chosen filter through the activity's renderer. The selected button
 * and the index of the applied filter are shared across the callbacks. The index is saved in the
 * instance state, restored when the view is built and reapplied in onResume, while onStop discards
 * any applied filter. Index -1 means the cancel button, that is, no filter. onAttach must run
 * before onCreateView, since building the view reads the renderer and the collection from the
 * parent activity.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

public class FiltersToolbarFragment extends Fragment implements OnClickListener {

	private PhotoEditorActivity m_parentActivity;
	/**
	 * Maps each filter button to its filter; insertion order follows the filter index, and the
	 * cancel button is not stored here.
	 */
	private LinkedHashMap<ImageView, IPicturesFilter> m_tolbarBottons;
	private View m_curView;
	private IPictureRenderer m_picRenderer;
	private IPicturesFiltersCollection m_filtersColl;
	private View m_cancelFilterBtn;
	
	private static final String KEY_CURRENT_FILTER = "cur_filter";
	
	private int appliedFilterNum = -1;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

        // Inflate the initial layout
        View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
        
        // Find the buttons panel
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);
		// Prepare the renderer
		m_picRenderer = m_parentActivity.pictureRenderer;

		// Create tools container
		m_tolbarBottons = new LinkedHashMap<ImageView, IPicturesFilter>();
		
		// Get the collection of toolsbar 
		m_filtersColl = m_parentActivity.filtersCollection;

		// Organise buttons panel
		int margin = (int)getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, 0, margin);
		
		// Restore the previously applied filter
		if (savedInstanceState != null) {
			appliedFilterNum = savedInstanceState.getInt(KEY_CURRENT_FILTER, -1);
		}

		// Create 'cancel' button for filters
		m_cancelFilterBtn = new ImageView(getActivity());
		// Tag -1 matches the no-filter value of appliedFilterNum, so onClick and
		// onSaveInstanceState treat this button as cancel.
		m_cancelFilterBtn.setTag(new Integer(-1));
		((ImageView)m_cancelFilterBtn).setImageDrawable(getResources().getDrawable(R.drawable.photoeditor_cancel_filter_btn));
		m_cancelFilterBtn.setOnClickListener(this);
		btnsLo.addView(m_cancelFilterBtn, lp);		

		// Fulfill the collection of tools
		int count = m_filtersColl.getToolCount();
		for(int i = 0; i < count; i++) {
	    	
	    	IPicturesFilter picFr = m_filtersColl.getFilterByNum(i);
	    	
	    	ImageView btn = new ImageView(getActivity());
	    	btn.setTag(Integer.valueOf(i));
	    	btn.setImageDrawable(picFr.getButtonImage());
	    	btn.setOnClickListener(this);

	    	if(i == appliedFilterNum) {
	    		m_curView = btn;
	    	}
	    		
	    	btnsLo.addView(btn, lp);		    	
	        m_tolbarBottons.put(btn, picFr);		        
	    }		
	    
	    // With no saved index, or one that matched no button, the cancel button starts selected.
	    if (m_curView == null) {
            m_curView = m_cancelFilterBtn;
        }
	    
	    m_curView.setSelected(true);
	    	
        return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();

		if (appliedFilterNum != -1) {
			// The values array is indexed by filter number because the map holds only the filter
			// buttons, added in index order.
			Object[] fltArr = m_tolbarBottons.values().toArray();				
			m_picRenderer.applyFilterWithDelay((IPicturesFilter) fltArr[appliedFilterNum]);	
		}	

	}
	
	/**
	 * The action processor
	 */	

	@Override
	public void onClick(View v) {	
		// Clicks on the already selected button, and any click while the renderer is still
		// processing a filter, are ignored.
		if (m_curView != v && !m_parentActivity.pictureRenderer.isFilterProcessing()) {
			
			// Reset previous filter
			if(m_curView != null)
				m_curView.setSelected(false);
					
			// Apply this filter
			appliedFilterNum = ((Integer)v.getTag()).intValue();
			if (appliedFilterNum == -1) { // A cancel button was pressed
				
				m_picRenderer.discardFilter();					
				((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container))
								.doneBtn.setVisibility(View.INVISIBLE);
				
			} else {
							
				IPicturesFilter picFilter = m_tolbarBottons.get(v);
							
				// The filter is null only for a view missing from the map; the cancel button was
				// already handled above.
				if (picFilter != null) {
					m_picRenderer.applyFilter(picFilter);
				}
				
				
				((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container))
								.doneBtn.setVisibility(View.VISIBLE);
			}
			m_curView = v;
			m_curView.setSelected(true);
		}
	}
	
	
	/**
	 * Save the number of the applied filter.
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Save the currently applied filter
		
		if (m_curView != null) {
			// The index is reread from the selected button's tag, so -1 is saved when the cancel
			// button is selected.
			appliedFilterNum = ((Integer)m_curView.getTag()).intValue();
			outState.putInt(KEY_CURRENT_FILTER, appliedFilterNum);
		}
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * A filter discarded here is applied again by the next onResume, because appliedFilterNum
	 * still holds its index.
	 */
	@Override
	public void onStop() {
		// Discard everything
		if(m_parentActivity.pictureRenderer.isAppliedFilter())
			m_parentActivity.pictureRenderer.discardFilter();
		
		super.onStop();
	}
}

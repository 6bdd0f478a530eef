package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

/**
 * A Typical Photoeditor toolbar
 */
public class EnhancesToolbarFragment extends Fragment implements OnClickListener {

	/**
	 * Enhance buttons sit in a single stretched table row, and the selected enhance's own toolbar
	 * opens in a popup.
	 */
	private PhotoEditorActivity m_parentActivity;
	private LinkedHashMap<ImageView, IPictureEnhance> m_tolbarBottons;
	private View m_curView;
	private IPictureRenderer m_picRenderer;
	private IPictureEnhancesCollections m_enhancesColl;
	
	private static final String KEY_CURRENT_FILTER = "cur_filter";
	
	private PopupWindow m_popUp;
	private int appliedFilterNum = -1;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a PhotoEditorActivity, or this cast throws.
		m_parentActivity = (PhotoEditorActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

        // Inflate the initial layout
        View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
        
        // Find the buttons panel
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_toolbar_buttons_lo);
		
		// Create table to place the buttons in it
		TableLayout tableLayout = new TableLayout(getActivity());
		TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
														TableLayout.LayoutParams.MATCH_PARENT, 
														TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(tableParams);
		// Stretching all columns spreads the buttons over the full width.
		tableLayout.setStretchAllColumns(true);
		btnsLo.addView(tableLayout);
		// Create row to place buttons in the row
		TableRow tableRow = new TableRow(getActivity());
		tableRow.setLayoutParams(tableParams);
		tableLayout.addView(tableRow);
		// Set buttons parameters
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		int margin = (int)getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin);
		rowParams.setMargins(margin, margin, 0, margin);
		
		// Prepare the renderer
		m_picRenderer = m_parentActivity.pictureRenderer;

		// Create tools container
		m_tolbarBottons = new LinkedHashMap<ImageView, IPictureEnhance>();
		
		// Get the collection of enhances 
		m_enhancesColl = m_parentActivity.enhancesCollection;
			
		// Restore the previously applied enhance
		if (savedInstanceState != null) {
			// -1 means no enhance was applied.
			appliedFilterNum = savedInstanceState.getInt(KEY_CURRENT_FILTER, -1);
		}

		// Fulfill the collection of tools
		int count = m_enhancesColl.getToolCount();
		for(int i = 0; i < count; i++) {
	    	
	    	IPictureEnhance picFr = m_enhancesColl.getFilterByNum(i);
	    	
	    	ImageView btn = new ImageView(getActivity());
	    	// The tag holds the button's index; it is saved as state and used to pick the enhance
	    	// in onResume.
	    	btn.setTag(Integer.valueOf(i));
	    	btn.setImageDrawable(picFr.getButtonImage());
	    	btn.setOnClickListener(this);

	    	if(i == appliedFilterNum) {
	    		m_curView = btn;
	    		m_curView.setSelected(true);
	    	}
	    		
	    	tableRow.addView(btn, rowParams);		    	
	        m_tolbarBottons.put(btn, picFr);		        
	    }		
	    	
        return v;
    }
	
	
	@Override
	public void onResume() {
		super.onResume();

		if (appliedFilterNum != -1) {
			// The LinkedHashMap keeps insertion order, so array index i matches the button tagged
			// i.
			Object[] fltArr = m_tolbarBottons.values().toArray();				
			m_picRenderer.applyEnhance((IPictureEnhance) fltArr[appliedFilterNum]);	
		}	

	}
	
	/**
	 * The action processor
	 */	

	@Override
	public void onClick(View v) {	
		// Clicking the already-selected button does nothing.
		if (m_curView != v) {
			
			// Reset previous enhance
			if(m_curView != null)
				m_curView.setSelected(false);
					
			// Apply this enhance
			appliedFilterNum = ((Integer)v.getTag()).intValue();			
			IPictureEnhance picEnhance = m_tolbarBottons.get(v);
			
			// Close the popup window if it was opened early
	        if(m_popUp != null)
	        	m_popUp.dismiss();
	        
	        // Open up another one
			if (picEnhance != null) {
				View filterTb = picEnhance.getToolbar();  
		        if(filterTb != null) {
		        	// Configure the toolbar of applied filter
		        	filterTb.measure(200, 100);
		        	m_popUp = new PopupWindow(getActivity());
		        	m_popUp.setTouchable(true);
		        	m_popUp.setFocusable(false);
		        	
		        	m_popUp.setWidth(getView().getWidth());
		        	m_popUp.setHeight(filterTb.getMeasuredHeight());
		
		        	m_popUp.setContentView(filterTb);
		        	// With BOTTOM gravity, the y offset lifts the popup by the fragment's height.
		        	m_popUp.showAtLocation(getView(), Gravity.BOTTOM|Gravity.LEFT, 0, getView().getHeight());
		        }
			}
			
			// Reset the enhance script
			picEnhance.setFilterOptions(null);
			
			// Options were just cleared, so each click applies the enhance from its defaults.
			m_picRenderer.applyEnhance(picEnhance);
			
			
			((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container))
							.doneBtn.setVisibility(View.VISIBLE);
			
			m_curView = v;
			m_curView.setSelected(true);
			
			// Show some hint if possible
			if (picEnhance.getToolID() == 11004) {
				// Only the tool with ID 11004 shows the tilt hint.
				m_parentActivity.showPhotoeditorTiltHint();
			}
		}
	}
	
	
	
	/**
	 * Save the number of the applied enhance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Save the currently applied enhance
		
		if (m_curView != null) {
			// The index is read from the selected button's tag, so the saved value matches what is
			// shown.
			appliedFilterNum = ((Integer)m_curView.getTag()).intValue();
			outState.putInt(KEY_CURRENT_FILTER, appliedFilterNum);
		}
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	}
	
	
	/**
	 * Leaving the screen discards any applied filter; onResume applies the saved one again.
	 */
	@Override
	public void onStop() {
		// Discard everything
		if(m_parentActivity.pictureRenderer.isAppliedFilter())
			m_parentActivity.pictureRenderer.discardFilter();
		
		super.onStop();
	}
	
	/**
	 * Close the enhance toolbar popup and hide the hint.
	 */
		 
	@Override
	public void onDestroyView() {
		// The popup is dismissed and dropped so it does not outlive the view.
		if (m_popUp != null) {
			m_popUp.dismiss();
			m_popUp = null;
		}
		m_parentActivity.hideFrameHint();
		super.onDestroyView();
	}
}

/*
 * Builds a single row of image buttons, one per entry in the activity's stickers collection, and
 * applies the chosen enhance through the activity's renderer. The selected button's index lives in
 * appliedFilterNum. It is written to the saved state, read back in onCreateView to reselect the
 * button, and reapplied in onResume. Tapping a new button resets that enhance, applies it and
 * shows the title fragment's Done button. Stopping discards any filter the renderer still has
 * applied.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

public class StickersToolbarFragment extends Fragment implements View.OnClickListener {
	
	private View m_curView;
	private IPictureEnhancesCollections m_stickersColl;
	private IPictureRenderer m_picRenderer;
	private PhotoEditorActivity m_parentActivity;
	private static final String KEY_CURRENT_FILTER = "cur_filter";
	/**
	 * -1 means no button is selected; otherwise it is a loop index that serves both as the
	 * button's tag and as the position in m_tolbarBottons.
	 */
	private int appliedFilterNum = -1;
	/**
	 * LinkedHashMap keeps insertion order, so position i of values() is the enhance of the button
	 * tagged i; onResume relies on this.
	 */
	private LinkedHashMap<ImageView, IPictureEnhance> m_tolbarBottons;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity)activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.photoeditor_toolbar_fragment, container, false);
		
		LinearLayout btnsLo = (LinearLayout)v.findViewById(R.id.phedt_toolbar_buttons_lo);
		
		TableLayout tableLayout = new TableLayout(getActivity());
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setLayoutParams(tableParams);
        tableLayout.setStretchAllColumns(true);
        
        btnsLo.addView(tableLayout);
        
        TableRow tableRow = new TableRow(getActivity());
        tableRow.setLayoutParams(tableParams);
        tableLayout.addView(tableRow);
        
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(
        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        int margin = (int)getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin);
        // Margins go on the left, top and bottom only, so neighbouring buttons are spaced by one
        // margin; the same params object is shared by every button.
        rowParams.setMargins(margin, margin, 0, margin);
        
        m_picRenderer = m_parentActivity.pictureRenderer;
        m_tolbarBottons = new LinkedHashMap<ImageView, IPictureEnhance>();

    	m_stickersColl = m_parentActivity.stickersCollection;
    	if (savedInstanceState != null) {
    		// Restored before the loop so the matching button can be marked selected while it is
    		// built.
    		appliedFilterNum = savedInstanceState.getInt(KEY_CURRENT_FILTER, -1);
    	}
    	
    	int count = m_stickersColl.getToolCount();
    	for (int i = 0; i < count; i++) {
    		 
    		IPictureEnhance picFr = m_stickersColl.getFilterByNum(i);
    		ImageView btn = new ImageView(getActivity());
    		// The tag holds the index that onClick and onSaveInstanceState read back into
    		// appliedFilterNum.
    		btn.setTag(new Integer(i));
    		btn.setImageDrawable(picFr.getButtonImage());
    		btn.setOnClickListener(this);
    		// For example, a saved index of 2 selects the third button and makes it m_curView, so
    		// tapping it again does nothing.
    		if (i == appliedFilterNum) {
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
		
		// Reapplies the remembered enhance each time the fragment resumes. For example,
		// appliedFilterNum 2 picks the third value, which is the enhance of the button tagged 2.
		if (appliedFilterNum != -1) {
			Object[] fltArr = m_tolbarBottons.values().toArray();
			m_picRenderer.applyEnhance((IPictureEnhance)fltArr[appliedFilterNum]);
		}
	}


	@Override
	public void onClick(View v) {
		
		// Tapping the already selected button is ignored, so the applied enhance is not reset.
		if (m_curView != v) {
			
			if (m_curView != null)
				m_curView.setSelected(false);
			
			appliedFilterNum = ((Integer)v.getTag()).intValue();
			
			IPictureEnhance picEnhance = m_tolbarBottons.get(v);
			// The enhance is reinitialized and its options cleared with null before it is applied,
			// each time it is chosen.
			picEnhance.reInitialize();
			picEnhance.setFilterOptions(null);
			
			m_picRenderer.applyEnhance(picEnhance);
			((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().
				findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
			
			m_curView = v;
			m_curView.setSelected(true);
			
			// this tool shows the tilt hint
			if (picEnhance.getToolID() == 11004) {
				
				m_parentActivity.showPhotoeditorTiltHint();
			}
		}
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// With nothing selected nothing is stored, so a restore reads the default of -1.
		if (m_curView != null) {
			
			appliedFilterNum = ((Integer)m_curView.getTag()).intValue();
			outState.putInt(KEY_CURRENT_FILTER, appliedFilterNum);		
		}
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onStop() {
		
		// Runs before the superclass stop, so a filter still applied in the renderer is dropped
		// when the toolbar leaves the screen.
		if (m_parentActivity.pictureRenderer.isAppliedFilter()) {
			m_parentActivity.pictureRenderer.discardFilter();
			
		}
		super.onStop();
	}
	
	
	@Override
	public void onDestroyView() {
		// The activity's frame hint is hidden whenever this toolbar's view goes away.
		m_parentActivity.hideFrameHint();
		super.onDestroyView();
	}
}

/*
 * Provides the main editor toolbar. Each of its seven image buttons asks the activity's toolbar
 * manager to open a single tool toolbar. onAttach caches the host activity and its manager, so
 * onCreateView and onClick rely on attach having run first. The preview gallery is shown when the
 * view is created and hidden when the view is destroyed, in each case only if the activity has an
 * image processor.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MaintToolbarFragment extends Fragment implements View.OnClickListener {

	private ImageView m_showRotationToolbar;
	private ImageView m_showFramesToolbar;
	private ImageView m_showFilterToolbar;
	private ImageView m_showCropFrame;
	private ImageView m_showEnhancesToolbar;
	private ImageView m_showNotesToolbar;
	private ImageView m_showStickersToolbar;
	
	private PhotoEditorActivity m_parentActivity;
	private PhotoEditorActivity.IToolbarsManager m_toolbarsMng;
	
    @Override
    public void onAttach(Activity activity) {
    		super.onAttach(activity);
    		// The cast requires the host to be a PhotoEditorActivity; any other host throws a
    		// ClassCastException.
    		m_parentActivity = (PhotoEditorActivity)activity;
    		// The manager reference is read once, at attach time.
    		m_toolbarsMng = m_parentActivity.toolbarsManager;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_maintoolbar_fragment, container, false);
		m_showRotationToolbar = (ImageView)v.findViewById(R.id.phedt_show_rotationtb_btn);
		m_showRotationToolbar.setOnClickListener(this);
		m_showFramesToolbar = (ImageView)v.findViewById(R.id.phedt_show_framestb_btn);
		m_showFramesToolbar.setOnClickListener(this);
		m_showFilterToolbar = (ImageView)v.findViewById(R.id.phedt_show_filterstb_btn);
		m_showFilterToolbar.setOnClickListener(this);
		m_showCropFrame = (ImageView)v.findViewById(R.id.phedt_show_cropframe_btn);
		m_showCropFrame.setOnClickListener(this);
		
		m_showEnhancesToolbar = (ImageView)v.findViewById(R.id.phedt_show_enchance_btn);
		m_showEnhancesToolbar.setOnClickListener(this);
		m_showNotesToolbar = (ImageView)v.findViewById(R.id.phedt_show_notestb_btn);
		m_showNotesToolbar.setOnClickListener(this);
		m_showStickersToolbar = (ImageView)v.findViewById(R.id.phedt_show_stickerstb_btn);
		m_showStickersToolbar.setOnClickListener(this);
		
		// imageProcessor can be null, in which case no gallery is shown.
		if(m_parentActivity.imageProcessor != null){
			m_parentActivity.imageProcessor.showGallery();
		}
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// These are independent ifs rather than an else-if chain, but the seven buttons are
		// distinct views, so at most one branch matches.
		if(v == m_showRotationToolbar){
			m_toolbarsMng.showRotationToolbar();
		}
		if(v == m_showFramesToolbar){
			m_toolbarsMng.showFramesToolbar();
		}
		if(v == m_showFilterToolbar){
			m_toolbarsMng.showFiltersToolbar();
		}
		if(v == m_showCropFrame){
			m_toolbarsMng.showCropToolbar();
		}
		if(v == m_showEnhancesToolbar){
			m_toolbarsMng.showEnhancesToolbar();
		}
		if(v == m_showNotesToolbar){
			m_toolbarsMng.showNotesToolbar();
		}
		if(v == m_showStickersToolbar){
			m_toolbarsMng.showStickersToolbar();
		}
	}
	
	@Override
	public void onDestroyView() {
		Log.d("DEBUG", "onDestroyMaintToolbar");
		// The gallery is hidden before the view hierarchy is torn down by super.onDestroyView().
		if(m_parentActivity.imageProcessor != null){
			Log.d("DEBUG", "onDestroyMaintToolbar 1");
			m_parentActivity.imageProcessor.hideGallery();
		}
		super.onDestroyView();
	}

	
}

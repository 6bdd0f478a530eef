/*
 * Shows one button per frame from the activity's frames collection and asks the renderer to draw
 * the chosen frame over the picture. The selection is kept as the frame's tool ID rather than its
 * position. That ID comes from the newInstance arguments or from saved state, selects the matching
 * button when the view is built, and is saved back from the selected button. A click selects the
 * button at once and hands shRes to the renderer, which rolls back to the previous selection on
 * error. onResume shows the selected frame again, and onDestroyView hides the frame and the hint.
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

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.photoeditor.renderer.IPictureRenderer;

import java.util.LinkedHashMap;

public class FramesToolbarFragment extends Fragment implements OnClickListener {

	private PhotoEditorActivity m_parentActivity;
	private LinkedHashMap<ImageView, IPicturesFrame> m_tolbarBottons;
	private IPictureRenderer m_picRenderer;
	private IPicturesFramesCollection m_framesColl;
	/**
	 * The selected button, or null when no button has the requested tool ID or when a failed first
	 * selection was rolled back.
	 */
	private View m_curView = null;
	
	private int m_selectedFrame = -1;
	
	private static String KEY_CURRENT_FRAME = "curfrid";
	
	/**
	 * The button selected before the last click, kept until the renderer reports the outcome so
	 * that an error can restore it.
	 */
	private View m_prevView = null;
	
	/**
	 * The tool ID goes into the arguments under the same key used for saved state, so onCreateView
	 * reads both sources the same way.
	 */
	public static FramesToolbarFragment newInstance(int currentFrameID) {
		FramesToolbarFragment frameTb = new FramesToolbarFragment();
		
		Bundle args = new Bundle();
		args.putInt(KEY_CURRENT_FRAME, currentFrameID);
		frameTb.setArguments(args);
		
		return frameTb;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

        // Inflate the initial layout
        View v = inflater.inflate(R.layout.photoeditor_framestoolbar_fragment, container, false);
        
        // Find the buttons panel
		LinearLayout btnsLo = (LinearLayout) v.findViewById(R.id.phedt_frames_buttons_lo);

		// Create tools container
		m_tolbarBottons = new LinkedHashMap<ImageView, IPicturesFrame>();
		
		// Get the picture renderer
		m_picRenderer = m_parentActivity.pictureRenderer;
		
		// Get the collection of toolsbar 
		m_framesColl = m_parentActivity.framesCollection;
				
	
		// Organise buttons panel
		int margin = (int)getActivity().getResources().getDimension(R.dimen.photoeditor_buttons_margin);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(margin, margin, 0, margin);
		
		// Saved state takes priority over the arguments; with neither, the selection stays -1.
		if (savedInstanceState != null) {
			m_selectedFrame = savedInstanceState.getInt(KEY_CURRENT_FRAME, -1);
		} else {
			Bundle args = getArguments();
			if (args != null) {
				m_selectedFrame = args.getInt(KEY_CURRENT_FRAME, -1);
			}
		}			

		// Fulfill the collection of tools
		int count = m_framesColl.getToolCount();
		for(int i = 0; i < count; i++) {
	    	
	    	IPicturesFrame picFr = m_framesColl.getFrameByNum(i);
	    	
	    	ImageView btn = new ImageView(getActivity());
	    	btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    	// Premium frames use their picture as the button background, with a coin icon drawn on
	    	// top until the frame is bought; the cast relies on premium frames implementing
	    	// IPremiumPictureFrame.
	    	if (picFr.isPremium()) {
	    		IPremiumPictureFrame premPicFrm = (IPremiumPictureFrame)picFr;
	    		if (!premPicFrm.hasBeenBought())
	    			btn.setImageDrawable(premPicFrm.getCoinIcon());
	    		btn.setBackgroundDrawable(premPicFrm.getButtonImage());
	    	}
	    	else
	    		btn.setImageDrawable(picFr.getButtonImage());
	    	
	    	btn.setTag(Integer.valueOf(i));
	    	// The selection is matched against the tool ID, not the loop index.
	    	if (picFr.getToolID() == m_selectedFrame) {
	    		m_curView = btn;

	    		m_curView.setSelected(true);
	    	}
	    	btn.setOnClickListener(this);
	    	
	    	btnsLo.addView(btn, lp);		    	
	        m_tolbarBottons.put(btn, picFr);		        
	    }		
	    	
        return v;
    }
	
	

	@Override
	public void onClick(View v) {	
		// The click is also handled when nothing is selected yet; clicking the already selected
		// button does nothing.
		if (m_curView == null || v != m_curView) {
			if(m_curView != null) {
				m_prevView = m_curView;
				m_curView.setSelected(false);
			}

			m_curView = v;
			m_curView.setSelected(true);
		
			((ToolbarTitleFragment) m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container))
									.doneBtn.setVisibility(View.VISIBLE);
			
			// Render the bitmap
			IPicturesFrame picFrame = m_tolbarBottons.get(v);
			if (picFrame != null) {
				// Show the frame first
				m_picRenderer.showFrame(picFrame, shRes);
			}
		
			// Now show the hint image
			m_parentActivity.showPhotoeditorFrameHint();
		}
	}
	
	/**
	 * The renderer reports through this object whether the frame was shown; on success it only
	 * drops the saved previous button.
	 */
	private IPictureRenderer.OnFrameShownResult shRes = new IPictureRenderer.OnFrameShownResult () {
		@Override
		public void successful() {
			m_prevView = null;
		}
		
		@Override
		public void errorOccurred() {
			// Reset to the previous selection
			m_curView.setSelected(false);
			
			// With no previous button the selection is cleared, so no frame ID will be saved in
			// the instance state.
			if (m_prevView != null) {
				m_curView = m_prevView;
				m_curView.setSelected(true);
				m_prevView = null;
			} else
				m_curView = null;
		}
	};
	
	/**
	 * Save the tool ID of the selected frame.
	 */
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Save the currently selected frame
		
		if (m_curView != null) {
			// The tool ID is stored, matching what onCreateView compares against.
			outState.putInt(KEY_CURRENT_FRAME, m_tolbarBottons.get(m_curView).getToolID());
		}
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		
		if (m_curView != null) {
			IPicturesFrame picFrame = m_tolbarBottons.get(m_curView);
			if (picFrame != null) {
				// Show the frame first
				m_picRenderer.showFrame(picFrame, shRes);
			}		
		}
	}
	
	@Override
	public void onDestroyView() {
		// The frame is hidden only when the renderer currently has one.
		if (m_picRenderer.getCurrentFrame() != null) {
			m_picRenderer.hideFrame();
		}
		m_parentActivity.hideFrameHint();
		super.onDestroyView();
	}
}

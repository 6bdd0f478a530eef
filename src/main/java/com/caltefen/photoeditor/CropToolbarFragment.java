/*
 * Toolbar fragment that lets the user pick a crop framing (free, square, or one of four fixed
 * ratios) for the crop picture owned by the hosting PhotoEditorActivity. Each button carries its
 * framing constant as a tag. onClick maps the tapped view to an ICropPicture call, shows the done
 * button of the ToolbarTitleFragment, and marks that button as selected. The selected tag is saved
 * with instance state and replayed through onClick when the view is rebuilt, and onDestroyView
 * hides the crop frame.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltefen.photoeditor.renderer.ICropPicture;

public class CropToolbarFragment extends Fragment implements View.OnClickListener {

	/**
	 * These values are both the button tags and the saved-state value, so they must stay distinct
	 * and match the restore switch cases.
	 */
	private static final int FREE_FRAMING = 0;
	private static final int SQUARE_FRAMING = 1;
	private static final int R3x4_FRAMING = 2;
	private static final int R9x16_FRAMING = 3;
	private static final int R4x3_FRAMING = 4;
	private static final int R16x9_FRAMING = 5;
	
	private ICropPicture m_cropPicture;
	private ICropPicture.CropRect m_cropRect;	
	private ImageView m_freeFramingBtn;
	private ImageView m_squareFramingBtn;
	private ImageView m_3x4FramingBtn;
	private ImageView m_9x16RectFramingBtn;
	private ImageView m_4x3FramingBtn;
	private ImageView m_16x9RectFramingBtn;
	private View m_curView;
	private PhotoEditorActivity m_parentActivity;
	private static final String CUR_BTN_KEY = "curbtn";
	
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast ties this fragment to PhotoEditorActivity, and it must happen here because
		// onCreateView reads cropPicture from this reference.
		m_parentActivity = (PhotoEditorActivity)activity;
	}	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_croptoolbar_fragment, container, false);
		m_cropPicture = m_parentActivity.cropPicture;
		
		m_freeFramingBtn = (ImageView) v.findViewById(R.id.phedt_free_framing_btn);
		m_freeFramingBtn.setOnClickListener(this);
		// The int is boxed into an Integer tag; onSaveInstanceState casts it back to Integer.
		m_freeFramingBtn.setTag(FREE_FRAMING);

		m_squareFramingBtn = (ImageView) v.findViewById(R.id.phedt_square_framing_btn);
		m_squareFramingBtn.setOnClickListener(this);
		m_squareFramingBtn.setTag(SQUARE_FRAMING);

		m_3x4FramingBtn = (ImageView) v.findViewById(R.id.phedt_3x4_framing_btn);
		m_3x4FramingBtn.setOnClickListener(this);
		m_3x4FramingBtn.setTag(R3x4_FRAMING);

		m_9x16RectFramingBtn = (ImageView) v.findViewById(R.id.phedt_9x16_framing_btn);
		m_9x16RectFramingBtn.setOnClickListener(this);
		m_9x16RectFramingBtn.setTag(R9x16_FRAMING);
		
		m_4x3FramingBtn = (ImageView) v.findViewById(R.id.phedt_4x3_framing_btn);
		m_4x3FramingBtn.setOnClickListener(this);
		m_4x3FramingBtn.setTag(R4x3_FRAMING);

		m_16x9RectFramingBtn = (ImageView) v.findViewById(R.id.phedt_16x9_framing_btn);
		m_16x9RectFramingBtn.setOnClickListener(this);
		m_16x9RectFramingBtn.setTag(R16x9_FRAMING);

        if (savedInstanceState != null) { 
            // Restore state members from saved instance
        	int cur_btn = savedInstanceState.getInt(CUR_BTN_KEY, -1);
        	
        	// The default of -1 matches no case, so when nothing was saved, m_curView stays null
        	// and nothing is replayed.
        	switch(cur_btn){
        	case FREE_FRAMING:
        		m_curView = m_freeFramingBtn;
        		break;
        	case SQUARE_FRAMING:
        		m_curView = m_squareFramingBtn;
        		break;
        	case R3x4_FRAMING:
        		m_curView = m_3x4FramingBtn;
        		break;
        	case R9x16_FRAMING:
        		m_curView = m_9x16RectFramingBtn;
        		break;
        	case R4x3_FRAMING:
        		m_curView = m_4x3FramingBtn;
        		break;
        	case R16x9_FRAMING:
        		m_curView = m_16x9RectFramingBtn;
        		break;
        		
        	}
        	
        	// Replaying onClick reapplies the framing to the crop picture and shows the done
        	// button again, not just the highlight.
        	if (m_curView!=null)
        		onClick(m_curView);
        	
        }
		
		return v;
	}

    
	@Override
	public void onClick(View v) {
		// The previous button is deselected first so only one button shows as selected.
		if (m_curView!=null)
			m_curView.setSelected(false);

		if (v==m_freeFramingBtn)
			m_cropPicture.setFreeFraming();
		else if (v==m_squareFramingBtn)
			m_cropPicture.setSquareFraming();
		else if (v==m_3x4FramingBtn)
			m_cropPicture.set3x4RectangleFraming();
		else if (v==m_9x16RectFramingBtn)
			m_cropPicture.set9x16RectangleFraming();
		else if (v==m_4x3FramingBtn)
			m_cropPicture.set4x3RectangleFraming();
		else if (v==m_16x9RectFramingBtn)
			m_cropPicture.set16x9RectangleFraming();

		// This step assumes the title container holds a ToolbarTitleFragment; any other fragment
		// there fails the cast.
		final FragmentManager fragmentManager = m_parentActivity.getSupportFragmentManager();
		((ToolbarTitleFragment)fragmentManager.findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
		
		m_curView = v;
		m_curView.setSelected(true);
			
	}

	
	@Override
    public void onPause(){
        super.onPause();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// The selected state is set again on resume so the chosen button keeps its highlight.
    	if (m_curView!=null)
    		m_curView.setSelected(true);
    }
    
    
    @Override
    public void onDestroyView(){
    	// The crop frame is hidden before the view is torn down, so the overlay does not stay on
    	// the picture after the toolbar is gone.
    	m_cropPicture.hideCropFrame();
    	super.onDestroyView();
    }
    
    /**
     * Only a selected button is saved; with none selected the key is absent and restore falls back
     * to -1.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save the currently selected framing button
    	if (m_curView!=null)
    		outState.putInt(CUR_BTN_KEY, (Integer) m_curView.getTag());
    	
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

}

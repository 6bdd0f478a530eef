package com.caltefen.photoeditor;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPremiumPictureFrame;
import com.caltefen.sharlibs.UIInteractionHandler;

/*
 *		Bottom toolbars title fragment class
 * It keeps other info about toolbars also 
 */

public class ToolbarTitleFragment extends Fragment
{
	private Fragment m_currentToolbar;		// getting current toolbar for parent activity for info if exists
	private PhotoEditorActivity m_parentActivity;
	private TextView m_caption;
	public Button doneBtn;
	
	private static final String TB_ID_KEY = "tbID";
	private static final String SHOW_BTN_KEY = "showbtn";
	private static final String BUTTON_STATE = "btnstate";
	private static final String SELLER_TAG = "SELLER_DLG_TAG";
	
	/**
     * Create a new instance of ToolbarTitleFragment
     */
	public static ToolbarTitleFragment newInstance( int toolBarId, boolean showAplyBtn ) 
	{
		ToolbarTitleFragment tbTitel = new ToolbarTitleFragment();

        // Supply toolbar ID as an argument.
        Bundle args = new Bundle();
        args.putInt(TB_ID_KEY, toolBarId);
        args.putBoolean(SHOW_BTN_KEY, showAplyBtn );
        tbTitel.setArguments(args);

        return tbTitel;
    }
	
	/**
	 * The cast ties this fragment to PhotoEditorActivity; attaching it to any other activity
	 * throws ClassCastException here.
	 */
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		//connect to parent activity
		this.m_parentActivity = (PhotoEditorActivity)activity;
	}
   
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)	
	{
        // The view is not attached to the container here, because the fragment manager adds it
        // itself.
        View v = inflater.inflate(R.layout.photoeditor_toolbar_title_fragment, container, false);
        m_caption = (TextView) v.findViewById(R.id.phedt_toolbar_title_txt);
        doneBtn = (Button) v.findViewById(R.id.phedt_apply_btn);
        
        
        // A saved visibility wins over the argument, so a restored fragment keeps the button as it
        // was; the fallback is INVISIBLE.
        if( savedInstanceState != null )
        	doneBtn.setVisibility( savedInstanceState.getInt(BUTTON_STATE, View.INVISIBLE));
        else if( getArguments().getBoolean(SHOW_BTN_KEY, false) )
        	doneBtn.setVisibility(View.VISIBLE);
        
        // add on click listener
        doneBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// This uses the manager's current toolbar, not the TB_ID_KEY argument. Unknown ids
				// apply nothing but still notify and return to main.
				switch( m_parentActivity.toolbarsManager.getCurrentToolbarID() )
				{
				case PhotoEditorActivity.TOOLBAR_ROTATION:
					m_parentActivity.pictureRenderer.applyRotation();
					break;
					
				case PhotoEditorActivity.TOOLBAR_CROP:
					m_parentActivity.cropPicture.cropPicture();
					break;
					
				// These four toolbars only commit a filter that has been applied; otherwise
				// nothing is added to the chain.
				case PhotoEditorActivity.TOOLBAR_FILTERS:		// enhance and others share many commands with filters
				case PhotoEditorActivity.TOOLBAR_ENHANCES:
				case PhotoEditorActivity.TOOLBAR_NOTES:
				case PhotoEditorActivity.TOOLBAR_STICKERS:
					if( m_parentActivity.pictureRenderer.isAppliedFilter() )
					{
						m_parentActivity.pictureRenderer.addAppliedFilterToChain(); // if so try to add new filter to chain
					}
					break;
					
				case PhotoEditorActivity.TOOLBAR_FRAMES:
					IPicturesFrame frame = m_parentActivity.pictureRenderer.getCurrentFrame();
					if( frame != null )
					{// if pressed apply frame
						// An unbought premium frame opens the seller dialog and returns early, so
						// no notification is sent and the toolbar stays open.
						if(frame.isPremium() && !((IPremiumPictureFrame)frame).hasBeenBought() )
						{
							DialogFragment sellerDialog = new FramesSellerDialog();
							sellerDialog.show(m_parentActivity.getSupportFragmentManager(), SELLER_TAG);
							return;
						}
						m_parentActivity.pictureRenderer.applyCurrentFrame();
					}
					break;
				}
				// Reached for every id except the blocked premium frame, and started before
				// backToMain.
				new Thread( new UIInteractionHandler(getActivity(), UIInteractionHandler.PHOTOED_APPLY) ).start();
				
				// backpress to main toolbar
				m_parentActivity.backToMain();
			}
        });
        
        return v;
    }

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refreshed on every resume so it follows the manager after toolbar switches.
		m_currentToolbar = m_parentActivity.toolbarsManager.getCurrentToolbar();
		
		int tbID = getArguments().getInt(TB_ID_KEY);
		// Ids without a case here, such as notes and stickers, leave the caption as the layout set it.
		switch( tbID )
		{
		case PhotoEditorActivity.TOOLBAR_ROTATION:
			m_caption.setText(R.string.photoeditor_rotation_caption);
			break;
			
		case PhotoEditorActivity.TOOLBAR_CROP:
			m_caption.setText(R.string.photoeditor_crop_caption);
			break;
			
		case PhotoEditorActivity.TOOLBAR_ENHANCES:
			m_caption.setText(R.string.photoeditor_enhance_caption);
			break;
			
		case PhotoEditorActivity.TOOLBAR_FILTERS:
			m_caption.setText(R.string.photoeditor_filters_caption);
			break;
			
		case PhotoEditorActivity.TOOLBAR_FRAMES:
			m_caption.setText(R.string.photoeditor_frames_caption);
			break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// only if not null
		if( doneBtn != null )
			outState.putInt(BUTTON_STATE, doneBtn.getVisibility() );
		
		super.onSaveInstanceState(outState);
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

	}
}

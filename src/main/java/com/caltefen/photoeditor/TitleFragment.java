/*
 * Runs the editor's title bar: undo and redo buttons driving the activity's operHistory, a Done
 * button, and an extended sharing panel. On attach it registers itself with the activity as the
 * back-press and saved-GL listener. onSavedGL shows the panel and hides undo and redo; a back
 * press routed to onPressedToHide hides it again. With the panel hidden, Done saves locally. With
 * it shown, Done finishes the activity with the caption as result, but first runs the
 * publish-permission request when the mode is friends-all and the stored flag is false. The static
 * s_sharingMode is set by the switcher and the share dialog callback, and it indexes
 * m_sharingDrawables.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.sharlibs.DirectLinkCreator2;
import com.caltefen.sharlibs.ShareDialog;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TitleFragment extends Fragment implements View.OnClickListener, PhotoEditorActivity.OnBackPressed,
		ShareDialog.ShareDialogListener, PhotoEditorActivity.OnSavedGL {
	
	private PhotoEditorActivity m_parentActivity;
	public ImageView undoBtn, redoBtn;
	private Button m_doneBtn;
	private View m_view;
	/**
	 * Shown by onSavedGL; hidden by onPressedToHide, setExtendedView and onStop.
	 */
	public RelativeLayout m_viewExtended;
	private Dialog m_dialog;	
	private ShareDialog m_shareFragDiag;
	private EditText m_caption;
	private ImageButton m_fbSwitcher;
	/**
	 * Tells what the next switcher tap does: true turns sharing on, false turns it off. It starts
	 * false, so the first tap on a new fragment turns sharing off.
	 */
	private boolean isFBActive;
	
	private static final String REQUEST_TEXT = "Publishing permissions are required for posting your photos on Facebook.";
	private static final String DONE = "DONE";
	private static final String SAVE = "Save";
	private static final String SAVE_SHARE = "Save & Share";
	private static final String CANCEL = "Cancel";
	private static final String GRANT_PERMISSIONS = "Grant permissions";
	private static final String FRIENDS = "friends";
	private static final String FRIENDSPLUS = "friendsplus";
	private static final String AWW_PICS = "AwwPics";
	private static final String DIALOG = "dialog";
	private static final String SELECTED_IN_UPLOAD_IMAGE = "selected in uploadImage()";
	private static final int SELECT_ACT_DLG = 0;
	/**
	 * Indexed by the sharing mode constants; for example mode 1 gives sharing_all_friends and mode
	 * 2 gives ic_public.
	 */
	private static final int[] m_sharingDrawables = {
			R.drawable.sharing_only_me, R.drawable.sharing_all_friends, R.drawable.ic_public};
	
	
	/**
	 * Permissions we need
	 * for sharing
	 */
	private static final List<String> PERMISSIONS = 
	        Arrays.asList("publish_stream");
	/**
	 * Preference key set to true once publish permission is seen. After that, Done in friends-all
	 * mode finishes directly without calling request().
	 */
	public static String PERM_PUB_ACT_REC = "pub_act_rec";
	/**
	 * Request code for the permission request; the result comes back through onActivityResult to
	 * the active session.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 12401;
	
	/**
	 * These values are the indices into m_sharingDrawables and also the modes exchanged with
	 * ShareDialog.
	 */
	static final int SHARING_MODE_SELECTED_NOT_SHARING = 0;
	static final int SHARING_MODE_SELECTED_FRIENDS_ALL  = 1;
	static final int SHARING_MODE_SELECTED_FRIENDS_PLUS = 2;
	
	
	/**
	 * Current Sharing mode
	 */
	public static int s_sharingMode = SHARING_MODE_SELECTED_FRIENDS_ALL; //default

	
	
	
	private TextView m_tagTv;
	private TextView m_shareTv;
	private ImageButton m_shareBtn;
	private ImageButton m_androidShareBtn;
	
	/**
	 * Set to 1 when the view is created and back to 0 whenever onPressedToHide runs.
	 */
	public static int saveok = 0;
	
	/**
	 * Static flag: true while the panel is shown by onSavedGL. It is reset on attach, on stop and
	 * by onPressedToHide.
	 */
	public static boolean isExtendedEnabled = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity)activity;
		// The host must be a PhotoEditorActivity; this fragment becomes its back-press and
		// saved-GL listener.
		m_parentActivity.setOnBackPressed(this);
		m_parentActivity.setOnSavedGL(this);
		// The flag is static and outlives fragment instances, so each attach resets it.
		isExtendedEnabled = false;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		m_view = inflater.inflate(R.layout.photoeditor_title_fragment, container, false);
		
		m_viewExtended = (RelativeLayout) m_view.findViewById(R.id.phedt_title_lo_ext_main);
		
		m_doneBtn = (Button)m_view.findViewById(R.id.phedt_done_btn);
		
		m_shareBtn = (ImageButton)m_view.findViewById(R.id.phedit_share);
		
		m_caption = (EditText)m_view.findViewById(R.id.phedit_photo_caption);
		
		m_fbSwitcher = (ImageButton) m_view.findViewById(R.id.phedit_fb_switcher);
		
		m_androidShareBtn = (ImageButton)m_view.findViewById(R.id.phedit_public);
		
		
		undoBtn = (ImageView)m_view.findViewById(R.id.phedit_undo_btn);
		
		redoBtn = (ImageView)m_view.findViewById(R.id.phedit_redo_btn);
		
		m_tagTv = ((TextView)m_view.findViewById(R.id.textView2));
		
		m_shareTv = ((TextView)m_view.findViewById(R.id.textView3));
		
		if ( !m_parentActivity.isAdv()) { m_tagTv.setVisibility(View.INVISIBLE); }
		
		m_androidShareBtn.setOnClickListener(this);
		m_doneBtn.setOnClickListener(this);
		m_doneBtn.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.photoeditor_done_btn_corners));
		m_shareBtn.setVisibility(View.VISIBLE);
		// The icon comes from the static mode, so a recreated fragment shows the mode last chosen.
		m_shareBtn.setImageDrawable(getResources().getDrawable(m_sharingDrawables[s_sharingMode]));
		// The share button has its own listener that opens the share dialog, and does not go
		// through onClick.
		m_shareBtn.setOnClickListener(new ShareClickListener());
		m_doneBtn.setText(DONE);
		
		
		// Setting listeners
		undoBtn.setOnClickListener(this);
		redoBtn.setOnClickListener(this);
		m_fbSwitcher.setOnClickListener(this);
		m_fbSwitcher.setSelected(false);
		Bundle args = getArguments();
		
		// Arguments come from newInstance, and a true flag only enables its button; onResume later
		// recomputes both buttons from the history.
		if (args != null) {
			
			if (args.getBoolean("undo", false))
				undoBtn.setEnabled(true);
			
			if (args.getBoolean("redo", false))
				redoBtn.setEnabled(true);
		}
		
		// Clear the placeholder caption on first touch
        m_caption.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The text is trimmed and compared with the placeholder string; only on a match is
				// the colour switched and the text cleared. Returning false leaves the touch to
				// the EditText, so focus and cursor still work.
				if (m_caption.getText().toString().trim().
						equals(getResources().getString(R.string.caption))) {
					
					m_caption.setTextColor(getResources().
							getColor(R.color.caption_active));
					m_caption.setText("");
				}
				return false;
			}
		});
		Log.d("DEBUG", "saving enabled");
		saveok = 1;
		return m_view;
	}	
	
	
	@Override
	public boolean onPressedToHide() {
		
		Log.d("DEBUG", "saving disabled");
		saveok = 0;
		boolean result = true;
		if (m_viewExtended != null && m_viewExtended.getVisibility() == View.VISIBLE) {
			m_doneBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.photoed_pressed));
			m_doneBtn.setText(DONE);
			
			undoBtn.setVisibility(View.VISIBLE);
			redoBtn.setVisibility(View.VISIBLE);
			
			m_viewExtended.setVisibility(View.GONE);
			if (m_parentActivity != null) m_parentActivity.setPopupVisibility(true);
			isExtendedEnabled = false;
		} else
			result = false;
		
		return result;
	}
	
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// Undo is enabled when history has a previous operation or the renderer has a frame or
		// filter in progress; redo depends on history alone.
		if ( ! m_parentActivity.operHistory.isPrevOperation()   && !m_parentActivity.pictureRenderer.isFrameProessing() && 
			 !m_parentActivity.pictureRenderer.isFilterProcessing())
			undoBtn.setEnabled(false);
		else 
			undoBtn.setEnabled(true);
		if ( m_parentActivity.operHistory.isNexOperation() )
			redoBtn.setEnabled(true);
		else
			redoBtn.setEnabled(false);
	}
	public void setExtendedView(boolean visible) {
		// Does nothing before the view has been inflated.
		if (m_viewExtended != null) {
			m_viewExtended.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// After an undo, redo is always enabled, since the undone operation can be redone; undo is
		// disabled once no earlier operation remains.
		if (v == undoBtn) {
			
			m_parentActivity.operHistory.undoOperation();
			
			if ( ! m_parentActivity.operHistory.isPrevOperation()) 
				v.setEnabled(false);
			redoBtn.setEnabled(true);
		}
		// Mirrors undo: redo is disabled at the end of history, and undo is re-enabled because the
		// redone operation can be undone.
		if (v == redoBtn) {
			m_parentActivity.operHistory.redoOperation();
			
			if ( ! m_parentActivity.operHistory.isNexOperation()) 
				v.setEnabled(false);
			undoBtn.setEnabled(true);
		}
		
		if (v == m_doneBtn) {
			
			boolean tryPerm;
			// With the panel shown, Done follows the sharing path. For example, in friends-all
			// mode with the flag still false, request() runs and finish happens only after
			// permission; once the flag is true, finish runs at once. Every other mode finishes
			// directly.
			if (m_viewExtended.getVisibility() == View.VISIBLE) {
				
				if (s_sharingMode == SHARING_MODE_SELECTED_FRIENDS_ALL) {
					
					SharedPreferences pref = getActivity().getSharedPreferences("default_pref", Activity.MODE_PRIVATE);
					tryPerm = pref.getBoolean(PERM_PUB_ACT_REC, false);
					if (!tryPerm) {
						
						request();
					} else {
						finish();	
					}
				} else {
					finish();
				}
				
			} else {
				
				// save locally only
				m_parentActivity.pictureManager.savePicture(false);
				
				(new Thread(new UIInteractionHandler(getActivity(), UIInteractionHandler.PHOTOED_DONE))).
				start();
			}
		}
		// setExtendedEnabled must run before the branch, because it always sets Done to Save &
		// Share and the off branch overwrites that with Save. For example, with isFBActive false
		// the controls dim, the mode becomes 0 and Done reads Save; the flag then flips to true.
		if (v == m_fbSwitcher) {
			setExtendedEnabled(isFBActive);
			if (isFBActive) {
				
				s_sharingMode = SHARING_MODE_SELECTED_FRIENDS_ALL;
				m_doneBtn.setText(SAVE_SHARE);
				m_caption.setVisibility(View.VISIBLE);
				if (m_parentActivity.isAdv()) {
					m_tagTv.setVisibility(View.VISIBLE);
				}
				m_shareTv.setText("Save & Share on ");
				
			} else {
				
				s_sharingMode = SHARING_MODE_SELECTED_NOT_SHARING;
				m_doneBtn.setText(SAVE);
				m_caption.setVisibility(View.GONE);
				if (m_parentActivity.isAdv()) {
					m_tagTv.setVisibility(View.INVISIBLE);
				}
				m_shareTv.setText("Save. Don't share ");
			}
			
			
			// Replaces the icon set by setExtendedEnabled with the one for the new mode.
			m_shareBtn.setImageDrawable(getResources().getDrawable(m_sharingDrawables[s_sharingMode]));
			
			isFBActive = !isFBActive;
		}
		if (v == m_androidShareBtn) {
			// The dialog gets the activity's result file path.
			new DirectLinkCreator2(getActivity(), false, m_parentActivity.getResultFilePath()).show();
		}
	}
	
	
	@Override
	public void onSavedGL() {
		// Acts only while the panel is gone, so a repeated callback does not hide undo and redo
		// again.
		if (m_viewExtended.getVisibility() == View.GONE) {
			m_viewExtended.setVisibility(View.VISIBLE);
			m_doneBtn.setText(SAVE_SHARE);
			m_parentActivity.setPopupVisibility(false);
			undoBtn.setVisibility(View.INVISIBLE);
			redoBtn.setVisibility(View.INVISIBLE);
			isExtendedEnabled = true;
			
		}
	}
	
	
	private class ShareClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			
			// DialogFragment.show() will take care of adding the fragment
	        // in a transaction.  We also want to remove any currently showing
	        // dialog, so make our own transaction and take care of that here.
	        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
	        // Any previous dialog with the same tag is removed in the same transaction the new one
	        // is shown in. Adding to the back stack lets back dismiss it.
	        Fragment prev = getActivity().getSupportFragmentManager().
	        		findFragmentByTag(DIALOG);
	        if (prev != null) {
	            ft.remove(prev);
	        }
	        ft.addToBackStack(null);

	     // Create and show the dialog.
	        m_shareFragDiag = null;
	        // The current mode is passed in, and the choice returns through onShareDialogComplete
	        // because this fragment is set as listener.
	        m_shareFragDiag = ShareDialog.newInstance(
        			false, false, false, true,
        			s_sharingMode);
	        m_shareFragDiag.setShareDialogListener(TitleFragment.this);
	        m_shareFragDiag.show(ft, DIALOG);
		}
	}
	
	@Override
	public void onShareDialogComplete(int shareMode) {
		
		// Any non-zero mode turns sharing on and keeps that mode; for example 2 keeps friends-plus
		// and shows ic_public. Zero turns sharing off.
		if (shareMode != SHARING_MODE_SELECTED_NOT_SHARING ) {
			
			s_sharingMode = shareMode;
			m_doneBtn.setText(SAVE_SHARE);
			m_fbSwitcher.setSelected(false);
			m_shareTv.setText("Save & Share on ");
			m_caption.setVisibility(View.VISIBLE);
			setExtendedEnabled(true);
			
			m_shareBtn.setImageDrawable(m_parentActivity.getResources().
					getDrawable(m_sharingDrawables[s_sharingMode]));
		} else {
			
			m_fbSwitcher.setSelected(true);
			s_sharingMode = SHARING_MODE_SELECTED_NOT_SHARING;
			m_doneBtn.setText(SAVE);
			m_shareBtn.setImageDrawable(getResources().getDrawable(m_sharingDrawables[SHARING_MODE_SELECTED_NOT_SHARING]));
			m_shareTv.setText("Save. Don't share ");
			m_caption.setVisibility(View.GONE);
		}
		// the switcher's next tap turns sharing on only when it is now off
		isFBActive = (s_sharingMode == SHARING_MODE_SELECTED_NOT_SHARING);
	}

	
	// Enables or disables the extended sharing controls
	private void setExtendedEnabled(boolean isActive) {
		
		// Active controls are enabled, at full opacity and on the gray background; inactive ones
		// are disabled, dimmed and on the off background.
		m_caption.setEnabled(isActive);
		m_shareBtn.setImageDrawable(getResources().getDrawable(isActive ? 
				R.drawable.ic_public : R.drawable.sharing_only_me));
		
		m_viewExtended.setBackgroundColor(getResources().
				getColor(isActive ? R.color.gray_background : 
								    R.color.gray_background_off));
		
		// Always set here, so callers that turn sharing off must overwrite the text afterwards.
		m_doneBtn.setText(SAVE_SHARE);
		
		// setAlpha needs API level 11, so older devices skip the dimming.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_shareBtn.setAlpha(isActive ? 1.0f : 0.3f);
			m_caption.setAlpha(isActive ? 1.0f : 0.3f);
		}
		
		// A selected switcher shows that sharing is off.
		m_fbSwitcher.setSelected(!isActive);
	}
	
	
	/**
	 * The undo and redo keys are the ones onCreateView reads.
	 */
	public static TitleFragment newInstance(boolean undoActive, boolean redoActive) {
		
		TitleFragment f =  new TitleFragment();
		
		Bundle args = new Bundle();
		args.putBoolean("undo", undoActive);
		args.putBoolean("redo", redoActive);
		f.setArguments(args);
		
		return f;
	}



	/**
	 * Returns false at the first element of subset that is missing from superset; an empty subset
	 * yields true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	void finish() {
		
		// Both branches set the caption as activity result and finish. Only the handler action
		// differs: friends-all starts PHOTOED_SAVEANDSHARE, while every other mode, friends-plus
		// included, starts PHOTOED_SAVE.
		if (s_sharingMode == SHARING_MODE_SELECTED_FRIENDS_ALL) {
			
			(new Thread(new UIInteractionHandler(getActivity(),
					UIInteractionHandler.PHOTOED_SAVEANDSHARE))).start();
			
			m_parentActivity.setActivityResult(m_caption.getText().toString());
			m_parentActivity.finish();
		} else {
			
			( new Thread(new UIInteractionHandler(getActivity(), 
					UIInteractionHandler.PHOTOED_SAVE))).start();
			
			m_parentActivity.setActivityResult(m_caption.getText().toString());
			m_parentActivity.finish();
		}
		
		
	}
	
	
	void request() {
		
		final Session session = Session.getActiveSession();
        // Without an active session nothing happens, so Done has no effect.
        if (session != null) {
        	
            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            
            // If publish permission is already held, the flag is stored and finish runs at once.
            // Otherwise new permissions are requested, unless the session is still opening, in
            // which case nothing happens.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
            	
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(this, PERMISSIONS);
                newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
                
                if (session.getState() != SessionState.OPENING) {
                	
                	session.requestNewPublishPermissions(newPermissionsRequest);
                	
                	session.addCallback(new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state, Exception exception) {
							// The flag is stored and finish runs only if the permission is now
							// present. The callback removes itself after its first call either
							// way, so a refused request needs another tap on Done.
							if (isSubsetOf(PERMISSIONS, session.getPermissions())) {
								
                        		SharedPreferences pref = getActivity().
                        			getSharedPreferences("default_pref", Activity.MODE_PRIVATE);
                        		SharedPreferences.Editor editor = pref.edit();
                        		editor.putBoolean(PERM_PUB_ACT_REC, true);
                        		editor.commit();
                        		finish();
                        	}
                        	session.removeCallback(this);
						}
						
					});
                }
                
            } else {
                    
            	SharedPreferences pref = getActivity().
            			getSharedPreferences("default_pref", Activity.MODE_PRIVATE);
        		SharedPreferences.Editor editor = pref.edit();
        		editor.putBoolean(PERM_PUB_ACT_REC, true);
        		editor.commit();
                finish();                   
            }						
        }
	}
		
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the active Facebook session so its permission request can
        // complete; this assumes a session exists.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("DEBUG", "title onDestroy");
	}

	
	@Override
	public void onStop() {
		super.onStop();
		// The panel is hidden on stop, and undo, redo and Done return to their state before the
		// save.
		if (m_viewExtended != null && m_viewExtended.getVisibility() == View.VISIBLE) {
			m_doneBtn.setText(DONE);
			undoBtn.setVisibility(View.VISIBLE);
			redoBtn.setVisibility(View.VISIBLE);
			isExtendedEnabled = false;
		}
		// Hides the panel even when the branch above did not run.
		setExtendedView(false);
		Log.d("DEBUG", "title onStop");
	}
}

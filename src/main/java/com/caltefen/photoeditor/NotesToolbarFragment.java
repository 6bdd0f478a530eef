/*
 * Shows the note-editing toolbar. It fetches the "label" enhance from the activity's enhance
 * collection, binds the enhance to the picture renderer, and returns the enhance's own toolbar
 * view. The enhance reports whether it can be applied, and that controls the done button in the
 * title fragment. The note is applied on create and on resume, and any applied filter is discarded
 * on stop.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.notes.ImageNote;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * It's a class that is responsible showing a toolbar for arranging notes.
 */
public class NotesToolbarFragment extends Fragment{

	private PhotoEditorActivity m_parentActivity;
	private ImageNote m_note;
	
	private final int COLOR_DIALOG_ID = 0;
	/**
	 * The key under which the note enhance is stored in the enhance collection.
	 */
	private final String NOTE_LABEL = "label";
	
	/**
	 * Remembers whether the done button should be visible, so onResume can restore it; it starts
	 * out true.
	 */
	private boolean m_showBtn = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		m_parentActivity = (PhotoEditorActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The entry stored under "label" must be an ImageNote, or this cast fails.
		m_note = (ImageNote)m_parentActivity.enhancesCollection.getFilterByName(NOTE_LABEL);
		m_note.setUpdeter((IPictureUpdater)m_parentActivity.pictureRenderer);
		// The updater is set before reInitialize, so the note is already bound to the renderer
		// when it resets.
		m_note.reInitialize();
		
		m_note.setOnEnchanceChangedStateListener(new IPictureEnhance.OnEnchanceChangedState() {
			
			@Override
			public void OnChangedState(boolean canBeApplyed) {
				// Looks up the title fragment in phedt_title_container each time and shows or
				// hides its done button to match.
				if(canBeApplyed){
					((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
					m_showBtn = true;
				}else{
					((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.INVISIBLE);
					m_showBtn = false;
				}
			}
		});
		
		m_parentActivity.pictureRenderer.applyEnhance(m_note);
		return m_note.getToolbar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(m_showBtn)
			((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
		// The note is applied again on resume, because onStop discards the applied filter.
		m_parentActivity.pictureRenderer.applyEnhance(m_note);
	}

	@Override
	public void onStop() {
		if(m_parentActivity.pictureRenderer.isAppliedFilter()){
			m_parentActivity.pictureRenderer.discardFilter();
		}
		super.onStop();
	}
	
}

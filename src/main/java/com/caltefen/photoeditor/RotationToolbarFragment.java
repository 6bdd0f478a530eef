/*
 * Shows four image buttons that pass rotate and flip commands to the host activity's
 * pictureRotation object. Each tap also reveals the Done button of the fragment in the title
 * container. When the fragment stops, any rotation change the renderer still reports is discarded.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RotationToolbarFragment extends Fragment implements View.OnClickListener {
	
	private PhotoEditorActivity m_parentActivity;
	private ImageView m_clockwiseBtn;
	private ImageView m_anticlockwiseBtn;
	private ImageView m_hFlipBtn;
	private ImageView m_vFlipBtn;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a PhotoEditorActivity; any other host throws
		// ClassCastException here.
		m_parentActivity = (PhotoEditorActivity)activity;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.photoeditor_rotationtoolbar_fragment, container, false);
		
		m_clockwiseBtn = (ImageView)v.findViewById(R.id.phedt_rotate_img_right_btn);
		m_clockwiseBtn.setOnClickListener(this);
		m_anticlockwiseBtn = (ImageView)v.findViewById(R.id.phedt_rotate_img_left_btn);
		m_anticlockwiseBtn.setOnClickListener(this);
		m_hFlipBtn = (ImageView)v.findViewById(R.id.phedt_horiz_flip_img_btn);
		m_hFlipBtn.setOnClickListener(this);
		m_vFlipBtn = (ImageView)v.findViewById(R.id.phedt_vert_flip_img_btn);
		m_vFlipBtn.setOnClickListener(this);
		return v;
	}
	
	
	@Override
	public void onClick(View v) {
		
		// Buttons are matched by identity against the views stored in onCreateView. After the
		// matching command runs, the title fragment's Done button is made visible, so the edit can
		// be confirmed.
		if (v == m_clockwiseBtn) {
			m_parentActivity.pictureRotation.rotataPictureClockwise();
		} else if (v == m_anticlockwiseBtn) {
			m_parentActivity.pictureRotation.rotatePictureAnticlockwise();
		} else if (v == m_hFlipBtn) {
			m_parentActivity.pictureRotation.hFlipPicture();
		} else if (v == m_vFlipBtn) {
			m_parentActivity.pictureRotation.vFlipPicture();
		}
		((ToolbarTitleFragment)m_parentActivity.getSupportFragmentManager().
				findFragmentById(R.id.phedt_title_container)).doneBtn.setVisibility(View.VISIBLE);
	}
	

	@Override
	public void onStop() {
		
		// Runs before the superclass stop, so a rotation still pending in the renderer is dropped
		// whenever the toolbar leaves the screen.
		if (m_parentActivity.pictureRenderer.isRitationChanged()) {
			m_parentActivity.pictureRenderer.discardRotation();
			
		}
		super.onStop();
	}
}

/*
 * Shows a free color picker with an alpha slider, seeded with the color from its arguments. An Ok
 * button beneath it sends the picker's current color to the listener given at creation. The picker
 * view and the button are built in code and appended to the inflated layout.
 */
package com.caltefen.photoeditor.notes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.notes.ColorDialog.ColorSelectedListener;

import net.margaritov.preference.colorpicker.ColorPickerView;

public class ColorPickerFragment extends Fragment {
	
	/**
	 * This key must match the one ColorDialog writes, because it forwards its own argument through
	 * newInstance.
	 */
	private static final String COLOR = "color";
	private ColorSelectedListener m_listener;
	private ColorPickerView m_colorPicker;
	private int m_color;
	static ColorPickerFragment newInstance(ColorSelectedListener l, int color) 
	{
		ColorPickerFragment f = new ColorPickerFragment();
		f.m_listener = l;
     
		Bundle args = new Bundle();
		args.putInt(COLOR, color);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.photoeditor_colopickerdialog_ext, null);
		m_colorPicker = new ColorPickerView(this.getActivity());
		m_colorPicker.setAlphaSliderVisible(true);
		
		// If the argument is missing, the fallback is 0, which as an ARGB color is fully
		// transparent black.
		m_color = this.getArguments().getInt(COLOR, 0);
		m_colorPicker.setColor(m_color);
		Button b = new Button(this.getActivity());
		b.setText("Ok");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);
		l.addView(m_colorPicker);
		l.addView(b, lp);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The color is read only when Ok is pressed, so moving the picker reports nothing
				// to the listener until then.
				m_color = m_colorPicker.getColor();
				m_listener.onColorSelected(m_color);
			}
		});
		return l;
	}
}

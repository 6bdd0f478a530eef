/*
 * Hosts the note color chooser as a dialog whose body is a child fragment container. It starts
 * with the preset grid, and a button swaps it to the free picker and back. The caller's listener
 * is passed to whichever child is showing, and that child reports the chosen color to it directly.
 * Nothing in this dialog dismisses it when a color is chosen. The starting color in the arguments
 * is used only to seed the picker.
 */
package com.caltefen.photoeditor.notes;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.caltefen.photoeditor.R;

public class ColorDialog extends DialogFragment {

	private static final String COLOR = "color";
	/**
	 * These are tag values stored on the toggle button to record which child is showing. The grid
	 * is shown first.
	 */
	private final int COLOR_GRID_STYLE = 0;
	private final int COLOR_PICKER_STYLE = 1;
	
	private ColorSelectedListener m_listener;

	public interface ColorSelectedListener
	{
		public void onColorSelected(int color);
	}
	
	/**
	 * The color goes into the arguments bundle, but the listener is only a field, so a dialog
	 * recreated by the system has a null listener and closes itself.
	 */
	static ColorDialog newInstance(ColorSelectedListener l, int color) 
	{
		ColorDialog f = new ColorDialog();
		f.m_listener = l;
     
		Bundle args = new Bundle();
		args.putInt(COLOR, color);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog recreated by the system has no listener to report to, so it closes.
		if (m_listener == null)
			dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.photoeditor_colopickerdialog_main, null);
		
		final Button extColors = (Button)v.findViewById(R.id.phedt_colordlg_extbtn);
		extColors.setTag(COLOR_GRID_STYLE);
		// toggles between the preset color grid and the extended color picker
		extColors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = ColorDialog.this.getChildFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				// The tag is a boxed Integer, and unboxing it lets the check compare it with the
				// int constants.
				if ((Integer)v.getTag() == COLOR_GRID_STYLE)
				{
					v.setTag(COLOR_PICKER_STYLE);
					((Button) v).setText(getResources().getString(R.string.photoeditor_notecolors_gridstyle));
					// The picker is always seeded from the original argument color, not from any
					// earlier pick; if the key is absent it gets 0.
					ft.replace(R.id.phedt_colordlg_cont, ColorPickerFragment.newInstance(m_listener, 
							ColorDialog.this.getArguments().getInt(COLOR, 0)));
				}
				else
				{
					v.setTag(COLOR_GRID_STYLE);
					((Button) v).setText(getResources().getString(R.string.photoeditor_notecolors_extstyle));
					ft.replace(R.id.phedt_colordlg_cont, ColorGridFragment.newInstance(m_listener));
				}
				ft.commit();
			}
		});


		FragmentManager fm = getChildFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        // Only this first grid transaction is added to the back stack; the toggle's later
        // replacements are not.
        ft.replace(R.id.phedt_colordlg_cont, ColorGridFragment.newInstance(m_listener));
        ft.addToBackStack(null);
        ft.commit();

		// Window.requestFeature must be called before the dialog window receives its content, so
		// the title is removed here while the view is still being built.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return v;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) 
	{
	    super.onDismiss(dialog);
	}
}

/*
 * Shows a grid of preset colors and passes the tapped one to the listener given at creation.
 * ColorsAdapter builds the palette once, in its constructor. The palette is a hue ramp through
 * red, yellow, green, cyan and blue, followed by a grey ramp. Each cell stores its color both as
 * its background and as its view id, and the click handler reads the id back as the color.
 */
package com.caltefen.photoeditor.notes;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.notes.ColorDialog.ColorSelectedListener;

import java.util.ArrayList;
import java.util.List;

public class ColorGridFragment extends Fragment {
	
	private ColorSelectedListener m_listener;
	
	static ColorGridFragment newInstance(ColorSelectedListener l) {
		ColorGridFragment f = new ColorGridFragment();
		f.m_listener = l;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.photoeditor_colopickerdialog_presetcolors, null);
		final GridView gridViewColors = (GridView)v.findViewById(R.id.phedt_colors_grid);
        // The adapter's context comes from the parent fragment's activity, so this fragment must
        // be hosted as a child fragment, as ColorDialog does; otherwise getParentFragment()
        // returns null.
        gridViewColors.setAdapter(new ColorsAdapter(this.getParentFragment().getActivity()));
        gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// each cell's view id holds its color
        		m_listener.onColorSelected(view.getId());
        	}
        });
		
		return v;
	}
	
	class ColorsAdapter extends BaseAdapter {
		private Context context;
		private List<Integer> colorList = new ArrayList<Integer>();
		/**
		 * This resource integer is used as both the width and the height of every square cell.
		 */
		int colorGridColumnWidth;

		public ColorsAdapter(Context context)
		{
			this.context = context;
			colorGridColumnWidth = context.getResources().getInteger(R.integer.photoeditor_color_grid_width);
			int r = 255;
			int g = 0;
			int b = 0;
			// With a step of 50, a rising ramp takes 0, 50, 100, 150, 200, 250 and never reaches
			// 255. A falling ramp takes 255, 205, 155, 105, 55, 5. Each of the six ramps adds 6
			// colors, 36 in all, and the grey ramp ends at (5,5,5), not black.
			int step = 50;
			for (g = 0; g <= 255; g += step)
				colorList.add(Color.rgb(r, g, b));
			r = 255;
			g = 255;
			b = 0;
			for (r = 255; r >= 0; r -= step)
				colorList.add(Color.rgb(r, g, b));
			r = 0;
			g = 255;
			b = 0;
			for (b = 0; b <= 255; b += step)
				colorList.add(Color.rgb(r, g, b));
			r = 0;
			g = 255;
			b = 255;
			for (g = 255; g >= 0; g -= step)
				colorList.add(Color.rgb(r, g, b));
			r = 0;
			g = 0;
			b = 255;
			for (r = 0; r <= 255; r += step)
				colorList.add(Color.rgb(r, g, b));
			for (int i = 255; i >= 0; i -= step)
			{
				colorList.add(Color.rgb(i, i, i));
			}
				
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
	        if (convertView == null) {
	            imageView = new ImageView(context);
	            imageView.setLayoutParams(new GridView.LayoutParams(colorGridColumnWidth, colorGridColumnWidth));
	        } else {
	            // A recycled cell keeps its size; only its color and id are refreshed below.
	            imageView = (ImageView) convertView;
	        }

	        imageView.setBackgroundColor(colorList.get(position));
	        // Color.rgb sets full alpha, so this id is the whole ARGB color int, and onItemClick
	        // passes it unchanged to the listener.
	        imageView.setId(colorList.get(position));

	        return imageView;
		}

		@Override
		public int getCount() {
			return colorList.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are never looked up through the adapter, because the click handler takes the
			// color from the view id.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

	}
}

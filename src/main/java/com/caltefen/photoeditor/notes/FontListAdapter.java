/*
 * Lists every file in the assets folder "fonts", with each row showing the note's own text in that
 * typeface. The constructor loads all the typefaces up front as pairs of file name and Typeface.
 * getFont and getFontName map a chosen row back to either part of the pair. The list is fixed
 * after construction, so observer registration does nothing.
 */
package com.caltefen.photoeditor.notes;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class FontListAdapter implements ListAdapter
{
	private Context m_context;
	private String m_noteText;
	private ArrayList<Pair<String, Typeface>> m_typesList = new ArrayList<Pair<String, Typeface>>();
	
	public FontListAdapter(Context context, String noteText)
	{
		m_context = context;
	    m_noteText = noteText;
	    String[] fontList = null;
	    // If listing fails, the exception is printed and fontList stays null, so the list is empty
	    // and getCount returns 0.
	    try {
			fontList = m_context.getAssets().list("fonts");
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    if (fontList != null && fontList.length != 0)
	    {
		    for (int i = 0; i < fontList.length; ++i)
		    {
		    	// The asset path is "fonts/" plus the bare file name that list() returned.
		    	Typeface type = Typeface.createFromAsset(m_context.getAssets(), "fonts/"+fontList[i]);
		    	Pair<String, Typeface> typeDescr = new Pair<String, Typeface>(fontList[i], type);
		    	m_typesList.add(typeDescr);
		    }
	    }
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call, and convertView is never reused.
		TextView t = new TextView(parent.getContext());
		t.setPadding(4, 2, 4, 2);
		t.setText(m_noteText);
		t.setTypeface(m_typesList.get(position).second);
		// This size is in scaled pixels, the default unit of TextView.setTextSize(float).
		t.setTextSize(26);
		return t;
	}

	public Typeface getFont(int pos)
	{
		return m_typesList.get(pos).second;
	}
	
	public String getFontName(int pos)
	{
		return m_typesList.get(pos).first;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return m_typesList.size();
	}

	@Override
	public Object getItem(int position) {
		// An item is the font's file name, the same string getFontName returns.
		return m_typesList.get(position).first;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just row positions, and hasStableIds below reports false to match.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return m_typesList.size() == 0;
	}

}

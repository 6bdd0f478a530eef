/*
 * Shows a spinner of five photo modes above a child PhotosFragment. When the view is created, it
 * restores the last mode from preferences through MainActivity. Each spinner selection is mapped
 * to a ContentManager type and order and passed to the OnExplore callback, then the index goes to
 * the hosting activity. The activity must implement OnSpinnerItemSellectedListener, and
 * setOnExploreCallback must be called before any selection arrives, because onItemSelected calls
 * both without null checks.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.caltefen.awwpics.ContentManager;
import com.caltefen.awwpics.MainActivity;
import com.caltefen.awwpics.R;

public class ExploreFragment extends Fragment implements AdapterView.OnItemSelectedListener {
	private Spinner spinner1;
	private OnSpinnerItemSellectedListener m_onSpListener;
	private OnExplore m_onExplore;
    /**
     * The order of these labels matches the switch cases in onItemSelected, so reordering one
     * requires reordering the other.
     */
    private static final String[] modes = { "Friends' photos, Popular", "Friends' photos, Trending", "My photos, Popular", "My photos, Trending", "My photos, Latest" };

	public ExploreFragment() {}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that lacks the listener fails at once with a ClassCastException
		// rather than later, on the first selection.
		try {
			m_onSpListener = (OnSpinnerItemSellectedListener) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implemenet MyListFragment.OnItemSelectedListener");
		}
	}

	public void setOnExploreCallback(OnExplore callback) {
		m_onExplore = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.explore, container, false);
		spinner1 = (Spinner) rootView.findViewById(R.id.spinner1);
		// The stored "item" index, defaulting to the current m_spinnerPos1, is passed to
		// MainActivity.setEnv. The spinner is then positioned from m_spinnerPos1.
		MainActivity.setEnv(getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).getInt("item", MainActivity.m_spinnerPos1));
		addPhotoFragment();
		spinner1.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_layout, modes));
		spinner1.setSelection(MainActivity.m_spinnerPos1);
		spinner1.setOnItemSelectedListener(this);
		return rootView;
	}

	private void addPhotoFragment() {
		// A new PhotosFragment is added into explore_content through the child fragment manager
		// each time this view is created.
		PhotosFragment photosFragment = (PhotosFragment) PhotosFragment.instantiate(	getActivity(), PhotosFragment.class.getCanonicalName());
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.addToBackStack(null);
		ft.add(R.id.explore_content, photosFragment);
		ft.commit();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

		Log.d("DEBUG", "aaa " + position + " " + MainActivity.m_spinnerPos1 + " ");
		// For example, position 3 maps to ME with TREND. Any position outside 0 to 4 falls back to
		// the same choice as position 0.
		switch (position) {
			case 0:
				m_onExplore.onExplore(ContentManager.Type.FRIENDS, ContentManager.Order.POPULAR);
				break;
			case 1:
				m_onExplore.onExplore(ContentManager.Type.FRIENDS, ContentManager.Order.TREND);
				break;
			case 2:
				m_onExplore.onExplore(ContentManager.Type.ME, ContentManager.Order.POPULAR);
				break;
			case 3:
				m_onExplore.onExplore(ContentManager.Type.ME, ContentManager.Order.TREND);
				break;
			case 4:
				m_onExplore.onExplore(ContentManager.Type.ME, ContentManager.Order.LATEST);
				break;
			default:
				m_onExplore.onExplore(ContentManager.Type.FRIENDS, ContentManager.Order.POPULAR);
				break;
		}
		// The activity is told the index only after the content callback has run.
		m_onSpListener.onSelected(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {}

	public interface OnExplore {
		void onExplore(ContentManager.Type type, ContentManager.Order order);
	}

	public interface OnSpinnerItemSellectedListener {
		void onSelected(int index);
	}
}

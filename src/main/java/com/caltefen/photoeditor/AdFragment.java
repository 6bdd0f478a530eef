package com.caltefen.photoeditor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

/**
 * The ad banner under the editor's main toolbar.
 */
public class AdFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MMAdView adView = new MMAdView(getActivity());
		adView.setMMRequest(new MMRequest());
		adView.getAd();
		return adView;
	}
}

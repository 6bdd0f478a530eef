/*
 * Shows the editor's result screen, full screen and without a title. The OK button inside the
 * result_title layout closes the screen, and a banner ad is requested when the screen is created.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.caltefen.awwpics.R;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;

public class PhotoeditorResultInfo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoeditor_result_activity);
	
		RelativeLayout r = (RelativeLayout)findViewById(R.id.result_title) ;
		Button okButton =(Button) r.findViewById(R.id.result_title_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		  // The ad view comes from the layout; giving it a fresh request and calling getAd starts
		  // loading the ad.
		  MMAdView adViewFromXml = (MMAdView)findViewById(R.id.result_ad);
	       MMRequest request = new MMRequest();
	       adViewFromXml.setMMRequest(request);
	       adViewFromXml.getAd();

	}

}

// Stand-in for the AppBrain ad service: nothing is fetched and no ad is shown.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public final class AppBrain {

	public static class Ads {
		public boolean showInterstitial(Activity activity) {
			return false;
		}
	}

	private static final Ads s_ads = new Ads();

	public static void initApp(Context context) {
	}

	public static Ads getAds() {
		return s_ads;
	}
}

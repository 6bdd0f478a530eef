/*
 * Stores the application instance statically in onCreate for global access through getAppContext,
 * and starts AppBrain.
 */
package com.caltefen.awwpics;

import android.app.Application;
import android.content.Context;

import com.appbrain.AppBrain;

public class Aww extends Application {

	public static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		Aww.context = this;
        AppBrain.initApp(this);
	}

	public static Context getAppContext() {
		return Aww.context;
	}
}

/*
 * Holds string constants shared across the app, used as a preferences file name and a preference
 * key.
 */
package com.caltefen.sharlibs;

public class Const {
	/**
	 *  Name of the default shared preferences
	 */
	public static final String DEFAULT_PREF_NAME = "default_pref";
	
	/**
	 *  Key telling whether the ad view should be shown
	 */
	public static final String AD_VIEW_VISIBLE = "adViewVisible";
}

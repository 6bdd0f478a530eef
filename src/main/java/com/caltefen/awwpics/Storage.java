/*
 * Holds app-wide file locations as static fields computed once, when the class is first used, so
 * Aww.getAppContext() must already return a context then. Each field picks a named directory under
 * the app's external files area when Utils.externalStorageIsMounted() is true, and otherwise falls
 * back to the private "data" directory, so in that case most of these paths name one and the same
 * folder. Values do not follow later changes in storage state.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.os.Environment;

import com.caltefen.sharlibs.Utils;

import java.io.File;

public class Storage {
	
	/**
	 * Does nothing; every path comes from Aww.getAppContext() instead.
	 */
	public static void setContext (Context _context) {
	}

    /**
     * Takes the parent of the chosen directory, so APP_DATA names the folder above it rather than
     * the folder itself.
     */
    public static String APP_DATA    = Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).getParent()
    		                                    : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE).getParent(); 
    
	public static File TMP_IMAGE_DIR                  	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("photoeditor")                : 
	                                                                                         Aww.getAppContext().getDir("data", Context.MODE_PRIVATE); 

	/**
	 * The large, small and operations entries are File objects only; nothing here creates those
	 * subfolders.
	 */
	public static File PHOTOEDITOR_RESULT_PREVIEW_LARGE = Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("photoeditor"), "large")
	                                                                                       : new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE), "large");
	
	public static File PHOTOEDITOR_RESULT_PREVIEW_SMALL = Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("photoeditor"), "small")
	                                                                                       : new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE), "small");
	
	public static File PHOTOEDITOR_OPERATIONS_DATA      = Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("photoeditor"), "operations")
	                                                                                       : new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE), "operations");
	
	public static File CAMERA_PHOTO_RESULT_PATH        	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("photocamera")               : 
	                                                                                         Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	
	/**
	 * A fixed file name, so each camera result replaces the previous Image.jpg.
	 */
	public static File CAMERA_PHOTO_RESULT      		= Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("photocamera"), "Image.jpg")
			                                                                               : new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE) , "Image.jpg");
    
    public static File FACEBOOK_USER_AVATAR_PATH = Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("cache/avatars"): Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);

	/**
	 * FEED_THUMBS and FEED_FULL resolve to the same cache/feed folder, and CONTENT_THUMBS and
	 * CONTENT_FULL to the same cache folder, so file names written to them must not clash.
	 */
	public static File FEED_THUMBS                		= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("cache/feed")             : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE); 

	public static File OFFLINE_PATH                   	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("offline")            : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	/**
	 * LOG sits beside the photoeditor folder in the external files root, or beside the "data"
	 * folder in private storage.
	 */
	public static File LOG                      		= Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("photoeditor").getParentFile(), "log") : new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE).getParent(), "log");
	public static File TEMP_DIR                        	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("temp")              : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	/**
	 * Depends on OFFLINE_PATH above; static fields initialise in declaration order, so moving this
	 * line higher would build it from null.
	 */
	public static File OFFLINE_PATH_UPLOADER            = new File(OFFLINE_PATH, "uploader"); 
	public static File FEED_FULL                  		= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("cache/feed")        : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	public static File CONTENT_THUMBS                 	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("cache")             : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
    /**
     * Likewise relies on CONTENT_THUMBS being initialised on the line before.
     */
    public static File CONTENT_AVATARS                  = Utils.externalStorageIsMounted() ? new File(CONTENT_THUMBS, "avatars"): Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);
	public static File CONTENT_FULL                  	= Utils.externalStorageIsMounted() ? Aww.getAppContext().getExternalFilesDir("cache")             : Aww.getAppContext().getDir("data", Context.MODE_PRIVATE);

	/**
	 * A bare name, not a path like the fields around it.
	 */
	public static String CONTENT_SAVE 			      	= "Aww";
	
	public static File EMPTY_FILE						= Utils.externalStorageIsMounted() ? new File(Aww.getAppContext().getExternalFilesDir("cache"), "empty_file.png") : 
			                                                                    new File(Aww.getAppContext().getDir("data", Context.MODE_PRIVATE), "empty_file.png");
}

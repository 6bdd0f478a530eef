/*
 * Runs a photo editor on an OpenGL surface and hands the saved result back to the activity that
 * started it. onCreate reads the source path, save directory and identifiers from the launching
 * Intent's extras. It builds a PhotoGLSurfaceView and publishes it through several interface
 * fields that the toolbar fragments use. toolbarsManager swaps title and toolbar fragments between
 * two containers and pushes each tool onto the back stack, so back or apply returns to the main
 * toolbar. onResume reloads and downsamples the source bitmap and replays the edit history, while
 * configuration changes carry the history JSON, crop rect, toolbar id and history position across.
 * SavingTask writes the JPEG and history JSON, setActivityResult builds the result Intent, and
 * request() secures a publish permission on the Facebook SDK session before finishing.
 */
package com.caltefen.photoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caltefen.billing.util.IabHelper;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.renderer.ICropPicture;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureRotation;
import com.caltefen.photoeditor.renderer.IUndoRedoOperations;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;
import com.caltefen.sharlibs.FriendsSaver;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class PhotoEditorActivity extends FragmentActivity implements IPictureManager 
{
    public final static int PHOTOEDITOR_REQUEST = 432;
    
    public final static int MAIN_TITLE = 2000;
    
    /**
     * Toolbar ids held in m_currentToolbar and passed to ToolbarTitleFragment.newInstance;
     * TOOLBAR_MAIN is the state the back-stack listener restores once the stack is empty.
     */
    public final static int TOOLBAR_MAIN = 1000; 

    public final static int TOOLBAR_ROTATION = 1001;
    
    public final static int TOOLBAR_CROP = 1002;
    
    public final static int TOOLBAR_FILTERS = 1003;
    
    public final static int TOOLBAR_FRAMES = 1004;
    
    public final static int TOOLBAR_PROPERTIES = 1005;
    
    public final static int TOOLBAR_ENHANCES = 1006;
    
    public final static int TOOLBAR_NOTES = 1007;
    
    public final static int TOOLBAR_STICKERS = 1008;
    
    public final static int TOOLBAR_TITLE = 2001;
    
    /**
     * Keys of the saved-state bundle written in onSaveInstanceState; onCreate reads the toolbar,
     * history-position and frame-id keys back.
     */
    private static final String TITLE_KEY_NAME = "curtitle";
    
    private static final String TOOLBAR_KEY_NAME = "curtoolbar";
    
    private static final String CURRENT_FRAME_ID = "curframeid";
    
    private static final String HISTORYPOS_KEY_NAME = "histpos";
    
    /**
     * Result extra carrying TitleFragment.s_sharingMode, which onDestroy resets to 1.
     */
    public static final String SHAR_MODE = "shar_mode";
    
    public static final String SHAR_SELECTED = "shar_selected";
    
    public static final String HINT_KEY = "show_hint";
    
    public static final String SP_FILE_NAME = "phedt_settings";
    
    /**
     * Keys of the result Intent assembled in setActivityResult.
     */
    public static final String RESULT_PATH_IMAGE_FULL = "result_path_image_full";
    public static final String RESULT_HASH  ="result_hash";
    public static final String RESULT_SOURCE = "result_source";
    public static final String RESULT_TIME = "result_time";
    public static final String RESULT_CAPTION = "result_caption";
    public static final String RESULT_FBSHARE = "fb_share";
    public static final String RESULT_TAG = "key_selected";
    public static final String RESULT_SAVE_TO_DEVICE = "save_to_device_flag";
    
    /**
     * Extras read from the launching Intent in onCreate; getExtras() is dereferenced and a File is
     * built from KEY_SOURCE, so a launch without extras or without that key throws there.
     */
    public static final String KEY_UID = "key_uid";
    public static final String KEY_HASH = "key_hash";
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_TIME = "key_time";
    public static final String KEY_IS_UPLOADER = "key_is_uploader";
    public static final String KEY_SOURCE = "key_source";
    public static final String KEY_SAVE_PATH = "key_save_path";
    /**
     * Bundle key for the GL view's showHistoryProcDialog flag, so a history-processing dialog
     * comes back after recreation.
     */
    public static final String KEY_PROGRESS_DLG = "showing";
    
    /**
     * Request code set on the new-publish-permissions request; its result arrives in
     * onActivityResult and is forwarded to the active session.
     */
    public static final int REAUTH_ACTIVITY_CODE = 12402;
    private static final int PICK_FRIENDS_ACTIVITY = 1223;
    
    private static final int BILL_REQUEST_TYPE = 4942;
    protected static final String BILL_TAG = "BILL";
    private static final String SKU_PRODUCT = "awwpack1";
    
    /**
     * Permissions request() checks with isSubsetOf before asking the session for more.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");
    
    public static boolean mIsPremium = false;
    
    /**
     * Upper bound on image sides: it drives the decode sample size and the display cap in
     * loadBitmap, and it is passed to getResultImage when saving.
     */
    private static final int MAX_SIDE_SIZE = 960;
    
    /**
     * Preference key in "default_pref", set true once the session holds every entry of
     * PERMISSIONS.
     */
    public static String PERM_PUB_ACT_REC = "pub_act_rec";
    
    /**
     * Called from SavingTask.onPostExecute on the UI thread without a null check, so setOnSavedGL
     * must be called before any save.
     */
    public interface OnSavedGL
    {
    	void onSavedGL();
    }
    
    /**
     * Consulted by backPressed; a false return marks the activity result as canceled.
     */
    public interface OnBackPressed
    {
    	boolean onPressedToHide();
    }
    
    private static final int SMALL_THUMB_SIDE = 90;
    
    private PhotoGLSurfaceView m_GLView;
    /**
     * Id of the active tool, one of the TOOLBAR_ constants; each show method sets it before
     * building fragments, and the back-stack listener resets it to TOOLBAR_MAIN when the stack
     * empties.
     */
    public int m_currentToolbar = TOOLBAR_MAIN;
    private int m_curTitle = MAIN_TITLE;
    private OnSavedGL m_onSavedGL;
    
    public OnBackPressed m_onBackPressed;
    private String m_sourcePath;
    private String m_destDir;   
    /**
     * Filled from the list retained across a configuration change (index 0).
     */
    private JSONObject m_history;
    /**
     * Stays -1 until onPause or a restored bundle supplies the action queue's current position.
     */
    private int m_historyPos = -1;
    /**
     * Tool id of the renderer's current frame when the frames toolbar opened, or -1 if there was
     * none; saved and restored with the instance state.
     */
    private int m_curFrameID;
    private UiLifecycleHelper lifecycleHelper;
    
    /**
     * Comma-joined ids of the users FriendsSaver reports as selected, or null when none are.
     */
    private String m_selectedFriends;
    
    boolean pickFriendsWhenSessionOpened;
    /**
     * A single popup field shared by the frame hint and the tilt hint; the touch interceptor nulls
     * it on dismissal.
     */
    private PopupWindow m_frameHintWnd;
    
    private String m_uid;
    private String m_hash;
    String m_token;
    private String m_time;
    private String m_caption;
    
    private boolean m_isBoundShariumService;
    private boolean m_isAdv;
    
    IabHelper m_helper;
    protected String m_price = "";
    
    int crop_count = 0;
    int rotate_count = 0;
    int effect_count = 0;
    int frame_count = 0;
    /**
     * Set to 1 by backPressed when the handler declines to hide anything.
     */
    int backpr = 0;
    /**
     * Time in milliseconds of the first back press on the main toolbar, compared against the 3000
     * ms window in onKeyDown.
     */
    long period = 0;
    
    /**
     * Counts the comma-separated entries, e.g. "12,34,56" gives 3; null or an empty string gives
     * 0.
     */
    public int getSelectedCount()
    {
    	return m_selectedFriends != null && !m_selectedFriends.isEmpty() ?
    			m_selectedFriends.split(",").length : 0;
    }
    
    public void setOnBackPressed(OnBackPressed onBackPressed)
    {
    	m_onBackPressed = onBackPressed;
    }
    
    public void setOnSavedGL(OnSavedGL onSavedGL)
    {
    	m_onSavedGL = onSavedGL;
    }
    
    /**
     * Delegates to the GL view, so it is only valid after onCreate has built m_GLView.
     */
    public int getPhotoGLSViewOperCount()
    {
    	return m_GLView.getOperationCount();
    }
    
    /**
     * Contract the fragments use to switch tools, read the active ones and toggle the ad area.
     */
    public interface IToolbarsManager
    {
    	void showRotationToolbar();
    	void showFramesToolbar();
    	void showFiltersToolbar();
    	void showCropToolbar();
    	void showMainToolbar();
    	void showEnhancesToolbar();
    	void showNotesToolbar();
    	void showStickersToolbar();
    	void showAdFragment();
    	void hideAdFragment();
    	Fragment getCurrentToolbar();
    	Fragment getCurrentTitle();
    	
    	int getCurrentToolbarID();
    }    
    
    /**
     * Each show method sets m_currentToolbar first so the title fragment is created with the new
     * id, replaces the title and toolbar containers, hides the ad area, and starts a
     * UIInteractionHandler thread with a tool-specific code. Adding the transaction to the back
     * stack lets one popBackStack in backToMain undo both replacements together.
     */
    public IToolbarsManager toolbarsManager = new IToolbarsManager() 
    {
    	
		@Override
		public void showRotationToolbar() 
		{			
			
			m_currentToolbar = TOOLBAR_ROTATION;
			Fragment newFragment = new RotationToolbarFragment();
            Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
            FragmentManager fm = getSupportFragmentManager();           
            
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
            transaction.replace(R.id.phedt_toolbars_container, newFragment);            
			transaction.addToBackStack(null);			
            transaction.commit();  
            hideAdFragment();
            // Runs the UIInteractionHandler on a new thread, off the UI thread, with this tool's
            // code.
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_ORIENT)).start();
		}

		@Override
		public void showFramesToolbar() 
		{           
		   try {
			   // Returns early if the frames tool is already showing, so a repeated tap pushes no
			   // second back-stack entry and starts no thread.
			   if (m_currentToolbar == TOOLBAR_FRAMES)
				   return;
			   
			   m_currentToolbar = TOOLBAR_FRAMES;
			   // The frame's tool id goes to the toolbar fragment, and the presence flag goes to
			   // the title fragment; with no frame the id is -1.
			   boolean isCurFrame = pictureRenderer.getCurrentFrame() != null;
			   m_curFrameID =isCurFrame ? pictureRenderer.getCurrentFrame().getToolID() : -1;
	            Fragment newFragment = FramesToolbarFragment.newInstance(m_curFrameID);
	            Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,isCurFrame);
	            FragmentManager fm = getSupportFragmentManager();
	            
	            FragmentTransaction transaction = fm.beginTransaction();
	            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
	            transaction.replace(R.id.phedt_toolbars_container, newFragment);
				transaction.addToBackStack(null);			
		        transaction.commit();  
		        hideAdFragment();
		   } catch (IllegalStateException e) {
				e.printStackTrace();
		   }
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_FRAMES)).start();
		}
		
		@Override
		public void showFiltersToolbar() 
		{
			m_currentToolbar = TOOLBAR_FILTERS;
			Fragment newFragment = new FiltersToolbarFragment();
            Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
            FragmentManager fm = getSupportFragmentManager();
            
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
            transaction.replace(R.id.phedt_toolbars_container, newFragment);
            transaction.addToBackStack(null);			
            transaction.commit();
            hideAdFragment();
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_EFFECTS)).start();
			
		}

		@Override
		public void showCropToolbar() 
		{
			m_currentToolbar = TOOLBAR_CROP;
			Fragment newFragment = new CropToolbarFragment();
            Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
            FragmentManager fm = getSupportFragmentManager();
            
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
            transaction.replace(R.id.phedt_toolbars_container, newFragment);            
            transaction.addToBackStack(null);			
            transaction.commit();
            hideAdFragment();
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_CROP)).start();
		}
		
		@Override
		public void showEnhancesToolbar()
		{
			m_currentToolbar = TOOLBAR_ENHANCES;
	        FragmentManager fm = getSupportFragmentManager();
	        
	        FragmentTransaction transaction = fm.beginTransaction();
	        
			Fragment newFragment = new EnhancesToolbarFragment();
	    	Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
	    	transaction.replace(R.id.phedt_title_container, newFragmentTitle);
	    	transaction.replace(R.id.phedt_toolbars_container, newFragment);
	    	transaction.addToBackStack(null);			
	        transaction.commit();        
	        hideAdFragment();
	        new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_ENCHANCE)).start();
		}
		
		@Override
		public void showStickersToolbar()
		{
			m_currentToolbar = TOOLBAR_STICKERS;
			Fragment newFragment = new StickersToolbarFragment();
            Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
            FragmentManager fm = getSupportFragmentManager();
            
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
            transaction.replace(R.id.phedt_toolbars_container, newFragment);
            transaction.addToBackStack(null);			
            transaction.commit();
            hideAdFragment();
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_STICK)).start();
		}


		// Whatever fragment currently occupies the toolbar container; null before the first
		// transaction.
		@Override
		public Fragment getCurrentToolbar() 
		{
			FragmentManager fm = getSupportFragmentManager();
			return fm.findFragmentById(R.id.phedt_toolbars_container);
		}
		
		@Override
		public Fragment getCurrentTitle() 
		{
			FragmentManager fm = getSupportFragmentManager();
			return fm.findFragmentById(R.id.phedt_title_container);
		}

		// Not added to the back stack, so the main toolbar and title form the base state that pops
		// return to; the ad area is shown again here.
		@Override
		public void showMainToolbar() 
		{
			m_currentToolbar = TOOLBAR_MAIN;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction =   fm.beginTransaction();
			Fragment newFragment = new MaintToolbarFragment();
			
			Fragment newFragmentTitle = new TitleFragment();
			transaction.replace(R.id.phedt_title_container, newFragmentTitle);			
			transaction.replace(R.id.phedt_toolbars_container, newFragment);
			transaction.commit();
			showAdFragment();
		}

		@Override
		public int getCurrentToolbarID() 
		{			
			return m_currentToolbar;
		}

		// Unlike the other tools, the title swap is committed in its own transaction outside the
		// back stack. Popping therefore restores only the toolbar, which is why backToMain and the
		// back-stack listener put a fresh TitleFragment in when leaving notes.
		@Override
		public void showNotesToolbar()
		{
			m_currentToolbar = TOOLBAR_NOTES;
			Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,false);
            FragmentManager fm = getSupportFragmentManager();
            
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_title_container, newFragmentTitle);
            transaction.commit();
        
            
            Fragment newFragment = new NotesToolbarFragment();
			transaction = fm.beginTransaction();
            transaction.replace(R.id.phedt_toolbars_container, newFragment);
            transaction.addToBackStack(null);			
			transaction.commit();    	            
            hideAdFragment();
            new Thread(new UIInteractionHandler(PhotoEditorActivity.this, UIInteractionHandler.PHOTOED_TEXT)).start();
		}
		
		// Only acts when the display is taller than 800 px; on shorter displays the ad container
		// is left alone. If no ad fragment exists, an empty transaction is committed.
		@Override
		public void hideAdFragment()
		{
			if(getWindowManager().getDefaultDisplay().getHeight() > 800)
    		{	    				
				FragmentManager fm = getSupportFragmentManager();
			    FragmentTransaction ft = fm.beginTransaction();					
			    Fragment fragm = fm.findFragmentById(R.id.phedt_ad_container);
			    if (fragm != null)
			    {
			    	ft.hide(fragm);
			    }
			    ft.commit();
			}
		}
		
		// Same 800 px height gate; creates an AdFragment on first use and otherwise re-shows the
		// hidden one.
		@Override
		public void showAdFragment()
		{
			if(getWindowManager().getDefaultDisplay().getHeight() > 800)
    		{	    				
				FragmentManager fm = getSupportFragmentManager();
			    FragmentTransaction ft = fm.beginTransaction();					
			    Fragment fragm = fm.findFragmentById(R.id.phedt_ad_container);
			    if (fragm == null)
			    {				
					fragm = new AdFragment();
					ft.replace(R.id.phedt_ad_container, fragm);				
			    }
			    else
			    {
			    	ft.show(fragm);
			    }
			    ft.commit();
			}
		}
		
		// Variant that also accepts a width over 800 px and only adds its step to the caller's
		// transaction, leaving the commit to the caller.
		@SuppressWarnings("unused")
		private void showAdFragment(FragmentManager fm,FragmentTransaction ft)
		{
			if(getWindowManager().getDefaultDisplay().getHeight() > 800 || getWindowManager().getDefaultDisplay().getWidth()>800)
    		{	  				
				Fragment fragm = fm.findFragmentById(R.id.phedt_ad_container);
			    if (fragm == null)
			    {				
					fragm = new AdFragment();
					ft.replace(R.id.phedt_ad_container, fragm);				
			    }
			    else
			    {
			    	ft.show(fragm);
			    }			    
			}
						
		}
    };
    
    /**
     * All point at m_GLView or its collections once onCreate has run; they are null before then.
     */
    public IPictureRotation pictureRotation;
    public IPictureRenderer pictureRenderer;
    public ICropPicture cropPicture;
    public IUndoRedoOperations operHistory;
    public IPicturesFramesCollection framesCollection;
    public IPicturesFiltersCollection filtersCollection;
    public IPictureEnhancesCollections enhancesCollection;
    public IImageProcessor imageProcessor;   
    public IPresetFilteringRules presetFilteringRules;
    public IPictureManager pictureManager;
    public IPictureEnhancesCollections stickersCollection;
    
    
    /**
     * Order matters here: the window flags and the no-title feature must be set before
     * setContentView, and the GL view must exist before the interface fields and the saved crop
     * rect are assigned.
     */
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photoeditor_main_activity);        
               
        SharedPreferences sp = getSharedPreferences("default_pref",MODE_PRIVATE);
        // The hint flag is written as true on every creation of the editor.
        sp.edit().putBoolean(HINT_KEY, true).commit();
        m_isAdv = false;       
        
        View activityRootView = findViewById(R.id.phedt_mail_lo); 
        // Watches layout passes so the notes title can be rebuilt after the keyboard hides; see
        // GLayoutListener.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new GLayoutListener());
        
        
        pictureManager = this;
        
        m_sourcePath = getIntent().getExtras().getString(KEY_SOURCE);     
        
        File file = new File(m_sourcePath);
        
        // finish() only schedules the close, so the rest of onCreate still runs with this path.
        if(!file.exists())
        	finish();
        
        m_destDir = getIntent().getExtras().getString(KEY_SAVE_PATH);
        
        m_uid = getIntent().getExtras().getString(KEY_UID);
        m_hash = getIntent().getExtras().getString(KEY_HASH);
        m_token = getIntent().getExtras().getString(KEY_TOKEN);
        m_time = getIntent().getExtras().getString(KEY_TIME);
        
        

        FrameLayout glLayout = (FrameLayout) findViewById(R.id.phedt_surface_container);
        
    	m_GLView = new PhotoGLSurfaceView(this);
    	m_GLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        m_GLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
        
        glLayout.addView(m_GLView);

        
        // Bitmap the GL view draws at the crop rectangle's corners.
        Bitmap cropPointer = BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
        m_GLView.setCornerIcon(cropPointer);
        
        // PhotoGLSurfaceView implements rotation, rendering, crop, undo/redo and image processing,
        // so these fields share one object.
        pictureRotation = m_GLView;
        pictureRenderer = m_GLView;
        cropPicture = m_GLView;
        operHistory = m_GLView;
        framesCollection =  m_GLView.getFramesCollections();
        filtersCollection = m_GLView.getFiltersCollection();
        enhancesCollection = m_GLView.getEnhancesCollections();
        stickersCollection = m_GLView.getStickersCollections();
        imageProcessor = m_GLView;      
        presetFilteringRules = new ConstPresetFiltersCollection();
        
        
        @SuppressWarnings("unchecked")
		ArrayList<Object> savedObj = (ArrayList<Object>) getLastCustomNonConfigurationInstance();
        // The retained list holds exactly the history JSON at index 0 and the crop rect at index
        // 1, as built in onRetainCustomNonConfigurationInstance; any other shape is ignored.
        if(savedObj != null && savedObj.size() == 2)
        {
        	m_history = (JSONObject) savedObj.get(0);
        	cropPicture.setCropRect((ICropPicture.CropRect)savedObj.get(1));
        }
        
        // When restoring, FragmentManager recreates the fragments itself, so the main toolbar is
        // only installed on a fresh start, avoiding duplicate fragments.
        if (savedInstanceState != null) 
        {       	
            m_historyPos = savedInstanceState.getInt(HISTORYPOS_KEY_NAME);
            // Falls back to TOOLBAR_MAIN and frame id 0 when a key is absent.
            m_currentToolbar = savedInstanceState.getInt(TOOLBAR_KEY_NAME,TOOLBAR_MAIN);
            m_curFrameID = savedInstanceState.getInt(CURRENT_FRAME_ID,0);
            
            m_GLView.showHistoryProcDialog = savedInstanceState.getBoolean(KEY_PROGRESS_DLG, false);
            
        }
        else
        {
            toolbarsManager.showMainToolbar();
        }
       
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() 
        {				
			@Override
			public void onBackStackChanged() 
			{				
				// The notes title was committed outside the back stack, so when its toolbar entry
				// is popped the plain TitleFragment must be put back by hand.
				if(m_currentToolbar == TOOLBAR_NOTES && getSupportFragmentManager().getBackStackEntryCount() == 0)
				{
					Fragment newFragmentTitle = new TitleFragment();
		            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			        transaction.replace(R.id.phedt_title_container, newFragmentTitle);			           
			        transaction.commit(); 
				}
				
				if(getSupportFragmentManager().getBackStackEntryCount() == 0)
					m_currentToolbar = TOOLBAR_MAIN;
			}
		});
        
      
        
        // Session status changes from the Facebook UiLifecycleHelper and from ensureOpenSession
        // both go to onSessionStateChanged.
        lifecycleHelper = new UiLifecycleHelper(this, new Session.StatusCallback() 
        {			
			@Override
			public void call(Session session, SessionState state, Exception exception) 
			{
				onSessionStateChanged(session, state, exception);
			}
		});
        lifecycleHelper.onCreate(savedInstanceState);
        // Opens the active session, allowing a login UI, if it is missing or not opened yet.
        ensureOpenSession();
    }
    
    
        
    
    @Override
    public void onStart() 
    {   	
		super.onStart();
		// Refreshes m_selectedFriends from FriendsSaver on each start, so a selection made
		// elsewhere is picked up; the argument is not read.
		setSelectedFriends(-1);            
    }
	
	@Override
	public void onStop() 
	{		
		super.onStop();
	}
	
	 @Override
     protected void onSaveInstanceState(Bundle outState) 
     {             
         outState.putInt(TOOLBAR_KEY_NAME, m_currentToolbar);
         outState.putInt(TITLE_KEY_NAME, m_curTitle);
         // Stores the live action-queue position rather than m_historyPos, which is only updated
         // in onPause.
         outState.putInt(HISTORYPOS_KEY_NAME, m_GLView.editorActionQueue.getCurrentPos());
         outState.putInt(CURRENT_FRAME_ID, m_curFrameID);
         outState.putBoolean(KEY_PROGRESS_DLG,m_GLView.showHistoryProcDialog);
         super.onSaveInstanceState(outState);
     }
	 
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) 
	 {
		 // The hint popup was sized to the root view's width and height when shown, so it is
		 // closed on a configuration change.
		 if(m_frameHintWnd != null)
			 m_frameHintWnd.dismiss();
		 super.onConfigurationChanged(newConfig);
	 }
	 
	@Override
	protected void onResume()
	{  
		super.onResume();     

		if( m_GLView != null )
		{			
			// The source is decoded again on every resume and the full history is replayed onto
			// it, so the edits are rebuilt on a fresh bitmap after the GL view resumes.
			Bitmap source = loadBitmap(m_sourcePath);
			// a source that doesn't decode ends the editor, as a missing one does in onCreate
			if( source == null )
			{
				finish();
				return;
			}
            m_GLView.setSourceBitmap( source );
			m_GLView.onResume();
			
	        m_GLView.applyAllHistory();
		}					
	}
	
    @SuppressWarnings("unused")
	@Override
    public Object onRetainCustomNonConfigurationInstance() 
    {    	
    	// Snapshots the action queue as JSON, together with the identifiers and the current crop
    	// rect, in the order onCreate reads them back.
    	ArrayList<Object> res = new ArrayList<Object>();    	
    	JSONObject history = m_GLView.actionQueueToJSON(m_uid, m_hash,m_token,m_time);
    	ICropPicture.CropRect rect = cropPicture.getCropRect();
    	res.add(history);
    	res.add(rect);
        return res;
    }
    
	@Override
	protected void onPause() 
	{	
		if( m_GLView != null )
		{
			// Records the queue position before the GL view pauses.
			m_historyPos = m_GLView.editorActionQueue.getCurrentPos();
			m_GLView.onPause();
		}
		Log.i("PhotoeditorActivity", "onPause");
		super.onPause();
	}

	@Override
    protected void onDestroy() 
    {
    	m_GLView.onDestroy();
    	// Resets the static sharing mode to 1 so the next editor instance starts from that value.
    	TitleFragment.s_sharingMode = 1;
    	super.onDestroy();
    }
	
	/**
	 * Non-cancelable, borderless dialog that shows the progress_bar layout.
	 */
	static class ProgressDialogFragment extends DialogFragment
	{
		public static ProgressDialogFragment newInstance()
		{	
			ProgressDialogFragment f = new ProgressDialogFragment();
			f.setCancelable(false);
			return f;
		}
		
		@Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogNoBorderNew);
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
		{
	        return inflater.inflate(R.layout.progress_bar, container, false);
	    }
		
	}	
	
	public boolean isAdv()
	{
		return m_isAdv;
	}
	
	/**
	 * The Boolean parameter says whether to finish after saving. The background step renders the
	 * result capped at MAX_SIDE_SIZE, writes it as JPEG at quality 70 to <destDir>/<hash>_f, and
	 * writes the history as <hash>.json. The result is set to canceled on IOException, when no
	 * image is produced, or when TitleFragment.saveok is 0.
	 */
	private class SavingTask extends AsyncTask<Boolean, Void, Void>
	{
		ProgressDialog procDlg;
		private boolean m_closeAfterSaving;
		@Override 
	    protected void onPreExecute() 
	    {
			super.onPreExecute();
			// Closes the GL view's own dialogs before the modal progress dialog appears.
			m_GLView.dismissDialogs();
	    	procDlg = ProgressDialog.show(PhotoEditorActivity.this, "", "Saving image...",true,false);
		}
		
		@Override
	    protected void onPostExecute(Void result) 
	    {
			procDlg.dismiss();
			m_onSavedGL.onSavedGL();
			if (m_closeAfterSaving) {
				finish();
			}
		}
		
		@Override
		protected Void doInBackground(Boolean ... clodseAfterParameter) {
			m_closeAfterSaving = clodseAfterParameter[0];
			Log.d("DEBUG","saving:"+TitleFragment.saveok);
			Bitmap resImg = m_GLView.getResultImage(PhotoEditorActivity.MAX_SIDE_SIZE);
			if(resImg != null && TitleFragment.saveok != 0)
			{
			    try 
			    {	
			    	// Re-reads the save directory from the Intent if the field was lost.
			    	if (m_destDir == null) {
			    		m_destDir = getIntent().getExtras().getString(KEY_SAVE_PATH);
			    	}
			    	FileOutputStream out;
			    	File f = new File(m_destDir);
			    	
			    	// Creates the directory chain on first save.
			    	if(!f.exists())
			    		f.mkdirs();
			    	
			    	out = new FileOutputStream(m_destDir+"/"+m_hash+"_f");
			    	
			    	resImg.compress(Bitmap.CompressFormat.JPEG, 70, out); 	
			    	out.close();
			    	
					// The history file is only written when there is at least one queued operation
					// or a frame is set (frameID not -1); otherwise an existing .json from an
					// earlier save is left untouched.
					if(m_GLView.editorActionQueue.getOperationsCount() > 0 || m_GLView.frameID != -1) 
					{
						String json = m_GLView.actionQueueToJSON(m_uid,m_hash,m_token,m_time).toString();
						File historyFile = new File(m_destDir,m_hash+".json");
						
						if(historyFile.exists()) {
							historyFile.delete();
						}
						BufferedWriter w = new BufferedWriter(new FileWriter(historyFile));
						w.write(json);
						w.flush();
						w.close();
					}
			    }
			    catch (IOException ex) 
			    {			    	
			      ex.printStackTrace();
			      setResult(RESULT_CANCELED);
			    } 	    
			}
			else {
				setResult(RESULT_CANCELED);
			}
			return null;
		}
	}
	
	/**
	 * get() makes the caller wait until doInBackground has finished writing. onPostExecute, which
	 * dismisses the dialog, calls OnSavedGL and may finish, is posted to the UI thread and runs
	 * after this method returns.
	 */
	@Override
	public void savePicture(boolean isClose)
	{ 
		AsyncTask<Boolean, Void, Void> savingTask = new SavingTask();
		savingTask.execute(isClose);
		try {
			savingTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}	
	
    /**
     * Delegates to the GL view's gallery show and hide.
     */
    public void setPopupVisibility(boolean isVisible)
    {
    	Log.d("DEBUG",""+isVisible);
    	if (isVisible)
			m_GLView.myShowGallery();
		else
			m_GLView.myHideGallery();
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Results, including the REAUTH_ACTIVITY_CODE permission request, are passed on to the
	    // active session so its callbacks fire.
	    super.onActivityResult(requestCode, resultCode, data);
	    Session session = Session.getActiveSession();
	    if (session != null) 
	    	session.onActivityResult(this, requestCode, resultCode, data);
	    Log.d("DEBUG","onActResult");
	}
	
	

	 /**
	  * Its only effect is clearing pickFriendsWhenSessionOpened once a session reports opened.
	  */
	 private void onSessionStateChanged(Session session, SessionState state, Exception exception) {
	            if (pickFriendsWhenSessionOpened && state.isOpened()) {
	                pickFriendsWhenSessionOpened = false;
	            }
	    }
	 
	 /**
	  * Collects the ids of FriendsSaver's selected users into a comma-separated string, e.g. users
	  * 12 and 34 give "12,34"; no selection leaves null.
	  */
	 private void setSelectedFriends(int reqCode)
	 {   		 
		 Collection<GraphUser> selection = FriendsSaver.getFriendsSaver().getSelectedUsers();
		 
		 if (selection != null && selection.size() > 0)
		 {
			 ArrayList<String> names = new ArrayList<String>();    
			 for (GraphUser user : selection) {
				 names.add(user.getId());
			 }
			 
			 m_selectedFriends = TextUtils.join(",", names);
		 }
		 else 
		 {
			m_selectedFriends = null;
		 }
	 }
	
	
    /**
     * Returns true if a session is already open; otherwise it starts opening one, with login UI
     * allowed, and returns false before the outcome is known.
     */
    private boolean ensureOpenSession() 
    {   	
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) 
        {
            Session.openActiveSession(this, true, new Session.StatusCallback() 
            {
                @Override
                public void call(Session session, SessionState state, Exception exception) 
                {
                    onSessionStateChanged(session, state, exception);                    
                }
            });
            
            return false;
        }
        return true;
    }
    
	/**
	 * Builds the RESULT_OK Intent. The image path has the same <destDir>/<hash>_f form SavingTask
	 * writes, the Facebook-share and save-to-device extras are fixed to false, and the tag extra
	 * may be null.
	 */
	public void setActivityResult(CharSequence message)
	{
		Log.d("DEBUG",message.toString());
		m_caption = message.toString();
		Log.d("DEBUG","x");
		Intent result = new Intent();
		result.putExtra(SHAR_MODE, TitleFragment.s_sharingMode);
		result.putExtra(RESULT_PATH_IMAGE_FULL, m_destDir + "/" + m_hash + "_f");
		result.putExtra(RESULT_HASH, m_hash);
		result.putExtra(RESULT_SOURCE, m_sourcePath);
		result.putExtra(RESULT_TIME, m_time);
		result.putExtra(RESULT_FBSHARE, false);
		result.putExtra(RESULT_TAG, m_selectedFriends);
		result.putExtra(RESULT_SAVE_TO_DEVICE, false);
		result.putExtra(RESULT_CAPTION, m_caption);
		setResult(RESULT_OK,result);
	}

	
	/**
	 * The back key is consumed here and never reaches the default handler. An extended title is
	 * collapsed first, and then the same press still returns an open tool to main. On the main
	 * toolbar, a first press starts a 3000 ms window: a second press at 2500 ms finishes, while
	 * one at 4000 ms only clears the window so the next press shows the toast again.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean res = true;
		if( keyCode == KeyEvent.KEYCODE_BACK ) 
		{
			if (TitleFragment.isExtendedEnabled)
			{
				backPressed();
				TitleFragment.isExtendedEnabled = false;
			}
		if(m_currentToolbar != TOOLBAR_MAIN)
		{
			// left as Apply leaves it, so the back stack and m_currentToolbar agree
			backToMain();
		}
		else if(!isPreBack)
		{
			isPreBack = true;
			period = System.currentTimeMillis();
			Toast toast = Toast.makeText(this, "Press back again to exit without saving.", Toast.LENGTH_LONG);
			toast.show();
		}
		else
		{
			// a second back press within 3 seconds leaves the editor
			if ((System.currentTimeMillis() - period) < 3000)
				finish();
			else
				period = 0;
			isPreBack = false;
		}
		} 
		else {
        	res = super.onKeyDown(keyCode, event);
        }
		return res;
	}
	boolean isPreBack;
 	/**
 	 * m_onBackPressed must be set before the back key is pressed with the extended title on, since
 	 * it is called without a null check.
 	 */
 	public void backPressed()
	{
 		Log.d("DEBUG", "back a");
		if(!m_onBackPressed.onPressedToHide())
		{
			Log.d("DEBUG", "back b");
			backpr = 1;
			setResult(RESULT_CANCELED);
		}
	}
 	
 	/**
 	 * popBackStack is asynchronous; once the stack is empty the back-stack listener sets
 	 * m_currentToolbar to TOOLBAR_MAIN. The notes branch also replaces the title because the notes
 	 * title was never on the back stack.
 	 */
 	public void backToMain()
 	{
 		
 		if(m_currentToolbar == TOOLBAR_NOTES)
		{
	        getSupportFragmentManager().popBackStack();
			Fragment newFragmentTitle = new TitleFragment();
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.replace(R.id.phedt_title_container, newFragmentTitle);			           
	        transaction.commit();
	      
		}
 		else
		{
			getSupportFragmentManager().popBackStack();
		}
 		
 		toolbarsManager.showAdFragment();
 	}
 	
 	/**
 	 * Shown at most once per app data: the "frame_hint" key is stored before the popup is built.
 	 * The popup covers the root layout, and any touch dismisses it and clears the field.
 	 */
 	public void showPhotoeditorFrameHint()
 	{
 		SharedPreferences sp = getSharedPreferences("default_pref",MODE_PRIVATE);
 		
 		if(sp.contains("frame_hint"))
 			return;
 		else
 			sp.edit().putBoolean("frame_hint", true).commit();
 		
 		LayoutInflater layoutInflater = getLayoutInflater();
        
 		RelativeLayout popupLayout = (RelativeLayout) layoutInflater.inflate(R.layout.photoeditor_hint, null);
        
 		m_frameHintWnd = new PopupWindow(popupLayout);      
        m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());	        
        m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(m_frameHintWnd != null)
				{
					m_frameHintWnd.dismiss();
					m_frameHintWnd = null;
				}    				
				return true;
			}
		});
        
        View root = findViewById(R.id.phedt_mail_lo);
        m_frameHintWnd.setWidth(root.getWidth());
        m_frameHintWnd.setHeight(root.getHeight());
        
        m_frameHintWnd.showAtLocation(root, Gravity.BOTTOM, 0, 0);
 	}
 	
 	/**
 	 * Same popup and layout as the frame hint, gated by its own "tilt_hint" key.
 	 */
 	public void showPhotoeditorTiltHint()
 	{
 		SharedPreferences sp = getSharedPreferences("default_pref",MODE_PRIVATE);
 		
 		if(sp.contains("tilt_hint"))
 			return;
 		else
 			sp.edit().putBoolean("tilt_hint", true).commit();
 		
 		LayoutInflater layoutInflater = getLayoutInflater();
        
 		RelativeLayout popupLayout = (RelativeLayout) layoutInflater.inflate(R.layout.photoeditor_hint, null);
        
 		m_frameHintWnd = new PopupWindow(popupLayout);      
        m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());	        
        m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(m_frameHintWnd != null)
				{
					m_frameHintWnd.dismiss();
					m_frameHintWnd = null;
				}    				
				return true;
			}
		});
        
        View root = findViewById(R.id.phedt_mail_lo);
        m_frameHintWnd.setWidth(root.getWidth());
        m_frameHintWnd.setHeight(root.getHeight());
        
        m_frameHintWnd.showAtLocation(root, Gravity.BOTTOM, 0, 0);
 	}
 	
 	/**
 	 * Both hints share m_frameHintWnd, so hiding either one is the same dismissal.
 	 */
 	public void hideTiltHint()
 	{
		hideFrameHint();
 	}
 	
 	/**
 	 * Dismisses whichever hint popup is stored; the field keeps its reference.
 	 */
 	public void hideFrameHint()
 	{
 		if(m_frameHintWnd != null)
		{
 			m_frameHintWnd.dismiss();
		}
 	} 
 	
 	/**
 	 * Reads the EXIF orientation (an IOException leaves rotation at 0) and decodes only the bounds
 	 * first, to pick a sample size. It then rotates the decoded bitmap and scales it so its longer
 	 * side fits the display limit. Returns null if the file cannot be decoded.
 	 */
 	private Bitmap loadBitmap(String sourcePath)
 	{ 		
		float rotation = 0; 		
 		try 
 		{			
 			ExifInterface exif = new ExifInterface(sourcePath);
 			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
 			ExifInterface.ORIENTATION_NORMAL);
 			
 			switch(orientation)
 			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
				default:
					rotation = 0;
					break;
			}
		} 
 		catch (IOException e) 
		{
			e.printStackTrace();
		}
 		
 		BitmapFactory.Options opts = new BitmapFactory.Options();
 		opts.inJustDecodeBounds = true;
 		Bitmap res = null;
 		BitmapFactory.decodeFile(sourcePath,opts);
 		
 		int	sampleScale	= 1; 			
 		
 		// Raises the sample size until half of each sampled side is below MAX_SIDE_SIZE: for
 		// 4000x3000, scale 1 gives 2000, scale 2 gives 1000, scale 3 gives 666 and 500, so 3 is
 		// used. The decoder may round a value that is not a power of two down.
 		while( (opts.outWidth / sampleScale) / 2 >= MAX_SIDE_SIZE || (opts.outHeight / sampleScale) / 2 >= MAX_SIDE_SIZE)
 			sampleScale++;   
 		
 		opts = new BitmapFactory.Options();
 		opts.inSampleSize = sampleScale;
 		res = BitmapFactory.decodeFile(sourcePath, opts);  		
 		if( res == null )
 			return null;
 
 		WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
 		Display d = w.getDefaultDisplay();
 		// Target is twice the longer display side, capped at MAX_SIDE_SIZE; an 800x480 display
 		// gives 1600, which is capped to 960.
 		int dispWidth = d.getHeight() > d.getWidth() ? d.getHeight() : d.getWidth();
 		dispWidth *=2;
 		if( dispWidth  > PhotoEditorActivity.MAX_SIDE_SIZE )
 			dispWidth = PhotoEditorActivity.MAX_SIDE_SIZE;
 		// The factor uses the larger of width and height, so after rotation the longer side still
 		// equals the target. E.g. 1920x1080 with a 960 target gives factor 2 and 960x540. Factors
 		// under 1 are raised to 1, so smaller images are not enlarged.
 		float screenToImageFactor = ((float)res.getWidth()/(float)dispWidth);
		if(((float)res.getHeight()/(float)dispWidth)>screenToImageFactor)		
				screenToImageFactor = ((float)res.getHeight()/(float)dispWidth);
 		if(screenToImageFactor < 1 )	
 			screenToImageFactor = 1;
 		
 		Matrix mtx = new Matrix();
 		if (rotation != 0) {
 			mtx.postRotate(rotation);
 		}
 		Bitmap rotatedBMP = Bitmap.createBitmap(res, 0, 0, res.getWidth(), res.getHeight(), mtx, false);
 		// createBitmap may return the same instance when nothing changes, so the input is recycled
 		// only when a new bitmap came back.
 		if(rotatedBMP != res) {
 			res.recycle();
 			res = null;
 		}
 		// dimensions are rounded up to even values
 		int newWidth = (int) (rotatedBMP.getWidth() / screenToImageFactor);
 		if (newWidth % 2 != 0) {
 			newWidth++;
 		}
 		int newHeight = (int) (rotatedBMP.getHeight() / screenToImageFactor);
 		if (newHeight % 2 != 0) {
 			newHeight++;
 		}
 		Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBMP, newWidth, newHeight, false);
 		// Same identity check before recycling the rotated intermediate.
 		if(scaledBitmap != rotatedBMP) {
 			rotatedBMP.recycle();
 			rotatedBMP = null;
 		}
 		return scaledBitmap;
 	}
	
	/**
	 * Same path form SavingTask writes and setActivityResult reports.
	 */
	protected String getResultFilePath()
	{
		return 	m_destDir + "/" + m_hash + "_f";
	}
 	
 	/**
 	 * Does nothing without an active session. If PERMISSIONS is missing and the session is not
 	 * OPENING, it asks for publish permission and adds a one-shot callback that stores the
 	 * preference and finishes, or reports RESULT_CANCELED to the title fragment. If the permission
 	 * is already held, it stores the preference and finishes at once.
 	 */
 	void request() 
	{
	    Session session = Session.getActiveSession();
   
	    if (session != null)
	    {
	        List<String> permissions = session.getPermissions();
	        if (!isSubsetOf(PERMISSIONS, permissions)) {
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
	                    this, PERMISSIONS);
	            newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
	            // While the session is OPENING, neither a request nor a callback is registered.
	            if (session.getState() != SessionState.OPENING) {
	            session.requestNewPublishPermissions(newPermissionsRequest);
	            
	            session.addCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {
						
						if (isSubsetOf(PERMISSIONS, session.getPermissions())) {
							SharedPreferences pref = getSharedPreferences("default_pref", MODE_PRIVATE);
							SharedPreferences.Editor edi = pref.edit();
							edi.putBoolean(PERM_PUB_ACT_REC, true);
							edi.commit();
							completePermissionRequest();
							Log.d("DEBUG", "B");
						}
						else {
							((TitleFragment)toolbarsManager.getCurrentTitle()).onShareDialogComplete(RESULT_CANCELED);
							Log.d("DEBUG", "C");
						}
						// Removes itself so later session changes don't repeat the result or
						// finish again.
						session.removeCallback(this);
					}
	            });
	            }
	        } else {
	        	SharedPreferences pref = getSharedPreferences("default_pref", MODE_PRIVATE);
				SharedPreferences.Editor edi = pref.edit();
				edi.putBoolean(PERM_PUB_ACT_REC, true);
				edi.commit();
	        	completePermissionRequest();
	        }
	    }

	}
 	
 	/**
 	 * Sets a RESULT_OK result with an empty caption, then closes the editor.
 	 */
 	private void completePermissionRequest() {
 		setActivityResult("");
 		finish();
 	}

	/**
	 * True when every element of subset is in superset; an empty subset is always true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * After each layout pass that reports the keyboard hidden, waits 500 ms off the UI thread.
	 * Then, if notes is still the active tool, it rebuilds the notes title with the same
	 * done-button visibility.
	 */
	private class GLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener  
	{

		@Override
		public void onGlobalLayout() {	        
	        if(getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES)
	        {	        	
	        	AsyncTask<Void, Void, Void> delayed = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPostExecute(Void result) {
						
						if(m_currentToolbar == TOOLBAR_NOTES)
						{
							// An IllegalStateException, e.g. from a commit after the state was
							// saved, is swallowed and the title is left as it was.
							try {
								Fragment fragm = getSupportFragmentManager().findFragmentById(R.id.phedt_title_container);
								if(fragm instanceof ToolbarTitleFragment)
								{
									int vis = ((ToolbarTitleFragment)fragm).doneBtn.getVisibility();
									Fragment newFragmentTitle = ToolbarTitleFragment.newInstance(m_currentToolbar,vis == View.VISIBLE);
						            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
							        transaction.replace(R.id.phedt_title_container, newFragmentTitle);			           
							        transaction.commit();
								}
							} catch (IllegalStateException e) {
							}
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {							
							e.printStackTrace();
						}
						return null;
					}
	        	};
	        	
	        	delayed.execute();
	        }
		}			
	}	
}

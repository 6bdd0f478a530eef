/*
 * Shows a swipeable pager of photos described by a JSON array and lets the user like or skip each
 * one, by button or by voice, sending every vote to a server and recording it back into the array.
 * The data comes from a bound service's ContentManager or from the cached JSON file; an
 * AdapterDataLoader fetches it, and its completion installs a VotePagerAdapter, which also sets
 * the shared m_array. Votes live both in m_votemap, keyed by page position, and in each item's
 * "voted" field, which is rewritten to the cache file. Full images and avatars are downloaded on a
 * PriorityExecutor, returned to the main thread through m_taskResultHandler and cached as files
 * named by a hash of their URL. Loading starts only after onStart binds the service and
 * onServiceConnected, or a later onResume, calls startAsync.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.awwpics.Aww;
import com.caltefen.awwpics.AwwImageView;
import com.caltefen.awwpics.AwwService;
import com.caltefen.awwpics.ContentManager;
import com.caltefen.awwpics.DataLoader;
import com.caltefen.awwpics.HackyViewPager;
import com.caltefen.awwpics.MainActivity;
import com.caltefen.awwpics.MediaScannerNotifier;
import com.caltefen.awwpics.R;
import com.caltefen.awwpics.SoftReferences;
import com.caltefen.awwpics.caching.PriorityCallable;
import com.caltefen.awwpics.caching.PriorityExecutor;
import com.caltefen.awwpics.service.ServerWorker;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.DirectLinkCreator2;
import com.caltefen.sharlibs.UIInteractionHandler;
import com.caltefen.sharlibs.Utils;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Passes itself to bindService as the ServiceConnection, to ServerWorker for rating-dialog
 * requests, and to MainActivity for hint events and for the save, share and edit actions.
 */
public class VoteFragment extends Fragment implements View.OnClickListener,
		ServiceConnection, ServerWorker.IShowRatingDialog, MainActivity.WhenHintIsShowing, MainActivity.VotingAction{

	/**
	 * Subdirectory of the app's external files dir where downloaded images and avatars are cached
	 * when external storage is mounted; otherwise the private "data" dir is used.
	 */
	private static final String TEMP = ".temp";
	/**
	 * Process-wide instance taken in onCreate; it receives the vote URLs and calls back
	 * onNeedRatingDialog.
	 */
	ServerWorker m_serverWorker;
	private static final String TAG = "DEBUG";
	
	/**
	 * Runs the image download tasks; onDestroy shuts it down.
	 */
	private PriorityExecutor m_priorExecutor;
	/**
	 * Position to vote, rebuilt from the JSON by updateVotesMap and updated by handleClick;
	 * m_pageListener reads it to decide whether forward paging is allowed.
	 */
	private HashMap<Integer,VoteType> m_votemap;
	
	private Button m_skipBtn, m_likeBtn;
	
	
	/**
	 * Base that createURLStr appends the form-encoded token, object, vote and owner parameters to;
	 * it already ends in the query separator.
	 */
	private static final String VOTE_URL = "https://votes.example/mvote.php?";
	
	/**
	 * Integer codes sent as the "vote" parameter and stored in each item's "voted" field;
	 * updateVotesMap maps only codes 0, 1 and 2 back into the enum.
	 */
	protected enum VoteType {
		NONE(0), LIKE(1), SKIP(2),UNLIKE1(3),UNLIKE2(4),UNLIKE5(5);

		private final int value;

		private VoteType (int value) {
			this.value = value;
		}

		public int getValue () {
			return value;
		}
	}

	/**
	 * Preference key holding whether the publish permission was granted; isNeedPermissionRequest
	 * reads it and the permission callback writes it.
	 */
	private static final String PERM_PUB_ACT_REC = "pub_act_rec";
	private static final String CAPTION = "caption";
	private static final String OWNER_PIC = "owner_pic";
	private static final String OWNER_NAME = "owner_name";

	private static final String FULL = "full";
	/**
	 * Publish permission that must be held before any non-skip vote is handled.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_stream");

	/**
	 * Values of Message.what for m_taskResultHandler, chosen by the download task's isFullImage
	 * flag.
	 */
	private static final int MESSAGE_FULL_IMAGE = 110;
	private static final int MESSAGE_AVATAR = 111;
	
	/**
	 * Request code for the permission request; onActivityResult forwards its result to the active
	 * session.
	 */
	public static final int REAUTH_ACTIVITY_CODE = 1240;


	
	private TextView m_fbUserName, m_caption, m_likesTextView,m_when, m_emptyView;
	
	private ImageView m_fbUserAvatar;
	
	private HackyViewPager m_pager;
	
	private RelativeLayout m_rl;

	/**
	 * Index of the page being voted on, into both m_array and m_votemap; it changes only in
	 * onPageSelected once the paging gate lets the move through.
	 */
	private int m_currPos;
	/**
	 * Assigned by the VotePagerAdapter constructor and read by every vote, save, share and edit
	 * method; null before the first load and after onDestroy.
	 */
	private JSONArray m_array;
	private AwwService.LocalBinder m_boundService;
	private ContentManager m_manager;
	
	/**
	 * pendingRequest keeps taps from starting a second permission request while one is open;
	 * mIsBound makes binding and unbinding happen at most once each.
	 */
	private boolean pendingRequest = false,mIsBound = false;
	private PhotoTap m_photoTap;
	private AdapterDataLoader m_dataLoader;
	/**
	 * Requested start page; -1 means none, in which case onPostExecute starts at an unvoted page.
	 */
	private int m_pagerScrollPos = -1;
	/**
	 * isVisible is the overlay state toggled by a photo tap; isDestroyed makes handler messages
	 * and download tasks do nothing after onDestroy.
	 */
	boolean	 isVisible=true,isLeftOf=false,isDestroyed=false;
	/**
	 * Set in onStop so speech callbacks and the no-speech timer stop restarting the recognizer.
	 */
	private boolean isStopped=false;
	
	private SpeechRecognizer m_speech;
	private Intent mSpeechRecognizerIntent;
	private AudioManager mAudioManager;
	/**
	 * True while mNoSpeechCountDown runs; volatile because speech callbacks and the timer both
	 * read and clear it.
	 */
	private volatile boolean mNoSpeechCountDownOn;

	/**
	 * The host must implement PhotoTap, otherwise attaching throws ClassCastException; photo taps
	 * are reported to it.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(!(activity instanceof PhotoTap)){
			throw new ClassCastException(activity.toString() + " must implemenet PhotoTap");
		}
		m_photoTap = (PhotoTap) activity;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so that a recreated fragment restores the same page through m_pagerScrollPos in
		// onCreate.
		outState.putInt("curChoice", m_currPos); 			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG,"VoteFragment created");
		m_votemap = new HashMap<Integer,VoteType>();
		Bundle b = getArguments();
		// A first creation takes the start page from the "pos" argument, or -1 if absent; a
		// recreation takes the saved page, defaulting to 0.
		if(savedInstanceState==null)
			m_pagerScrollPos = b.containsKey("pos")?getArguments().getInt("pos"):-1;
		else 
			m_pagerScrollPos= savedInstanceState.getInt("curChoice", 0);
		// Clearing the arguments means a later onCreate with no saved state gets -1 instead of the
		// same start page again.
		getArguments().clear();
		m_priorExecutor = new PriorityExecutor(new PriorityBlockingQueue<Runnable>());
		isDestroyed = false;
		m_serverWorker = ServerWorker.getInstance();
		// Registers this fragment as callback with ServerWorker and, through casts that require
		// the host to be MainActivity, for hints and voting actions.
		m_serverWorker.setIShowRatingDialog(this);
		((MainActivity)getActivity()).setWhenHint(this);
		Log.d(TAG, "IS_REC_2 : "+String.valueOf(getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).getBoolean(
				"pref_rec_accept", false)));
		((MainActivity)getActivity()).setVotingActionCallback(this);
		// Availability is only logged; the recognizer is created either way.
		boolean available = SpeechRecognizer.isRecognitionAvailable(Aww.getAppContext());
    	Log.d(TAG, "available = " + available);
        m_speech = SpeechRecognizer.createSpeechRecognizer(Aww.getAppContext());
        
        m_speech.setRecognitionListener(new SpeechListener());
        // Free-form recognition in US English with up to 20 alternatives; onResults scans every
        // alternative for a command word.
        mSpeechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,20);
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                Aww.getAppContext().getPackageName());
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en_US");
        mSpeechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en_US");
        // Used to mute the system stream when listening starts and unmute it once the recognizer
        // is ready or gives up.
        mAudioManager = (AudioManager) Aww.getAppContext().getSystemService(Context.AUDIO_SERVICE);                
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both buttons report to onClick and the pager reports page changes to m_pageListener.
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.vote_lay,container,
				false);
		m_emptyView = (TextView) rootView.findViewById(R.id.vote_empty_tv);
		m_likesTextView = (TextView) rootView.findViewById(R.id.vote_likes_count);
		m_when = (TextView) rootView.findViewById(R.id.vote_when);
		m_skipBtn = (Button) rootView.findViewById(R.id.vote_lay_btn_skip);
		m_skipBtn.setOnClickListener(this);
		m_likeBtn = (Button) rootView.findViewById(R.id.vote_lay_btn_like);
		m_likeBtn.setOnClickListener(this);
		m_fbUserAvatar = (ImageView) rootView.findViewById(R.id.vote_fb_info_iv);
		m_fbUserName = (TextView) rootView.findViewById(R.id.vote_fb_info_tv1);
		m_caption = (TextView) rootView.findViewById(R.id.vote_fb_info_tv2);
		m_pager = (HackyViewPager) rootView.findViewById(R.id.vote_pager);
		m_pager.setOnPageChangeListener(m_pageListener);
		m_rl = (RelativeLayout) rootView.findViewById(R.id.vote_fb_info);
		setLeftDrawables();
		return rootView;
	}
	
	
	/**
	 * Chooses the skip button's label from the first of the preference keys skip1 to skip4 that
	 * exists; skip3 and skip4 also strip its compound drawables, and no key leaves the layout's
	 * own look.
	 */
	private void setLeftDrawables() {
		Drawable smile = getActivity().getResources().getDrawable(R.drawable.smile_selector);
		smile.setBounds(0, 0, 6, 6);
		SharedPreferences pref = getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		if(pref.contains("skip1")){
			m_skipBtn.setText("Skip");
		}else if(pref.contains("skip2")){
			m_skipBtn.setText("Next");
		}else if(pref.contains("skip3")){
			m_skipBtn.setCompoundDrawables(null, null, null, null);
			m_skipBtn.setText("Skip");
		}else if(pref.contains("skip4")){
			m_skipBtn.setCompoundDrawables(null, null, null, null);
			m_skipBtn.setText("Next");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed so the permission request started in permissionRequest, which uses
		// REAUTH_ACTIVITY_CODE, reaches the session's callback.
		Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// isStopped is cleared before binding so speech restarts are allowed again; the load
		// itself starts from onServiceConnected.
		isStopped = false;
		doBindService();		
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// The flag is set before the recognizer is stopped so any callback caused by the stop or
		// cancel does not restart listening.
		isStopped = true;
		doUnbindService();
		if (m_speech != null) {
            m_speech.stopListening();
            m_speech.cancel();
        }
		super.onStop();
	}
	
	@Override
	public void onDetach() {			
		super.onDetach();
		Log.d(TAG, "onDetatch");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads again only when the service is already connected; on the first start
		// onServiceConnected does the load instead.
		if(m_manager!=null){
			Log.d(TAG, "onResume1");
			startAsync();
		}
	}
	
	
	
	/**
	 * Loads only when there is no data yet or the "extra" preference asks for a friends reload. A
	 * loader that is still running is left alone and the "extra" flag is removed instead;
	 * otherwise a new loader is started. For example, with m_array set and no "extra" key nothing
	 * happens.
	 */
	private void startAsync(){
		if(m_array == null||getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).contains("extra")){
		if (m_dataLoader != null) {
			if (m_dataLoader.getStatus() != AsyncTask.Status.RUNNING) {
				Log.d(TAG, "onResume2");
				Log.d(TAG, "onResume3");
				// Falls back to the application context when the fragment is no longer attached.
				m_dataLoader = new AdapterDataLoader(getActivity()!=null?
						getActivity():Aww.getAppContext(), m_pager,
						ContentManager.s_type,ContentManager.s_order);
				m_dataLoader.execute();
			}else{
				getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit().remove("extra").commit();
				Log.d(TAG, "extraRemoved");
			}
		} else {
			m_dataLoader = new AdapterDataLoader(getActivity()!=null?
					getActivity():Aww.getAppContext(), m_pager,
					ContentManager.s_type,ContentManager.s_order);
			m_dataLoader.execute();
		}
		}
	}
	
	/**
	 * Fetches the photo array off the main thread and installs it in the pager when done; x and y
	 * carry the display size to ContentManager.getData, and isExtra is fixed when the loader is
	 * built.
	 */
	public class AdapterDataLoader extends DataLoader {
		ContentManager.Type m_type;
		ContentManager.Order m_order;
		HackyViewPager m_vp;
		private Context context;
		LayoutInflater inflater;
		private int x,y;
		private boolean isExtra; 
		private static final String PROGRESS_DIALOG = "progress_dialog";

		FriendsProgressDialog m_progressDialog;

		public AdapterDataLoader(Context context,HackyViewPager vp,
				ContentManager.Type type, ContentManager.Order order) {
			m_vp = vp;
			m_type = type;
			m_order = order;
			this.context = context;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// When detached, x and y stay 0 and are passed on as such.
			if(getActivity()!=null){
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				x = display.getWidth();
				y = display.getHeight();
			}
			isExtra = getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).contains("extra");
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// In extra mode the cached JSON file is deleted first, so the file check below always
			// finds it gone and the progress dialog is shown.
			isAdapterRun = true;			
			if (!isCancelled()) {
				if(isExtra){
					MainActivity.s_jsonFile.delete();
				}
				if(!MainActivity.s_jsonFile.exists())
					showProgressDialog();
				m_emptyView.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			try {
			if (!isCancelled()) {
				if (result != null) {
					if (result.length() == 0) {
						setViewEmpty(true);
					} else {
						if (getActivity() != null) {
							setViewEmpty(false);
							m_pager.setAdapter(new VotePagerAdapter(getActivity(), result));
							updateVotesMap();
							// Example: with no requested page and votes {0: LIKE, 1: SKIP, 2:
							// NONE}, the start page is 2; with no NONE entry it is 0.
							m_pagerScrollPos = m_pagerScrollPos == -1?getFirstNonVotedIdx():m_pagerScrollPos;
							m_pager.setCurrentItem(m_pagerScrollPos);
							m_pageListener.onPageSelected(m_pagerScrollPos);
							Log.d(TAG, "d "+String.valueOf(m_pagerScrollPos));
						} else {
							setViewEmpty(true);
						}
					}
				} else {
					setViewEmpty(true);
				}				
			}
			} catch (Exception e) {
				Log.d(TAG, "Something wrong in vote");
			}
			isAdapterRun=false;
			hideProgressDialog();
		}
		
		/**
		 * true shows the empty message and hides the info panel and both buttons; false does the
		 * reverse.
		 */
		private void setViewEmpty(boolean isVisible){
			m_emptyView.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
			m_rl.setVisibility(!isVisible?View.VISIBLE:View.INVISIBLE);
			m_skipBtn.setVisibility(!isVisible?View.VISIBLE:View.INVISIBLE);
			m_likeBtn.setVisibility(isVisible?View.INVISIBLE:View.VISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray result = null;
			if (!isCancelled()) {
				Log.d(TAG, "start");
				if (m_manager != null) {
					if(isExtra){
						result = m_manager.getData(ContentManager.Type.FRIENDS,ContentManager.Order.TREND, x, y);
					}else if(!MainActivity.s_jsonFile.exists())
						result = m_manager.getData(m_type, m_order, x, y);
					else {
						hideProgressDialog();
						return Utils.getJSONFromFile(MainActivity.s_jsonFile);
					}
				}else if(MainActivity.s_jsonFile.exists()){
					hideProgressDialog();
					return Utils.getJSONFromFile(MainActivity.s_jsonFile);
				}					
			}else{
				hideProgressDialog();
				isAdapterRun=false;
			}
			return result;
		}

		@Override
		protected void onCancelled() {
			isAdapterRun=false;
			hideProgressDialog();
			Log.d(TAG, "isCanceled Vote");
			m_manager.cancelRequest();						
			super.onCancelled();
		}

		/**
		 * Removes any earlier dialog with the same tag in the same transaction and dismisses this
		 * loader's previous one, so at most one progress dialog is shown.
		 */
		private void showProgressDialog(){
			hideProgressDialog();
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			final Fragment prev = getFragmentManager().findFragmentByTag(PROGRESS_DIALOG);
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			if(m_progressDialog!=null)
				m_progressDialog.dismiss();
			m_progressDialog = FriendsProgressDialog.newInstance(0);
			m_progressDialog.show(ft,PROGRESS_DIALOG);
		}


		/**
		 * dismiss can throw IllegalStateException once the fragment state is saved; it is ignored
		 * so the load still finishes.
		 */
		private void hideProgressDialog() {
			if(m_progressDialog!=null&&m_progressDialog.isAdded())
				try {
					m_progressDialog.dismiss();
				} catch (IllegalStateException e) { }
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// Set first so messages still queued on m_taskResultHandler and tasks not yet started do
		// nothing.
		isDestroyed =true;
		if(m_dataLoader!=null)
			m_dataLoader.cancel(true);
		if (m_speech != null) {
            m_speech.stopListening();
            m_speech.cancel();
        }
		// The executor is shut down on a thread of its own, which gives it 100 ms before forcing
		// the shutdown.
		new Thread() {
			@Override
			public void run() {
				m_priorExecutor.shutdown();
				try {
					if (!m_priorExecutor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
						Log.d(TAG, "SHTDWN1");
						m_priorExecutor.shutdownNow();
					}
					Log.d(TAG, "SHTDWN2");
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.d(TAG, "SHTDWN3");
				}
			}
		}.start();
		// The adapter is removed before m_array is cleared; getCount then reports 0. Cached
		// soft-referenced bitmaps are dropped as well.
		if(m_pager!=null){
			m_pager.removeAllViews();
			m_pager.setAdapter(null);
		}
		m_array=null;
			SoftReferences.clear();
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName className,IBinder service) {
		Log.d(TAG, "onConnected");
		m_boundService = (AwwService.LocalBinder) service;
		m_manager = m_boundService.getContentManager();
		startAsync();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.d(TAG, "onDisconnected");
		// Only the binder is dropped; m_manager keeps the last ContentManager.
		m_boundService = null;				
	}
	
	/**
	 * mIsBound is set right after the bind call, before the connection arrives, so a repeated
	 * onStart does not bind twice.
	 */
	void doBindService() {
		if (!mIsBound) {
			getActivity().bindService(new Intent(getActivity(),AwwService.class), this,Context.BIND_AUTO_CREATE);
		mIsBound = true;
		}
	}
	
	void doUnbindService() {
		if (mIsBound) {
			getActivity().unbindService(this);
		mIsBound = false;
		}
	}

	@Override
	public void onClick(View v) {
		
		if (isNeedPermissionRequest() && v.getId() != m_skipBtn.getId()) {
			if(!pendingRequest)
				permissionRequest(v);
		} else {
			handleClick(v);
		}		
	}
	
	@Override
	public void onNeedRatingDialog() {	
		showDialog();
	}
	
	@Override
	public void onDismissHint(boolean isDissmissed) {
		getView().findViewById(R.id.vote_fb_info).setVisibility(isDissmissed?View.VISIBLE:View.INVISIBLE);
	}
	
	private void handleClick(View v){
		// Button selection states track the current vote. Skip: if like is selected it sends NONE
		// and stores the page's existing vote again; if skip is not selected it sends and stores
		// SKIP; if skip is selected it sends NONE. Like: if like is not selected it sends and
		// stores LIKE; if like is selected with a tag that is neither null nor "speech" it asks to
		// unlike and returns without storing or paging, otherwise it stores the existing vote and
		// pages on.
		VoteType voteType= m_votemap.get(m_currPos);
		if (v.getId() == m_skipBtn.getId()) {
			if(!m_skipBtn.isSelected()){
				if(m_likeBtn.isSelected())
					sendVote(VoteType.NONE);//unlike
				else{
					m_skipBtn.setSelected(true);
					voteType = VoteType.SKIP;
					sendVote(voteType);
				}
			}else{
				sendVote(VoteType.NONE);//unskip
			}				
		} else if (v.getId() == m_likeBtn.getId()) {
			if(!m_likeBtn.isSelected()){
				m_likeBtn.setSelected(true);
				voteType = VoteType.LIKE;
				sendVote(voteType);			
			}else {
				if(m_likeBtn!=null&&m_likeBtn.getTag()!=null&&!m_likeBtn.getTag().equals("speech")){
					m_likeBtn.setTag("");
					showUnlikingDialog();			
					return;
				}else
					m_likeBtn.setTag("");
			}
		}
		// The map is updated before paging so the forward gate in onPageSelected sees this page's
		// new vote; the JSON field and file are updated too.
		m_votemap.put(m_currPos, voteType);
		setJSONdata(m_currPos, "voted", voteType.getValue());
		m_pager.setCurrentItem(m_currPos+1);
	}
	
	/**
	 * show can throw IllegalStateException once state is saved; that case is ignored.
	 */
	private void showDialog(){
		try {
			if (getActivity() != null&&mIsBound) {
				DialogFragment dlg = new SetRatingDialog();
				dlg.show(getActivity().getSupportFragmentManager(), "RAT_DLG");
			}
		} catch (IllegalStateException e) {}
		}		
	
	
	/**
	 * Changes one item of m_array and rewrites the whole array to the cache file, which
	 * doInBackground reads back on the next load, so votes survive a reload. JSON errors are
	 * printed and the file is still written.
	 */
	void setJSONdata(int pos,String key,int val){
		try {
			Log.d(TAG, "old json object "+m_array.getJSONObject(pos).toString());;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			m_array.getJSONObject(pos).put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			Log.d(TAG, "new json object "+m_array.getJSONObject(pos).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Utils.setJSONToFile(m_array, MainActivity.s_jsonFile);
	}
	
    /**
     * The URL is built for the current page; if its ids cannot be read the error is printed and
     * nothing is sent.
     */
    protected void sendVote(VoteType voteType) {
		try {
			m_serverWorker.sendVote(createURLStr(voteType));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

    /**
     * Not cancelable, so one button always runs. OK deselects like, sends UNLIKE1 and records SKIP
     * in the map without touching the JSON or paging; Cancel sends UNLIKE2 and pages on, leaving
     * the like in place.
     */
    private void showUnlikingDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage("Unlike it?");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                m_likeBtn.setSelected(false);
                sendVote(VoteType.UNLIKE1);
                m_votemap.put(m_currPos, VoteType.SKIP);
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendVote(VoteType.UNLIKE2);
                m_pager.setCurrentItem(m_currPos + 1);

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Parameters go in the order token, object, vote, owner; the token is left out when detached
	 * and is empty if none is stored. Example: a LIKE gives vote=1 between the current item's
	 * object_id and owner_id. A missing id throws JSONException to the caller.
	 */
	private String createURLStr(VoteType type) throws JSONException {
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		if(getActivity()!=null)
			param.add(new BasicNameValuePair("token", getActivity().getSharedPreferences(
				"default_pref", Context.MODE_PRIVATE).getString("token", "")));
		param.add(new BasicNameValuePair("object", m_array.getJSONObject(m_currPos).getString("object_id")));
		param.add(new BasicNameValuePair("vote", String.valueOf(type.getValue())));
		param.add(new BasicNameValuePair("owner", m_array.getJSONObject(m_currPos).getString("owner_id")));
		return VOTE_URL + URLEncodedUtils.format(param, null);
	}
	
	/**
	 * MESSAGE_FULL_IMAGE finds the full-image page by its hash tag. MESSAGE_AVATAR sets the avatar
	 * only if the user is still on position arg1. After either, the bitmap is written to the cache
	 * file as JPEG quality 70. The RLNULL early return skips that write.
	 */
	Handler m_taskResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages that arrive after onDestroy are dropped without touching views or files.
			if(!isDestroyed){
				Pair<Bitmap, File> p = (Pair<Bitmap, File>) msg.obj;
				int pos = msg.arg1;
				switch (msg.what) {
				case MESSAGE_FULL_IMAGE:
					// Pages are tagged with their image hash in instantiateItem, so a page
					// destroyed by scrolling is no longer found.
					View rl = m_pager.findViewWithTag(msg.getData().get("hash"));
					if(rl==null) {Log.d(TAG,"RLNULL"); return;}
					
					if (p.first != null)
						((AwwImageView) rl.findViewById(R.id.awwImageView1)).setImageBitmap(p.first);
					ProgressBar pb = (ProgressBar)rl.findViewById(R.id.pager_item_bar);
					pb.setVisibility(View.INVISIBLE);
					// The like hint is shown on the first full image unless the user has denied it
					// or it was already shown.
					SharedPreferences pref =getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE);
					if(!pref.contains("deny_hint")&&!pref.contains("show_hint2"))
						showHint(pb);
					break;

				case MESSAGE_AVATAR:
					// arg1 is the page that was current when the avatar download started, so an
					// avatar arriving after the user moved on is not shown, only cached.
					if (pos == m_currPos) {
						m_fbUserAvatar.setImageBitmap(p.first);
					}
					break;
				}
				// For a message built in instantiateItem the file already exists and is
				// overwritten with a re-encoded copy.
				try {
					OutputStream out = new FileOutputStream(p.second);
					p.first.compress(Bitmap.CompressFormat.JPEG,70, out);
					out.close();
				} catch (Exception e) {
					Log.d(TAG,"something wrong in handling msg 1");

				}
			}
		}
	};

	PhotoViewAttacher.OnPhotoTapListener photoTap = new PhotoViewAttacher.OnPhotoTapListener() {
		
		@Override
		public void onPhotoTap(View view, float x, float y) {
			Log.d("DEBUG",String.valueOf(isVisible));
			// The flag flips before the visibility is chosen: true becomes false and the overlay
			// is hidden, false becomes true and it is shown again; the host is told the new state.
			final int visibility = (isVisible = !isVisible)?View.VISIBLE:View.INVISIBLE;
			getView().findViewById(R.id.vote_fb_info).setVisibility(visibility);
			m_likeBtn.setVisibility(visibility);
			m_skipBtn.setVisibility(visibility);
			m_likesTextView.setVisibility(visibility);
			m_photoTap.photoTap(isVisible);
		}
	};

	ViewPager.OnPageChangeListener m_pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int pos) {
			// Codes 3 to 5 and pages past the map have no entry, so their next page is never held
			// back.
			if(pos>0&&m_votemap.get(pos - 1)!=null){
				// Forward paging is gated on the previous photo's vote. When it is still NONE and
				// this page is neither the restored start position nor at or behind m_currPos, the
				// pager snaps back one page and m_currPos is left unchanged. LIKE, SKIP, the other
				// values and an entry left out of the map let the move through.
				switch (m_votemap.get(pos - 1)) {
				case NONE:
					// Example: with m_currPos 3, no requested start page and {3: NONE}, swiping to
					// page 4 snaps back to 3, shows the like hint and keeps m_currPos at 3.
					if(pos == m_pagerScrollPos||pos<=m_currPos) 
						Log.d(TAG, "e 2 " + String.valueOf(pos));
					else {
						// the previous photo has no vote yet, so go back to it
						m_pager.setCurrentItem(pos - 1);
						if(getActivity()!=null&&(MainActivity)getActivity()!=null)
						((MainActivity)getActivity()).showHint2(m_likeBtn);
						Log.d(TAG, "e 1 " + String.valueOf(pos));
						return;
					}
					break;
				case LIKE:
					Log.d(TAG, "e 3 " + String.valueOf(pos));
					break;
				case SKIP:
					Log.d(TAG, "e 3 " + String.valueOf(pos));
					break;
				default:
					break;
				}
			}

			// Updating m_currPos before setEnv matters because setEnv's avatar download and the
			// vote methods index by it.
			m_currPos = pos;
			setEnv(m_currPos);
			if (pos >= m_pager.getAdapter().getCount() && pos > 0) {
				Toast toast = Toast.makeText(getActivity(),"No more photos to show", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, -50);
				toast.show();
			}
		}

	};

	private boolean isAdapterRun = false;

	/**
	 * Fills the info panel from the item's owner_name, caption, owner_pic, likes_count and when; a
	 * missing key stops the remaining fields, but the button states below are set regardless.
	 */
	private void setEnv(int i) {
		try {
			JSONObject json = m_array.getJSONObject(i);
			m_fbUserName.setText(json.getString(OWNER_NAME));
			setCaption(json.getString(CAPTION));
			setFBAvatar(json.getString(OWNER_PIC));			
			setLikesCount(json.getString("likes_count"));	
			setWhen(json.getString("when"));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// A NONE or missing entry leaves both buttons unselected.
		m_likeBtn.setSelected(m_votemap.get(i)==VoteType.LIKE);
		m_skipBtn.setSelected(m_votemap.get(i)==VoteType.SKIP);
	}

	private void setCaption(String caption) {
		// A blank or whitespace-only caption is hidden with GONE, so it takes no space.
		if(caption.trim().isEmpty())
			m_caption.setVisibility(View.GONE);
		else {
			m_caption.setVisibility(View.VISIBLE);
			m_caption.setText(caption);}
	}

	private void setLikesCount(String likesCount) {
		// "1" gives "1 like"; any other string, such as "0" or "12", takes " likes".
		m_likesTextView.setText(likesCount+(likesCount.equals("1")?" like":" likes"));
	}

	private void setWhen(String when) {
		m_when.setText(when+", ");
	}

	/**
	 * The avatar file is named by the hash of its URL; if absent, the default icon is shown and a
	 * download tagged with the current page is queued. Because setEnv runs on each page change,
	 * listening restarts here on every page while voice voting is accepted, with the system stream
	 * muted until the recognizer is ready.
	 */
	private void setFBAvatar(String url) throws MalformedURLException {
		
		File parent = Utils.externalStorageIsMounted() ?
		 getActivity().getExternalFilesDir(TEMP) : getActivity().getDir("data", Context.MODE_PRIVATE);
		String hash = Utils.takeHash(url);
		final File file = new File(parent, hash);
		if (!file.exists()) {
			m_fbUserAvatar.setImageBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.com_facebook_profile_default_icon));
			m_priorExecutor.submit(new PagerPhotoDownloadTask(m_currPos,hash,url,file,false));			
		} else{
			m_fbUserAvatar.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
		}
        if(getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).getBoolean(
                "pref_rec_accept", false)){
            m_speech.startListening(mSpeechRecognizerIntent);
            mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        }
	}

	/**
	 * Every task reports priority 0 and compares equal to any other, so the executor's priority
	 * queue imposes no order among them.
	 */
	private class PagerPhotoDownloadTask extends PriorityCallable<String> {
		private int m_id;
		private String m_url;
		private File m_file;
		private boolean m_isFullImage;

		public PagerPhotoDownloadTask(String hash) {
			super(hash);
		}

		public PagerPhotoDownloadTask(int id, String hash, String url, File file, boolean isFullImage) {
			this(hash);
			this.m_id = id;
			this.m_url = url;
			this.m_file = file;
			this.m_isFullImage = isFullImage;
		}

		@Override
		public int getPriority() {
			return 0;
		}

		@Override
		public String call() throws Exception {
			// Skips the network work entirely once the fragment is destroyed.
			if(isDestroyed)
				return null;
			final Bitmap bmp = getBMP(m_url);
			if (bmp != null) {
				Message msg = new Message();
				// Full images and avatars share one path; what, arg1 and the hash in the data
				// bundle tell the handler which view to update.
				msg.what = m_isFullImage ? MESSAGE_FULL_IMAGE : MESSAGE_AVATAR;
				msg.obj = new Pair<Bitmap, File>(bmp, m_file);
				msg.arg1 = m_id;
				Bundle b = new Bundle();
				b.putString("hash", m_hash);
				msg.setData(b);
				m_taskResultHandler.sendMessage(msg);				
			} else
				Log.d(TAG, "bmp is null");		
			return m_hash;
		}

		@Override
		public void setPriority(int priority) {}

		@Override
         public String getHashAsId() {
			return m_hash;
		}

		@Override
		public int compareTo(PriorityCallable<String> another) {
			return 0;
		}

		/**
		 * One GET per call with a new client; the body is buffered before decoding, and any
		 * exception or undecodable body yields null.
		 */
		private Bitmap getBMP(String url){
			Bitmap bmp = null;
			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
				httpRequest.abort();
			} catch (Exception e) {
			}
			return bmp;
		}
	}
	
	
	/**
	 * Rebuilds the map from each item's "voted" field; getString also returns numeric values as
	 * text, so the ints written by setJSONdata parse back. Codes other than 0, 1 and 2 leave no
	 * entry, and a JSONException stops the loop, keeping the entries already added.
	 */
	private void updateVotesMap(){	
		if(m_votemap!=null&&!m_votemap.isEmpty())
			m_votemap.clear();
		try{
		if(m_array!=null){		
			for(int i=0;i<m_array.length();i++){
				String voted = m_array.getJSONObject(i).getString("voted");
				int vote = Integer.parseInt(voted);
				if(vote == VoteType.NONE.getValue()){	
					m_votemap.put(i, VoteType.NONE);
				}else if(vote == VoteType.LIKE.getValue()){
					m_votemap.put(i, VoteType.LIKE);
				}else if(vote == VoteType.SKIP.getValue()){
					m_votemap.put(i, VoteType.SKIP);
				}						
			}
		}else {Log.d(TAG, "m_array is null");}
		}catch(JSONException e){Log.d(TAG, "err in updating votemap");}
	}

	/**
	 * Returns the key of the first NONE entry met while iterating the map, or 0 when none is NONE
	 * or the map is empty.
	 */
	private int getFirstNonVotedIdx(){
		for(Map.Entry<Integer, VoteType> e : m_votemap.entrySet()){
			if(e.getValue()==VoteType.NONE)
				return e.getKey();
		}
		return 0;
	}
	/**
	 * An empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A detached fragment reports false, so clicks go straight to handleClick.
	 */
	private boolean isNeedPermissionRequest() {
		Context context = getActivity();
		return (context != null && !context.getSharedPreferences(
				"default_pref", Context.MODE_PRIVATE).getBoolean(
				PERM_PUB_ACT_REC, false));
	}

	/**
	 * Requires an active session. The callback runs once: without the permission it sends UNLIKE5
	 * and offers to ask again; with it it handles the original tap. Either way it removes itself,
	 * clears pendingRequest and stores the outcome in the preference.
	 */
	private void permissionRequest(final View v) {
			pendingRequest = true;
			Session session = Session.getActiveSession();
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
					this, PERMISSIONS);
			// No request is made while the session is still OPENING, and a later tap asks again.
			if (session.getState() != SessionState.OPENING) {
				newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
				session.requestNewPublishPermissions(newPermissionsRequest);
				session.addCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (!isSubsetOf(PERMISSIONS, session.getPermissions())) {
							sendVote(VoteType.UNLIKE5);
							showReqDialog(v);
						} else{
							handleClick(v);
						}
						session.removeCallback(this);
						pendingRequest = false;
						getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit().putBoolean(
								PERM_PUB_ACT_REC,
								isSubsetOf(PERMISSIONS,
										session.getPermissions())).commit();
					}
				});
			} else
				pendingRequest = false;
	}

	/**
	 * Its only button dismisses the dialog and asks again for the same view.
	 */
	private void showReqDialog(final View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("AwwPics");
		builder.setMessage(getResources().getString(
				R.string.vote_dialog_message));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				permissionRequest(v);
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Posting to the progress bar's queue runs the hint after the current message has been handled
	 * on the main thread.
	 */
	private void showHint(final ProgressBar pb){

		pb.post(new Runnable() {
			@Override
			public void run() {
			if(getActivity()!=null&&(MainActivity)getActivity()!=null)
			((MainActivity)getActivity()).showHint2(m_likeBtn);
			}
		});

	}

	@Override
	public void save() {
		if (Utils.externalStorageIsMounted()){
			File parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if(!parent.exists()) 
				parent.mkdir();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
			Date now = new Date();
			String file = formatter.format(now)+ ".jpg";
			File result = new File(parent, file);
			try {
				result.createNewFile();
				JSONObject json = m_array.getJSONObject(m_currPos);
				String hash = Utils.takeHash(json.getString(FULL));
				File parentp = Utils.externalStorageIsMounted() ? 
				getActivity().getExternalFilesDir(TEMP) : getActivity().getDir("data", Context.MODE_PRIVATE);
				File picFile = new File(parentp,hash); 
				InputStream in = new FileInputStream(picFile);
				OutputStream out = new FileOutputStream(result);			
				// Transfer bytes from in to out
				byte[] buffer = new byte[1024];
				int read;
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.flush();
				out.close();

				ContentValues v = new ContentValues();
				v.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis());
				v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				v.put(MediaStore.MediaColumns.DISPLAY_NAME, result.getName());
				v.put(MediaStore.MediaColumns.DATA, result.getAbsolutePath());
				
				getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);				
				new MediaScannerNotifier(getActivity(), parent.getAbsolutePath(), "image/jpeg"); 
				if(getActivity()!=null)
					Toast.makeText(getActivity(), "Photo has been saved", Toast.LENGTH_LONG).show();
			} catch (FileNotFoundException ex) {
				Log.e("tag", ex.getMessage());
			} catch (Exception ex) {
				Log.e("tag", ex.getMessage());
			}
		}
	}

	@Override
	public void share() {
		new Thread(new UIInteractionHandler(getActivity(),UIInteractionHandler.AWW_SHARE)).start();
		new DirectLinkCreator2(getActivity(), true, ((VotePagerAdapter)m_pager.getAdapter()).getCureentItemFilePath()).show();
	}

	@Override
	public void edit() {
		boolean externalStorageIsMounted = Utils.externalStorageIsMounted(); 
		try{
		if(externalStorageIsMounted){
			Intent intent = new Intent(getActivity(),PhotoEditorActivity.class);
			if(Utils.externalStorageIsMounted())
				intent.putExtra("key_save_path", getActivity().getExternalFilesDir("photoeditor").getAbsolutePath());
			else
				intent.putExtra("key_save_path", getActivity().getDir("data", Context.MODE_PRIVATE).getAbsolutePath());
			String token = getActivity().getSharedPreferences("default_pref",Context.MODE_PRIVATE).getString("token", "");
			String url = m_array.getJSONObject(m_currPos).getString("full");
			String hash = Utils.takeHash(url);

			File parent = Utils.externalStorageIsMounted() ?
		    getActivity().getExternalFilesDir(TEMP) : getActivity().getDir("data", Context.MODE_PRIVATE);
			File picFile = new File(parent,hash);
			if(picFile!=null){
			// The editor gets a fresh hash from the URL plus the current time in milliseconds, not
			// the cache file's hash.
			hash = Utils.takeHash(url+System.currentTimeMillis());
			if(picFile.exists()&&token.split("\\.").length>1){
				intent.putExtra("key_source",picFile.getAbsolutePath());
				intent.putExtra("key_hash", hash);
				intent.putExtra("key_uid",token.split("\\.")[1]);
				// Seconds since the epoch, derived from the millisecond clock.
				intent.putExtra("key_time",Long.toString(System.currentTimeMillis()/1000));
				intent.putExtra("key_token",token);
				getActivity().startActivityForResult(intent, 432);
				new Thread(new UIInteractionHandler(getActivity(), UIInteractionHandler.AWW_EDIT)).start();
			}
			}else
				Log.d(TAG, "pic null");
		}
		}catch(Exception e){
			Log.d(TAG, "testtestsetset");
}
		
	}
	/**
	 * Drives voice voting as a loop: ready starts a 5 second no-speech timer and unmutes, speech
	 * cancels the timer, a recognized command clicks a button, and an unmatched result or most
	 * errors restart listening.
	 */
	private class SpeechListener implements RecognitionListener{
        @Override
		public void onBeginningOfSpeech() {
			// Cancelling here keeps the timer from cancelling and restarting the recognizer in the
			// middle of an utterance.
			if(mNoSpeechCountDownOn){
	            mNoSpeechCountDownOn = false;
	            mNoSpeechCountDown.cancel();
	        }
			Log.d("Speech","onBeginningOfSpeech");
			
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			Log.d("Speech","onBufferReceived");
			
		}

		@Override
		public void onEndOfSpeech() {
			Log.d("Speech","onEndOfSpeech");
		}

		@Override
		public void onError(int error) {
			// Stops the no-speech timer so it does not restart listening on top of the error
			// handling below.
			if(mNoSpeechCountDownOn){
	            mNoSpeechCountDownOn = false;
	            mNoSpeechCountDown.cancel();
	        }
			
			switch (error) {
			case SpeechRecognizer.ERROR_AUDIO:
				Log.d("Speech","onError ERROR_AUDIO");
				break;
			case SpeechRecognizer.ERROR_CLIENT:
				Log.d("Speech","onError ERROR_CLIENT");
				break;
			case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
				Log.d("Speech","onError ERROR_INSUFFICIENT_PERMISSIONS");
				break;
			case SpeechRecognizer.ERROR_NETWORK:
				Log.d("Speech","onError ERROR_NETWORK");
				break;
			case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
				Log.d("Speech","onError ERROR_NETWORK_TIMEOUT");
				break;
			case SpeechRecognizer.ERROR_NO_MATCH:
				Log.d("Speech","onError ERROR_NO_MATCH");
				break;
			case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
				Log.d("Speech","onError ERROR_RECOGNIZER_BUSY");
				break;
			case SpeechRecognizer.ERROR_SERVER:
				Log.d("Speech","onError ERROR_SERVER");
				break;
			case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
				Log.d("Speech","onError ERROR_SPEECH_TIMEOUT");
				break;
			default:break;
			}
			Log.d("Speech","onError " + error);
			// Busy and insufficient-permission errors are not retried, and neither is any error
			// after stop or destroy: the system stream is unmuted then. Every other error restarts
			// listening at once.
			if(SpeechRecognizer.ERROR_RECOGNIZER_BUSY != error&&
					SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS != error && !isDestroyed && !isStopped){
				m_speech.startListening(mSpeechRecognizerIntent);
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);

			}else
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.d("Speech","onEvent");
			
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
			Log.d("Speech","onPartialResults");
			
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			// On API levels below 16 no timer runs and the stream is not unmuted here.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
				mNoSpeechCountDownOn = true;
				mNoSpeechCountDown.start();
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			}
			Log.d("Speech","onReadyForSpeech");
		}

		@Override
		public void onResults(Bundle results) {
			Log.d("Speech","results");
			boolean matched = false;
			ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			Log.d(TAG, "Matches: " + Arrays.asList(matches));
			if(matches!=null){
                for(String match: matches){
                	String st = match.toLowerCase().trim();
                	// similar-sounding words are accepted as well
                    if(st.contains("like") || st.contains("life") || st.contains("wife") || st.contains("live")||st.contains("line")||st.contains("light")||st.contains("lake")){
                    	m_likeBtn.setTag("speech");
                        m_likeBtn.performClick();    
                        matched = true;
                        break;
                    }else if(st.contains("skip") || st.contains("next") || st.contains("keep") || st.contains("sleep")||st.contains("ski")||st.contains("ske")||st.contains("spe")
                    		||st.contains("ste")){
                    	m_skipBtn.performClick();
                        matched = true;
                        break;
                    }
                }
			}
            // After a match listening is not restarted here; the page change the click causes runs
            // setEnv, which starts it again when voice voting is accepted.
            if (!matched && !isDestroyed&& !isStopped) {
				m_speech.startListening(mSpeechRecognizerIntent);
				mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			}else{
				if(getActivity()!=null)
					((MainActivity)getActivity()).dismissPopup();
			}
		}

		@Override
		public void onRmsChanged(float rmsdB) {}
		
	}
    
    /**
     * Fires once, 5 seconds after the recognizer is ready, since the tick interval equals the
     * total; onFinish cancels and restarts listening unless stopped or destroyed.
     */
    private CountDownTimer mNoSpeechCountDown = new CountDownTimer(5000, 5000) {

        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            if (!isDestroyed&& !isStopped) {
                mNoSpeechCountDownOn = false;
                m_speech.cancel();
                m_speech.startListening(mSpeechRecognizerIntent);
            }
        }
    };
	/**
	 * The constructor replaces the fragment's m_array, so installing an adapter also swaps the
	 * data that every vote method reads.
	 */
	private class VotePagerAdapter extends PagerAdapter {

		private Context context;
		private LayoutInflater inflater;
		private File parent;

		public VotePagerAdapter(Context context, JSONArray array) {
			this.context = context;
			m_array = array;
			this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			parent =  Utils.externalStorageIsMounted() ?
					getActivity().getExternalFilesDir(TEMP) : getActivity().getDir("data", Context.MODE_PRIVATE);
		}

		@Override
		public int getCount() {
			return m_array != null ? m_array.length() : 0;
		}
		
		/**
		 * Path where the current page's full image is or will be cached; the file may not exist
		 * yet, and the result is null with no data or a JSON error.
		 */
		public String getCureentItemFilePath(){
			String result = null;
			if(m_array!=null){
				try {
					result = new File(parent, Utils.takeHash(m_array.getJSONObject(m_pager.getCurrentItem()).getString(FULL))).getAbsolutePath();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own root view, as returned by instantiateItem.
			return view == object;
		}
		
		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.pager_item, null);
			AwwImageView iv = (AwwImageView) rl.findViewById(R.id.awwImageView1);
			ProgressBar pb =  (ProgressBar)rl.findViewById(R.id.pager_item_bar);
			iv.setOnPhotoTapListener(photoTap);
			try {
				String url = m_array.getJSONObject(position).getString(FULL);
				String hash = Utils.takeHash(url);
				File picFile = new File(parent, hash);
				if (!picFile.exists()) {
					pb.setVisibility(View.VISIBLE);
					m_priorExecutor.submit(new PagerPhotoDownloadTask(position, hash, url, picFile, true));
				} else {
					if(SoftReferences.get(hash)!=null){
						Message msg = new Message();
						msg.what = MESSAGE_FULL_IMAGE;
						msg.obj = new Pair<Bitmap, File>(SoftReferences.get(hash), picFile);
						msg.arg1 = position;
						Bundle b = new Bundle();
						b.putString("hash", hash);
						msg.setData(b);
						m_taskResultHandler.sendMessage(msg);
					}					
				}
				// The handler runs these messages only after instantiateItem returns, when the
				// page is tagged and added, so findViewWithTag can find it.
				rl.setTag(hash);
		} catch (JSONException e) {
			e.printStackTrace();
		}
			container.addView(rl, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return rl;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Messages still pending for a removed page then find no tagged view and return early.
			container.removeView((View) object);
		}

	}

}

package com.caltefen.awwpics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AppBrain;
import com.caltefen.sharlibs.Utils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Entry screen: runs the Facebook login, hands the token to TokenGetterAsync, then opens
 * MainActivity once onGetSnoxterToken receives a usable token.
 */
public class StartActivity extends Activity implements TokenGetterAsync.TokenGetterCallback {
	
	private final List<String> PERMISSIONS = Arrays.asList("publish_stream");
	private AccessToken m_FBToken;
	String m_fbToken;
	private String m_fbExpires;
	
	/**
	 * Runs on every session state change. When the session is open, it fetches the user, saves
	 * token, expiry, id and name to default_pref, then asks for the service token; any failure
	 * shows the login button again.
	 */
	Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(final Session session, SessionState state, Exception exception) {
	    	
	        onSessionStateChange(session, state, exception);
	       
	        if(session.isOpened()) {
		        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
		            @Override
		            public void onCompleted(GraphUser user, Response response) {
		            	Log.d("DEBUG", "aaaaa");
		                if (user != null) {
		                	Log.d("DEBUG", "bbbb");
		                	
		                	SharedPreferences spref = getSharedPreferences("default_pref", Context.MODE_PRIVATE);
		                	
		            		m_fbToken = session.getAccessToken();
		            		
		            		if (m_fbToken == null) {
		                    	switchFirst(true);
		                    	Log.d("DEBUG", "facebook connect failed 1");
		                    } else {
		                    	
		                    	// A blank token is treated the same as a missing one.
		                    	if(m_fbToken.trim().isEmpty() || m_fbToken.trim().equals("")) {
		                    		switchFirst(true);
		                    		Log.d("DEBUG", "facebook connect failed 2");
		                    		return ;
		                    	}
		                    	
		                    	m_fbExpires = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).format(session.getExpirationDate());
		                    	
		                    	SharedPreferences.Editor e = spref.edit();
		                    	e.putString("fb_token", m_fbToken);
		                    	e.putString("fb_exp", m_fbExpires);
		                    	e.putString("fb_id", user.getId());
		                    	e.putString("fb_uid", user.getName());
		                    	e.commit();
		                    	
		                    	switchFirst(false);
		                    	
		                    	// The activity is both the context and the callback; the result
		                    	// arrives in onGetSnoxterToken.
		                    	TokenGetterAsync tk = new TokenGetterAsync(StartActivity.this, StartActivity.this, m_fbToken);
		                    	tk.execute();
		                    }
		                	
		                } else {
		                	switchFirst(true);
		                }
		            }
		        });
	        } else {
	        	switchFirst(true);
	        }
	    }
	};
	
	/**
	 * period and isPreBack hold the state of the press-back-twice-to-exit check in onKeyDown.
	 */
	long period = 0;
	boolean isPreBack;
	private static final String IS_LAUNCHER_TRUE = "Is launcher: true\n";
	private static final String IS_LAUNCHER_FALSE = "Is launcher: false\n";
	public static String PERM_PUB_ACT_REC = "pub_act_rec";
	
	private TextView  m_why;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.start);
		
		m_why = (TextView)findViewById(R.id.tv_why);
		m_why.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAlertDialog();
			}
		});
		
	    Intent intent = getIntent();
	    String action = intent.getAction();

		// A launcher start while this task already has other activities only finishes, so the
		// running task comes forward instead of a second login screen.
		if (!isTaskRoot() && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
			finish();
		}else {
			String str = "";
		
			if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER))
				str = IS_LAUNCHER_TRUE;
			else
				str = IS_LAUNCHER_FALSE;
			
			Uri uri = getIntent().getData();
			str += uri;
			
			// Coming back from a Facebook action with MainActivity alive skips login entirely.
			if(!getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && uri == null && action != null  && action.contains("com.facebook") && MainActivity.instance != null) {

					Intent sintent = new Intent(StartActivity.this, MainActivity.class);
					startActivity(sintent);
					finish();

			} else {
				SharedPreferences preferences = getSharedPreferences("default_pref", Context.MODE_PRIVATE);
				
				// A leftover "extra" wipes the whole default_pref file, stored tokens included, so
				// the login state read below starts empty.
				if(preferences.contains("extra") ) {
					preferences.edit().clear().commit();
				}
				
				// The incoming URI is kept under "extra". If MainActivity is already running, it
				// is brought up and this screen stops here.
				if(uri != null) {
					preferences = getSharedPreferences("default_pref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
	            	editor.putString("extra", uri.toString());
	            	editor.commit();
	            	
	            	// activity running
					if( MainActivity.instance != null) {
						Intent sintent = new Intent(StartActivity.this, MainActivity.class);
						startActivity(sintent);
						finish();
						return;
					} 
				}			
				
				final ImageView login = (ImageView)findViewById(R.id.login_button);
				// Stays hidden until switchFirst decides between the login button and the progress
				// bar.
				login.setVisibility(View.INVISIBLE);
				login.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) { loginMethod(); }
				});
				
				Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
				
				// The session is restored from saved state or created fresh. It is opened only
				// when a cached token was loaded, so no login UI appears on its own.
				Session session = Session.getActiveSession();
				if (session == null) {
			        if (savedInstanceState != null) {
			            session = Session.restoreSession(this, null, callback, savedInstanceState);
			        }
			        if (session == null) {
			            session = new Session(this);
			        }
			        Session.setActiveSession(session);
			
			        if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			            session.openForRead(new Session.OpenRequest(this).setCallback(callback));
			        }
				}
				
				//get session data
				SharedPreferences pref = getSharedPreferences("default_pref", Context.MODE_PRIVATE);
				m_fbToken = pref.getString("fb_token", null);
				m_fbExpires = pref.getString("fb_exp", null);
				Date exp = null;

				// exp stays null when the stored text does not parse.
				if(m_fbExpires != null) {
					try {
						exp = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH).parse(m_fbExpires);
					} catch (ParseException e) { e.printStackTrace(); }
					if(m_fbToken != null)
						m_FBToken = AccessToken.createFromExistingAccessToken(m_fbToken, exp, null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, null);
				}

				// "token" is written only after a successful service login, so its presence means
				// the progress bar is shown and login is retried at once when online.
				if (pref.contains("token")) {
					
					switchFirst(false);
					
					if(Utils.isOnline(this)){
						loginMethod();
					} else {
						Toast.makeText(this, "AwwPics is in offline", Toast.LENGTH_SHORT).show();
					}
					
				} else {
					switchFirst(true);
				}
				
				Settings.publishInstallAsync(getApplicationContext(), getResources().getString(R.string.app_id));
				
			}
		}
	}
	
	/**
	 * true shows the login button and the explanation text and hides the progress bar; false does
	 * the reverse.
	 */
	protected  void switchFirst(boolean b) {
		ImageView v = (ImageView)findViewById(R.id.login_button);
		v.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
		ProgressBar pb = (ProgressBar)findViewById(R.id.progressBar1);
		pb.setVisibility(!b ? View.VISIBLE : View.INVISIBLE);
		m_why.setVisibility(!b ? View.INVISIBLE : View.VISIBLE);
	}	
   
	@Override
	public void onGetSnoxterToken(String token, String supermode, String friends) {
		Log.d("DEBUG", "onGetSnoxterToken2 " + token + supermode);
		
		// No service token: close the session, clear the Facebook caches and the app preferences,
		// and return to the login button.
		if(token == null || token.isEmpty() ) {
	        Session.getActiveSession().close();
	        Session.getActiveSession().closeAndClearTokenInformation();
	        Session.setActiveSession(new Session(this));
	            
			getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY",Context.MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("com.facebook.sdk.attributionTracking",Context.MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit().clear().commit();
			getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().clear().commit();
	            
	        getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
	    	
	    	switchFirst(true);
	    	Toast.makeText(this, "Failed to login with Facebook. Please try again.", Toast.LENGTH_SHORT).show();
	    	return;
		} else {
			//if token is OK check other argeuments
			if (supermode != null)
				if (!supermode.equals("") && supermode.contains("SKIP")) {
					
				// remember skips_1
					if (supermode.equals("SKIP1")) {
						// Only exact SKIP1 to SKIP4 set a flag; any other value containing "SKIP"
						// sets nothing.
						SharedPreferences pref1 = 
				        		StartActivity.this.getSharedPreferences("default_pref",
				        				Context.MODE_PRIVATE);
						pref1.edit().putBoolean("skip1", true).commit();
					}
					
				// remember skips_2
					if (supermode.equals("SKIP2")) {
						SharedPreferences pref1 = 
				        		StartActivity.this.getSharedPreferences("default_pref",
				        				Context.MODE_PRIVATE);
						pref1.edit().putBoolean("skip2", true).commit();
					}
					
				// remember skips_3
					if (supermode.equals("SKIP3")) {
						SharedPreferences pref1 = 
				        		StartActivity.this.getSharedPreferences("default_pref",
				        				Context.MODE_PRIVATE);
						pref1.edit().putBoolean("skip3", true).commit();
					}
					
				// remember skips_4
					if (supermode.equals("SKIP4")) {
						SharedPreferences pref1 = 
				        		StartActivity.this.getSharedPreferences("default_pref",
				        				Context.MODE_PRIVATE);
						pref1.edit().putBoolean("skip4", true).commit();
					}
				}
			
			SharedPreferences pref2 = StartActivity.this.getSharedPreferences("default_pref",
    			    Context.MODE_PRIVATE);
			
			// An empty friends list leaves any stored list unchanged.
			if(friends != null && !friends.isEmpty() &&  friends.split("\\,").length >= 1) {
				Log.d("DEBUG", friends);
				pref2.edit().putString("friends", friends).commit();
			}
			
			 // a new token resets the acceptance flag and the cached json
			 if (!pref2.getString("token", "").equals(token)) {
				 
	    			SharedPreferences pref1 = getSharedPreferences("default_pref",
	    			                                                Context.MODE_PRIVATE);
					pref1.edit().putBoolean("pref_rec_accept", false).commit();
					
					if(MainActivity.s_jsonFile != null && MainActivity.s_jsonFile.exists())
	    				MainActivity.s_jsonFile.delete();
			 }
			 
			 // Written after the comparison above, so that check sees the previous token.
			 pref2.edit().putString("token", token).commit();
	    	
			 Intent main = new Intent(StartActivity.this, MainActivity.class);
			 startActivity(main);
			 finish();
		}
	}

    @Override
    protected void onStart() {
    	super.onStart();
        // The callback is attached only while the activity is visible; onStop detaches it.
        Session.getActiveSession().addCallback(callback);
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
    
    @Override
    protected void onStop() {
        Session.getActiveSession().removeCallback(callback);
        
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Session.saveSession(Session.getActiveSession(), null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        Session.saveSession(session, outState);
    }
    
    /**
     * Records under PERM_PUB_ACT_REC whether every entry in PERMISSIONS was granted; no session or
     * no permission list records false.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
        	switchFirst(true);
        }
        
        if(session != null && session.getPermissions() != null)  { 		
	        getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit()
	        		.putBoolean(PERM_PUB_ACT_REC, isSubsetOf(PERMISSIONS, session.getPermissions())).commit();
        } else {
	        getSharedPreferences("default_pref", Context.MODE_PRIVATE).edit()
    		.putBoolean(PERM_PUB_ACT_REC, false).commit();
        }
        
        boolean ok = getSharedPreferences("default_pref", Context.MODE_PRIVATE).getBoolean(PERM_PUB_ACT_REC, false);
        Log.d("DEBUG", "PREF 1" + String.valueOf(ok));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        // The session has to get the result, or a login started through another activity never
        // completes.
        session.onActivityResult(this, requestCode, resultCode, data);
        
		// Explains the request again when login failed and neither photo permission was granted.
		if(!session.getPermissions().contains("friends_photos") && !session.getPermissions().contains("user_photos") && 
		    session.getState() == SessionState.CLOSED_LOGIN_FAILED)
            showAlertDialog();
    }
    
    /**
     * An empty subset yields true.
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
	 * Without a photo permission, a session that is neither open nor closed is opened for read
	 * asking for user_photos and friends_photos. Every other case goes through openActiveSession
	 * with the shared callback.
	 */
	public void loginMethod() {
		
		Session session = Session.getActiveSession();
		if(session != null) {
			
			Log.d("DEBUG", "1");
	
			if(!session.getPermissions().contains("friends_photos") && !session.getPermissions().contains("user_photos")) {
				
				if(!session.isOpened() && !session.isClosed()){
					
					Log.d("DEBUG", "2");
					
					Session.OpenRequest op = (new Session.OpenRequest(this)).setCallback(callback);
					
				    List<String> ls = new ArrayList<String>();
				    ls.add("user_photos");
				    ls.add("friends_photos");
				    
				    op.setPermissions(ls);
				    session.openForRead(op);
					
				}else {
					Log.d("DEBUG", "3");
					Session.openActiveSession(this, true, callback);
				}
	
			} else {
				
				if(m_FBToken != null) {
					Log.d("DEBUG", "4");
					Session.openActiveSessionWithAccessToken(this, m_FBToken, callback);	
				}else {
					Log.d("DEBUG", "5");
					Session.openActiveSession(this, true, callback);
				}
			}
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // A new intent closes this screen instead of being handled.
	    finish();
	    Log.d("DEBUG", "onNewIntent StartACtivity");
    }
    
    public void showAlertDialog() { 
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("AwwPics");
        builder.setMessage(getResources().getString(R.string.login_dialog_message));
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				loginMethod();
			}
		});
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				switchFirst(true);
			}
		});
       
        AlertDialog dialog = builder.create();
        
        dialog.show();
    } 
    
    @Override
	public void onBackPressed(){
    	 super.onBackPressed();
		AppBrain.getAds().showInterstitial(this);
		finish();
    }
    
    /**
     * The back key is always consumed. A second press within 3000 ms moves the task to the back
     * instead of finishing. A later second press only resets the state with no toast, so the next
     * press warns again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		if (isPreBack == false) {
    			isPreBack = true;
    			period = System.currentTimeMillis();
    				Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_LONG).show();
    		} else {
    		
    			if ((System.currentTimeMillis() - period) < 3000) {
    				 moveTaskToBack(true);
    			} else 
    				period = 0;
    			isPreBack = false;
    		}
    		
    		return true;
    	}

    	return super.onKeyDown(keyCode, event);
    }

    
}

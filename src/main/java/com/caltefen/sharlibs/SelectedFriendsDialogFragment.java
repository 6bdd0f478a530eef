/*
 * Shows a dialog listing the user's friends, each with a checkbox and avatar, and reports the
 * chosen friend IDs to a listener as one comma-separated string, or null when the dialog is
 * cancelled. On first view a background task fetches the friend list as a JSON array from the
 * server. It mirrors the raw text into a local file, which is read instead when there is no
 * connection. The adapter draws rows from m_friends, while the search box filters m_loadedFriends
 * and swaps the matches into m_friends. Row clicks edit m_selectedIDs, which the Done button joins
 * and, when a share URL was given, appends to that URL and requests in the background.
 */
package com.caltefen.sharlibs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedFriendsDialogFragment extends DialogFragment {
	/**
	 * The user's token from shared preferences is appended directly after the trailing '=' to form
	 * the request.
	 */
	public static final String URL_GET_FRIENDS = "http://api.example/get_friends?token=";
	
	/**
	 * Argument key for the IDs already selected when the dialog opens; newInstance stores them and
	 * onCreate reads them back as the initial m_selectedIDs.
	 */
	private static final String KEY_SELECTED_FRIENDS = "key_friends";
	
	/**
	 * Directory holding avatar images, one file per friend named from the friend ID plus "_small";
	 * getView creates it on demand.
	 */
	private File m_avatarFilePath;
	
	/**
	 * Holds the raw server response, rewritten each time the list is fetched online and parsed in
	 * place of the network when offline.
	 */
	private File m_friendsListPath;
	
	/**
	 * Receives the result; it must be set before the dialog is cancelled or Done is pressed, since
	 * both call it without a null check.
	 */
	private OnFriendsSelectedListener m_friendsSelectedListener;
	
	private Context m_context;	
	
	/**
	 * IDs currently checked; seeded from the arguments, added to or removed from by row clicks,
	 * and joined by the Done button.
	 */
	ArrayList<String> m_selectedIDs;	
	
	/**
	 * Rows the adapter shows: the full loaded list, or the filter's matches after a search.
	 */
	ArrayList<Friend> m_friends;	
	
	/** The list as loaded, which the search filters. */
	ArrayList<Friend> m_loadedFriends;
	
	/**
	 * Created only when loading finishes; the search box stays disabled until then because its
	 * listeners call this directly.
	 */
	FriendsAdapter m_adapter;
	
	/**
	 * Share URL from the arguments; when non-null, the Done button appends the joined IDs to it
	 * and requests it.
	 */
	private String m_sharURL;
	
	/**
	 * Implemented by the host to receive the joined ID string, or null on cancel.
	 */
	public interface OnFriendsSelectedListener {
		public void onFriendsSelected(String selectedFrindsIDs);		
	}
	
	/**
	 * Packs the preselected IDs, the share URL and a share mode into the arguments bundle that
	 * onCreate reads.
	 */
	public static SelectedFriendsDialogFragment newInstance(ArrayList<String> friends, String changeSharURL, int shar) { 
		SelectedFriendsDialogFragment fragment = new SelectedFriendsDialogFragment();
		Bundle args = new Bundle();
		args.putStringArrayList(KEY_SELECTED_FRIENDS, friends);
		args.putString("KEY_SHARE_URL", changeSharURL);
		args.putInt("KEY_CURR_SHARE_MODE", shar);
		fragment.setArguments(args);
		return fragment;
    }
	
	public void setOnFriendsListener(OnFriendsSelectedListener listener) {
		m_friendsSelectedListener = listener;
	}	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	/**
	 * Cancelling reports null, so the listener can tell it apart from a confirmed selection, which
	 * is at least an empty string.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {		
		super.onCancel(dialog);
		m_friendsSelectedListener.onFriendsSelected(null);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps m_friends, m_adapter and m_selectedIDs across a
		// configuration change, so a recreated view can reuse the loaded list instead of fetching
		// it again.
		setRetainInstance(true);		
		m_context = getActivity();
		m_friends = new ArrayList<Friend>();
		m_sharURL = getArguments().getString("KEY_SHARE_URL");
		// Without preselected IDs the selection starts empty, so later add and remove calls have a
		// list to work on.
		if (getArguments().containsKey(KEY_SELECTED_FRIENDS)) {
			m_selectedIDs = getArguments().getStringArrayList(KEY_SELECTED_FRIENDS);
		} else {
			m_selectedIDs = new ArrayList<String>();
		}
		// Both paths sit under the app-specific external storage directories "cache" and "lists".
		m_avatarFilePath = new File(getActivity().getApplicationContext().
				getExternalFilesDir("cache"), "avatars");
		m_friendsListPath = new File(getActivity().getApplicationContext().
				getExternalFilesDir("lists"), "friends.list");		
	}
	
	@Override
	public void onStart() {		
		super.onStart();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {		
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);			
		// The dialog's own cancel listener also reports null to the host.
		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	        	m_friendsSelectedListener.onFriendsSelected(null);				
	        }
	    });
		RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.selected_friends_dialog, null);
		final ListView lv = (ListView) rl.findViewById(R.id.selected_friends_dialog_lv);
		lv.setCacheColorHint(Color.TRANSPARENT);
		final EditText et = (EditText) rl.findViewById(R.id.selected_friends_dialog_search);
		et.setEnabled(false);
		final Button btn = (Button) rl.findViewById(R.id.selected_friends_dialog_done);		
		btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Joins the selected IDs with commas, skipping any entry equal to "selected"; a
				// comma follows an ID unless it equals the last list element. Example:
				// ["4","9","12"] gives "4," then "4,9," then "4,9,12".
				StringBuffer sb = new StringBuffer("");
				for (String s : m_selectedIDs) {
					if (!s.equals("selected")) {
						sb.append(s);
						if (!m_selectedIDs.get(m_selectedIDs.size()-1).equals(s)) {
							sb.append(',');
						}
					}
				}
				if (m_sharURL != null) {
					// Requests the share URL off the UI thread and reads the body into a string
					// line by line; any failure is printed and whatever was read so far is
					// returned.
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {				
						@Override
						protected String doInBackground(String... params) {						
							dismiss();
							StringBuffer sb = new StringBuffer("");		
							if (params.length >= 1) {
								HttpClient httpClient;
					            HttpGet httpGet;
				                HttpResponse httpResponse;
				                HttpEntity resEntityGet ;
					            try {
					                httpClient = new DefaultHttpClient(); 
					                httpGet = new HttpGet(params[0]);
					                httpResponse = httpClient.execute(httpGet);
					                resEntityGet = httpResponse.getEntity();
					                if (resEntityGet != null) {					                
					                	BufferedReader in = new BufferedReader(new InputStreamReader(
					                			httpResponse.getEntity().getContent()));
					                	String line;
										while ((line = in.readLine()) != null) {
										    sb.append(line);
										}
					                }
					            } catch (Exception e) {
					            	e.printStackTrace();
					            }
							}
							return sb.toString();
						}
					};
					// The joined IDs are appended directly, with no separator, to the share URL
					// before it is requested.
					m_sharURL = m_sharURL + sb.toString();					
					task.execute(m_sharURL);				
				}
				// The host gets the joined string, which is "" when nothing is selected, and then
				// the dialog closes.
				m_friendsSelectedListener.onFriendsSelected(sb.toString());				
				dismiss();
			}
		});
		// A retained instance that already loaded friends reuses its adapter and enables search at
		// once; otherwise the list is fetched in the background.
		if (m_friends.isEmpty()) {
			GetFriendsAsync task = new GetFriendsAsync(lv, et);
			task.execute();
		} else {
			lv.setAdapter(m_adapter);
			et.setEnabled(true);
		}		
		// Each edit refilters; the filter runs asynchronously, and publishResults replaces
		// m_friends and refreshes the list.
		et.addTextChangedListener(new TextWatcher() {								
			@Override
			public void onTextChanged(CharSequence constraint, int start, int before, int count) {
				m_adapter.notifyDataSetChanged();
				m_adapter.getFilter().filter(constraint);
				m_adapter.notifyDataSetChanged();		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
			@Override
			public void afterTextChanged(Editable s) {}
		});		
		// On the back key the current text is applied as the filter again, and false is returned
		// so the key is still handled normally.
		et.setOnKeyListener(new View.OnKeyListener() {				
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {					
				if (keyCode == KeyEvent.KEYCODE_BACK) {						
					m_adapter.notifyDataSetChanged();							
					m_adapter.getFilter().filter(et.getText().toString());
					m_adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		return rl;
	}
	
	/**
	 * Loads the friend list off the UI thread, then installs a fresh adapter and enables search on
	 * the UI thread.
	 */
	private class GetFriendsAsync extends AsyncTask<Void, Void, ArrayList<Friend>> {
		
		private ListView m_lv;
		private EditText m_ed;
		
		public GetFriendsAsync(ListView lv, EditText ed) {
			m_lv = lv;			
			m_ed = ed;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A placeholder view shows whenever the list is empty, including while loading.
			LayoutInflater inflater = (LayoutInflater) m_context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_lv.setEmptyView(inflater.inflate(R.layout.selected_friends_empty_view, null));
		}
				
		@Override
		protected ArrayList<Friend> doInBackground(Void... params) {			
			return getFriends();
		}
		
		@Override
		protected void onPostExecute(ArrayList<Friend> result) {
			// Both fields point at the same list, so the unfiltered rows and the filter's source
			// start identical; a failed load leaves an empty list and an empty dialog.
			m_friends = m_loadedFriends = result;
			m_adapter = new FriendsAdapter();
			m_lv.setAdapter(m_adapter);
			m_ed.setEnabled(true);
			super.onPostExecute(result);
		}
		
		// Loads the friends list from the server when online (caching it to a file), otherwise from the cached file
		public ArrayList<Friend> getFriends() {
			// When online, the response for the stored token is streamed and each line copied into
			// the list file; when offline, the cached file is read instead.
			ArrayList<Friend> friends = new ArrayList<Friend> ();		
			BufferedReader br;
			try {
				StringBuffer sb = new StringBuffer("");
				OutputStreamWriter osw = null;
				if (isOnline()) {
					br = getResponseFromURL(URL_GET_FRIENDS + 
							m_context.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString("token", null));
					// A failed request returns an empty list without touching the cached file.
					if (br == null) {
						return friends;
					}
					FileOutputStream fos = new FileOutputStream(m_friendsListPath);
					osw = new OutputStreamWriter(fos);
				} else {
					br = new BufferedReader(new InputStreamReader(new FileInputStream(m_friendsListPath)));
				}
				String line;
				// Lines are joined without newlines both in memory and in the file.
				while ((line = br.readLine()) != null) {
				    sb.append(line);
				    if (isOnline()) {				    	
				    	osw.write(line);
				    }
				}				
				if (osw != null) {
					osw.close();
				}
				br.close();
				// Each element must have "id", "name" and "url" strings; a missing key throws
				// JSONException, which is swallowed, keeping the friends parsed before it.
				// Example: if the third element lacks "url", the list holds two friends.
				JSONArray ja = new JSONArray(sb.toString().trim());
				for (int i = 0; i < ja.length(); i ++) {
					JSONObject jo = ja.getJSONObject(i);
					friends.add(new Friend(jo.getString("id"), jo.getString("name"),
							jo.getString("url"), ""));		
				}								
			} catch (IOException ioe) {
			} catch (JSONException je) {
			} 
			return friends;
		}		
	}
	
	/**
	 * True only when an active network exists and is connected; getActiveNetworkInfo returns null
	 * when there is none.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager)
				getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		return netInfo.isConnected();		
	}
	
	/**
	 * Resolves both paths canonically and requires the file to lie inside the avatar directory, so
	 * an ID containing ".." or separators cannot place the avatar file elsewhere; a resolution
	 * failure counts as outside. Example: ID "../x" gives avatars/../x_small, which resolves to
	 * cache/x_small, so the result is false.
	 */
	private boolean isInAvatarDir(File file) {
		try {
			// The trailing separator stops a sibling such as "avatars2" from matching the prefix.
			String base = m_avatarFilePath.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Executes a GET and returns a reader over the body, or null when the request fails or has no
	 * body; the caller reads and closes it.
	 */
	public BufferedReader getResponseFromURL(String url) {		
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        HttpResponse response = null;
        BufferedReader in = null;
        try {
			response = httpClient.execute(httpGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        HttpEntity resEntityGet = null;  
        if (response != null) {
            resEntityGet = response.getEntity();  
        }
        if (resEntityGet != null) {  
            
			try {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			} catch (IllegalStateException e) {
			} catch (IOException e) {
			}
        }
        return in;
	}
	
	/**
	 * Every member reads m_friends, which the filter swaps, so counts and positions refer to the
	 * list currently shown.
	 */
	private class FriendsAdapter extends BaseAdapter {		
		LayoutInflater inflater = (LayoutInflater) m_context.
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Filter m_filter = new FriendsFilter();		
		@Override
		public int getCount() {
			return m_friends.size();
		}		
		@Override
		public Parcelable getItem(int pos) {
			return m_friends.get(pos);
		}		
		@Override
		public long getItemId(int pos) {
			// IDs are parsed as longs, so they are expected to be numeric strings.
			return Long.valueOf(m_friends.get(pos).getId());
		}		
		@Override
		public View getView(int pos, View view, ViewGroup viewGroup) {
	        // A new row is inflated on every call, so listeners and the checkbox state are rebuilt
	        // from the data each time.
	        RelativeLayout rl = (RelativeLayout) inflater.inflate(
	        		R.layout.selected_friends_dialog_item, null);
	        ImageView iv = (ImageView) rl.findViewById(R.id.selected_friend_dialog_item_iv);
	        TextView tv = (TextView) rl.findViewById(R.id.selected_friend_dialog_item_tv);
	        CheckBox cb = (CheckBox) rl.findViewById(R.id.selected_friend_dialog_item_cb);
	        tv.setText(m_friends.get(pos).getName());
	        // The box is checked if the Friend reports itself selected or its ID is in
	        // m_selectedIDs.
	        cb.setChecked(m_friends.get(pos).isSelected());
	        // Tapping the name or the avatar toggles the row's selection through the same kind of
	        // listener.
	        tv.setOnClickListener(new OnItemCheckedListener(pos, cb));
	        tv.bringToFront();
	        iv.setOnClickListener(new OnItemCheckedListener(pos, cb));
	        String id = m_friends.get(pos).getId();
	        if (m_selectedIDs.contains(id)) {
	        	cb.setChecked(true);
	        }
	        if (!m_avatarFilePath.exists()) {
	        	m_avatarFilePath.mkdir();
	        }
	        // The file name comes from the friend ID, so it is checked to stay within the avatar
	        // directory before it is read or written.
	        File avatar = new File(m_avatarFilePath, id + "_small");
	        if (!isInAvatarDir(avatar)) {
	        	return rl;
	        }
	        // A cached avatar is decoded from disk; a missing one is downloaded only when online,
	        // and the task then writes it to this file.
	        if (avatar.exists()) {
	        	Bitmap bitmap = BitmapFactory.decodeFile(avatar.getAbsolutePath());
	        	if (bitmap != null) {
	        		iv.setImageBitmap(bitmap);
	        	}
	        } else {
	        	if (isOnline()) {
		        	String url = m_friends.get(pos).getUrl();
		        	AvatarTask task = new AvatarTask(iv, avatar);
		        	task.execute(url);
	        	}
	        }
	        return rl;
		}		
		/**
		 * Toggles selection for one position: it flips the checkbox when the click came from
		 * another view and mirrors the change into m_selectedIDs. Example: unchecked row, tap the
		 * name, and the box is checked and the ID added; tap again, and it is unchecked and the ID
		 * removed.
		 */
		class OnItemCheckedListener implements View.OnClickListener {
			
			int m_pos;
			CheckBox m_cb;
			
			OnItemCheckedListener(int pos, CheckBox cb) {
				m_pos = pos;
				m_cb = cb;				
			}			
			@Override
			public void onClick(View v) {
				// The ID is looked up in m_friends at click time, using the position the row was
				// built with.
				String id = m_friends.get(m_pos).getId();				
				if (m_cb.isChecked()) {
					if (v.getId() != m_cb.getId()) {
						m_cb.setChecked(false);
					}
					m_selectedIDs.remove(id);
				} else {
					if (v.getId() != m_cb.getId()) {
						m_cb.setChecked(true);
					}
					m_selectedIDs.add(id);
				}				
			}			
		}
		/**
		 * Downloads one avatar, shows it on the row's image view, and saves it as PNG to the given
		 * file when external storage is mounted.
		 */
		private class AvatarTask extends AsyncTask<String, Void, Bitmap> {
			
			private ImageView m_iv;
			private File m_result;
			
			@Override
			protected void onPostExecute(Bitmap result) {				
				if (result != null) {
					m_iv.setImageBitmap(result);
					if (Utils.externalStorageIsMounted()) {
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality argument 0 does not reduce the saved
						// image.
						result.compress(Bitmap.CompressFormat.PNG, 0, bos);
						byte[] bitmapdata = bos.toByteArray();
						try {
							FileOutputStream fos = new FileOutputStream(m_result);
							fos.write(bitmapdata);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} 
				super.onPostExecute(result);			
			}
			
			AvatarTask(ImageView iv, File result) {
				m_iv = iv;
				m_result = result;
			}
			
			@Override
			protected Bitmap doInBackground(String... params) {
				return getBitmapFromUrl(params[0]);				
			}			
			private Bitmap getBitmapFromUrl(String url) {
				Bitmap bmp = null;
				String LOG_TAG = "LOG";
			    InputStream is = null;
			    BufferedInputStream bis = null;
			    try {
			        URLConnection conn = new URL(url).openConnection();
			        conn.connect();
			        is = conn.getInputStream();
			        bis = new BufferedInputStream(is);
			        bis.mark(65536);
			        Bitmap bm = null;
			        // Returns null when the stream is not a decodable image; nothing is then shown
			        // or saved.
			        bm = BitmapFactory.decodeStream(bis);
			        if (bm != null) {
			        	bmp = Bitmap.createBitmap(bm);
			        }
			    } catch (MalformedURLException e) {
			        Log.e(LOG_TAG, "Bad ad URL", e);
			        return bmp;			        
			    } catch (IOException e) {
			        Log.e(LOG_TAG, "Could not get remote ad image", e);
			        return bmp;
			    } finally {
			        try {
			            if (is != null) {
			                is.close();
			            }
			            if (bis != null) {
			                bis.close();
			            }
			        } catch (IOException e) {
			            Log.w(LOG_TAG, "Error closing stream.");			            
			        }
			    }
			    return bmp;			
			}			
		}
		public Filter getFilter() {			
			return m_filter;
		}
		
		/**
		 * Keeps friends whose name contains the typed text, ignoring case, searching the full
		 * m_loadedFriends; empty text restores the whole list. Example: "an" matches "Banner" and
		 * "ANT" but not "Bat".
		 */
		class FriendsFilter extends Filter {
			 
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// performFiltering runs on a worker thread and only reads m_loadedFriends;
				// publishResults then assigns m_friends on the UI thread.
				if (constraint.length() != 0) {
					ArrayList<Friend> friends = new ArrayList<Friend>();	
					String filterString = constraint.toString().toLowerCase();
					for(int i = 0; i < m_loadedFriends.size() ; i++) {
						String filterableString = m_loadedFriends.get(i).getName();
						if ( filterableString.toLowerCase().contains(filterString)) {
							friends.add(m_loadedFriends.get(i));
						}
					}
					results.values = friends;					
					results.count = friends.size();
					return results;
				} else {
					results.values = m_loadedFriends;
					results.count = m_loadedFriends.size();					 
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The result list replaces m_friends; for empty text it is m_loadedFriends itself.
				m_friends = (ArrayList<Friend>) results.values;
				notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onDetach() {		
		super.onDetach();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {		
		// the retained dialog's dismiss would otherwise reach the fragment after a rotation and remove it
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
}

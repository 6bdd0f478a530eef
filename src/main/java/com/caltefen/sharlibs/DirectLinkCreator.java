/*
 * Obtains a short link code from a server in the background and offers it through a share dialog.
 * onPreExecute runs on the UI thread and builds the dialog with its list disabled: a header with
 * SMS and clipboard rows, followed by every app that accepts an image send intent. doInBackground
 * requests a new code only when m_unlink is "-"; otherwise it reuses the given code. onPostExecute
 * builds directURL, shows it, enables the list and wires the unlink button. The unlink button
 * repeats the request with "yes" appended and then dismisses. directURL is the state the click
 * handlers share, and it stays null until a code arrives.
 */
package com.caltefen.sharlibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DirectLinkCreator extends AsyncTask<Void, Void, String> {
	static final int ICON_SIZE = 25;
    
	ListAdapter adapter;
	Button unlinkButton;
	TextView m_linkView;
	AlertDialog dialog;
	AlertDialog.Builder builder;
	/**
	 * Filled in onPreExecute in PackageManager's order. An index here equals the adapter position,
	 * which is the list position minus one because of the header.
	 */
	ListItem[] items;
	ListView listView;
	
	String m_token;
	String m_hash;
	/**
	 * "-" means a new code must be fetched. Any other value is taken as an existing code and used
	 * without a network call. After a successful fetch it holds the fetched code.
	 */
	String m_unlink;
	Activity m_act;
	String url;

	/**
	 * toString returns the label, which is what ArrayAdapter would show by default.
	 */
	class ListItem
	{
		public final String name;
		public final Drawable icon;
		public final String packageName;
		public final String packageClassName;
		public ListItem(String text, Drawable icon, String packageName, String packageClassName) 
		{ 
			this.name = text; 
			this.icon = icon;
			this.packageName = packageName;
			this.packageClassName = packageClassName;
		}
		@Override 
		public String toString() 
		{ 
			return name; 
		}
	}

	/**
	 * params needs at least three entries, and the token needs at least three dot-separated parts,
	 * or split indexing throws. For example, with token "a.b.c", part "c" goes into the request
	 * host and part "b" later goes into directURL. The URL ends at "unlink=", so the fetch sends
	 * an empty value and the unlink request appends "yes".
	 */
	public DirectLinkCreator(Activity act, String... params) {
		this.m_token = params[0];
		this.m_hash = params[1];
		this.m_unlink = params[2];
		this.m_act = act;
		// the third dot-separated part of the token selects the server
		this.url = "http://"+m_token.split("\\.")[2]+
					".sharehost.example/scripts/mlink.cgi?token="+m_token+"&hash="+m_hash+"&unlink=";
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		PackageManager pm = m_act.getPackageManager();
		List<ResolveInfo> resInfos = pm.queryIntentActivities(shareIntent, 0);
		// Sized to the query result exactly. If no app matches, the list holds only the header
		// rows.
		items = new ListItem[resInfos.size()];
		int i = 0;
		for (ResolveInfo resInfo : resInfos) {
			String packageName = resInfo.activityInfo.packageName;
			String packageClassName = resInfo.activityInfo.name; 
			CharSequence label = resInfo.loadLabel(pm);
			Drawable icon = resInfo.loadIcon(pm);
			items[i] = new ListItem(label.toString(), icon, packageName, packageClassName);
			i++;
		}
		builder = new AlertDialog.Builder(m_act);
	    LayoutInflater inflater = m_act.getLayoutInflater();
	    // This custom title holds the link text and the unlink button that onPostExecute fills in
	    // and activates.
	    View view = inflater.inflate(R.layout.direct_link_dialog_title, null);
	    view.setPadding(5, 5, 5, 5);
	    view.setBackgroundDrawable(m_act.getResources().getDrawable(R.drawable.action_bar_bg));
	    m_linkView  =   (TextView)view.findViewById(R.id.direct_link_dialog_title_link);
	    unlinkButton = (Button)view.findViewById(R.id.direct_link_dialog_title_unlink_btn);
	    unlinkButton.setPadding(5, 5, 5, 5);
	    builder.setCustomTitle(view);
	    builder.setIcon(android.R.drawable.ic_menu_share);
	    // The getView override sets the icon as well as the label on each row, reading both from
	    // items by position.
	    adapter = new ArrayAdapter<ListItem>(m_act.getBaseContext(),R.layout.direct_link_dialog_item,
	    									 R.id.direct_link_dialog_item_tv, items){
	    	@Override
	    	public View getView(int position, View convertView, ViewGroup parent) {
	    		View v =super.getView(position, convertView, parent);

	    		TextView tv = (TextView)v.findViewById(R.id.direct_link_dialog_item_tv);
	    		ImageView iv = (ImageView)v.findViewById(R.id.direct_link_dialog_item_icon);
	    		iv.setImageDrawable(items[position].icon);
	    	    tv.setText(items[position].name);

	    	return v;
	    	}}; 
      
	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {				
				        	dialog.dismiss();
			          		Intent intent = new Intent(Intent.ACTION_SEND);
			          		intent.putExtra(Intent.EXTRA_TEXT, directURL);
			          		// the list has a header view, so positions are shifted by one
			          		intent.setClassName(items[which-1].packageName, items[which-1].packageClassName);
			          		m_act.startActivity(intent);
						}
    				});
	    dialog = builder.create();
	    // Keeps the dialog open while the background request is still running.
	    dialog.setCanceledOnTouchOutside(false);
	    listView = dialog.getListView();
	    listView.setCacheColorHint(android.graphics.Color.TRANSPARENT);
	    // Rows ignore taps until onPostExecute enables the list, so the share handler does not run
	    // before directURL exists.
	    listView.setEnabled(false);
	    listView.setPadding(8, 8, 8, 8);
	    LinearLayout ll = new LinearLayout(m_act);
	    ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
	    ll.setOrientation(LinearLayout.VERTICAL);
	    
	    View v = inflater.inflate(R.layout.direct_link_dialog_item, null);

	    TextView tv = (TextView)v.findViewById(R.id.direct_link_dialog_item_tv);
	    ImageView iv = (ImageView)v.findViewById(R.id.direct_link_dialog_item_icon);
	    iv.setImageDrawable(m_act.getResources().getDrawable(android.R.drawable.ic_menu_send));
	    tv.setText("Send SMS");
	    v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The header rows are not covered by the list being disabled, so they check
				// directURL themselves and do nothing before the link is ready.
				if (directURL == null) {
					return;
				}
				try {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					// The message text goes in the "sms_body" extra, and the MIME type selects the
					// messaging app. If no app handles it, a toast is shown instead. This row
					// leaves the dialog open.
					sendIntent.putExtra("sms_body", directURL); 
					sendIntent.setType("vnd.android-dir/mms-sms");
					m_act.startActivity(sendIntent);					
				} catch (ActivityNotFoundException e) {
					Toast.makeText(m_act.getApplicationContext(), 
							"This action not avialable in this device",
							Toast.LENGTH_LONG).show();				
				}				
			}
		});
	  
	    ll.addView(v);
	    
	    View v1 = inflater.inflate(R.layout.direct_link_dialog_item, null);
	    TextView tv1 = (TextView)v1.findViewById(R.id.direct_link_dialog_item_tv);
	    ImageView iv1 = (ImageView)v1.findViewById(R.id.direct_link_dialog_item_icon);
	    iv1.setImageDrawable(m_act.getResources().getDrawable(android.R.drawable.ic_input_get));
	    tv1.setText("Copy to clipboard");
	    v1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (directURL == null) {
					return;
				}
				// Uses android.text.ClipboardManager. Unlike the SMS row, this row closes the
				// dialog after copying.
				ClipboardManager clipboard = (ClipboardManager)
					m_act.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(directURL);
				dialog.dismiss();				
			}
		});		
	    ll.addView(v1);

	    // The header sits above the app rows, which is why the share handler subtracts one from
	    // the clicked position.
	    listView.addHeaderView(ll);
	    dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String link = "";

		// Only the "-" case touches the network.
		if (m_unlink.equals("-"))
		{
			try {
				BufferedReader in = getResponseFromURL(url);
				if (in == null)
				{
					link = "";
				}
				else
				{
					String line;
					// Lines are joined without separators before the response is split on "|".
					StringBuffer sb = new StringBuffer("");
					while ((line = in.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					// response format: ...|CODE|<link code>
					String[] s = sb.toString().split("\\|");
					// For a response such as "OK|CODE|x7", s[1] is "CODE" and the link is "x7".
					// Any other shape, or fewer than three fields, yields an empty string, which
					// onPostExecute treats as failure.
					if (s.length > 2 && s[1].equals("CODE"))
						link = s[2];
					else 
						link = "";
				}
			} catch (IOException e) {
				e.printStackTrace();
				link = "";
			}
		}
		else 
		{
			// Reuses the supplied code, so the dialog shows the link without a request.
			link = m_unlink;
		}
		return link;
	}
	
	/**
	 * Static, so every instance shares it and it is never reset. Once five retries have happened
	 * anywhere in the process, later failures return null at once.
	 */
	private static int m_getResponceFromUrlCount = 0;
	/**
	 * Returns a reader over the response body, or null when the request or body fails. The status
	 * code is not checked, so any body is returned. The caller closes the reader.
	 */
	public static BufferedReader getResponseFromURL(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse responseGet = null;
		HttpEntity resEntityGet = null;
		BufferedReader in = null;
		try {
			// Exceptions are only printed, leaving responseGet null so the retry branch runs.
			responseGet = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (responseGet != null) {
			resEntityGet = responseGet.getEntity();
		}

		if (resEntityGet != null) {
			try {
				in = new BufferedReader(new InputStreamReader(responseGet
						.getEntity().getContent()));
			} catch (IllegalStateException | IOException e) {
			}
		}
		
		// retry, at most 5 times over the lifetime of the class
		if (in == null) {
			// Post-increment compares the old value, so counts 0 through 4 allow a recursive retry
			// and the fifth retry is the last.
			if (m_getResponceFromUrlCount++ < 5) {
				in = getResponseFromURL(url);
			}
		}
		return in;
	}
	/**
	 * Null until a code arrives. The share, SMS and clipboard handlers all read it.
	 */
	String directURL;
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// On an empty result nothing changes: the list stays disabled and no link is shown.
		if (!result.isEmpty()) {
			if (m_unlink.equals("-")) 
				m_unlink = result;
			// Continuing the example, token "a.b.c" and code "x7" give a link ending in "/b-x7".
			directURL = "http://shortlink.example/"+m_token.split("\\.")[1]+"-"+result;
			m_linkView.setText(directURL);
			unlinkButton.setVisibility(View.VISIBLE);
			listView.setEnabled(true);
			unlinkButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The unlink request runs on a fresh background task because the click arrives
					// on the UI thread. Its response is read and discarded, and the dialog is
					// dismissed whether or not the request succeeded.
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								// Appending "yes" fills the empty unlink parameter that the
								// constructor left at the end of url.
								BufferedReader in = getResponseFromURL(url+"yes");
								if (in == null)
									return null;
								String line;
								StringBuffer sb = new StringBuffer("");
								while ((line = in.readLine()) != null) {
									sb.append(line);
								}
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return null;
						}
						
						@Override
					    protected void onPostExecute(Void result) {
					        super.onPostExecute(result);
					        dialog.dismiss();
					    }
						
					}.execute();
				}
			});
		}
	}
}

/*
 * Shows a grid dialog of installed share targets and sends a timestamped copy of an image to the
 * chosen one. The constructor copies the source file, reads the stored token and registers this
 * object as the uploader's callback. show() builds the grid from the packages setItems() finds. A
 * normal pick hands the copy to that package through a send intent. A messaging pick queues the
 * copy for upload and shows a progress dialog, and sms() later sends the returned link as text
 * through the messaging package that setItems() recorded.
 */
package com.caltefen.sharlibs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DirectLinkCreator2 implements DataUploaderNew.ISMS {

	private static final String PACKAGE_INSTAGRAM = "com.instagram.android";

	private static final String PACKAGE_EMAIL = "com.android.email";

	private static final String PACKAGE_GMAIL = "com.google.android.gm";

	private static final String PACKAGE_SKYPE = "com.skype.raider";

	private static final String PACKAGE_WHATSAPP = "com.whatsapp";

	private static final String PACKAGE_TWITTER = "com.twitter.android";

	private static final String PACKAGE_MMS = "com.android.mms";

	private static final String PACKAGE_MOTOROLA_MESSAGING = "com.motorola.messaging";

	static final int ICON_SIZE = 25;

	private static int m_getResponceFromUrlCount = 0;

	/**
	 * One grid entry, holding the label and icon loaded from a resolved share activity plus its
	 * package and activity names.
	 */
	static class ListItem {
		public final String name;
		public final Drawable icon;
		public final String packageName;
		public final String packageClassName;

		public ListItem(String text, Drawable icon, String packageName,
				String packageClassName) {
			name = text;
			this.icon = icon;
			this.packageName = packageName;
			this.packageClassName = packageClassName;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	AlertDialog dialog;
	AlertDialog.Builder builder;
	Activity m_act;

	ListView listView;
	/**
	 * Holds the grid's entries in the order the package query returned them. Grid positions index
	 * into this list, so the adapter and the click handler must read the same list.
	 */
	private ArrayList<ListItem> m_gridItems;

	String m_token;
	/**
	 * Holds the same entries keyed by package name. It lets setItems() skip repeats and lets
	 * sendSms() find a messaging target without scanning the list.
	 */
	HashMap<String, ListItem> m_items;
	DataUploaderNew uploader;
	ProgressDialog pd;
	String m_filePath;

	/**
	 * params[0] must be the path of the source image. initUploader() runs before getInstance() so
	 * the shared uploader exists when it is fetched.
	 */
	public DirectLinkCreator2(Activity act, boolean isFacebook,
			String... params) {
		m_token = act.getSharedPreferences(Const.DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getString(
				"token", "");
		m_act = act;
		m_filePath = copyFile(new File(params[0]));
		DataUploaderNew.initUploader(m_act);
		uploader = DataUploaderNew.getInstance();
		uploader.setISMS(this);
	}

	// Copies the file under a timestamped name in the same directory.
	private String copyFile(File file) {
		// The name changes only once per second, so two copies made from the same folder within
		// one second get the same name, and the second overwrites the first.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Date now = new Date();
		String fileName = formatter.format(now) + ".jpg";
		File copy = new File(file.getParent(), fileName);
		try {
			// createNewFile() just returns false if the name already exists. The output stream
			// truncates the file either way.
			copy.createNewFile();
			InputStream in = new FileInputStream(file);
			OutputStream out = new FileOutputStream(copy);

			byte[] buffer = new byte[1024];
			int read;
			// read() returns -1 at end of file. Only the bytes it reports are written, so a short
			// last chunk carries no stale buffer bytes.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}

			in.close();
			out.flush();
			out.close();
		} catch (FileNotFoundException ex) {
			Log.e("tag", ex.getMessage());
		} catch (Exception e) {
			Log.e("tag", e.getMessage());
		}

		return copy.getAbsolutePath();
	}

	public void show() {
		LayoutInflater inflater = m_act.getLayoutInflater();
		// Must run before the adapter is attached, because ShareAdapter reads m_gridItems from its
		// first getCount() call.
		setItems();
		GridView grid = (GridView) inflater.inflate(R.layout.share_dialog, null);
		// Entries fill four per row, so six matching apps make two rows.
		grid.setNumColumns(4);

		grid.setBackgroundDrawable(m_act.getResources().getDrawable(
				R.drawable.share_bg));
		grid.setAdapter(new ShareAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The dialog field is assigned further down in show(), and a click can only happen
				// after the dialog is showing, so it is set by the time this runs.
				dialog.dismiss();
				ListItem item = m_gridItems.get(pos);
				// The two messaging packages don't get the image. The file is queued for upload,
				// and the link comes back through sms(), which closes the progress dialog.
				if (item.packageName.equals(PACKAGE_MMS)
						|| item.packageName.equals(PACKAGE_MOTOROLA_MESSAGING)) {
					uploader.putDatatoQueue(m_filePath,
							DataUploaderNew.SharingType.SMS, null, null, null,
							null);
					// Closes a progress dialog left from an earlier pick before a new one replaces
					// the reference, so the old one is not stranded on screen.
					if (pd != null && pd.isShowing())
						pd.dismiss();
					pd = new ProgressDialog(m_act);
					pd.setTitle("Getting link...");

					pd.show();
				} else {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(m_filePath)));
					intent.putExtra(Intent.EXTRA_TEXT,
							"Posted using #snapshare, http://snapshare.example/app");
					// Restricting the intent to the chosen package sends it straight there instead
					// of through the system chooser.
					intent.setPackage(item.packageName);
					m_act.startActivity(intent);
				}

			}
		});
		View titleView = inflater.inflate(
				R.layout.direct_link_dialog_title_2, null);
		titleView.setPadding(5, 5, 5, 5);
		titleView
				.setBackgroundColor(m_act.getResources().getColor(
						android.R.color.white));
		builder = new AlertDialog.Builder(m_act);
		builder.setView(grid);
		builder.setCustomTitle(titleView);
		builder.setIcon(android.R.drawable.ic_menu_share);
		dialog = builder.create();
		// Only an item click or back dismisses the dialog. A stray touch outside does not.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	private void setItems() {

		Intent it = new Intent(Intent.ACTION_SEND);
		// A wildcard type finds every activity that accepts a send intent, whatever data type it
		// declares.
		it.setType("*/*");
		PackageManager pm = m_act.getPackageManager();
		final List<ResolveInfo> lstResolveInfo = pm.queryIntentActivities(it, 0);

		m_items = new HashMap<String, DirectLinkCreator2.ListItem>();
		m_gridItems = new ArrayList<ListItem>();
		for (ResolveInfo resolveInfo : lstResolveInfo) {
			String pn = resolveInfo.activityInfo.packageName;
			String packageClassName = resolveInfo.activityInfo.name;
			CharSequence label = resolveInfo.loadLabel(pm);
			Drawable logo = resolveInfo.loadIcon(pm);
			Log.d("DEBUG", "ITEMS: " + pn + " " + packageClassName + " " + label);
			// Only the eight listed packages become entries. If none are installed, the grid is
			// empty.
			if (pn.equals(PACKAGE_INSTAGRAM)) {
				// A package with several send activities gets one entry, taken from the first
				// activity the query returned. Later activities of that package are ignored.
				if (!m_items.containsKey(PACKAGE_INSTAGRAM)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_INSTAGRAM, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_EMAIL)) {
				if (!m_items.containsKey(PACKAGE_EMAIL)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_EMAIL, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_GMAIL)) {
				if (!m_items.containsKey(PACKAGE_GMAIL)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_GMAIL, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_SKYPE)) {
				if (!m_items.containsKey(PACKAGE_SKYPE)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_SKYPE, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_WHATSAPP)) {
				if (!m_items.containsKey(PACKAGE_WHATSAPP)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_WHATSAPP, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_TWITTER)) {
				if (!m_items.containsKey(PACKAGE_TWITTER)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_TWITTER, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_MMS)) {
				if (!m_items.containsKey(PACKAGE_MMS)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_MMS, item);
					m_gridItems.add(item);
				}
			}
			if (pn.equals(PACKAGE_MOTOROLA_MESSAGING)) {
				if (!m_items.containsKey(PACKAGE_MOTOROLA_MESSAGING)) {
					ListItem item = new ListItem(label.toString(), logo, pn,
							packageClassName);
					m_items.put(PACKAGE_MOTOROLA_MESSAGING, item);
					m_gridItems.add(item);
				}
			}

		}
		Log.d("DEBUG", m_gridItems.toString());

	}

	@Override
	public void sms(String url) {
		// pd is still null if the callback fires before any messaging pick has opened a progress
		// dialog, so the check avoids a null dereference.
		if (pd != null)
			pd.dismiss();
		sendSms(url);
	}

	private void sendSms(String url) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out new photo - " + url);

		// The MMS package is preferred over the Motorola one. If neither was found, nothing is sent.
		if (m_items.containsKey(PACKAGE_MMS)) {
			ListItem item = m_items.get(PACKAGE_MMS);
			sendIntent.setPackage(item.packageName);
			m_act.startActivity(sendIntent);
		} else if (m_items.containsKey(PACKAGE_MOTOROLA_MESSAGING)) {
			ListItem item = m_items.get(PACKAGE_MOTOROLA_MESSAGING);
			sendIntent.setPackage(item.packageName);
			m_act.startActivity(sendIntent);
		}
	}

	/**
	 * Draws each grid cell as the icon of the entry at that position. Positions double as item
	 * IDs.
	 */
	class ShareAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			Log.d("DEBUG", String.valueOf(m_gridItems.size()));
			return m_gridItems.size();
		}

		@Override
		public ListItem getItem(int position) {
			return m_gridItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ImageView iconV;
			LayoutInflater inflater = m_act.getLayoutInflater();
			// Keeps the cell's ImageView in the view tag so a recycled cell skips findViewById.
			if (view == null) {
				view = inflater.inflate(R.layout.share_dialog_item, parent,
						false);
				iconV = (ImageView) view.findViewById(R.id.share_dialog_item_icon);
				view.setTag(iconV);
			} else {
				// A recycled view without a tag did not come from this adapter, so a fresh cell is
				// inflated in its place.
				if (view.getTag() != null) {
					iconV = (ImageView) view.getTag();
				} else {
					view = inflater.inflate(R.layout.direct_link_dialog_item,
							parent, false);
					iconV = (ImageView) view.findViewById(R.id.share_dialog_item_icon);
					view.setTag(iconV);
				}
			}
			iconV.setImageDrawable(m_gridItems.get(position).icon);
			return view;
		}
	}
}

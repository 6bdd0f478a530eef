/*
 * Shows a non-cancelable dialog with a horizontal strip of friends' profile pictures. The friend
 * ids come from the comma-separated "friends" preference. One background thread loops over the ids
 * repeatedly. For each id, it uses a cached JPEG named by a hash of the picture URL, or downloads
 * and caches it, then posts the file path to a UI-thread Handler. The Handler decodes the file and
 * appends it to the strip. The loop ends when the thread is interrupted, either by shutdownNow in
 * onDestroy or after three minutes, which also dismisses the dialog.
 */
package com.caltefen.awwpics.content;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.caltefen.awwpics.R;
import com.caltefen.awwpics.Storage;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FriendsProgressDialog extends DialogFragment {
	private RelativeLayout m_main;
	private HorizontalScrollView m_horizScroll;
	private LinearLayout m_progressContainer;
	private String[] ids;
	private static final String FB_PART1 = "http://graph.facebook.com/";
	private static final String FB_PART2 = "/picture";
	private ExecutorService m_simpleExcecutor;
	private static final int MAX = 10;
	/**
	 * Creation time in milliseconds, set in onCreate and compared against the 180000 ms
	 * (three-minute) limit in the loader.
	 */
	long time = 0;

	/**
	 * Only the first id processed skips the pacing sleep, because the finally block clears this
	 * flag after every id.
	 */
	private boolean isFirst = true;

	public static FriendsProgressDialog newInstance(final int type) {
		FriendsProgressDialog f = new FriendsProgressDialog();
		// Supply the type as an argument.
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		f.setCancelable(false);
		return f;
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An empty preference splits into a single empty id, so the loader still has one entry to
		// iterate.
		ids = getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).getString("friends", "").split("\\,");
		m_simpleExcecutor = Executors.newSingleThreadExecutor();
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogNoBorder);
		time = System.currentTimeMillis();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		m_main = (RelativeLayout) inflater.inflate(R.layout.friends_loader_indicator, container, true);
		m_horizScroll = (HorizontalScrollView) m_main.findViewById(R.id.horizontalScrollView1);
		m_progressContainer = (LinearLayout) m_horizScroll.findViewById(R.id.friends_loader_main_layout);
		// Layout transitions exist from Honeycomb on; they animate avatars as they are added and
		// removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			m_progressContainer.setLayoutTransition(new LayoutTransition());
		}
		// The loader starts when the view is created, so the avatar directory is prepared here on
		// the UI thread by the LoaderRun constructor.
		m_simpleExcecutor.execute(new LoaderRun());
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return m_main;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts the loader thread. Clearing bitmaps and removing pending messages
		// stops the handler from adding views after the dialog is destroyed.
		m_simpleExcecutor.shutdownNow();
		if (m_progressContainer != null) {
			for (int i = 0; i < m_progressContainer.getChildCount(); i++) {
				((ImageView) m_progressContainer.getChildAt(i)).setImageBitmap(null);
			}
			m_progressContainer.removeAllViews();
		}
		handler.removeMessages(0);
		System.gc();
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

	private class LoaderRun implements Runnable {
		LoaderRun() {
			if (!Storage.FACEBOOK_USER_AVATAR_PATH.exists()) {
				Storage.FACEBOOK_USER_AVATAR_PATH.mkdirs();
			}
		}

		@Override
		public void run() {
			// Each call makes one full pass over the ids, so avatars cycle until an interrupt is
			// seen.
			while (!Thread.currentThread().isInterrupted()) {
				friendIterate();
			}
		}

		private void friendIterate() {
			for (final String s : ids) {
				URL fUrl;
				Bitmap b;
				File f;
				boolean ok = false;
				try {
					// The same id always hashes to the same file name, so after the first pass
					// avatars are read from disk instead of the network.
					final String url = FB_PART1 + s + FB_PART2;
					final String hash = Utils.takeHash(url);
					f = new File(Storage.FACEBOOK_USER_AVATAR_PATH, hash);
					if (f.exists()) {
						if (!isFirst) {
							// Cached avatars are shown every 700 ms, while downloads wait 200 ms
							// plus network time. Once the time limit passes, the dialog is
							// dismissed and the interrupt makes the next sleep throw, ending the
							// loader.
							Thread.sleep(700);
							if ((System.currentTimeMillis() - time) > 180000) {
								if (getDialog() != null) {
									getDialog().dismiss();
									Thread.currentThread().interrupt();
								}
							}
						}
						publishProgress(f.getAbsolutePath());
					}
					else {
						if (!isFirst) {
							Thread.sleep(200);
							if ((System.currentTimeMillis() - time) > 180000) {
								if (getDialog() != null) {
									getDialog().dismiss();
									Thread.currentThread().interrupt();
								}
							}
						}
						fUrl = new URL(url);
						HttpURLConnection conn = null;
						conn = (HttpURLConnection) fUrl.openConnection();
						b = BitmapFactory.decodeStream(conn.getInputStream());
						if (b != null) {
							FileOutputStream out = new FileOutputStream(f);
							// The image is stored as JPEG at quality 70. It is published only when
							// both decoding and compressing succeed; a failed decode writes no
							// file.
							ok = b.compress(Bitmap.CompressFormat.JPEG, 70, out);
							out.close();
						}
						if (ok) {
							publishProgress(f.getAbsolutePath());
						}
					}
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (InterruptedException e) {
					// shutdownNow or the time limit: the loader stops.
					Thread.currentThread().interrupt();
					return;
				}
				finally {
					// Failed fetches are spaced out too, so an offline loader does not spin.
					isFirst = false;
				}
			}
		}

		private void publishProgress(final String s) {
			// Paths are sent only while the dialog is showing, so nothing queues after dismissal.
			if (getDialog() != null && getDialog().isShowing()) {
				Message msg = new Message();
				msg.obj = s;
				msg.what = 0;
				handler.sendMessage(msg);
			}
		}
	}

	Handler handler = new Handler() {
		// Counts avatars currently shown, capped at ids.length.
		int i = 0;

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (getDialog() != null && getDialog().isShowing()) {
				// Once the strip holds ids.length views, the oldest is removed before adding the
				// next. With three ids, the fourth message drops view 0 and i goes 3 to 2 to 3.
				if (i >= ids.length) {
					i--;
					if (m_progressContainer == null || m_progressContainer.getChildCount() == 0) {
						return;
					}
					m_progressContainer.removeViewAt(0);
				}
				ImageView iv = new ImageView(getActivity());
				iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				iv.setPadding(5, 0, 5, 0);
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Converts 50 dp to pixels: a densityDpi of 320 gives 100 px per side.
				int size = (int) (50f * (metrics.densityDpi / 160f));
				iv.setLayoutParams(new ViewGroup.LayoutParams(size, size));
				iv.setImageBitmap(BitmapFactory.decodeFile((String) msg.obj));
				m_progressContainer.addView(iv);
				i++;
				m_main.invalidate();
			}
		}
	};
}

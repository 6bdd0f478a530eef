/*
 * Takes one photo from camera capture through the editor to a saved copy and, optionally, an
 * upload. When the preference img_mode is "camera", onResume starts the camera. The capture branch
 * of onActivityResult waits on a background task for the output file, then opens
 * PhotoEditorActivity. The editor's result is copied to a pictures folder and registered with the
 * media store; for a nonzero sharing mode it is also queued on the DataUploader, which arrives
 * from AwwService through the bound LocalBinder. An intent carrying result_hash skips the capture
 * and goes straight to the editor-result branch.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.caltefen.awwpics.Aww;
import com.caltefen.awwpics.AwwService;
import com.caltefen.awwpics.ContentManager;
import com.caltefen.awwpics.DataUploader;
import com.caltefen.awwpics.Storage;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

public class ImageUploadActivity extends Activity implements ServiceConnection {

	/**
	 * The request code routes the camera's result in onActivityResult; PHOTOEDITOR_REQUEST routes
	 * the editor's result.
	 */
	public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PHOTOEDITOR_REQUEST = 432;

	private static final String LATEST_LIST = "Latest.list";
	private static final String TEMP_LIST = "temp_list";
	/**
	 * Being static, it is shared by every instance in the process; when it is null, the capture
	 * branch rebuilds the path from the img_file preference.
	 */
	private static File m_tmpImage;
	private static File m_tmpImageDir;
	private static final String TAG = "Image upload activity";
	private boolean m_isBound;
	private AwwService.LocalBinder m_sharBinder;
	private ContentManager m_manager;
	private Button uploadB;
	private boolean isCanceled = false;

	private ProgressDialog progressDialog;
	private Thread progressThread;
	private Bitmap m_bitmap;
	private Context m_context;
	private boolean m_serviceBinded;
	private String m_newHash;
	private static boolean m_imageMade = false;

	/**
	 * Volatile because a background task polls it while onServiceConnected sets it on the main
	 * thread.
	 */
	volatile DataUploader m_dataUploader;
	private File srcImage;

	private long file_time;

	private String m_fileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_context = this;

		if (!Storage.CAMERA_PHOTO_RESULT_PATH.exists()) {
			Storage.CAMERA_PHOTO_RESULT_PATH.mkdirs();
		}
		m_tmpImageDir = Storage.CAMERA_PHOTO_RESULT_PATH;

		if (!m_tmpImageDir.isDirectory()) {
			m_tmpImageDir.mkdir();
		}

		// Started with an editor's result (MainActivity's edit or gallery pick): save and upload it.
		if (getIntent().hasExtra("result_hash"))
			onActivityResult(PHOTOEDITOR_REQUEST, RESULT_OK, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A pending capture is flagged by img_mode "camera". Clearing the flag before launching
		// the camera stops the return trip through onResume from starting a second capture.
		if (getSharedPreferences("default_pref",
				MODE_PRIVATE)
				.getString("img_mode", "").equals(
						"camera")) {

			file_time = System.currentTimeMillis();
			m_fileName = getFileName();
			getSharedPreferences("default_pref",
					MODE_PRIVATE).edit()
					.putString("img_mode", "").commit();

			// Persisting the name lets onActivityResult rebuild the photo path when m_tmpImage is
			// null.
			getSharedPreferences("default_pref",
					MODE_PRIVATE).edit()
					.putString("img_file", m_fileName)
					.commit();

			m_tmpImage = new File(m_tmpImageDir, m_fileName);
			Intent pictureIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// EXTRA_OUTPUT makes the camera write the full image to this file, so later steps read
			// the file rather than the returned intent.
			pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(m_tmpImage));

			startActivityForResult(pictureIntent,
					CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}

	}

	/**
	 * Builds IMG_yyyyMMdd_HHmmss.jpg from file_time and pads each one-digit field with a zero.
	 * Month adds 1 because Calendar months start at 0. For example, month 3, day 5, 9:07:03 gives
	 * IMG_<year>0305_090703.jpg. Two captures within the same second get the same name.
	 */
	private String getFileName() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(file_time);

		String year = String.valueOf(cal.get(Calendar.YEAR));
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		String minute = String.valueOf(cal.get(Calendar.MINUTE));
		String seconds = String.valueOf(cal.get(Calendar.SECOND));

		return "IMG_" + year + (month.length() == 1 ? "0" + month : month)
				+ (day.length() == 1 ? "0" + day : day) + "_"
				+ (hour.length() == 1 ? "0" + hour : hour)
				+ (minute.length() == 1 ? "0" + minute : minute)
				+ (seconds.length() == 1 ? "0" + seconds : seconds) + ".jpg";

	}

	@Override
	protected void onStart() {
		super.onStart();
		// m_isBound stops this bind and the one in the capture branch from binding twice; onStop
		// clears it so the next onStart binds again.
		if (!m_isBound) {
			Intent service = new Intent(this, AwwService.class);
			bindService(service, this, Context.BIND_AUTO_CREATE);
			m_isBound = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (m_isBound) {
			unbindService(this);
			m_isBound = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			m_imageMade = false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to AwwService.LocalBinder; the uploader taken from it is the one the
		// editor-result branch queues on.
		m_sharBinder = (AwwService.LocalBinder) service;
		m_manager = m_sharBinder.getContentManager();
		m_dataUploader = m_sharBinder.getDataUploader();

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Only the binder is cleared; m_manager and m_dataUploader keep their references.
		m_sharBinder = null;
	}

	public static String takeHash(String filePath) {
		return Utils.takeHash(filePath);
	}

	/**
	 * Deletes any existing dst, then copies src in 1024-byte chunks. Both streams are closed in
	 * finally even when a read or write throws, and the IOException still reaches the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		if (dst.exists()) {
			dst.delete();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				m_imageMade = true;
				if (!m_isBound) {
					Intent serviceIntent = new Intent(this, AwwService.class);
					bindService(serviceIntent, this, BIND_AUTO_CREATE);
					m_isBound = true;
				}
				if (!Storage.TMP_IMAGE_DIR.exists()) {
					Storage.TMP_IMAGE_DIR.mkdirs();
				}
				// From here m_tmpImageDir points at TMP_IMAGE_DIR, the same folder passed to the
				// editor as key_save_path.
				m_tmpImageDir = Storage.TMP_IMAGE_DIR;

				if (!m_tmpImageDir.isDirectory()) {
					m_tmpImageDir.mkdir();
				}
				if (m_tmpImage != null) {
					srcImage = m_tmpImage;

				} else {

					m_fileName = getSharedPreferences(
							"default_pref", MODE_PRIVATE)
							.getString("img_file", "");

					srcImage = new File(Storage.CAMERA_PHOTO_RESULT_PATH, m_fileName);

				}

				// Appending the current time gives a different hash for each capture of the same
				// path. The hash goes to the editor as key_hash; the result branch then looks in
				// TMP_IMAGE_DIR for files named after result_hash.
				m_newHash = takeHash(srcImage.getAbsolutePath()
						+ System.currentTimeMillis());

				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);

						// Whole seconds since the epoch, sent as key_time.
						String time = Long.toString((System
								.currentTimeMillis()) / 1000);
						String token = getSharedPreferences(
								"default_pref", MODE_PRIVATE)
								.getString("token", "");
						Intent intent2 = new Intent(m_context,
								PhotoEditorActivity.class);
						intent2.putExtra("key_save_path",
								Storage.TMP_IMAGE_DIR.getAbsolutePath());
						intent2.putExtra("key_source",
								srcImage.getAbsolutePath());
						intent2.putExtra("key_hash",
								m_newHash);
						// key_uid is the second dot-separated part of the stored token; "a.b.c"
						// gives "b".
						intent2.putExtra("key_uid",
								token.split("\\.")[1]);
						intent2.putExtra("key_token", token);
						intent2.putExtra("key_time", time);
						startActivityForResult(intent2, PHOTOEDITOR_REQUEST);
					}

					// Blocks the worker thread until the camera's output file exists, so the
					// editor opens only once its source can be read; onPostExecute then runs on
					// the main thread.
					@Override
					protected Void doInBackground(Void... params) {

						// Wait until the captured image file appears
						while (!srcImage.exists()) {

						}
						return null;
					}
				};
				task.execute();

			} else {
				// A cancelled or failed capture closes the activity without opening the editor.
				finish();
			}

			break;

		case PHOTOEDITOR_REQUEST:

			switch (resultCode) {
			case RESULT_OK:

				if (!Storage.CONTENT_FULL.exists()) {
					Storage.CONTENT_FULL.mkdir();
				}

				if (!Storage.TMP_IMAGE_DIR.exists()) {
					Storage.TMP_IMAGE_DIR.mkdirs();
				}
				m_newHash = intent.getExtras().getString(
						"result_hash");
				srcImage = new File(intent.getExtras().getString(
						"result_source"));
				// A shar_mode of 0 means save only; any other value is used as an index into
				// SharingType and triggers an upload.
				final int dlgResult = intent.getExtras()
						.getInt("shar_mode");
				intent.getExtras().getString(
						"result_time");
				final Boolean fbShare = intent.getExtras().getBoolean(
						"fb_share");
				intent.getExtras().getBoolean(
						"save_to_device_flag");
				final String caption = intent.getExtras().getString(
						"result_caption");

				final String tag = intent.getExtras().getString(
						"key_selected");

				// The full image, named hash plus "_f", is both copied and uploaded; the file
				// named by the bare hash is deleted.
				final File from_full = new File(Storage.TMP_IMAGE_DIR,
						m_newHash + "_f");
				final File from_thumb = new File(Storage.TMP_IMAGE_DIR,
						m_newHash);
				
					// Mode 0 ends the message with "."; any other mode ends it with " and
					// shared.".
					Toast.makeText(
							ImageUploadActivity.this,
							new StringBuilder("Photo has been saved")
									.append((dlgResult == 0 ? "."
											: " and shared."))
									.toString(), Toast.LENGTH_LONG).show();
					File dir =null;
					try {
						from_thumb.delete();

						// Uses the public Pictures folder when external storage is mounted,
						// otherwise the app's private "data" directory.
						if(Utils.externalStorageIsMounted()){
							dir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
						}else{
							 dir = Aww.getAppContext().getDir("data",
									Context.MODE_PRIVATE);
						}
						if (!dir.exists()) {
							dir.mkdir();
						}
					
						// The copy keeps the source's name (for example, the capture's IMG_ name),
						// and copyFile replaces any file already there.
						File dst = new File(dir, srcImage.getName());
						copyFile(from_full, dst);
						// Inserting a row with DATA pointing at the copy registers it with the
						// media store, so gallery apps can list it.
						ContentValues image = new ContentValues();
						image.put(Images.Media.DATE_ADDED,
								System.currentTimeMillis());
						image.put(Images.Media.MIME_TYPE, "image/jpeg");
						image.put(Images.Media.DISPLAY_NAME, srcImage.getName());
						image.put(Images.Media.DATA, dst.getAbsolutePath());
						ContentResolver cr = getContentResolver(); 
						cr.insert(Images.Media.EXTERNAL_CONTENT_URI, image);
					} catch (IOException e1) {

					}
				if (dlgResult != 0) {

					// The uploader is still null when the service connection has not yet reported
					// back; the task waits for it before queueing.
					if (m_dataUploader == null) {

						AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								// Wait until the service connection delivers the uploader
								while (m_dataUploader == null) {

								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								super.onPostExecute(result);
								// getEnumConstants()[dlgResult] picks the constant at that
								// position; 1 selects the second declared SharingType.
								m_dataUploader.putDatatoQueue(
										from_full,
										DataUploader.SharingType.class.getEnumConstants()[dlgResult],
										tag, m_newHash, fbShare, caption);
								m_imageMade = false;
								finish();
							}
						};
						task.execute();

					} else {

						// The uploader is already bound, so the image is queued at once and the
						// activity closes.
						m_dataUploader.putDatatoQueue(from_full,
								DataUploader.SharingType.class.getEnumConstants()[dlgResult],
								tag, m_newHash, fbShare, caption);
						m_imageMade = false;
						finish();
					}
				} else {
					m_imageMade = false;
					finish();

				}

				break;

			// Cancelling in the editor closes this activity without saving.
			case RESULT_CANCELED:
				finish();
				break;
			default:
				break;
			}

			break;

		default:
			break;
		}
	}

	public final static String[] dlgItems = { "Save to MySnoxter",
			"Save and Share with my friends",
			"Save and Share with selected friends", "Don't save" };

}

/*
 * Base class for frames whose picture and mask images are fetched on demand from a remote server
 * and cached on external storage. getBitmap and getMask each start a fresh DownloadFrameTask with
 * a file name built from getToolID, then block on get() until the background step returns, so each
 * call is synchronous for its caller. The task reuses a cached .jpg when present, otherwise
 * downloads it through a .part file, and reports progress to the optional IDownloadingInformer:
 * the frame fills 0 to 50 and the mask 50 to 100. The selection, scalability and premium flags are
 * plain state that subclasses set and callers read.
 */
package com.caltefen.photoeditor.downloadableframes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

public abstract class DownloadablePicturesFrame implements IPicturesFrame, IGLPicturesFrame{
	/**
	 * Used for resources, the external files directory and the connectivity service; subclasses
	 * also read it for their button drawables.
	 */
	protected Context m_context;
	protected boolean m_isSelected;
	/**
	 * Optional; while it is null, progress updates are dropped.
	 */
	IDownloadingInformer m_informer;
	/**
	 * Subclasses set these flags in their constructors, and isScalable and isPremium report them.
	 */
	protected boolean m_scalable = false;
	protected boolean m_isPremium = false;
	/**
	 * Hold the last results of getBitmap and getMask; a failed download stores null, while an
	 * interrupted wait leaves the earlier value.
	 */
	protected Bitmap m_frame;
	protected Bitmap m_mask;
	
	protected boolean is_downloaded = false;
	
	public DownloadablePicturesFrame(Context context) {
		m_context = context;
	}
	
	/**
	 * Runs the task in frame mode and waits for its Bitmap; for tool ID 36 it requests
	 * frame36_pic. A new task is made each time because an AsyncTask instance can execute only
	 * once.
	 */
	protected void downloadFrame() {
		DownloadFrameTask frameTask = new DownloadFrameTask(DownloadFrameTask.DOWNLOADING_FRAME);
    	frameTask.execute("frame" + getToolID() + "_pic");
    	try {
			// get() blocks until doInBackground finishes; on InterruptedException or
			// ExecutionException the stack trace is printed and m_frame keeps its earlier value.
			m_frame = frameTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Same as downloadFrame but in mask mode, fetching the _mask_pic file, so progress lands in
	 * the upper half of the range and a Loading step follows.
	 */
	protected void downloadMask() {
		DownloadFrameTask frameTask = new DownloadFrameTask(DownloadFrameTask.DOWNLOADING_MASK);
    	frameTask.execute("frame" + getToolID() + "_mask_pic");
    	try {
			m_mask = frameTask.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Downloads a frame picture or mask from the server and caches it in the frames directory
	 */
	protected class DownloadFrameTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Applied with setReadTimeout, so it is in milliseconds and bounds each read on the
		 * stream.
		 */
		static final int CONNECTION_TIMEOUT = 30000;
		/**
		 * Prefix to which the server file name and .jpg are appended.
		 */
		static final String BASE_URL = "http://frames.example/a-frames/";
		/**
		 * Subdirectory of the app's external files directory used as the on-disk cache.
		 */
		static final String FRAMES_DIR = "frames";
		/**
		 * Set in onPreExecute, which runs before doInBackground, so the background step sees its
		 * final value.
		 */
		private boolean m_isOnline = false;
		/**
		 * DOWNLOADING_FRAME or DOWNLOADING_MASK; selects which half of the progress range is used
		 * and whether the -1 or -2 code is sent.
		 */
		private int m_mode; 
		public static final int DOWNLOADING_FRAME = 0; 
		public static final int DOWNLOADING_MASK = 1;
		/**
		 * Step labels passed to the informer along with the progress value.
		 */
		static final String DOWNLOADING_STEP = "Downloading frame";
		static final String LOADING_STEP = "Loading frame";
		
		private File m_framesDir;
		
		public DownloadFrameTask(int mode) {
			m_mode = mode;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// prepare the cache directory, then test whether the device is online
			m_framesDir = new File (m_context.getExternalFilesDir(null), FRAMES_DIR);
			if(m_framesDir == null) {
				m_isOnline = false;
			}
			else {
				// mkdir returns false when the directory already exists, so this counts as failure
				// only when the path is not a directory; the task then stays offline, finds no
				// cached file and returns null.
				if(!m_framesDir.mkdir()){
					if(!m_framesDir.isDirectory()) {
						m_isOnline = false;
						return;
					}
				}
				
				ConnectivityManager conn_manager = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null with no network; that and a disconnected
				// network both leave the task offline, which matters only when the file is not
				// already cached.
				NetworkInfo netInfo = conn_manager.getActiveNetworkInfo();
				if(netInfo != null && netInfo.isConnected()) {
					m_isOnline = true;
					return;
				}
				else {
					m_isOnline = false;
					return;
				}
			}
			 
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the main thread after doInBackground; the Bitmap reaches callers through
			// get(), so this only drops the directory reference and requests a garbage collection.
			m_framesDir = null;
			Runtime.getRuntime().gc();
			super.onPostExecute(result);
		}
		
		@Override   
        protected void onProgressUpdate(Integer... downloadInfo) {
            // Runs on the main thread with the code passed to publishProgress: 0 or more is a
            // percentage, -1 an indefinite download, and any other negative value the Loading
            // step.
            if(m_informer != null) {
               // set progress of downloading (from 0 to 100)
            	if(downloadInfo[0] >= 0)
            		m_informer.infoChange(DownloadFrameTask.DOWNLOADING_STEP, downloadInfo[0]);
            	// set downloading is in progress
            	else if(downloadInfo[0] == -1)
            		m_informer.infoChange(DownloadFrameTask.DOWNLOADING_STEP, -1);
            	else // set state to "Loading"
            		m_informer.infoChange(DownloadFrameTask.LOADING_STEP, -1);
            }
            
        }
	    
		@Override 
		protected Bitmap doInBackground(String... params) {
			// Result is the decoded cached image, or null when offline with nothing cached, on any
			// exception, or when the file cannot be decoded.
			Bitmap resultBitmap = null;
	    	int count;
	    	try {
	            // The cache file name equals the server file name, e.g. frame36_pic.jpg, so a file
	            // downloaded once is reused on every later call.
	            File outputFile = new File(m_framesDir, params[0] + ".jpg");
	            // check if the pic isn't already downloaded
	            if(!outputFile.exists()) {
	            	//If device is not online just return
	            	if(!m_isOnline)
	            		return null;
	            	
            		// Only frame mode sends the indefinite code; a mask download starts reporting
            		// directly from 50.
            		if(m_mode == DOWNLOADING_FRAME)
            			// notify user about downloading frame
            			publishProgress(-1); // -1 code means that downloading is in progress (indefinite wait)
            		
	                URL url = new URL(BASE_URL + params[0] + ".jpg");
	                Log.i("FRAME_DOWNLOAD", "url= " + url.toString());
	                URLConnection connection = url.openConnection();
		            connection.setReadTimeout(CONNECTION_TIMEOUT);
		            connection.connect();
		            
		            // Serves as the denominator for every progress value below and comes from the
		            // response headers.
		            int fileLength = connection.getContentLength();
                   
		            // download the file, under a temporary name until it is whole
		            InputStream input = new BufferedInputStream(connection.getInputStream());
		            // Bytes go to a .part file that is renamed to the .jpg only after the stream
		            // ends, so a broken download leaves no .jpg for the exists() check to take as
		            // cached.
		            File partFile = new File(m_framesDir, params[0] + ".part");
		            OutputStream output = new FileOutputStream(partFile);
		            
		            byte data[] = new byte[1024];
		            // A long, so total * 100 stays exact for large files. Example: 512 of 2048
		            // bytes gives 25 percent, halved to 12 in frame mode and shifted to 62 in mask
		            // mode.
		            long total = 0;
		            while ((count = input.read(data)) != -1) {
		            	total += count;
		            	// publishing the progress....
		            	if(m_mode == DOWNLOADING_FRAME)
		            		publishProgress((int)(((total * 100) / fileLength)/2)); // set progress of downloading
		            	else
		            		publishProgress((int)(((total * 100) / fileLength)/2) + 50); // set progress of downloading(period from 50 to 100)
		            	
		            	output.write(data, 0, count);
		            }
		            
		            output.flush();
		            output.close();
		            input.close();
		            partFile.renameTo(outputFile);
	            }
	            
	            // Sent whether or not the file was already cached, so the informer always shows
	            // Loading before the mask is decoded.
	            if(m_mode != DOWNLOADING_FRAME)
	            	publishProgress(-2); // notify that state now is Loading...
	            
	            // decode the cached file
	            resultBitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath());
	        }
	        catch (Exception e) {
	        }
	    	
	    	// Any exception above, such as a failed connection or an I/O error, is swallowed and
	    	// leaves resultBitmap null.
	    	return resultBitmap;
		}
	}
	
	/**
	 * The informer is consulted only on the main thread from onProgressUpdate; passing null
	 * silences progress.
	 */
	@Override
	public void setDownloadingInformer(IDownloadingInformer informer) {
		m_informer = informer;
	}
	
	@Override
	public boolean isSelected() {
		return m_isSelected;
	}

	@Override
	public void setSelected(boolean selected) {
		m_isSelected = selected;
	}
	
	@Override
	public boolean isScalable() {
		return m_scalable;
	}
	
	@Override
	public boolean isPremium() {
		return m_isPremium;
	}
	
	/**
	 * Runs a full task on every call rather than returning a held m_frame, so each call blocks and
	 * decodes a new Bitmap, from the cache when the file exists.
	 */
	@Override
	public Bitmap getBitmap() {
		downloadFrame();
		return m_frame;
    }

    /**
     * Same pattern as getBitmap, for the mask image.
     */
    @Override
    public Bitmap getMask() {
    	downloadMask();
		return m_mask;
    }
	
}

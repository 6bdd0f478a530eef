/*
 * Runs file uploads on a thread pool while the device is online and holds them in an in-memory
 * queue while offline; a background thread checks connectivity every 10 seconds and moves held
 * items into the pool. Failed uploads go back to the held queue until an item has failed five
 * times. saveQueue writes the held items to a text file and the token to preferences, and the next
 * instance reloads them only if the token still matches. initUploader must set the context and
 * token before the first getInstance call, because the constructor uses both and throws on null. A
 * screen wake lock is held while upload tasks run.
 */
package com.caltefen.awwpics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.caltefen.awwpics.service.NotificationUtils;
import com.caltefen.sharlibs.Uploader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;

public class DataUploader {


	
	public static final int SHOW_RATING_DLG = 1111;
	
	public enum SharingType  { NONE, ALL_FRIENDS, PUBLIC };
	
    private static final int UPLOADING_QUEUE_SIZE = 1000;

    private static final int KEEP_ALIVE_TIME = 300;
    
    private static final int UPLOADING_CORE_POOL_SIZE = 5;
    
	/**
	 * Tasks waiting for a free pool thread. The same queue object is reused by the pool that
	 * clearTasks builds, and UploadFileTask checks it to decide when to release the wake lock.
	 */
	private BlockingQueue<Runnable> m_workQueue;
	ThreadPoolExecutor m_uploadExecutor;
	
	/**
	 * Set by initUploader; read by the constructor and by buildURL for every upload URL.
	 */
	static String m_token;
	
	private static final String OPTIONS_NAME = "uploader";
	private static final String OPTIONS_TOKEN_KEY = "token";
    
	static Context    			m_context;
		
	static DataUploader 		m_dataUploader;
	
	/**
	 * Shared by all upload tasks and changed only while holding the DataUploader.class lock.
	 */
	private static boolean isWakeLock = false;
    private static PowerManager.WakeLock wakeLock;

	private NetworkStatusChecker m_networkChecker = new NetworkStatusChecker();
	
	/**
	 * Reads the field once and locks only while no instance exists, so later calls skip the lock.
	 */
	public static DataUploader getInstance() {
		DataUploader localInstance = m_dataUploader;
	    if (localInstance == null) {
	        synchronized (DataUploader.class) {
	            localInstance = m_dataUploader;
	            if (localInstance == null) {
	            	m_dataUploader = localInstance = new DataUploader();
	            }
	        }
	    }
	    return localInstance;
	}
	
	public static boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) Aww.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  	  	NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
  	  	if (activeNetwork != null && activeNetwork.isConnected()) {
  	  		return true;
  	  	}
  		return false;
	}
	
    /**
     * Unbounded queue, so put never waits for capacity; it holds offline items and retries until
     * the checker drains them.
     */
    BlockingQueue<FilesQueueItem> m_uloadingFilesQueue;
    String[] m_tokenParts;
    
    
    /**
     * Cancels the checker first so it stops draining the queue while it is written; join can wait
     * up to one full 10 second sleep, because cancel only clears a flag.
     */
    public void saveQueue() {
    	if (!Storage.OFFLINE_PATH.exists()) {
    		Storage.OFFLINE_PATH.mkdirs();
    	}
    	m_networkChecker.cancel();
    	try {
			m_networkChecker.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	//save token
    	SharedPreferences settings = m_context.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor settingsEdt = settings.edit();
		settingsEdt.putString(OPTIONS_TOKEN_KEY, m_token);
		settingsEdt.commit();
    	// After shutdown, tasks already in the pool still run, but any later execute throws
    	// RejectedExecutionException.
    	m_uploadExecutor.shutdown();
		try {
			// Each line is path##url## without a hash, or path##url####hash## with one; the
			// FilesQueueItem string constructor reads both. Retry counts are not written, so
			// reloaded items start again at zero.
			BufferedWriter buf = new BufferedWriter (new FileWriter(Storage.OFFLINE_PATH_UPLOADER));
			while (!m_uloadingFilesQueue.isEmpty()) {
				FilesQueueItem item = m_uloadingFilesQueue.take();
				StringBuilder resStr = new StringBuilder();
				resStr.append(item.file.getAbsolutePath());
				resStr.append("##");
				resStr.append(item.url);
				resStr.append("##");
				if (item.hash != null) {
					resStr.append("##");
					resStr.append(item.hash);
				}
				resStr.append("##");
				buf.write(resStr.toString());
				buf.newLine();
			}
			buf.flush();
			buf.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Lines go straight to the pool when online and to the held queue otherwise. A line whose file
     * no longer exists is skipped.
     */
    public void loadQueue() {    	
    	if (Storage.OFFLINE_PATH_UPLOADER.exists()) {
    		try {
    			BufferedReader buf = new BufferedReader(new FileReader(Storage.OFFLINE_PATH_UPLOADER));
    			while (true) {
    				String line = buf.readLine();
    				if (line == null) {
    					break;
    				}
    				// A line with fewer than two fields makes this constructor throw
    				// ArrayIndexOutOfBoundsException, which no catch below handles.
    				FilesQueueItem item = new FilesQueueItem(line);
    				if (!item.file.exists()) {
    					continue;
    				}
    				if (isOnline()) {
    					m_uploadExecutor.execute(new UploadFileTask(item));
    				} else {
    					m_uloadingFilesQueue.put(item);
    				}
    			}
    			buf.close();
    		} catch(FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * protected for single pattern implementation...
     */
	
    protected DataUploader() {
    	// The checker starts before the held queue exists, which is why its loop tests the queue
    	// for null.
    	m_networkChecker.start();
    	m_uloadingFilesQueue = new LinkedBlockingQueue<FilesQueueItem>();
    	m_tokenParts = m_token.split("\\.");
    	m_workQueue = new ArrayBlockingQueue<Runnable>(UPLOADING_QUEUE_SIZE);
    	// Up to 5 threads run at once; further tasks wait in the 1000-slot queue, and only when it
    	// is full are extra threads added. Extra threads end after 300 idle seconds.
    	m_uploadExecutor = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, m_workQueue);
    	SharedPreferences settings = m_context.getSharedPreferences(OPTIONS_NAME, Context.MODE_PRIVATE);
    	String oldToken = settings.getString(OPTIONS_TOKEN_KEY, "");
    	// The saved queue is loaded only when it was saved under the current token. Otherwise
    	// the in-memory queue is cleared.
    	if (!oldToken.isEmpty() && oldToken.equals(m_token)) {
    		// loadQueue can call execute, so it has to run after the pool is created above.
    		loadQueue();
    	}
    	else {
    		m_uloadingFilesQueue.clear();
    	}
    }
    
    /**
     * count is the number of failed attempts so far, raised by UploadFileTask on each failure.
     */
    private class FilesQueueItem{
    	public File file; 
    	public String url;
    	public String hash;
    	public int count;
    	public FilesQueueItem(File file, String url, String hash, boolean jsonRepeat) {
    		this.file = file;
    		this.url = url;
    		this.hash = hash;
    	}
    	
    	/**
    	 * Example: "a.jpg##u####h##" splits to ["a.jpg", "u", "", "h"] because trailing empty
    	 * strings are dropped, so the hash is at index 3; "a.jpg##u##" gives two fields and no
    	 * hash.
    	 */
    	public FilesQueueItem(String savedString) {
    		String[] buf = savedString.split("##");
    		this.file = new File(buf[0]);
    		this.url = buf[1];
    		if (buf.length == 4) {
    			this.hash = buf[3];
    		}
    	}
    }

    
    /**
     * Drops all held items and replaces the pool; the old pool is shut down, so its queued tasks
     * still run.
     */
    protected void clearTasks(String newToken) {
    	m_uloadingFilesQueue.clear();
        m_tokenParts = newToken.split("\\.");
        m_uploadExecutor.shutdown();
        m_uploadExecutor = new ThreadPoolExecutor(UPLOADING_CORE_POOL_SIZE, Integer.MAX_VALUE, KEEP_ALIVE_TIME, TimeUnit.SECONDS, m_workQueue);
    }
    
	/**
	 * Call this before getInstance. The token comes from "default_pref", with an empty string as
	 * the default.
	 */
	public static void initUploader(Context context) {    
		DataUploader.m_context = context;
		SharedPreferences settings = context.getSharedPreferences("default_pref", Context.MODE_PRIVATE);
        String token = settings.getString("token", "");
        // Only a changed token clears work. clearTasks runs before m_token is updated, so it
        // receives the new value as a parameter.
        if (m_dataUploader != null && !token.equals(m_token)) { 
            m_dataUploader.clearTasks(token);
        }
        
        m_token = token;
	}

	/**
	 * Maps the enum to the sharing value passed to Uploader.buildURL; a null argument makes the
	 * switch throw NullPointerException.
	 */
	private static String getSharingType(SharingType sharing) {
		String s = "";
		switch(sharing) {
		
		case NONE:
			s = "false";
			break;
			
		case ALL_FRIENDS:
			s = "true";
			break;
			
		case PUBLIC:
			s = "public";
			break;
			
		default: 
			break;
		}
		return s;
	}

	public boolean putDatatoQueue(String dataFileName, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) { 
		return putDatatoQueue(new File(dataFileName), sharing, friendsList, hash, fbShare, caption);
	}
	
	private StringBuilder buildURL(File data, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) {
		return new StringBuilder(Uploader.buildURL("https://photo-host.example/upload-m", getSharingType(sharing), m_token, data, friendsList, hash, caption));
	}

	
	/**
	 * Returns false if the file does not exist, if put is interrupted, or if the pool rejects the
	 * task, for example after saveQueue has shut it down.
	 */
	public boolean putDatatoQueue(File data, SharingType sharing, String friendsList, String hash, Boolean fbShare, String caption) { 
    	boolean queued = false;
    	if (data.exists()) {
    		queued = true;
    		StringBuilder urlProto = buildURL(data, sharing, friendsList, hash, fbShare, caption);
    		// the url carries the auth token, so it is not logged
    		Log.d("DEBUG", "created upload url");

    		try {
    			FilesQueueItem item = new FilesQueueItem(data, urlProto.toString(), hash, false);
    			if (isOnline()) {
    				m_uploadExecutor.execute(new UploadFileTask(item));
    			} else {
    				m_uloadingFilesQueue.put(item);
    			}
    		} catch (InterruptedException e) {
    			queued = false;
    		} catch (RejectedExecutionException e) {
    			queued = false;
    		}
    	}
    	return queued;
    }
	
	/**
	 * Queues an item that carries only the hash, with file "nullFile" and URL "nullUrl". A
	 * rejection by the pool is not caught here, and an interrupted put drops the item silently.
	 */
	public void putJsonToQueue(String hash) {
		FilesQueueItem item = new FilesQueueItem(new File("nullFile"), "nullUrl", hash, true);
		if (isOnline()) {
			m_uploadExecutor.execute(new UploadFileTask(item));
		} else {
			try {
				m_uloadingFilesQueue.put(item);
			} catch (InterruptedException e) {
			}
		}
	}
	
/**
 * Moves held items into the pool every 10 seconds while online. Only cancel ends the loop; an
 * interrupt only prints the stack trace.
 */
private class NetworkStatusChecker extends Thread {
		
    	private final static int CHEKING_TIME = 10000;
    	
    	/**
    	 * volatile so that a cancel from another thread is seen at the next loop check.
    	 */
    	private volatile boolean isRunning;
    	
    	public NetworkStatusChecker() {
    		isRunning = true;
		}
		
		@Override
    	public void run() {
			while (isRunning) {
	    		try {
	    			if (isOnline() && m_uloadingFilesQueue != null) {
		    			while (!m_uloadingFilesQueue.isEmpty()) {
		    				m_uploadExecutor.execute(new UploadFileTask(m_uloadingFilesQueue.take()));
				        }
		    		}
		    			
	    			this.sleep(CHEKING_TIME);
		    	} catch (InterruptedException e) {
		    		e.printStackTrace();
		    	}
			}
    	}
		
		public void cancel() {
			isRunning = false;
		}
	}	
	        							
	/**
	 * Uploads one queued item, reports progress to its own notification, and puts failures back on
	 * the held queue.
	 */
	private class UploadFileTask implements Runnable, CountingMultipartEntity.ProgressListener {
	
		private FilesQueueItem m_item;
		private long m_fileSize;
		private int  m_progress;
		
		private int pbId;
		
	    public UploadFileTask(FilesQueueItem item) {
	    	this.m_item = item;
	    	// The notification is created when the task object is built, which is before the pool
	    	// runs it.
	    	pbId = NotificationUtils.getInstance(m_context).generateUploadNotification();
	    }

	    public void run() {
	    	
	    	// The first running task creates and acquires the shared wake lock; later tasks see
	    	// isWakeLock set and skip acquire, so it is acquired once.
	    	synchronized (DataUploader.class) {
		    	if (wakeLock == null) {
		    		PowerManager powerManager = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
			    	wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"data_uploader_wake_lock");
		    	
		    	}
		    	if (!isWakeLock) {
		    		wakeLock.acquire();
		    		isWakeLock = true;
		    	}
	    	}
	    	try {
	    		if (Storage.TMP_IMAGE_DIR.exists()) {
	    			Storage.TMP_IMAGE_DIR.mkdirs();
	    		}

	    		// m_fileSize must be set before the upload starts, because transferred divides by
	    		// it.
	    		m_fileSize = m_item.file.length();
	    		HttpResponse response = Uploader.upload(m_item.url, m_item.file, new CountingMultipartEntity(
	    		        HttpMultipartMode.STRICT, this));
	    		if (response != null) {
	    			if (response.getStatusLine().getStatusCode() == 200) { 
	    				NotificationUtils.getInstance(m_context).updateProgress(pbId, 100);
	    				Log.d("DEBUG", "send ok");
                    } else {
                    	// With the check count < 5, failures 1 to 4 requeue the item and the fifth
                    	// drops it, so an item gets five attempts. A null response is neither
                    	// counted nor requeued.
                    	m_item.count++;
                        if (m_item.count < 5)
                        	m_dataUploader.m_uloadingFilesQueue.add(m_item);
                    }
                }
	    	} catch (ClientProtocolException e) {
                e.printStackTrace();
                m_item.count++;
                if (m_item.count < 5)
                	m_dataUploader.m_uloadingFilesQueue.add(m_item);
            } catch (ConnectTimeoutException e) {
                m_item.count++;
                if (m_item.count < 5) {
                    m_dataUploader.m_uloadingFilesQueue.add(m_item);
                }          
            } catch (IOException e) {
            	m_item.count++;
                if (m_item.count < 5)
                	m_dataUploader.m_uloadingFilesQueue.add(m_item);
                e.printStackTrace();
            } finally {
            	// A failed or retried upload drops its notification too; a retry posts its own.
            	NotificationUtils.getInstance(m_context).updateProgress(pbId, 100);
		    
	    		synchronized (DataUploader.class) {
		    		// Released only when no tasks are waiting in the pool queue. The field is set
		    		// to null so the next task creates a fresh lock.
		    		if (m_workQueue.isEmpty() && isWakeLock) {
		    			wakeLock.release();
		    			isWakeLock = false;
		    			wakeLock = null;
		    		}
	    		}
            }
	    }

	    // callback method for notification 
	    public void transferred(long num) {
	    	// Rounds to the nearest percent of the file size: 333 of 1000 bytes gives 33.3 + 0.5 =
	    	// 33.8, which truncates to 33.
	    	m_progress = (int) (num * 100.0 / m_fileSize + 0.5);
	        Log.d("DEBUG", String.valueOf(num) + " " + String.valueOf(m_progress));
	        NotificationUtils.getInstance(m_context).updateProgress(pbId, m_progress);
	    }

		

	}
	
}

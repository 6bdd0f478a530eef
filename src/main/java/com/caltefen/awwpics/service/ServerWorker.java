/*
 * Sends vote URLs to the server as HTTP GET requests on a thread pool and holds them in a queue
 * while the device is offline. A NetworkStatusChecker thread, started by the constructor, checks
 * connectivity every ten seconds and moves queued URLs to the pool. saveQueue stops that thread
 * and the pool and writes the leftover URLs to a file, one per line, and loadQueue reads them
 * back. Each response is scanned for marker strings; matches are posted to a Handler, which calls
 * the registered listener for a rating dialog, a FB request, a photo-editor hint or an ad-view
 * change.
 */
package com.caltefen.awwpics.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.caltefen.awwpics.Aww;
import com.caltefen.awwpics.Storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServerWorker {

	/**
	 * Seconds an idle thread beyond the five core threads waits before it ends.
	 */
	private static final int KEEP_ALIVE_TIME = 300;
	private static final int CORE_POOL_SIZE = 5;
  /**
   * With five core threads, further tasks wait in this queue of 1000; once it is full, the pool
   * starts extra threads, up to Integer.MAX_VALUE.
   */
  private static final int QUEUE_SIZE = 1000;
  /**
   * These are the "what" codes SendVoteTask posts and m_handler switches on.
   */
  private static final int MESSAGE_FB_REQUEST = 111;
  private static final int MESSAGE_RATING_DIALOG = 112;  
  private static final int MESSAGE_PHOTOEDITOR_HINT = 113;
  private static final int MESSAGE_AD_VIEW = 114;
  public interface IShowRatingDialog{
    void onNeedRatingDialog();
  }
  public interface IShowFBRequestDialog{
    void onShowFBRequest(String id);
  }
  public interface IShowPhotoeditorHint{
    void onShowPhotoEditorHint();
  }
  public interface IControlAdView{
    /**
     * adNet is 1 when the response contains "ADS_ENABLE2" and 2 for a plain "ADS_ENABLE".
     */
    void onChangeAdViewVisibility(int adNet);
  }
  private IControlAdView m_adViewVisibility;
  public IShowRatingDialog m_showRating;
  public IShowFBRequestDialog m_showFBRequest;  
  public IShowPhotoeditorHint m_showPhotHint;  
  ThreadPoolExecutor m_voteExecutor;
  BlockingQueue<String> m_offlineVotes;
  private NetworkStatusChecker m_networkChecker = new NetworkStatusChecker();
  private BlockingQueue<Runnable> m_workQueue;
  private static ServerWorker instance = null;
  public void setIControlAdView( IControlAdView iControlAdView){
    m_adViewVisibility = iControlAdView;
  }
  public void setIShowRatingDialog( IShowRatingDialog listener ){
    m_showRating = listener;
  }
  public void setIShowFBRequestDialog( IShowFBRequestDialog listener ){
    m_showFBRequest = listener;
  }
  public void setIShowPhotoHint( IShowPhotoeditorHint listener ){
    m_showPhotHint = listener;
  }
	/**
	 * Lazily creates the shared worker under the class lock; the local copy means the field is
	 * re-read only inside the lock.
	 */
	public static ServerWorker getInstance() {
		ServerWorker localInstance = instance;
		if (localInstance == null) {
			synchronized (ServerWorker.class) {
				localInstance = instance;
				if (localInstance == null) {
					instance = localInstance = new ServerWorker();
				}
			}
		}
		return localInstance;
	}

	/**
	 * Every construction starts its own checker thread, including any made directly rather than
	 * through getInstance.
	 */
	public ServerWorker() {
		m_networkChecker.start();
		m_offlineVotes = new LinkedBlockingQueue<String>();
		m_workQueue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
		m_voteExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
				Integer.MAX_VALUE, KEEP_ALIVE_TIME, TimeUnit.SECONDS,
				m_workQueue);
	}

	/**
	 * A missing active network counts as offline.
	 */
	public static boolean isOnline() {
		Context context = Aww.getAppContext();
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		} else
			return false;
	}
	
	public void saveQueue(){
	  if ( !Storage.OFFLINE_PATH.exists()){
	    Storage.OFFLINE_PATH.mkdirs();
	  }
	  // The checker only sees the flag after its current ten-second sleep, so join can wait up to
	  // that long; after it returns, no other thread takes from the queue.
	  m_networkChecker.cancel();
	  try {
      m_networkChecker.join();
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    // shutdown lets submitted votes finish but rejects new ones, so sendVote must not be called
    // after saveQueue.
    m_voteExecutor.shutdown();
    
    try {
      BufferedWriter buf = new BufferedWriter(new FileWriter(Storage.OFFLINE_PATH_UPLOADER));
      // take cannot block here, because the queue was just checked as non-empty and the checker
      // thread has stopped.
      while (!m_offlineVotes.isEmpty()){
        String url = m_offlineVotes.take();
        buf.write(url + "");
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
	 * Each line becomes one vote URL, sent now if online or queued otherwise; the file is left in
	 * place, and the next saveQueue overwrites it.
	 */
	public void loadQueue(){
	  if(Storage.OFFLINE_PATH_UPLOADER.exists()){
      BufferedReader buf;
      try {
        buf = new BufferedReader(new FileReader(Storage.OFFLINE_PATH_UPLOADER));
        
        while (true){
          String url = buf.readLine();
          if ( url == null ){
            break;
          }
          if (isOnline()){
            m_voteExecutor.execute(new SendVoteTask(url));
          }else{
            m_offlineVotes.put(url);
          }
          
        }
        buf.close();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      
    }
	}
	
  private class NetworkStatusChecker extends Thread {

    private static final int CHEKING_TIME = 10000;
    /**
     * Volatile so that a cancel from another thread is seen by the polling loop.
     */
    private volatile boolean isRunning = true;

    @Override
    public void run() {
      while (isRunning) {
        try {
          if (isOnline()) {
            if (m_offlineVotes != null) {
              while (!m_offlineVotes.isEmpty()) {
                // take does not block, because this thread is the only consumer while it runs.
                m_voteExecutor.execute(new SendVoteTask(m_offlineVotes.take()));
              }
            }
          }
          sleep(CHEKING_TIME);
        } catch (InterruptedException e) {
          // An interrupt is only logged, and the loop goes on until cancel clears the flag.
          e.printStackTrace();
        }
      }
    }

    public void cancel() {
      isRunning = false;
    }

  }

  private class SendVoteTask implements Runnable {

    private static final String APPREQUEST = "apprequest:";
    String m_url;

    public SendVoteTask(String url) {
      m_url = url;
    }

    @Override
    public void run() {

      HttpClient client;

      try {
        
        client = new DefaultHttpClient();
        SSLSocketFactory sf = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https")
            .getSocketFactory();
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        HttpGet request = new HttpGet();
        request.setURI(new URI((m_url)));
        HttpResponse resp = client.execute(request);
        // The whole response body is read as one string and then checked for each marker.
        String responce = EntityUtils.toString(resp.getEntity());
        Log.d("DEBUG", responce);
        // The markers are checked independently, so one response can post several messages, in
        // this order.
        if ( responce.contains("x1R")){
          Message msg = new Message();
          msg.what = MESSAGE_RATING_DIALOG;
          m_handler.sendMessage(msg);
        }
        if ( responce.contains(APPREQUEST)){
          Message msg = new Message();
          msg.what = MESSAGE_FB_REQUEST;
          // Takes the text between "apprequest:" and the next "}": "apprequest:42}" gives "42".
          // A "}" must follow the marker, or substring throws and the remaining markers are skipped.
          msg.obj = responce.substring(responce.indexOf(APPREQUEST), responce.indexOf("}", responce.indexOf(APPREQUEST))).replace(APPREQUEST, "");
          m_handler.sendMessage(msg);
        }
        if (responce.contains("x1H")){
          Message msg = new Message();
          msg.what = MESSAGE_PHOTOEDITOR_HINT;
          m_handler.sendMessage(msg);
        }
        if ( responce.contains("ADS_ENABLE")){
          // "ADS_ENABLE2" also contains "ADS_ENABLE", so the longer marker is tested inside: it
          // gives arg1=1, and the plain marker gives arg1=2.
          if (responce.contains("ADS_ENABLE2") ){
            Message msg = new Message();
            msg.what = MESSAGE_AD_VIEW;
            msg.arg1 = 1;
            m_handler.sendMessage(msg);
          }else{
            Message msg = new Message();
            msg.what = MESSAGE_AD_VIEW;
            msg.arg1 = 2;
            m_handler.sendMessage(msg);
          }
        }

      } catch (ClientProtocolException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Entry point for a vote: it is sent at once when online, and otherwise waits for the checker
   * thread.
   */
  public void sendVote(String url){
    if ( isOnline() ){
      m_voteExecutor.execute(new SendVoteTask(url));
    }else{
      try {
        m_offlineVotes.put(url);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * A Handler built without a Looper binds to the thread that constructs ServerWorker, which must
   * have one; listeners run there and must be set before a matching marker arrives.
   */
  Handler m_handler = new Handler(){
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case MESSAGE_FB_REQUEST:
          String id = String.valueOf(msg.obj);
          Log.d("DEBUG",id);
          m_showFBRequest.onShowFBRequest(id);
          break;
        case MESSAGE_RATING_DIALOG:
          m_showRating.onNeedRatingDialog();
          break;
        case MESSAGE_PHOTOEDITOR_HINT:
          m_showPhotHint.onShowPhotoEditorHint();
          break;
        case MESSAGE_AD_VIEW:
          m_adViewVisibility.onChangeAdViewVisibility(msg.arg1);
          break;
        default:
          break;
      }
    }
    
  };
}

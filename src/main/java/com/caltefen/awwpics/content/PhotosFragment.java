/*
 * Shows a grid of photo thumbnails for the current content type and order, loaded through the
 * ContentManager that a bound AwwService provides. Binding starts in onStart, and
 * onServiceConnected then runs an AdapterDataLoader that reads the JSON list from a cached file or
 * from the manager and installs a MyAdapter. Each grid cell queues a PhotoSmallDownloadTask on a
 * priority executor, and scrolling re-ranks the tasks still waiting. Finished bitmaps go through
 * m_handler, which sets them on their ImageView and writes them to the cache directory. The parent
 * ExploreFragment calls onExplore, which reloads the grid only when the type or order changes.
 */
package com.caltefen.awwpics.content;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.awwpics.AwwService;
import com.caltefen.awwpics.ContentManager;
import com.caltefen.awwpics.DataLoader;
import com.caltefen.awwpics.MainActivity;
import com.caltefen.awwpics.R;
import com.caltefen.awwpics.SoftReferencesSmalls;
import com.caltefen.awwpics.caching.PriorityCallable;
import com.caltefen.awwpics.caching.PriorityExecutor;
import com.caltefen.sharlibs.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosFragment extends Fragment implements ServiceConnection, ExploreFragment.OnExplore
{

   /**
    * The message code that m_handler accepts for a finished thumbnail; any other code is ignored.
    */
   private static final int MESSAGE_THUMBNAIL = 1000;
   private GridView m_grid;
   public TextView m_emptyView;
   private OnPhotoItemClickListener m_photoClickListener;
   private static int m_itemsColumNumber;
   private static final String CACHE = ".temp";
   public ProgressBar m_pb;
   /**
    * Set false in onStart and true in onStop.
    */
   private boolean isStopped;
   private PriorityExecutor m_priorExecutor;
   /**
    * Read by download tasks on executor threads, so tasks still queued after onDestroy return
    * without downloading.
    */
   private boolean isDestroyed;
   /**
    * True only while an AdapterDataLoader runs, from onPreExecute until onPostExecute or
    * onCancelled; a new load cancels the old loader only while this is set.
    */
   private boolean isAdapterRun;

   /**
    * The hosting activity must implement this; onAttach casts it, and a grid tap passes the tapped
    * position through it.
    */
   public interface OnPhotoItemClickListener
   {
      public void onItemClicked(int pos);
   }

   @Override
   public void onExplore(ContentManager.Type type, ContentManager.Order order)
   {
      exploreMore(type, order);
   }

   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);
      try
      {
         // A host that does not implement the listener fails here at attach time rather than on
         // the first tap.
         m_photoClickListener = (OnPhotoItemClickListener) activity;
      }
      catch (ClassCastException e)
      {
         throw new ClassCastException(activity.toString() + " must implemenet MyListFragment.OnItemSelectedListener");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.trending,
            container, false);
      m_grid = (GridView) rl.findViewById(R.id.trending_gridview);
      m_emptyView = (TextView) rl.findViewById(R.id.trending_empty_tv);
      m_pb = (ProgressBar) rl.findViewById(R.id.trending_bar);
      m_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position,
               long id)
         {
            m_photoClickListener.onItemClicked(position);
         }

      });

      m_grid.setOnScrollListener(new AbsListView.OnScrollListener() {

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState)
         {
            Log.d("DEBUG", "scroll state: " + scrollState);
         }

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem,
               int visibleItemCount, int totalItemCount)
         {
            // Waiting tasks get falling priorities starting at visibleItemCount until that count
            // reaches firstVisibleItem, and the rest get firstVisibleItem. With first 2 and 6
            // visible, tasks get 6, 5, 4, 3, 2, 2 and so on; with first 10 and 6 visible, every
            // task gets 10.
            int max = visibleItemCount;
            int min = firstVisibleItem;
            /* set priorities and submit again */
            for (Iterator<Runnable> i = m_priorExecutor.getQueue().iterator(); i.hasNext();)
            {
               PriorityExecutor.ImportantFutureTask<String> ift = (PriorityExecutor.ImportantFutureTask<String>) i.next();
               if (ift != null)
               {
                  // Each task is taken out and submitted again so its new priority takes effect on
                  // its position in the queue.
                  m_priorExecutor.remove(ift);
                  int priority;
                  if (max > min)
                  {
                     priority = max;
                     max--;
                  }
                  else
                  {
                     priority = min;
                  }
                  ift.setPriority(priority);
                  m_priorExecutor.submit(ift);
               }
            }
         }
      });
      // Sets the column width as soon as the grid exists, before any adapter is attached.
      setColumns(getActivity());
      return rl;
   }

   /**
    * An AsyncTask-style loader that fetches one JSON array of photos and turns it into the grid's
    * adapter, with a progress dialog shown only when it fetches from the manager.
    */
   private class AdapterDataLoader extends DataLoader
   {
      private static final String PROGRESS_DIALOG = "dialog_progress";
      ProgressDialog pd;
      int prevOrientation;
      int x,y;
      private boolean isSimple;
      FriendsProgressDialog m_progressDialog;
      GridView m_gd;
      ContentManager.Type m_type;
      ContentManager.Order m_order;
      boolean isUpdate;

      public AdapterDataLoader(GridView gd, ContentManager.Type type, ContentManager.Order order, boolean isUpdate)
      {
         m_gd = gd;
         m_type = type;
         m_order = order;
         this.isUpdate = isUpdate;
         Log.d("DEBUG", "async run "+isUpdate);
         // The screen size is sent to the manager with the request; x and y stay 0 when the
         // fragment is detached.
         if (getActivity() != null)
         {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            x = display.getWidth();
            y = display.getHeight();
         }
         // isSimple is true unless the "extra" preference key exists.
         isSimple = getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).contains("extra") ? false : true;
         Log.d("DEBUG", type.getValue()+" AND "+order.getValue());
      }
      
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
         // Set before the cancel check, so a concurrent load request sees this one as running and
         // cancels it.
         isAdapterRun = true;
         if (!isCancelled())
         {
            m_gd.setVisibility(View.INVISIBLE);
            m_emptyView.setVisibility(View.INVISIBLE);
            // The dialog appears only for a network fetch; loading from the cached JSON file shows
            // nothing.
            if (isUpdate)
            {
               showProgressDialog();
            }
         }
      }

      @Override
      protected void onPostExecute(JSONArray result)
      {
         super.onPostExecute(result);
         // A cancelled load leaves the views as they are but still clears isAdapterRun and closes
         // the dialog below.
         if (!isCancelled())
         {
            if (result != null)
            {
               // A null or empty result, or a detached fragment, all end with the grid hidden and
               // the empty text shown.
               if (result.length() == 0)
               {
                  m_gd.setVisibility(View.INVISIBLE);
                  m_emptyView.setVisibility(View.VISIBLE);
               }
               else if (getActivity() != null)
               {
                  // A new adapter replaces any earlier one, so each load shows only its own
                  // result.
                  m_gd.setAdapter(new MyAdapter(result));
                  m_gd.setVisibility(View.VISIBLE);
                  m_emptyView.setVisibility(View.INVISIBLE);
                  showHint();
               }
               else
               {
                  m_gd.setVisibility(View.INVISIBLE);
                  m_emptyView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               m_gd.setVisibility(View.INVISIBLE);
               m_emptyView.setVisibility(View.VISIBLE);
            }
            // Computes the column size again, since the screen may have rotated while the load
            // ran.
            setColumns(getActivity());
         }
         isAdapterRun = false;
         hideProgressDialog();
      }

      @Override
      protected JSONArray doInBackground(Void... params)
      {
         // With isUpdate true, data always comes from the manager. Otherwise the JSON file saved
         // by MainActivity is used when it exists, falling back to the manager. Null is returned
         // when cancelled or when no manager is bound yet.
         if (!isCancelled())
         {
            if (isUpdate)
            {
               if(m_manager != null)
               {
                  return m_manager.getData(m_type, m_order, x, y);
               }
            }
            else
            {
               if (MainActivity.s_jsonFile.exists())
               {
                  return Utils.getJSONFromFile(MainActivity.s_jsonFile);
               }
               else if(m_manager != null)
               {
                  return m_manager.getData(m_type, m_order, x, y);
               }
            }
         }
         return null;
      }

      @Override
      protected void onCancelled()
      {
         super.onCancelled();
         isAdapterRun = false;
         Log.d("DEBUG", "isCanceled Photos");
         // Also stops the manager's request in progress, so a replaced load does not keep using
         // the network.
         m_manager.cancelRequest();
         hideProgressDialog();
      }

      private void showProgressDialog()
      {
         // The FRIENDS type uses a FriendsProgressDialog fragment; every other type uses a plain
         // ProgressDialog that cannot be cancelled.
         if (m_type == ContentManager.Type.FRIENDS)
         {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag(PROGRESS_DIALOG);
            if (prev != null)
            {
               ft.remove(prev);
            }
            // The transaction removes any dialog still tagged PROGRESS_DIALOG before the new one
            // is shown under that tag, so at most one stays attached.
            ft.addToBackStack(null);

            if (m_progressDialog != null)
            {
               m_progressDialog.dismiss();
            }

            m_progressDialog = FriendsProgressDialog.newInstance(0);
            m_progressDialog.show(ft, PROGRESS_DIALOG);
         }
         else
         {
            // A dialog still on screen from an earlier show is closed before a new one is made.
            if (pd != null && pd.isShowing())
               pd.dismiss();
            pd = new ProgressDialog(getActivity());
            pd.setMessage("Building gallery...\nPlease wait");
            pd.setCancelable(false);
            pd.show();
         }
      }

      /**
       * Closes whichever of the two dialog kinds is showing; it is called on both finish and
       * cancel.
       */
      private void hideProgressDialog()
      {
         if (m_progressDialog != null && m_progressDialog.isAdded())
         {
            m_progressDialog.dismiss();
         }
         if (pd != null && pd.isShowing())
         {
            pd.dismiss();
         }
      }

      private void showHint()
      {
         // The hint is offered only while the "show_hint" key is absent from the preferences.
         if(!getActivity().getSharedPreferences("default_pref", Context.MODE_PRIVATE).contains("show_hint"))
         {
            // Posting waits until the grid has been laid out, so the hint can be placed against
            // it.
            m_gd.post(new Runnable() {

               @Override
               public void run()
               {
                  if(getActivity() != null && (MainActivity)getActivity() != null)
                  {
                     ((MainActivity)getActivity()).showPhotoeditorHint(m_gd);
                  }
               }
            });
         }
      }

   }

   private ContentManager m_manager;
   private AwwService.LocalBinder m_boundService;
   private boolean mIsBound = false;
   /**
    * The edge in pixels of one square thumbnail. setColumns writes it, and it is used both as the
    * grid cell size and as the crop size of downloaded bitmaps.
    */
   private static int s_previewSize;
   private AdapterDataLoader m_dataLoader;

   /**
    * Runs on the looper of the thread that created the fragment, so the ImageView is updated there
    * rather than on the executor thread that decoded the bitmap.
    */
   private Handler m_handler = new Handler()
   {
      @Override
      public void handleMessage(Message msg)
      {
         super.handleMessage(msg);
         try
         {
            switch (msg.what)
            {
            case MESSAGE_THUMBNAIL:
               int pos = msg.arg1;
               // The message carries the bitmap with its cache file, and the target view; arg1
               // holds the grid position.
               Pair<Pair<Bitmap, File>, ImageView> p = (Pair<Pair<Bitmap, File>, ImageView>) msg.obj;
               p.second.setImageBitmap(p.first.first);
               // The thumbnail is saved as a JPEG at quality 70 only when external storage is
               // mounted; any failure is logged and the image stays shown.
               if (Utils.externalStorageIsMounted())
               {
                  FileOutputStream out = new FileOutputStream(p.first.second);
                  p.first.first.compress(Bitmap.CompressFormat.JPEG, 70, out);
                  out.close();
               }
               break;
            default:
               break;
            }
         }
         catch (Exception e)
         {
            Log.d("DEBUG", "Something wron in saving small thumb...");
         }
      }
   };

   /**
    * Adapter over the loaded JSON array. Each cell shows the "small" image of its item, read from
    * the local cache or downloaded in the background.
    */
   class MyAdapter extends BaseAdapter
   {
      private LayoutInflater inflater;
      private JSONArray m_array;
      private File m_cachedir;

      public MyAdapter(JSONArray array)
      {
         m_array = array;
         inflater = (LayoutInflater) getActivity().getSystemService(
               Context.LAYOUT_INFLATER_SERVICE);

         // Cached thumbnails go to the external ".temp" files directory when storage is mounted,
         // else to the private "data" directory.
         if (Utils.externalStorageIsMounted())
         {
            m_cachedir = getActivity().getExternalFilesDir(CACHE);
         }
         else
         {
            m_cachedir = getActivity().getDir("data",
                  Context.MODE_PRIVATE);
         }
         setColumns(getActivity());
      }

      /**
       * Drops the array reference when the fragment is destroyed; getCount and getView need it, so
       * the adapter must be detached after this.
       */
      public void setMarray()
      {
         m_array = null;
      }

      @Override
      public JSONObject getItem(int position)
      {
         JSONObject jsonObject = null;
         try
         {
            jsonObject = m_array.getJSONObject(position);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
         return jsonObject;
      }

      @Override
      public long getItemId(int position)
      {
         return position;
      }

      /**
       * Downloads one thumbnail, crops it square and hands it to m_handler. Its hash identifies
       * it, and its priority decides its turn in the executor's queue.
       */
      private class PhotoSmallDownloadTask extends PriorityCallable<String>
      { 
         private String m_url;
         private File m_file;
         private ImageView m_iv;
         private int m_pos;
         
         public PhotoSmallDownloadTask(String hash)
         {
            super(hash);
         }

         public PhotoSmallDownloadTask(int position, File file, String hash, String url, ImageView iv)
         {
            this(hash);
            m_pos = position;
            m_file = file;
            m_hash = hash;
            m_url = url;
            m_iv = iv;
         }

         @Override
         public String call() throws Exception
         {
            // Tasks still queued when the fragment is destroyed stop here without using the
            // network.
            if(isDestroyed)
            {
               return null;
            }
            // Nothing is sent when the download or decoding fails, so the cell stays empty.
            Bitmap bmp = getColumnedBitmapFromUrl(m_url);
            
            if (bmp != null)
            {
               Message msg = new Message();
               msg.what = MESSAGE_THUMBNAIL;
               msg.obj = new Pair<Pair<Bitmap, File>, ImageView>(
                     new Pair<Bitmap, File>(bmp, m_file), m_iv);
               msg.arg1 = m_pos;
               m_handler.sendMessage(msg);
               
            }
            return null;
         }

         @Override
         public int getPriority()
         {
            return m_priority;
         }

         @Override
         public void setPriority(int priority)
         {
            m_priority = priority;
         }

         @Override
         public String getHashAsId()
         {
            return m_hash;
         }

         /**
          * Orders higher priorities first. With this task at 5 and another at 2, diff is 2 - 5 =
          * -3 and the result is -1, so this task comes first.
          */
         @Override
         public int compareTo(PriorityCallable<String> another)
         {
            int diff = another.getPriority() - getPriority();
            if (diff == 0)
            {
               return 0;
            }
            else
            {
               return diff < 0 ? -1 : 1;
            }
         }
         
         private Bitmap getBMP(String url)
         {
            Bitmap bmp = null;
            try
            {
               HttpGet httpRequest = new HttpGet(url.toString());
               HttpClient httpclient = new DefaultHttpClient();
               HttpResponse response = httpclient
                     .execute(httpRequest);
               HttpEntity entity = response.getEntity();
               // Buffering reads the whole response into memory before decoding.
               BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
               bmp = BitmapFactory.decodeStream(bufHttpEntity.getContent());
               httpRequest.abort();
            }
            catch (Exception e)
            {

            }
            return bmp;
         }

         public Bitmap getColumnedBitmapFromUrl(String url)
         {
            Bitmap newb = null;
            Bitmap tb = getBMP(url);
            if (tb != null)
            {
               // Scales the short side to s_previewSize and cuts the centre square. With size 100
               // and a 200x400 image, r is 0.5, the scaled image is 100x200, and the crop starts
               // at y = (200 - 100) / 2 = 50.
               float r = (float) tb.getWidth() / tb.getHeight();
               if (r <= 1)
               {
                  newb = Bitmap.createBitmap(Bitmap.createScaledBitmap(tb,
                        s_previewSize, (int) (s_previewSize / r), true), 0,
                        (int) ((s_previewSize / r) - s_previewSize) / 2,
                        s_previewSize, s_previewSize);
               }
               else
               {
                  newb = Bitmap.createBitmap(Bitmap.createScaledBitmap(tb,
                        (int) (s_previewSize * r), s_previewSize, true), (int) ((s_previewSize * r) - s_previewSize) / 2,
                        0, s_previewSize, s_previewSize);
               }
            }
            return newb;
         }
      }

      @Override
      public View getView(final int position, View convertView, ViewGroup parent)
      {
          /*
           * The convertView argument is a recycled view with the same layout
           * as the items of this grid.
           */
         View v = convertView;
         try
         {
            // optString gives an empty string rather than null for a missing key, so an item
            // without "small" still gets a view.
            final String url = m_array.getJSONObject(position).optString("small");
            if (url != null)
            {
               ImageView iv = null;
               if (v != null)
               {
                  // A recycled view is reused only when it already shows this URL; otherwise a new
                  // view is inflated, so one cell never shows another item's picture.
                  if (v.getTag(R.id.loader).equals(url))
                  {
                     iv = (ImageView) v.getTag();
                  }
                  else
                  {
                     v = inflater.inflate(R.layout.grid_item, parent, false);
                     iv = (ImageView) v.findViewById(R.id.grid_item_iv);
                     iv.setLayoutParams(new GridView.LayoutParams(s_previewSize,
                           s_previewSize));
                     v.setTag(iv);
                     v.setTag(R.id.loader, url);
                     v.setTag(R.id.position, position);
                  }
               }
               else
               {
                  v = inflater.inflate(R.layout.grid_item, parent, false);
                  iv = (ImageView) v.findViewById(R.id.grid_item_iv);
                  iv.setLayoutParams(new GridView.LayoutParams(s_previewSize,
                        s_previewSize));
                  v.setTag(iv);
                  v.setTag(R.id.loader, url);
                  v.setTag(R.id.position, position);
               }

               {
                  // Makes sure the cache directory exists before a file path inside it is used.
                  if (Utils.externalStorageIsMounted())
                  {
                     if (!getActivity().getExternalFilesDir(CACHE).exists())
                        getActivity().getExternalFilesDir(CACHE)
                              .mkdir();
                  }
                  else
                  {
                     if (!getActivity().getDir("data", Context.MODE_PRIVATE)
                           .exists())
                        getActivity().getDir("data", Context.MODE_PRIVATE)
                              .mkdir();
                  }
                  // The "starter" tag makes each view load its image only once; a view reused for
                  // the same URL does not queue a second download.
                  if(v.getTag(R.id.starter) == null)
                  {
                     v.setTag(R.id.starter, new Boolean(true));
                     final String hash = Utils.takeHash(url);
                     final File resultFile = new File(m_cachedir, hash);
                     // An existing cache file means the image was saved earlier, so it is taken
                     // from SoftReferencesSmalls by hash instead of downloaded.
                     if (resultFile.exists())
                     {
                       iv.setImageBitmap(SoftReferencesSmalls.get(hash));
                     }
                     else
                     {
                        // Starts with the grid position as priority; onScroll may change it while
                        // the task waits.
                        PriorityCallable<String> callable = new PhotoSmallDownloadTask(position, resultFile, hash, url, iv);
                        callable.setPriority(position);
                        m_priorExecutor.submit(callable);
                     }
                  }
               }
            }
         }
         catch (JSONException e)
         {

         }
         return v;
      }

      @Override
      public int getCount()
      {
         return m_array.length();
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      ((ExploreFragment)getParentFragment()).setOnExploreCallback(this);
      /* init priority executor */
      m_priorExecutor = new PriorityExecutor(
            new PriorityBlockingQueue<Runnable>());
      // Cleared on every create, so a new instance downloads normally.
      isDestroyed = false;
   }

   @Override
   public void onStart()
   {
      super.onStart();
      Log.d("DEBUG", "onStart");
      isStopped = false;
      doBindService();
   }

   @Override
   public void onStop()
   {
      Log.d("DEBUG", "onStop");
      isStopped = true;
      doUnbindService();
      super.onStop();
   }

   @Override
   public void onDestroy()
   {
      // Set first, so queued tasks see it and quit while the executor shuts down.
      isDestroyed = true;
      if (m_dataLoader != null)
      {
         m_dataLoader.cancel(true);
      }
      // The executor is shut down on a thread of its own. It waits up to 100 ms, then forces
      // shutdownNow.
      new Thread() {
         @Override
         public void run()
         {
            m_priorExecutor.shutdown();
            try
            {
               if (!m_priorExecutor.awaitTermination(100, TimeUnit.MILLISECONDS))
               {
                  Log.d("DEBUG", "SHTDWN1");
                  m_priorExecutor.shutdownNow();
               }
               Log.d("DEBUG", "SHTDWN2");
            }
            catch (InterruptedException e)
            {
               e.printStackTrace();
               Log.d("DEBUG", "SHTDWN3");
            }
         }
      }.start();
      // Clears the cells' bitmaps so they can be freed along with the cache below.
      if (m_grid != null)
      {
         for (int i = 0; i < m_grid.getChildCount(); i++)
         {
            ImageView v = (ImageView) m_grid.getChildAt(i);
            v.setImageBitmap(null);
         }
      }
      // Empties the shared thumbnail cache, which outlives this instance as a static store.
      SoftReferencesSmalls.clear();
      System.gc();
      super.onDestroy();
      {
         // Clears the adapter's array and detaches it, so the grid holds no JSON data once the
         // fragment is gone.
         if (m_grid != null)
         {
            MyAdapter ma = (MyAdapter) m_grid.getAdapter();
            if (ma != null)
            {
               ma.setMarray();
            }
            m_grid.setAdapter(null);
         }
         System.gc();
      }
   }

   public void onServiceConnected(ComponentName name, IBinder service)
   {
      Log.d("DEBUG", "onServiceConnected PhotosFragment "+ContentManager.s_type.getValue()
            + " " + ContentManager.s_order.getValue());
      m_boundService = (AwwService.LocalBinder) service;
      m_manager = m_boundService.getContentManager();

      // A connection during a running load cancels that load, so only the newest one fills the
      // grid.
      if (m_dataLoader != null && isAdapterRun)
      {
         m_dataLoader.cancel(true);
      }
      // Fetches from the manager only when there is no saved JSON file; otherwise the file is
      // read.
      m_dataLoader = new AdapterDataLoader(m_grid, ContentManager.s_type,
            ContentManager.s_order, MainActivity.s_jsonFile.exists() ? false : true);
      m_dataLoader.execute();

   }

   private void exploreMore(ContentManager.Type type, ContentManager.Order order)
   {
      Log.d("DEBUG", "exploreMore "+ContentManager.s_order.getValue()+" "+ order.getValue()
            + ";" + ContentManager.s_type.getValue() + " " + type.getValue());
      // Repeating the current type and order does nothing, so the grid is not reloaded.
      if (ContentManager.s_order != order || ContentManager.s_type != type)
      {
         ContentManager.s_order = order;
         ContentManager.s_type = type;
         // When unbound, only the static type and order change; onServiceConnected reads them
         // later and loads with them.
         if (mIsBound)
         {
            if (m_dataLoader != null && isAdapterRun)
            {
               m_dataLoader.cancel(true);
            }
            m_dataLoader = new AdapterDataLoader(m_grid, type, order, true);
            m_dataLoader.execute();
         }
      }
   }

   public void onServiceDisconnected(ComponentName name)
   {
      m_boundService = null;
   }

   void doBindService()
   {
      if (!mIsBound)
      {
         // The flag is set before the bind call, so a second onStart before connection does not
         // bind twice.
         mIsBound = true;
         getActivity().bindService(new Intent(getActivity(), AwwService.class),
               this, Context.BIND_AUTO_CREATE);
      }
   }

   void doUnbindService()
   {
      if (mIsBound)
      {
         getActivity().unbindService(this);
         mIsBound = false;
      }
   }

   public void setColumns(Context context)
   {
      if (context != null)
      {
         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
         DisplayMetrics metrics = new DisplayMetrics();
         if(wm != null)
         {
            wm.getDefaultDisplay().getMetrics(metrics);
            // The column count depends on screen width: 3 below 480 pixels, 4 from 480, and 5 from
            // 720 unless the density is DENSITY_XHIGH.
            int m_itemsColumNumber = 3;
            if (metrics.widthPixels >= 480)
            {
               m_itemsColumNumber = 4;
            }
            if (metrics.widthPixels >= 720 && metrics.densityDpi != DisplayMetrics.DENSITY_XHIGH)
            {
               m_itemsColumNumber = 5;
            }
            // Takes 8 pixels off the width, then 10 off each column. A 720 pixel non-XHIGH screen
            // gives (712 / 5) - 10 = 132; a 480 pixel screen gives (472 / 4) - 10 = 108.
            s_previewSize = (metrics.widthPixels - 8) / m_itemsColumNumber - 10;
            m_grid.setColumnWidth(s_previewSize);
         }
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      // Recomputes the cell size for the new width after rotation.
      setColumns(getActivity());
   }
}

/*
 * Displays the picture through GLRenderer and lets the editor tools (rotation, flips, crop,
 * filters, enhances, stickers and frames) drive it. Edits the user commits are recorded in
 * editorActionQueue, which can be replayed on the GL thread for undo, redo, rule application and
 * preview building, and converted to and from JSON. Work that touches GL state is posted with
 * queueEvent. The renderer gets m_Handler as msgSender, and the numbered messages it handles there
 * close dialogs, switch toolbars and finish queue entries on the UI thread. A common order is
 * applyRule or JSONtoActionQueue, then applyAllHistory, then message 1 replaying the queue and
 * message 2 cleaning up.
 */
package com.caltefen.photoeditor.renderer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;

import com.caltefen.photoeditor.IImageProcessor;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.PreviewGallery;
import com.caltefen.photoeditor.downloadableframes.DownloadablePicturesFramesCollection;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.PictureFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.customizable.PictureEnhancesCollections;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.frames.IGLPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.frames.forpreview.PicPreviewFramesCollection;
import com.caltefen.photoeditor.stickers.BaseSticker;
import com.caltefen.photoeditor.stickers.StickerCollection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool state such as the previewed filter, the shown frame and the saved crop rectangle lives on
 * the UI thread in these fields, while m_renderer owns the GL-side picture state; the two sides
 * meet through queueEvent and m_Handler.
 */
public class PhotoGLSurfaceView extends GLSurfaceView
 implements IPictureRotation, IPictureRenderer, ICropPicture, IUndoRedoOperations,
 				IPictureUpdater, IImageProcessor{
	
	
	/*  names for parameters from file. Processing file JSONObject and
	   	filling editorActionQueue will use this fields*/
	protected static final String PROCESSING_TYPE = "offline";
	
	/**
	 * Top-level keys written by actionQueueToJSON next to the operations array; JSONtoActionQueue
	 * reads back only FIELD_NAME_OPERATIONS.
	 */
	protected static final String FIELD_NAME_PROCESSING = "proc";
	protected static final String FIELD_NAME_UID = "uid";
	protected static final String FIELD_NAME_HASH = "hash";
	protected static final String FIELD_NAME_TOKEN = "token";
	protected static final String FIELD_NAME_TIME = "time";
	
	protected static final String FIELD_NAME_OPERATIONS = "operations";
	
	/**
	 * Each element of the operations array names its kind under this key; fillActionQueue reads
	 * any name not listed below as a filter name.
	 */
	protected static final String OPERATION_FIELD_NAME = "name";
	
	protected static final String OPERATION_NAME_BC = "brightness_contrast";
	protected static final String OPERATION_NAME_CROP = "crop";
	protected static final String OPERATION_NAME_ROTATION = "rotation";
	protected static final String OPERATION_NAME_FLIP = "flip";
	protected static final String OPERATION_NAME_FRAME = "frame3";
	protected static final String OPERATION_NAME_SHARPNESS = "sharp";
	
	/**
	 * Parameter keys; all values are written and read as strings and parsed with Float.parseFloat
	 * or Integer.parseInt.
	 */
	protected static final String ROTATION_PARAM_ANGLE = "angle";
	protected static final String BC_BRIGHTNESS_PARAM_NAME = "value_brightness";
	protected static final String BC_CONTRAST_PARAM_NAME = "value_contrast";
	protected static final String SHARPNESS_PARAM_NAME = "value";
	
	/**
	 * Crop borders are stored as fractions of the previous picture's width and height, measured
	 * from its left and top edges.
	 */
	protected static final String CROP_RECT_LEFT_BORDER = "x1";
	protected static final String CROP_RECT_RIGHT_BORDER = "x2";
	protected static final String CROP_RECT_TOP_BORDER = "y1";
	protected static final String CROP_RECT_BOTTOM_BORDER = "y2";
	
	/**
	 * fillActionQueue treats any orientation other than FLIP_HORIZ_ORIENTATION as a vertical flip.
	 */
	protected static final String FLIP_PARAM_ORIENTATION = "orientation";
	protected static final String FLIP_HORIZ_ORIENTATION = "h";
	protected static final String FLIP_VERT_ORIENTATION = "v";
	
	/**
	 * x and y hold the picture centre as fractions of the frame size; type is the square value
	 * when the frame operation's frame type is true, otherwise the stretch value.
	 */
	protected static final String FRAME_ID_PARAM_NAME = "num";
	protected static final String FRAME_ANGLE_PARAM_NAME = "angle";
	protected static final String FRAME_CENTER_PARAM_X = "x";
	protected static final String FRAME_CENTER_PARAM_Y = "y"; 
	protected static final String FRAME_SCALE_PARAM_NAME = "scale";
	protected static final String FRAME_TYPE_PARAM = "type";
	protected static final String FRAME_TYPE_PARAM_SQUARE_VAL = "square";
	protected static final String FRAME_TYPE_PARAM_STRETCH_VAL = "stretch";
	
	/* data according to which operation is performed*/	
	private IPicturesFilter m_appliedFilter;
	/**
	 * True while a filter, enhance or sticker is previewed but not yet added to the chain;
	 * onTouchEvent then sends touches to it if it is touch-managed.
	 */
	private boolean m_isAppliedFilter=false;
	/**
	 * Crop borders kept by onPause, or set through setCropRect, so that applyUnfinishedActions can
	 * show the crop frame again after a replay.
	 */
	private ICropPicture.CropRect m_cropRect;
	/**
	 * Frame shown but not yet applied; when it is non-null, onTouchEvent rotates, scales and moves
	 * the picture inside it.
	 */
	private IPicturesFrame m_currentFrame = null; 
	private PreviewGallery m_prevGallery;
	private IImageProcessor.OnFinishBuildingImageListener m_finBldListener;
	/**
	 * Image from the last PreviewCreator run, handed to m_finBldListener when message 10 arrives.
	 */
	private Bitmap m_previewImg;
	/* state flags*/
	private boolean m_processingUndoOp = false;
	/**
	 * The undo and redo flags tell message 7 whether it must close the progress dialog those
	 * operations opened.
	 */
	private boolean m_processingRedoOp = false;
	private boolean m_isRotationChanged=false;
	/**
	 * Set when a filter starts rendering and cleared by message 8; isFilterProcessing reads it
	 * under the same monitor as applyFilter.
	 */
	private boolean m_isFilterFrocessing = false;
	/**
	 * Set by applyCurrentFrame and cleared by message 9; while it is set, hideFrame does nothing.
	 */
	private boolean m_isFrameFrocessing = false;
	/**
	 * Stops message 1 from queueing a second replay before message 2 has finished the first.
	 */
	private boolean m_historyProcessing = false;
	private boolean previewToolbarCreated = false;
	
	/* container objects*/
	private IPicturesFiltersCollection m_filtersColl;
	private IPicturesFramesCollection m_framesColl;
	private IPictureEnhancesCollections m_enhancesColl;
	private IPictureEnhancesCollections m_stickersColl;
	
	private float m_prevAngle;
	private GLRenderer m_renderer;
	/**
	 * Last single-finger position during a frame drag; zero means there is no previous point, so
	 * the first move only records the position.
	 */
	private float m_PreviousX;
	private float m_PreviousY;
	/**
	 * Callback for the frame currently being shown; message 4 reports success and the Cancel
	 * button of message 13 reports an error.
	 */
	private IPictureRenderer.OnFrameShownResult m_frameShowRes;
	private ProgressDialog frameProcDlg;
	/**
	 * Tells onResume to reopen the frame progress dialog that onPause dismissed.
	 */
	public boolean showFrameLoadingDialog = false;
	/**
	 * Renderer picture bounds captured by message 4 once a frame is shown; applyCurrentFrame
	 * stores them as the frame operation's previous picture size.
	 */
	private RectF m_prevPictureRect;
	
	
	/**
	 * Writes frame download progress into the frame dialog. A percent of -1 shows the step name
	 * alone; for example "Loading" with 40 becomes "Loading (40%)".
	 */
	IPicturesFrame.IDownloadingInformer m_frameInformer = new IPicturesFrame.IDownloadingInformer(){
		public void infoChange(String stepName, int percent) {
			if(frameProcDlg!=null)
				if(percent==-1){
					frameProcDlg.setMessage(stepName);
				}else{
					frameProcDlg.setMessage(stepName+" ("+percent+"%)");
				}
			
		}
	
	};
	
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so every
	 * case below runs on the UI thread even when the message comes from the GL thread.
	 */
	private Handler m_Handler = new Handler() {
     @Override
     public void handleMessage(Message msg) {
         switch(msg.what){
         // start processing the whole history on the GL thread
         case 1: 
        	// Message 1 replays the whole queue on the GL thread; m_historyProcessing stays true
        	// until message 2 clears it.
        	if(!m_historyProcessing){ 
        		 m_historyProcessing = true;
	        	 queueEvent(new Runnable() {
	                 public void run() {	
	                	 // The renderer is reset first so the queue is applied to the unedited
	                	 // picture instead of on top of earlier edits.
	                	 m_renderer.setDefaultValues();
	                	 processActionQueue(editorActionQueue);
	     				
	                     if (!isApplyingRule) applyUnfinishedActions(); // skip unfinished actions while applying a rule
	                     m_renderer.canShowFrame = false;
	                     // Cleared on the GL thread before the end of the replay is signalled, so
	                     // that a later onResume does not reopen the history dialog.
	                     showHistoryProcDialog = false;
	                     m_renderer.sendStopProcHistoryMsg();
	
	                 }
	             });
	     }
        	 break;
         // history processing finished
         case 2: 
        	 // Message 2 finishes a replay: it stops frame display and history mode, moves the UI
        	 // on after a rule, and closes the history dialog.
        	 m_renderer.canShowFrame = false;
        	 m_renderer.isHistory = false;
        	 showHistoryProcDialog = false;
        	 // frame applying rule history processing operation: return frame tool fragment
        	 if (isApplyingRule && !m_renderer.frameLoadingError) {
        		 // The cast requires this view to be hosted by PhotoEditorActivity.
        		 PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
        		 if (m_currentFrame != null )
        			 parentActivity.toolbarsManager.showFramesToolbar();
        		 else 
        			// if curent frame is null and we are on frame preview list
        			 if (parentActivity.toolbarsManager.getCurrentToolbarID() == PhotoEditorActivity.TOOLBAR_FRAMES) {
        				 // With no frame left after the rule, the frames preview list is popped
        				 // off the back stack if it is the current toolbar.
        				 parentActivity.getSupportFragmentManager().popBackStack();
        			 }        			
        		 isApplyingRule = false;
        	}
        	 
        	//request gc
			Runtime.getRuntime().gc();
			
			// The hint is shown only when the replay left a frame on screen, as a rule's frame
			// operation does.
			if(m_currentFrame != null){
				((PhotoEditorActivity) getContext()).showPhotoeditorFrameHint();
        	}
        	 
        	 requestRender();
        	 // procDlg is nulled after dismissal so onPause and message 7 do not dismiss it again.
        	 if(procDlg!=null){
        		 procDlg.dismiss();
        	 }
        	 procDlg = null;
        	 m_historyProcessing = false;
        	 break;
         // Message 4 means a frame is on screen: its picture bounds are captured for
         // applyCurrentFrame and the frame dialog is closed.
         case 4:
        	 showFrameLoadingDialog = false;
        	 m_prevPictureRect = new RectF(m_renderer.getLeft(), m_renderer.getTop(),
        			 					m_renderer.getRight(), m_renderer.getBottom()); 
        	 requestRender();
        	 if(frameProcDlg!=null){
        		 frameProcDlg.dismiss();
        		 frameProcDlg = null;
        	 }
        	 if(m_frameShowRes!=null)
        		 m_frameShowRes.successful();
        	 break;
         // Messages 5 and 6 only request a redraw.
         case 5:
        	 requestRender();
        	 break;
         case 6: 
        	 requestRender(); 
        	 break;
         // Message 7 redraws and, if an undo or redo is pending, closes its dialog and clears both
         // flags.
         case 7:
        	 requestRender();
        	 if( m_processingUndoOp || m_processingRedoOp){
        		 if(procDlg!=null){
        			 procDlg.dismiss();
            	 }
            	 procDlg = null;  
            	 m_processingUndoOp = m_processingRedoOp = false;
        	 }
        	 break;
         case 8:
        	 m_isFilterFrocessing = false;
        	 break;
         // Message 9 means a frame has been applied. The pending op gets the current picture size
         // and joins the queue, and nulling op keeps a repeated message from adding it twice.
         case 9:
        	 if(op!=null){
        		 op.setCurPictureSize(new RectF(m_renderer.getLeft(), m_renderer.getTop(),
        			 					m_renderer.getRight(), m_renderer.getBottom()));
        		 editorActionQueue.addOperation(op);
        		 op=null;
        	 }
        	 //frame applying rule
        	 if (isApplyingRule) {
        		 PhotoEditorActivity parentActivity = (PhotoEditorActivity) getContext();
        		 parentActivity.toolbarsManager.showFramesToolbar();
        		 isApplyingRule = false;
        	 }
        	 
        	 m_isFrameFrocessing = false;
        	 m_currentFrame = null;
        	 frameID = -1;
        	 requestRender();
        	 break;
         case 10:
			 m_finBldListener.onFinishBuilding(m_previewImg);
        	 break;
         // Message 11 builds the PreviewGallery the first time and only refreshes it afterwards.
         case 11:
        	 if (m_prevGallery == null) {
        	 	previewToolbarCreated = true;
        	 	m_prevGallery = new PreviewGallery((PhotoEditorActivity) getContext(), PhotoGLSurfaceView.this);
        	 } else m_prevGallery.update();
        	 break;	 
         // Message 12 stores the current picture size in the frame operation at the queue's
         // current position; any other operation type is left alone.
         case 12:
        	 int pos = editorActionQueue.getCurrentPos();
        	 if(pos>=0)
        		 if(editorActionQueue.getOperation(pos) instanceof IActionQueue.IFrameOperation)
	  	        	((IActionQueue.IFrameOperation) editorActionQueue.getOperation(pos)).setCurPictureSize(new RectF(m_renderer.getLeft(), m_renderer.getTop(),
	       			 					m_renderer.getRight(), m_renderer.getBottom()));
        	 break;
         // Message 13 reports a failed frame download. Ok clears the error flag first, because
         // showFrame ignores calls while the flag is set, and then retries with the same frame and
         // callback; Cancel reports the error and drops the frame and the rule.
         case 13:
        	 showFrameLoadingDialog = false;
        	 if(frameProcDlg!=null){
        		 frameProcDlg.dismiss();
        		 frameProcDlg = null;
        	 }
        	 
        	  AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        	 builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			        	   m_renderer.frameLoadingError = false;
			        	   showFrame(m_currentFrame, m_frameShowRes);
			           }
		    });
        	 builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if(m_frameShowRes!=null)
					 		m_frameShowRes.errorOccurred();
		        	   m_currentFrame = null;
		        	   dialog.dismiss();
		        	   m_renderer.frameLoadingError = false;
		        	   isApplyingRule = false;
		           }
			});
        	 builder.setMessage("Try again?")
        	    .setTitle("Frame downloading error");
        	 builder.setCancelable(false);
        	 AlertDialog dialog = builder.create();
        	 dialog.show();
        	 break;
         default:
        	 super.handleMessage(msg);
        	 break;
         }
       }
     };
	/**
	 * Tool ID of the frame on screen, or -1 when no frame is shown.
	 */
	public int frameID = -1;
	/**
	 * Committed edit history. Replay loops run from 0 to getCurrentPos inclusive, so a position of
	 * -1 replays nothing.
	 */
	public IActionQueue editorActionQueue = new ActionQueue();
	
	/**
	 * -400 marks that no previous two-finger angle exists yet; Math.atan2 gives degrees between
	 * -180 and 180, so the marker can't clash with a real angle.
	 */
	int prAngl = -400;
	/**
	 * prevDist of -1 marks that no previous pinch distance exists yet.
	 */
	float prevDist = -1, oldX1 = -1, oldY1 = -1, oldX2 = -1, oldY2 = -1;
	
	/**
	 * Returned by isNexOperation and isPrevOperation, and updated by every method that commits,
	 * undoes or redoes an operation.
	 */
	private boolean m_isNextOperation = false;
	private boolean m_isPrevOperation = false;
	
	public PhotoGLSurfaceView(Context context){
		super(context);
		// GLSurfaceView needs the client version to be set before setRenderer.
		setEGLContextClientVersion(2);
		m_filtersColl = PictureFiltersCollection.getInstance(getContext(), true);
		m_framesColl = new DownloadablePicturesFramesCollection(getContext());
		
		m_enhancesColl = PictureEnhancesCollections.getInstance(getContext(), this, true);
		m_stickersColl = StickerCollection.getInstance(getContext(), this, true);
		m_renderer = new GLRenderer();
		// Gives the renderer the UI-thread handler, so it can post the numbered messages handled
		// above.
		m_renderer.msgSender = m_Handler;
		setRenderer(m_renderer);
		// Frames are drawn only on demand, which is why every state change here ends with
		// requestRender or renderRequest.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
	/**
	 * Replays operations 0 to the current position directly on the calling thread, which is the GL
	 * thread for both callers. It stops at the first frame loading error so that later operations
	 * are not applied without the missing frame.
	 */
	private void processActionQueue(IActionQueue actQ){
		if(actQ != null){
			int pos = actQ.getCurrentPos();
			for(int i = 0; i <= pos; i++){
				IActionQueue.IOperation curOperation = actQ.getOperation(i);
				if (curOperation != null) {
					doOperationFromList(curOperation, true);
					 if(m_renderer.frameLoadingError)
						 return;
				}
			}
		}
	}
	/**
	 * Resets the renderer and replays up to the current position without the error check; the
	 * non-direct branches of doOperationFromList use it to rebuild instead of undoing one step.
	 */
	private void applyHistoryToCurPos() {
		m_renderer.setDefaultValues();
		int pos = editorActionQueue.getCurrentPos();
		for(int i = 0; i <= pos; i++){
			IActionQueue.IOperation curOperation = editorActionQueue.getOperation(i);
			if (curOperation != null) {
				doOperationFromList(curOperation, true);
			}
		}
	}
	/**
	 * Puts back work that was in progress but not committed (a previewed filter, a crop frame with
	 * saved borders, a shown frame) after a replay has reset the renderer; during a rule it does
	 * nothing.
	 */
	public void applyUnfinishedActions() {
		if (!isApplyingRule) {
			if (m_appliedFilter != null) {
				m_isFilterFrocessing = true;
				m_renderer.applyFilter((IGLBasePictureFilter) m_appliedFilter);
			}

			if (m_cropRect != null) {
				m_renderer.cropTool.setTopBorder(m_cropRect.topBorder);
				m_renderer.cropTool.setBottomBorder(m_cropRect.bottomBorder);
				m_renderer.cropTool.setLeftBorder(m_cropRect.leftBorder);
				m_renderer.cropTool.setRightBorder(m_cropRect.rightBorder);
				// Line coordinates are computed only after all four borders are set, since they
				// depend on every border.
				m_renderer.cropTool.setLinesCoords();
				m_renderer.showCropFrame = true;
			}

			if (m_currentFrame != null) {
				m_renderer.canShowFrame = true;
				IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
				m_renderer.addFrame(gPicFrame);
				frameID = m_currentFrame.getToolID();
			} 
		}
	}
	public void setSourceBitmap(Bitmap srcBmp){
		m_renderer.setBitmap(srcBmp);
	}
	public void onDestroy() {
		if (m_prevGallery != null)
			m_prevGallery.fullHide();
	}
	@Override
	protected void finalize() throws Throwable {
		if (m_prevGallery != null) {
			m_prevGallery.fullHide();
			m_prevGallery = null;
		}			
		super.finalize();
	}
	/**
	 * Saves the live crop borders so onResume can show the crop frame again, and discards the
	 * previewed filter. It closes both dialogs and pauses gallery preview building before the GL
	 * thread is paused.
	 */
	@Override 
	public void onPause(){
		if(m_renderer.showCropFrame){
			if(m_cropRect==null)
				m_cropRect = new ICropPicture.CropRect();
			m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
			m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
			m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
			m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;
		}
		discardFilter();
		if(procDlg!=null){
    		 procDlg.dismiss();
    	 }
		procDlg = null;
		if(frameProcDlg!=null){
    		 frameProcDlg.dismiss();
    	 }
		frameProcDlg = null;
		 
		// gallery is still building previews
		if (m_prevGallery != null && m_prevGallery.getState() == PreviewGallery.STATE_PROCESSING)
				m_prevGallery.pauseProcessing();
		
		super.onPause();
	}
	
	/**
	 * Progress dialog shared by history replay, undo and redo; a null value means none is open.
	 */
	private ProgressDialog procDlg;
	/**
	 * Set by applyAllHistory and cleared when the replay or a frame operation takes over; onResume
	 * reopens the dialog while it is set.
	 */
	public boolean showHistoryProcDialog = false;
	@Override 
	public void onResume(){
		super.onResume();
		
		if (m_prevGallery != null) {
			// gallery processing was paused
			if (m_prevGallery.getState() == PreviewGallery.STATE_IS_PAUSED) {
				m_prevGallery.continueProcessing();
				return;
			}
			else m_prevGallery.update();
		}
		
		if(showHistoryProcDialog){
			procDlg = ProgressDialog.show(getContext(), "", 
       			 "Processing image...", true, false);
		}
		// Only one progress dialog is reopened; the history dialog wins and the frame flag is
		// dropped.
		if(showFrameLoadingDialog){
			if(showHistoryProcDialog){
				showFrameLoadingDialog = false;
			}else{
				frameProcDlg = ProgressDialog.show(getContext(), "", 
        			"", true, false);
			}
			 
		}
		// Restored crop borders put the renderer in history mode, which makes applyFilter and
		// applyEnhance only remember a filter instead of rendering it.
		if(m_renderer.showCropFrame){
			if(m_cropRect!=null)
				m_renderer.isHistory = true;
			
			
		}if(m_isAppliedFilter){
			m_renderer.renderRequest();
		}

	}
	/**
	 * A shown crop frame is set up again and redrawn after the configuration change.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(m_renderer.showCropFrame){
			m_renderer.showCropFrame();
			requestRender();
		}
	}
	/**
	 * Asks the renderer to save the result with its longer side limited to size, then polls every
	 * 50 ms until the renderer clears savePicture. It waits on the GL thread, so calling it from
	 * that thread would never return.
	 */
	public Bitmap getResultImage(int size) {
		m_renderer.savePicture = true;
		m_renderer.maxResPicSideSize = size;
		requestRender();
		while (m_renderer.savePicture)
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		return m_renderer.resultImage;
	}
	
	/**
	 * Rotation and flips only change the renderer's preview; they join the history when
	 * applyRotation is called or are undone by discardRotation.
	 */
	@Override
	public void rotataPictureClockwise() {
			m_renderer.rotate(270);
			m_isRotationChanged = true;
			requestRender();
	}

	@Override
	public void rotatePictureAnticlockwise() {
			m_renderer.rotate(90);
			m_isRotationChanged = true;
			requestRender();
	}

	@Override
	public void vFlipPicture() {
			m_renderer.vFlip();
			m_isRotationChanged = true;
			requestRender();
	}

	@Override
	public void hFlipPicture() {
			m_renderer.hFlip();
			m_isRotationChanged = true;
			requestRender();
	}

	/**
	 * A previewed touch-managed enhance receives every event. Otherwise touches drag the crop
	 * frame, two fingers rotate and pinch-scale a shown frame, and one finger moves it. The event
	 * is consumed in every case.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent e){
		if (m_isAppliedFilter && m_appliedFilter instanceof ITouchManagedEnhance)
				((ITouchManagedEnhance) m_appliedFilter).setMouseParams(e, getHeight());
		else {
		final float x = e.getX();
		final float y = e.getY();
		
		
		
		switch (e.getActionMasked()) { 
		
			case MotionEvent.ACTION_POINTER_UP:
				prevDist = -1;
				prAngl = -400;
				Log.d("TOUCH","POINTER_UP");
				break;
			case MotionEvent.ACTION_DOWN:
				if(m_renderer.showCropFrame){
					// getHeight() - y turns the view's top-origin y into the bottom-origin y that
					// the crop tool uses.
					m_renderer.cropTool.beginDrag(x,getHeight() - y);
				}
				break;
			case MotionEvent.ACTION_MOVE:
						
				if(m_renderer.showCropFrame){
					m_renderer.cropTool.setBorders(x,getHeight() - y);
					requestRender();
				}
				if (e.getPointerCount() == 2 && m_currentFrame != null) {
					float dx = e.getX(0) - e.getX(1);
					float dy = e.getY(0) - e.getY(1);
					
					// Angle of the line joining the two pointers. The first event only records it;
					// later, going from 25 to 30 degrees rotates by 5, and an unchanged angle
					// leaves before pinch handling and the redraw.
					int degrees = (int) Math.toDegrees(Math.atan2(dy, dx));
					if (prAngl == (-400)) {
						prAngl = degrees;
						break;
					} else {
						if (prAngl == degrees) break;
						int da  = degrees - prAngl;
						// rotate angle
						m_renderer.rotate(da);
						prAngl = degrees;
					}
					
					// The frame scale moves by one step only when the distance has changed by more
					// than 20 pixels since the last step; for example 300 to 325 scales up and
					// sets the base to 325, then 310 changes nothing.
					float dist = FloatMath.sqrt(dx * dx + dy * dy);
					if (prevDist < 0) prevDist = dist;
					else {
						// pinch scaling of the frame
						if (Math.abs(prevDist - dist) > 20) {
							if (prevDist > dist) {
								m_renderer.decFrameScale();
							} else {
								m_renderer.incFrameScale();
							}
							prevDist = dist;
						}						
					}
				}
				if(e.getPointerCount() == 1 && m_currentFrame != null){
					// Screen y grows downward, so dy is reversed to give an upward move as
					// positive.
					float dx = x - m_PreviousX;
					float dy = m_PreviousY - y;
					if(m_PreviousX != 0 && m_PreviousY != 0){
						m_renderer.moveFrame(dx,dy);
					} 
					
					m_PreviousX = x;
					m_PreviousY = y;
				}
				
				requestRender();
				break;
			// Releasing the finger ends any crop drag and clears the previous point, so the next
			// drag starts fresh.
			case MotionEvent.ACTION_UP:
				m_renderer.cropTool.stopDrag();
				m_PreviousX = 0;
				m_PreviousY = 0;
				break;
		}
		}
		return true;
	}
	
	/**
	 * Frame operation built by applyCurrentFrame; message 9 completes it and adds it to the queue.
	 */
	IActionQueue.IFrameOperation op;
	@Override
	public void showFrame(IPicturesFrame picturesFrame, IPictureRenderer.OnFrameShownResult res) {
		if((m_renderer.isHistory == false) && (m_renderer.frameLoadingError == false)){

		m_frameShowRes = res;	
		if(!showHistoryProcDialog){
	    	 frameProcDlg = ProgressDialog.show(getContext(), "", 
	    			 "", true, false);
	    		showFrameLoadingDialog = true;
		}
		m_currentFrame = picturesFrame;
		this.m_currentFrame.setDownloadingInformer(m_frameInformer);
		
		queueEvent(new Runnable() {
            public void run() {
            	IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
            	m_renderer.addFrame(gPicFrame);
            }});
        	frameID = picturesFrame.getToolID();
		}
		
	}
	
	/**
	 * Only closes the dialogs; the fields keep their references.
	 */
	public void dismissDialogs(){
		if(procDlg!=null && procDlg.isShowing()){
			procDlg.dismiss();
			}
		if(frameProcDlg!=null && frameProcDlg.isShowing()){
			 frameProcDlg.dismiss();
		 }
	}
	/**
	 * Removes a shown frame without recording anything; ignored while applyCurrentFrame is still
	 * applying one.
	 */
	@Override
	public void hideFrame() {
		if(!m_isFrameFrocessing){
		m_renderer.applyFrame = false;
		m_renderer.deleteFrame();	
		m_currentFrame = null;
		frameID = -1;
		requestRender();
		}
	}
	@Override
	public IPicturesFiltersCollection getFiltersCollection() {
		return m_filtersColl;
	}

	@Override
	public IPicturesFramesCollection getFramesCollections() {
		return m_framesColl;
	}
	public IPictureEnhancesCollections getEnhancesCollections() {
		return m_enhancesColl;
	}
	/**
	 * Stickers come from StickerCollection but are typed as an enhances collection, and
	 * doOperationFromList reads them as touch-managed enhances.
	 */
	public IPictureEnhancesCollections getStickersCollections() {
		return m_stickersColl;
	}
	
	/**
	 * During history replay the enhance is only remembered; applyUnfinishedActions renders it
	 * after the replay.
	 */
	public void applyEnhance(IPictureEnhance enhance) {
		if(m_renderer.isHistory){
			applyFilterWithDelay((IPicturesFilter) enhance);
			return;
		}	
				
		m_isFilterFrocessing = true;
		m_isAppliedFilter = true;
		m_appliedFilter = enhance;
        		m_renderer.applyEnhance(((IGLBasePictureFilter) m_appliedFilter));
        		requestRender();
	}
	
	@Override
	public synchronized void applyFilter(IPicturesFilter filter) {
		if(m_renderer.isHistory){
			applyFilterWithDelay(filter);
			return;
		}
		m_isFilterFrocessing = true;
		m_isAppliedFilter = true;
		m_appliedFilter = filter;
        		m_renderer.applyFilter(((IGLBasePictureFilter) m_appliedFilter));
        		requestRender();
	}
	
	// only remembers the filter as applied, without rendering it
	public void applyFilterWithDelay(IPicturesFilter filter){
		m_isAppliedFilter = true;
		m_appliedFilter = filter;
	}
	@Override
	public void discardFilter() {
		if(m_isAppliedFilter){
			m_isAppliedFilter = false;
			m_appliedFilter = null;
			m_renderer.discardFilter();
			requestRender();
		}
	}
	/**
	 * Commits the previewed filter: a BaseSticker is recorded as a sticker, any other enhance as
	 * an enhance and anything else as a filter, each with its tool ID, name and options. The GL
	 * thread then adds it to the renderer's chain; m_appliedFilter must be non-null on entry.
	 */
	@Override
	public void addAppliedFilterToChain() {
		
		m_isPrevOperation = true;
		m_isNextOperation = false;
		m_isAppliedFilter = false;
		IActionQueue.IFilterOperation op;
		
		if (m_appliedFilter instanceof IPictureEnhance) {
			if (m_appliedFilter instanceof BaseSticker)
				op = (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_STICKER);
			else op = (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
		} else op= (IActionQueue.IFilterOperation) editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_FILTER);
		
		op.setFilterID(m_appliedFilter.getToolID());
		op.setFilterName(m_appliedFilter.getFilterName());
		op.setFilterOptionStr(m_appliedFilter.getFilterOptions());
		editorActionQueue.addOperation(op);
		m_appliedFilter=null;
		queueEvent(new Runnable(){

			@Override
			public void run() {
				m_renderer.addAppliedFilter();
				m_renderer.renderRequest();
			}});
		
	}

	@Override
	public synchronized boolean isFilterProcessing() {
		return m_isFilterFrocessing;
	}

	@Override
	public void showSourcePicture() {
		m_renderer.showSrcPic();
		requestRender();
	}
	/**
	 * Only a hidden crop frame is set up and shown, so repeated calls don't reset the borders.
	 */
	@Override
	public void showCropFrame() {
		if(!m_renderer.showCropFrame){
			m_renderer.showCropFrame();
			requestRender();
		}
	}
	/**
	 * Clearing m_cropRect stops applyUnfinishedActions and onResume from bringing the crop frame
	 * back.
	 */
	@Override
	public void hideCropFrame() {
		if(m_renderer.showCropFrame){
			m_renderer.showCropFrame = false;
			m_cropRect = null;
			requestRender();
		}
	}
	/**
	 * Records the crop frame's current borders as a crop operation, then crops on the GL thread
	 * and hides the crop frame there; nothing happens if no crop frame is shown.
	 */
	@Override
	public void cropPicture() {
		if (m_renderer.showCropFrame) {
			m_isPrevOperation = true;
			m_isNextOperation = false;
			ICropPicture.CropRect cropRect = getCropRect();
			IActionQueue.ICropOperation cropOpertion = (IActionQueue.ICropOperation) editorActionQueue
					.createOperation(IActionQueue.IOperation.TYPE_CROP);
			cropOpertion.setCurCropRect(cropRect);
			editorActionQueue.addOperation(cropOpertion);
			// getCropRect filled m_cropRect; it is cleared so the committed crop is not shown
			// again as unfinished.
			m_cropRect = null;
			queueEvent(new Runnable() {
				public void run() {
					m_renderer.crop();
					m_renderer.isHistory = false;
					m_renderer.renderRequest();
					hideCropFrame();
				}
			});
		}
	}
	

	@Override
	public void setCornerIcon(Bitmap icon) {
		m_renderer.cropTool.setIcon(icon);
		if(m_renderer.showCropFrame){
		requestRender();
		}
	}
	

	/**
	 * Each framing method hides the crop frame, passes a mode number to the crop tool and shows
	 * the frame again, so the crop frame is rebuilt under the new mode.
	 */
	@Override
	public void setSquareFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(1);
		showCropFrame();
	}
	@Override
	public void set3x4RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(2);
		showCropFrame();
		
	}

	@Override
	public void set9x16RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(3);
		showCropFrame();
		
	}

	@Override
	public void set4x3RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(4);
		showCropFrame();
		
	}

	@Override
	public void set16x9RectangleFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(5);
		showCropFrame();
		
	}

	@Override
	public void setFreeFraming() {
		hideCropFrame();
		m_renderer.cropTool.setFramingMode(0);
		showCropFrame();
	}
	@Override
	public boolean isAppliedFilter() {
		return m_isAppliedFilter;
	}
	/**
	 * Runs on the GL thread. With direct set, an operation is applied on top of the current
	 * renderer state. Without it, crop, filter, frame, enhance and sticker operations rebuild the
	 * history up to the current position, while rotation turns the other way and flips repeat.
	 */
	protected void doOperationFromList(IActionQueue.IOperation operation, boolean direct) {
 		switch(operation.getType()){
    	case IActionQueue.IOperation.TYPE_ROTATION :
    	 	// applyRotation stores -totalAngle, so direct replay negates it back; a stored -90
    	 	// becomes rotate(90).
    	 	m_renderer.rotate((direct? -1  : 1) * ((IActionQueue.IRotationOperation) operation).getAngle());
    	 	m_renderer.applyRotation();
    	 	break;
    	case IActionQueue.IOperation.TYPE_VERT_FLIP :
    		m_renderer.vFlip();
    		m_renderer.applyRotation();
    		break;
    	case IActionQueue.IOperation.TYPE_HORIZ_FLIP :
    		m_renderer.hFlip();
    		 m_renderer.applyRotation();
    		break;
    	case IActionQueue.IOperation.TYPE_CROP :
    		if(direct){
    			CropRect rect = ((IActionQueue.ICropOperation) operation).getCurCropRect();
    			m_renderer.cropTool.setTopBorder(rect.topBorder);
            	m_renderer.cropTool.setBottomBorder(rect.bottomBorder);
            	m_renderer.cropTool.setLeftBorder(rect.leftBorder);
            	m_renderer.cropTool.setRightBorder(rect.rightBorder);
            	m_renderer.crop();
    		} else applyHistoryToCurPos();  
   		 		break;   		  		
    	case IActionQueue.IOperation.TYPE_FILTER :
    	//apply one operation from chain
    	
    		IActionQueue.IFilterOperation op = (IActionQueue.IFilterOperation) operation;
    		// The filter object is shared from the collection, so its options are reset from the
    		// operation before each render.
    		IPicturesFilter filter = m_filtersColl.getFilterByName(op.getFilterName());    	
    		
	       	 
    		Log.i("SAVING_PREVIEW filter op 1", Thread.currentThread().getId()+"");
    		if (direct) {
    			filter.setFilterOptions(op.getFilterOptionStr());
    			m_renderer.applyFilter((IGLBasePictureFilter) filter);
    			m_renderer.renderCurentFilter();
    			m_renderer.addAppliedFilter();
    		} else applyHistoryToCurPos();
    		break;
    	case IActionQueue.IOperation.TYPE_FRAME :	
    		IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) operation; // get frameOperation
    		if(direct){
    			IPicturesFrame frame = null;
    			// While a preview is being built, frames come from the preview frames collection
    			// instead of the downloadable one.
    			if (m_renderer.makingPreview)
    				frame = m_previeFrames.getFrameByID(frmop.getFrameID());
    			else frame = m_framesColl.getFrameByID(frmop.getFrameID());
    			m_currentFrame = frame;
    			IGLPicturesFrame gPicFrame = (IGLPicturesFrame) m_currentFrame;
    			if (isApplyingRule)
    				m_renderer.isHistory = false; 
    			// doOperationFromList runs on the GL thread, so dialog and informer work is posted
    			// to the UI thread through the handler. A preview's frame leaves the history dialog
    			// alone.
    			final boolean forPreview = m_renderer.makingPreview;
    			m_Handler.post(new Runnable() {
                    @Override
                    public void run() {
                       if( m_currentFrame != null ) {
                    	   m_currentFrame
                    		.setDownloadingInformer(m_frameInformer);
                       }
                       if(showHistoryProcDialog && !forPreview){
                    		 showHistoryProcDialog = false;
                    			if(procDlg!=null)
   	   	        	    			procDlg.dismiss();
   	   	        	    		procDlg = null;
   	   	        	    	 frameProcDlg = ProgressDialog.show(getContext(), "", 
   	   		        	    			 "", true, false);
   	   	        	    		showFrameLoadingDialog = true;
	                 }
                    }});
    			 // addFrame can set frameLoadingError, which stops the code below and also stops
    			 // processActionQueue.
    			 m_renderer.addFrame(gPicFrame);
    			 if (!m_renderer.frameLoadingError) {
	    			 frameID = frame.getToolID();
	    			 // Under a rule the frame operation is taken out of the queue and the frame
	    			 // stays shown, not applied; message 2 then opens the frames toolbar because
	    			 // m_currentFrame is set.
	    			 if (isApplyingRule) {
	    				 editorActionQueue.delLastOperation();
	    			 } else {
				        	 // Otherwise the stored placement is restored and the frame is applied
				        	 // at once, leaving no frame pending.
				        	 m_renderer.pictureInFrameAngle = frmop.getAngle();
				        	 m_renderer.pictureInFrameScale = frmop.getScale();
				        	 m_renderer.pictureInFrameOffsetX = frmop.getPictureOffset().x;
				        	 m_renderer.pictureInFrameOffsetY = frmop.getPictureOffset().y;
				        	 m_renderer.applyFrame = true;
				        	 m_renderer.applyFrame();
				        	 m_currentFrame = null;
				        	 frameID = -1;
	    			 }
    		}
    		}else applyHistoryToCurPos();
    		break;
    		case IActionQueue.IOperation.TYPE_ENHANCE:
    		{
    			IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) operation;
    			IPictureEnhance enh = m_enhancesColl.
    								getFilterByName(eop.getFilterName());
    			if (direct) {
    			enh.setFilterOptions(eop.getFilterOptionStr());
				m_renderer.applyFilter((IGLBasePictureFilter) enh);
				m_renderer.renderCurentFilter();
				m_renderer.addAppliedFilter();
    			} else applyHistoryToCurPos();
    		}
    		break;
    		case IActionQueue.IOperation.TYPE_STICKER:
    		{
    			IActionQueue.IStickerOperation sop = (IActionQueue.IStickerOperation) operation;
    			// get sticker from stickerCollection
    			ITouchManagedEnhance senh = (ITouchManagedEnhance) 
    								m_stickersColl.getFilterByName(sop.getFilterName());
    			if (direct) {
    			senh.setFilterOptions(sop.getFilterOptionStr());
				m_renderer.applyFilter((IGLBasePictureFilter) senh);
				m_renderer.renderCurentFilter();
				m_renderer.addAppliedFilter();
    			} else applyHistoryToCurPos();
    		}
    		break;
    	default:
    		break;
    	}

	}
	
	/**
	 * Shows a cancelable dialog, then on the GL thread resets the renderer, moves the position
	 * back one and replays up to it: position 3 becomes 2 and operations 0 to 2 are replayed,
	 * while position 0 becomes -1 and the original picture is shown.
	 */
	@Override
	public void undoOperation() {
	
		// Undo stays available afterwards only if at least one operation remains before the new
		// position.
		if(editorActionQueue.getCurrentPos() > 0){
			m_isPrevOperation = true;
		} else {m_isPrevOperation = false;}
		m_isNextOperation = true;
		m_processingUndoOp = true;
		procDlg = ProgressDialog.show(getContext(), "", 
    			"Processing...", true, true);
		queueEvent(new Runnable() {
            // replays the history up to the previous position
            public void run() {
            	m_renderer.isHistory = true;
            	m_renderer.setDefaultValues();
            	 int pos = editorActionQueue.getCurrentPos();
            	 if(pos>=0)
            	 	 editorActionQueue.setCurrentPos(--pos);
            	for(int i = 0; i<=pos; i++){
            		IActionQueue.IOperation curOperation = editorActionQueue.getOperation(i);
            		if(curOperation!=null){
            			doOperationFromList(curOperation, true);
            		}

            	}
            	
            	m_renderer.isHistory = false;
            	m_renderer.renderRequest();
            }
        });
	}
	
	

	/**
	 * Applies only the next operation directly on the GL thread instead of replaying everything.
	 */
	@Override
	public void redoOperation() {
		
		m_renderer.isHistory = true;
		m_processingRedoOp = true;
		m_isPrevOperation = true;
		// Checked before getNextOperation moves on; with 5 operations and position 2, 2 < 3, so
		// redo stays available.
		if(editorActionQueue.getCurrentPos() < editorActionQueue.getOperationsCount() -2){ 
			m_isNextOperation = true;
			} else {m_isNextOperation = false;}
		procDlg = ProgressDialog.show(getContext(), "", 
    			"Processing...", true, true);
		IActionQueue.IOperation res = editorActionQueue.getNextOperation();
	   	queueEvent(new OperationCover(res, true));
	
	}
	

	@Override
	public boolean isNexOperation() {
		return m_isNextOperation;
	}

	@Override
	public boolean isPrevOperation() {
		return m_isPrevOperation;
	}
	

	@Override
	public IPicturesFrame getCurrentFrame() {
		
		return m_currentFrame;
	}
	/**
	 * Wraps one operation for queueEvent. After applying it, history mode is cleared and a render
	 * is requested; a null operation does nothing at all.
	 */
	private class OperationCover implements Runnable{
		
    	private IActionQueue.IOperation m_operation;
		private boolean m_direct;
    	
		OperationCover(IActionQueue.IOperation op, boolean  direct){
			m_operation = op;
			m_direct = direct;
			
		}
		
		@Override
        public void run() {
			if(m_operation!=null){
			doOperationFromList(m_operation, m_direct);
			m_renderer.isHistory = false;
			m_renderer.renderRequest();
			}
		}
	}
	/**
	 * Only prepares: it sets history mode and opens the dialog. The replay itself runs when
	 * message 1 is handled.
	 */
	public void applyAllHistory(){
		m_renderer.isHistory = true;
		showHistoryProcDialog = true;
		procDlg = ProgressDialog.show(getContext(), "", 
    			 "Processing image...", true, false);	
	}
	
	
	/**
	 * Rounds to scale decimal places; round(0.123456f, 4) is 1235 / 10000 = 0.1235.
	 */
	protected static float round(float value, int scale) {
		return (float) Math.round(value * Math.pow(10, scale))
				/ (float) Math.pow(10, scale);
	}
	/**
	 * Turns JSON operations into queue entries. prevRect tracks the picture in vertex coordinates,
	 * starting with x from -1 to 1 and y from -1/ratio to 1/ratio; with a 400x200 texture the
	 * ratio is 2, so top is 0.5 and bottom is -0.5. Parse errors in numeric strings throw
	 * NumberFormatException, which is not caught here.
	 */
	protected void fillActionQueue(IActionQueue q, JSONArray actionArray) throws JSONException{
		
		JSONObject operation;
		String operName;
		float pictureRatio = (float) (m_renderer.texW) / m_renderer.texH;
		// previous crop rect
		CropRect prevRect = new CropRect();
		prevRect.bottomBorder = -1f/pictureRatio;
		prevRect.leftBorder = -1f;
		prevRect.rightBorder = 1f;
		prevRect.topBorder =  1f/pictureRatio;
		
		for(int i = 0; i<actionArray.length(); i++){
			operation = actionArray.getJSONObject(i);
			operName = operation.getString(OPERATION_FIELD_NAME);
			if(operName.equals(OPERATION_NAME_CROP)){
				IActionQueue.ICropOperation oper = (IActionQueue.ICropOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_CROP);
				CropRect rect = new CropRect();
				// previous rect size
				float w = FloatMath.sqrt((prevRect.rightBorder - prevRect.leftBorder)
									*(prevRect.rightBorder - prevRect.leftBorder));
				float h = FloatMath.sqrt((prevRect.topBorder - prevRect.bottomBorder)
						*(prevRect.topBorder - prevRect.bottomBorder));
				// Xo and Yo in vertcies coordinates
				float X0 = prevRect.leftBorder;
				float Y0 = prevRect.topBorder;
				//take percents from json and parse them
				rect.bottomBorder = Y0 - Float.parseFloat(
						operation.getString(CROP_RECT_BOTTOM_BORDER)) * h;
				rect.topBorder = Y0 - Float.parseFloat(
						operation.getString(CROP_RECT_TOP_BORDER)) * h;
				rect.leftBorder = X0  + Float.parseFloat(
						operation.getString(CROP_RECT_LEFT_BORDER)) * w;
				rect.rightBorder = X0 + Float.parseFloat(
						operation.getString(CROP_RECT_RIGHT_BORDER)) * w;
				oper.setCurCropRect(rect);
				// Later crops and frames are measured against this rectangle, not against the
				// original picture.
				prevRect = rect;
				q.addOperation(oper);
			}else if(operName.equals(OPERATION_NAME_FLIP)){
				String flipType = operation.getString(FLIP_PARAM_ORIENTATION);
				if(flipType.equals(FLIP_HORIZ_ORIENTATION)){
					IActionQueue.IHorizFlipOperation oper = (IActionQueue.IHorizFlipOperation)
							q.createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
					q.addOperation(oper);
				}else{
					IActionQueue.IVertFlipOperation oper = (IActionQueue.IVertFlipOperation) 
							q.createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
					q.addOperation(oper);
				}
					
			}else if(operName.equals(OPERATION_NAME_ROTATION)){
				IActionQueue.IRotationOperation oper = (IActionQueue.IRotationOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_ROTATION);
				// The JSON angle is negated, and results above 180 are shifted down by 360; "-270"
				// gives 270 and then -90.
				float angle = (0 - Float.parseFloat(
						operation.getString(ROTATION_PARAM_ANGLE)));
				if(angle>180)
					angle = angle - 360;
				oper.setAngle(angle);
				q.addOperation(oper);
			}else if(operName.equals(OPERATION_NAME_FRAME)){
				int frameID = Integer.parseInt(operation.getString(FRAME_ID_PARAM_NAME));
				float angle = Float.parseFloat(
						operation.getString(FRAME_ANGLE_PARAM_NAME));
				float scale = Float.parseFloat(
						operation.getString(FRAME_SCALE_PARAM_NAME));
				
				float centerX = Float.parseFloat(
						operation.getString(FRAME_CENTER_PARAM_X));
				float centerY = Float.parseFloat(
						operation.getString(FRAME_CENTER_PARAM_Y)); 
				
				String frameType = operation.getString(FRAME_TYPE_PARAM);
				IActionQueue.IFrameOperation frmOper = (IActionQueue.IFrameOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_FRAME);
				frmOper.setFrameID(frameID);
				frmOper.setAngle(angle);
				frmOper.setScale(scale);
				if(frameType.equals(FRAME_TYPE_PARAM_SQUARE_VAL))
					frmOper.setFrameType(true);
				else frmOper.setFrameType(false);
				
				float w = prevRect.rightBorder - prevRect.leftBorder; // previos frame width
				float h = prevRect.topBorder - prevRect.bottomBorder; // previos frame height
				float ratio = w/h;
				// Xo and Yo (previous picture rect)
				float frameCenterX = (prevRect.rightBorder + prevRect.leftBorder)/2;
				float frameCenterY = (prevRect.topBorder + prevRect.bottomBorder)/2;
				//frame size 
				float frameW, frameH;
				// For the frame IDs listed here the frame is a square whose side is the shorter of
				// w and h; any other ID takes the previous picture's full size.
				if ((frameID == 3) || (frameID == 8) || (frameID == 9)
						|| (frameID == 10) || (frameID == 11)
						|| (frameID == 13) || (frameID == 14)) { 
					if (ratio > 1){
						frameW = h;
						frameH = h ;
					} else {
						frameW = w;
						frameH = w;
					}
				} else {
					frameW = w;
					frameH = h;
				}
				// The terms reduce to centerX * frameW - frameW / 2 and frameH / 2 - centerY *
				// frameH; centre 0.5 gives offset 0, and centerX 0.75 with frameW 2 gives 0.5.
				float offsetX = centerX * frameW - frameCenterX + (frameCenterX - frameW/2);
				float offsetY =  -frameH * centerY - (frameCenterY - frameH/2 ) +
						(prevRect.topBorder + prevRect.bottomBorder)/2;
				frmOper.setPictureOffset(new PointF(offsetX,offsetY));
				// Passed in RectF's left, top, right, bottom order, with top above bottom in
				// vertex coordinates.
				frmOper.setPrevPictureSize(new RectF(prevRect.leftBorder,
												prevRect.topBorder,
												prevRect.rightBorder,
												prevRect.bottomBorder));
				q.addOperation(frmOper);
			} else if (operName.equals(OPERATION_NAME_BC)) {
				IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
				eop.setFilterName(operName);
				Pair []params = new Pair[2];
				params[0] = new Pair<String, Integer>(BC_BRIGHTNESS_PARAM_NAME, 
									Integer.parseInt(operation.getString(BC_BRIGHTNESS_PARAM_NAME)));
				params[1] = new Pair<String, Integer>(BC_CONTRAST_PARAM_NAME, 
									Integer.parseInt(operation.getString(BC_CONTRAST_PARAM_NAME)));
				
				eop.setFilterOptionStr(params);
				q.addOperation(eop); 
			} else if (operName.equals(OPERATION_NAME_SHARPNESS)) {
				IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_ENHANCE);
				eop.setFilterName(operName);
				Pair []params = new Pair[1];
				params[0] = new Pair<String, Integer>(SHARPNESS_PARAM_NAME, 
						Integer.parseInt(operation.getString(SHARPNESS_PARAM_NAME)));
				eop.setFilterOptionStr(params);
				q.addOperation(eop);
			} else{
				// any other name is taken as a filter name
				IActionQueue.IFilterOperation oper = (IActionQueue.IFilterOperation) 
						q.createOperation(IActionQueue.IOperation.TYPE_FILTER);
				String filterName = operation.getString(OPERATION_FIELD_NAME);
				oper.setFilterName(filterName);
				q.addOperation(oper); 
			}
		}
	}
	/**
	 * Appends to the existing queue without clearing it; on a JSON error it returns false, and
	 * operations parsed before the error stay in the queue.
	 */
	public boolean JSONtoActionQueue(JSONObject data){
		try {
			
			JSONArray actionArray = (JSONArray) data.get(FIELD_NAME_OPERATIONS);
			fillActionQueue(editorActionQueue, actionArray);
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
	/**
	 * Returns the queue's current position, not a count of operations.
	 */
	public int getOperationCount(){
		return editorActionQueue.getCurrentPos();
	}
	/**
	 * Converts the queue up to its current position into JSON, holding the picture rectangle as an
	 * origin X0, Y0 and a size. It starts with the full picture; returns null on a JSON error.
	 */
	public JSONObject actionQueueToJSON(String uid, String hash, String token,
			String time) {
		try {

			int size = editorActionQueue.getCurrentPos();

			if (size >= -1) {
				JSONObject mainObject = new JSONObject();
				mainObject.put(FIELD_NAME_PROCESSING, PROCESSING_TYPE);
				mainObject.put(FIELD_NAME_UID, uid);
				mainObject.put(FIELD_NAME_HASH, hash);
				mainObject.put(FIELD_NAME_TOKEN, token);
				mainObject.put(FIELD_NAME_TIME, time);

				JSONArray operationList = new JSONArray();
				float ratio = (float) (m_renderer.texW)
						/ m_renderer.texH;

				float X0 = -1f; // vertices coordinates
				float Y0 = 2f/ratio/2;
				float picWidth = 2f; // picture on screen width
				float picHeight = picWidth/ ratio; // picture on screen height

				for (int i = 0; i <= size; i++) { // for all operations
					JSONObject jOper = new JSONObject();
					IActionQueue.IOperation op = editorActionQueue.getOperation(i);
					switch (op.getType()) {
					case IActionQueue.IOperation.TYPE_ROTATION: {
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_ROTATION);

						// The stored angle is negated and made non-negative: stored -90 gives 90
						// and is written as 270, while stored 90 gives -90 and is written as 90.
						float angle = 0 - ((IActionQueue.IRotationOperation) op)
								.getAngle();
						// to get only positive values
						jOper.put(ROTATION_PARAM_ANGLE, Integer.toString(Math.round(
								(angle<0)?-angle:360 - angle)));
						break;
					}
					case IActionQueue.IOperation.TYPE_VERT_FLIP: {
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION,
								FLIP_VERT_ORIENTATION);
						break;
					}
					case IActionQueue.IOperation.TYPE_HORIZ_FLIP:{
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FLIP);
						jOper.put(FLIP_PARAM_ORIENTATION,
								FLIP_HORIZ_ORIENTATION);
						break;
					}
					case IActionQueue.IOperation.TYPE_CROP:
						CropRect rect = ((IActionQueue.ICropOperation) op)
								.getCurCropRect();
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_CROP);
						// Crop borders become fractions of the current picture; with the full 2 by
						// 1 picture, a left border of -0.5 becomes (-0.5 + 1) / 2 = 0.25.
						jOper.put(CROP_RECT_LEFT_BORDER,
								Float.toString(round((rect.leftBorder - X0)
										/ picWidth, 4)));
						jOper.put(CROP_RECT_RIGHT_BORDER,
								Float.toString(round((rect.rightBorder - X0)
										/ picWidth, 4)));
						jOper.put(CROP_RECT_BOTTOM_BORDER,
								Float.toString(round((Y0 - rect.bottomBorder)
										/ picHeight, 4)));
						jOper.put(CROP_RECT_TOP_BORDER,
								Float.toString(round((Y0 - rect.topBorder)
										/ picHeight, 4)));

						// After a crop, the picture is measured again as a rectangle of the
						// cropped size centred on the origin.
						picWidth = FloatMath.sqrt((rect.rightBorder - rect.leftBorder) *
											(rect.rightBorder - rect.leftBorder));
						picHeight = FloatMath.sqrt((rect.topBorder - rect.bottomBorder)
								*(rect.topBorder - rect.bottomBorder));
						X0 = -picWidth/2;
						Y0 = picHeight/2;
						break;
					case IActionQueue.IOperation.TYPE_FILTER:
						IActionQueue.IFilterOperation fop = (IActionQueue.IFilterOperation) op;
						jOper.put(OPERATION_FIELD_NAME, fop.getFilterName());
						break;
					case IActionQueue.IOperation.TYPE_FRAME:
						IActionQueue.IFrameOperation frmop = (IActionQueue.IFrameOperation) op; 
						jOper.put(OPERATION_FIELD_NAME, OPERATION_NAME_FRAME);
						jOper.put(FRAME_ID_PARAM_NAME, Integer.toString(frmop.getFrameID()));
						// Negated and moved into 0 to 360; stored 30 is written as 330 and stored
						// -30 as 30.
						float pic_angle = 0 - frmop.getAngle();
						// to get only positive values
						if(!(pic_angle >= 0))
							pic_angle = pic_angle + 360;
						jOper.put(FRAME_ANGLE_PARAM_NAME, Integer.toString(Math.round(
								pic_angle)));
						jOper.put(FRAME_SCALE_PARAM_NAME, Float.toString(round(
								frmop.getScale(), 2)));
						// take coordinates
						RectF frame = frmop.getCurPictureSize(); // frame rect
						RectF picture = frmop.getPrevPictureSize();    // picture rect
						
						// The picture centre relative to the frame's left and top edges.
						// RectF.height() is bottom minus top, so dividing by its negation gives a
						// positive fraction when top is greater than bottom.
						float centerX = (picture.right + picture.left)/2 + frmop.getPictureOffset().x - frame.left;
						float centerY = frame.top -((picture.top + picture.bottom)/2 + frmop.getPictureOffset().y);
						jOper.put(FRAME_CENTER_PARAM_X, Float.toString(round(centerX/frame.width(), 4)));
						jOper.put(FRAME_CENTER_PARAM_Y, Float.toString(round(centerY/-frame.height(), 4)));
						if (frmop.getFrameType())
							jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_SQUARE_VAL);
						else jOper.put(FRAME_TYPE_PARAM, FRAME_TYPE_PARAM_STRETCH_VAL);
						break;
					case IActionQueue.IOperation.TYPE_ENHANCE :
						// While a preview is built, enhance operations are skipped entirely, and
						// continue means no element is put at index i.
						if (!m_renderer.makingPreview) {
							IActionQueue.IEnhanceOperation eop = (IActionQueue.IEnhanceOperation) op;
							jOper.put(OPERATION_FIELD_NAME, eop.getFilterName());
							Pair []params = eop.getFilterOptionStr();
							for (int j = 0; j < params.length; j++)
								jOper.put((String) params[j].first, params[j].second.toString());	
						} else continue; // enhances are not stored while making a preview
						break;
					default:
						break;
					}

					operationList.put(i, jOper);

				}
				mainObject.put(FIELD_NAME_OPERATIONS, operationList);
				return mainObject;
			} else {
				return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Packs the viewport origin and size into a Rect, with width and height in the right and
	 * bottom slots.
	 */
	public Rect getFrameHintRect(){
			return new Rect(m_renderer.viewPortX0, m_renderer.viewPortY0, m_renderer.viewPortWidth, m_renderer.viewPortHeight);
	}

	@Override
	public boolean isFrameProessing() {
		return m_isFrameFrocessing;
	}
	public void setCropRect(ICropPicture.CropRect rect){
		m_cropRect = rect; 
	}
	
	/**
	 * Replaces m_cropRect with a snapshot of the crop tool's borders and returns that same object.
	 */
	public ICropPicture.CropRect getCropRect(){
		m_cropRect = new ICropPicture.CropRect();
		m_cropRect.topBorder = m_renderer.cropTool.m_topBorder;
		m_cropRect.bottomBorder = m_renderer.cropTool.m_bottomBorder;
		m_cropRect.leftBorder = m_renderer.cropTool.m_leftBorder;
		m_cropRect.rightBorder = m_renderer.cropTool.m_rightBorder;
		return m_cropRect;
	}
	
	public void repaint() {
		requestRender();	
	}
	
	/**
	 * Needs a frame to be shown. The operation is built here from the renderer's placement and the
	 * bounds captured by message 4, but it joins the queue only when message 9 arrives after the
	 * GL thread has applied the frame.
	 */
	public void applyCurrentFrame() {
		
		m_isPrevOperation = true;
		m_isNextOperation = false;
		m_isFrameFrocessing = true; 
		
		op = (IActionQueue.IFrameOperation) 
				editorActionQueue.createOperation(IActionQueue.IOperation.TYPE_FRAME);
		op.setFrameID(m_currentFrame.getToolID());
		op.setAngle(m_renderer.pictureInFrameAngle);
		op.setScale(m_renderer.pictureInFrameScale);
		op.setPictureOffset(new PointF(
				 						m_renderer.pictureInFrameOffsetX,
				 						m_renderer.pictureInFrameOffsetY));
		op.setPrevPictureSize(m_prevPictureRect);
		
		// Frame type true, written as square in JSON, marks a frame that is not scalable.
		op.setFrameType(!m_currentFrame.isScalable());
		
		queueEvent(new Runnable() {
            
            public void run() {
            	m_renderer.applyFrame = true;
            	m_renderer.applyFrame();
            }
        });
	}
	/**
	 * Records the net rotation as -totalAngle and then one operation for each active flip,
	 * horizontal first, before the renderer applies the rotation on the GL thread.
	 */
	@Override
	public void applyRotation(){
		m_isPrevOperation = true;
		m_isNextOperation = false;
		m_isRotationChanged = false;
		IActionQueue.IRotationOperation op = (IActionQueue.IRotationOperation) editorActionQueue.
				createOperation(IActionQueue.IOperation.TYPE_ROTATION);
		op.setAngle(-m_renderer.totalAngle);
		editorActionQueue.addOperation(op);
		if(m_renderer.isHorizFlipped){
			IActionQueue.IHorizFlipOperation hf_op = (IActionQueue.IHorizFlipOperation) editorActionQueue.
					createOperation(IActionQueue.IOperation.TYPE_HORIZ_FLIP);
					editorActionQueue.addOperation(hf_op);	
			}
		
		if(m_renderer.isVertFlipped){
			IActionQueue.IVertFlipOperation vf_op = (IActionQueue.IVertFlipOperation) editorActionQueue.
					createOperation(IActionQueue.IOperation.TYPE_VERT_FLIP);
					editorActionQueue.addOperation(vf_op);
			}
		
		queueEvent(new Runnable() {
			@Override
			public void run() { 
				m_renderer.applyRotation();
				m_renderer.renderRequest();
				}
			});
		
	}
	@Override
	public boolean isRitationChanged() {
		return m_isRotationChanged;
	}
	/**
	 * Drops the uncommitted rotation and flips.
	 */
	@Override
	public void discardRotation() {
		m_isRotationChanged = false;
		m_renderer.discardRotation();
		requestRender();
	}
	
	
	/**
	 * Builds a separate queue so the editor's own history is left untouched, and renders it on the
	 * GL thread. Invalid JSON returns without calling the listener.
	 */
	@Override
	public void processImage(String rule, IImageProcessor.OnFinishBuildingImageListener fl) {
		m_finBldListener = fl;
		JSONArray opArray = null;
		try {
			opArray = new JSONArray(rule);
			
			IActionQueue previewActQueue = new ActionQueue();
			fillActionQueue(previewActQueue, opArray);
			queueEvent(new PreviewCreator(previewActQueue));
		} catch (JSONException e) {
		  return;
		} 
	}	
	
	
	/**
	 * Replaces the whole history with the rule's operations, removes any shown frame, and starts a
	 * full replay. isApplyingRule blocks a second rule until message 2, message 9, a Cancel in
	 * message 13 or a JSON error clears it.
	 */
	@Override
	public void applyRule(String rule) {
		// if we are already applying some rule, return
		if (isApplyingRule)
			return;
		isApplyingRule = true;	
		JSONArray opArray = null;
		
		try {
			opArray = new JSONArray(rule);			
			editorActionQueue.clear();
			 
			fillActionQueue(editorActionQueue, opArray);
			hideFrame();
		} catch (JSONException e) {
		  isApplyingRule = false;
		  return;
		} 
		
		// do all history in apply-rule mode
		applyAllHistory();
		
		requestRender();
		
	}
	
	////// Preview creating, when you apply rule
	private IPicturesFramesCollection m_previeFrames =
			new PicPreviewFramesCollection(getContext());
	private boolean isApplyingRule = false;
	/**
	 * Runs on the GL thread between startPreviewCreating and stopPreviewCreating, replays its own
	 * queue, renders to a texture and keeps resultImage as m_previewImg.
	 */
	private class PreviewCreator implements Runnable {
		private IActionQueue m_actQueue; // actionQueue for current history
		
		public PreviewCreator(IActionQueue actQueue) {
			this.m_actQueue = actQueue;
		}
		 
		@Override
		public void run() {
			m_renderer.startPreviewCreating(null);
			processActionQueue(m_actQueue);
			m_renderer.renderToTexture(true);
			m_previewImg = m_renderer.resultImage; 
			m_renderer.stopPreviewCreating();
		}
		
	}
	@Override
	public void showGallery() {
		if (m_prevGallery!=null)
			m_prevGallery.show();
	}
	@Override
	public void hideGallery() {
		Log.d("DEBUG", "onDestroyMaintToolbar 2");
		if (m_prevGallery != null) {
			Log.d("DEBUG", "onDestroyMaintToolbar 3");
			m_prevGallery.hide();
		} 
	}
	
	/**
	 * Does nothing until message 11 has created the gallery.
	 */
	public void myShowGallery() {
		if (m_prevGallery != null) m_prevGallery.myShow(this);
	}
	public void myHideGallery() {
		if (m_prevGallery != null) m_prevGallery.myHide();		
	}
	
}

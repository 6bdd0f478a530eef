/*
 * Shows a popup that sits over an anchor view and holds one thumbnail for each preset filtering
 * rule; tapping a thumbnail applies its rule. Thumbnails are built one at a time. showContentView
 * requests the rule at m_currRule, and each onFinishBuilding callback adds a thumbnail, advances
 * the index and requests the next rule until all rules are done, with a progress dialog shown
 * meanwhile. m_state moves from NOT_BUILT to PROCESSING to IS_BUILT, with IS_PAUSED in between
 * when processing is paused. Whether the thumbnail row is collapsed is stored in shared
 * preferences under "isShown".
 */
package com.caltefen.photoeditor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.caltefen.photoeditor.renderer.IPictureUpdater;

/**
 * It's a class that is responsible for creating small images which
 * display a view of the picture processed with the preset filtering rules.
 */
public class PreviewGallery implements IImageProcessor.OnFinishBuildingImageListener{

	private LinearLayout m_mainView;
	private View m_contentView;
	private View m_anchorView;
	private PopupWindow m_popupMenu;
	private int m_currRule;
	private LinearLayout m_contentLayout;
	private PhotoEditorActivity m_parentActivity;
	/**
	 * Set only by myHide and never reset; once true, most methods do nothing.
	 */
	private boolean isHide;
	private ProgressDialog frameProcDlg;
	private static final String KEY_IS_SHOWN = "isShown";
	
	
	private int m_state = STATE_NOT_BUILT;
	
	public static final int STATE_PROCESSING = 0x00;
	public static final int STATE_IS_BUILT = 0x01;
	public static final int STATE_IS_PAUSED = 0x02;
	public static final int STATE_NOT_BUILT = 0x03;
	
	/**
	 * The view's tag holds the rule index stored in onFinishBuilding, and that index is used to
	 * look up the rule to apply.
	 */
	private View.OnClickListener m_onImageSelected = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final Integer currRule = (Integer)v.getTag();
			
			final String selectedRule = m_parentActivity.presetFilteringRules.getFilteringRule(currRule);
			m_parentActivity.imageProcessor.applyRule(selectedRule);
		}
	};
	
	@Override
	protected void finalize() throws Throwable {
		
		if(m_popupMenu != null)
			m_popupMenu.dismiss();
		m_popupMenu = null;
		m_contentView = null;
		m_anchorView = null;
		m_mainView = null;
		super.finalize();
	}
	
	/**
	 * Creates the gallery popup and shows it over the anchor view.
	 */
	public PreviewGallery(PhotoEditorActivity parentActivity, View anchor){
		// isHide still has its default value of false at construction time, so this body runs.
		if(!isHide){
			this.m_parentActivity = parentActivity;
			// Defaults to true, so the thumbnails start expanded until the user collapses them.
			final boolean isShown = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IS_SHOWN, true);
			this.m_anchorView = anchor;
			final LayoutInflater inflater =(LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_mainView = (LinearLayout) inflater.inflate(R.layout.photoeditor_preview_gallery_layout, null);
			m_contentView = m_mainView.findViewById(R.id.phedt_content_view);
			final View tipView = m_mainView.findViewById(R.id.phedt_preview_gallary_btn);
			tipView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final SharedPreferences sp = m_parentActivity.getSharedPreferences(PhotoEditorActivity.SP_FILE_NAME, Context.MODE_PRIVATE);
					// Toggles between expanded and collapsed, stores the choice, and resizes the
					// popup through update().
					if (m_contentView.getVisibility() == View.GONE) {
						((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
						sp.edit().putBoolean(KEY_IS_SHOWN, true).commit();
						v.setPadding(0, 0, 0, 5);
						showContentView();
						update();
					} else {
						final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
						
						((ImageView)v).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
						v.setPadding(px, px, px, px);
						sp.edit().putBoolean(KEY_IS_SHOWN, false).commit();
						m_contentView.setVisibility(View.GONE);
						update();
					}
					
				}
			});
			m_mainView.measure(320, 200);
			m_popupMenu = new PopupWindow(m_parentActivity);
			m_popupMenu.setWidth(m_mainView.getMeasuredWidth());
			m_popupMenu.setHeight(m_mainView.getMeasuredHeight());
			m_popupMenu.setTouchable(true);
			m_popupMenu.setContentView(m_mainView);
			m_popupMenu.setOutsideTouchable(false);
			if(m_popupMenu.isShowing())
				m_popupMenu.dismiss();
			// A drop-down normally sits below the anchor; an offset of minus the anchor's height
			// minus one moves its top to one pixel above the anchor's top.
			m_popupMenu.showAsDropDown(m_anchorView, 0, -m_anchorView.getHeight() - 1);
			if (isShown) {
				((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.up4));
				showContentView();
			} else {
				final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, m_parentActivity.getResources().getDisplayMetrics());
				tipView.setPadding(px, px, px, px);
				((ImageView)tipView).setImageDrawable(m_parentActivity.getResources().getDrawable(R.drawable.down4));
				m_contentView.setVisibility(View.GONE);
			}
		}
	}
	
	protected void showContentView(){
		// A non-null content layout means building has already started, so only the row is
		// re-expanded and the popup resized.
		if(m_contentLayout != null){
			m_contentView.setVisibility(View.VISIBLE);
			m_mainView.measure(320, 200);
			m_popupMenu.update(m_anchorView.getWidth(), m_mainView.getMeasuredHeight());
		}else{
			// On the first expansion, this finds the layout, resets the index to the first rule,
			// and opens the progress dialog.
			if(m_state == STATE_NOT_BUILT){
				m_contentView.setVisibility(View.VISIBLE);
				m_contentLayout = (LinearLayout) m_contentView.findViewById(R.id.phedt_content_view_lo);
				m_currRule = 0;
				frameProcDlg = ProgressDialog.show(m_parentActivity, "",
                "Preparing image...", true, false);
			}
			
			final String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);
			// The built image comes back through onFinishBuilding, because this gallery is passed
			// as the listener.
			m_parentActivity.imageProcessor.processImage(rule, this);
			m_state = STATE_PROCESSING;
		}
	}
	
	/**
	 * Returns values that mean the current processing state.
	 * 
	 * @return state of processing.
	 */
	public int getState(){
		return m_state;
	}
	
	/**
	 * Hides the gallery view.
	 */
	public void hide(){
		if(!isHide){
			Log.d("DEBUG", "onDestroyMaintToolbar 4");
			m_mainView.setVisibility(View.GONE);
			update();
		}
	}
	
	/**
	 * Shows the gallery view.
	 */
	public void show(){
		if(!isHide){
			m_mainView.setVisibility(View.VISIBLE);
			update();
		}
	}
	
	
	public void myShow(View v){
		if(m_popupMenu !=null){
			Log.d("DEBUG", "show");
		}
	}
	/**
	 * Hides toolbar.
	 */
	public void myHide(){
		// This hide is permanent, because isHide is never cleared.
		isHide = true;
		if(m_popupMenu !=null){
			Log.d("DEBUG", "show");
			m_popupMenu.dismiss();
		}
	}
	
	/**
	 * Dismisses the popup and releases it.
	 */
	public void fullHide(){
		// The popup is released, after which update() only logs.
		if(!isHide && m_popupMenu != null){
			m_popupMenu.dismiss();
			m_popupMenu = null;
		}
	}
	
	public void pauseProcessing(){
		// Only a build that is in progress can be paused.
		if(!isHide && m_state == STATE_PROCESSING)
			m_state = STATE_IS_PAUSED;
	}
	
	public void continueProcessing(){
		// Processing restarts at m_currRule, the rule whose result onFinishBuilding dropped.
		if(!isHide && m_state == STATE_IS_PAUSED){
			m_state = STATE_PROCESSING;
			final String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);
			m_parentActivity.imageProcessor.processImage(rule, this);
		}
	}
	/**
	 * Recomputes the popup position and size from the current view state.
	 */
	public synchronized void update(){
		Log.d("DEBUG", "onDestroyMaintToolbar 3");
		// Once the popup has been released, update() only logs.
		if(m_popupMenu == null )
			Log.d("DEBUG", "onDestroyMaintToolbar 3");
		else{
			try{
				
				if(!isHide){
					m_mainView.measure(100, 100);
					if (m_contentView!=null && m_contentView.getVisibility() == View.VISIBLE && !(m_mainView.getVisibility() == View.GONE)) {
						WindowManager wm = (WindowManager) m_parentActivity.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						if(m_popupMenu != null)
							m_popupMenu.update(m_anchorView, 0, -m_anchorView.getHeight() - 1, display.getWidth(), m_mainView.getMeasuredHeight());
					} else {
						if(!(m_mainView.getVisibility() == View.GONE)){
							if(m_popupMenu != null)
								m_popupMenu.update(m_anchorView, 0, -m_anchorView.getHeight() - 1, m_mainView.getMeasuredWidth(), m_mainView.getMeasuredHeight());
							}else{
								if(m_popupMenu != null && m_popupMenu.getContentView() != null){
									// When the main view is gone, the popup shrinks to 1x1 at the
									// origin instead of being dismissed, so show() can bring it
									// back.
									m_popupMenu.update(0, 0, 1, 1);
								}
							}
					}
				}
			}catch (NullPointerException ex) {
			}
			}
	}
	
	float sx = -1;
	float sy = -1;
	@Override
	public void onFinishBuilding(Bitmap resImg) {

		if(!isHide){
			if(m_state == STATE_IS_PAUSED){
				// A result that arrives while paused is discarded. The index still names the
				// dropped rule, so continueProcessing builds it again.
			}else{
				final WindowManager wm = (WindowManager) m_parentActivity.getSystemService(Context.WINDOW_SERVICE);
				final Display display = wm.getDefaultDisplay();
				final float ratio = (float)resImg.getWidth()/(float)resImg.getHeight();
				
				// The thumbnail size is 20% of the longer screen side, clamped to the range 70 to
				// 200. For example, 1280 gives 256, which is clamped to 200; 300 gives 60, which
				// is raised to 70. The margin is 6% of that size, so 200 gives a margin of 12.
				int h = display.getHeight();
				if(h < display.getWidth())
					h = display.getWidth();
				int bh = (int)(h*0.2);
				if(bh < 70)
					bh = 70;
				if(bh > 200)
					bh = 200;
				final int marg = (int)(bh*0.06f);
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(marg, marg, marg, marg);


				final ImageView btn = new ImageView(m_parentActivity);
				btn.setAdjustViewBounds(true);

				btn.setTag(Integer.valueOf(m_currRule));
				
				// A square image is scaled directly; any other shape is cropped around its centre
				// to a square of side bh.
				if(ratio == 1.0f){
						btn.setImageBitmap(Bitmap.createScaledBitmap(resImg, bh, bh, false));
				}else{
						btn.setImageBitmap(ThumbnailUtils.extractThumbnail(resImg, bh, bh));
				}
				
				//Events processing
				btn.setOnClickListener(m_onImageSelected);
				
				m_contentLayout.addView(btn, lp);

				// The progress shows completed rules as a percentage; e.g. after three of ten
				// rules it reads 30 %.
				m_currRule++;
				if(m_currRule < m_parentActivity.presetFilteringRules.getFilteringRulessCount()){
					final String rule = m_parentActivity.presetFilteringRules.getFilteringRule(m_currRule);
					m_parentActivity.imageProcessor.processImage(rule, this);
					frameProcDlg.setMessage("Preparing image ("+(m_currRule*100/m_parentActivity.presetFilteringRules.getFilteringRulessCount())+" %)");
				}else{
					// The state becomes IS_BUILT and the renderer repaints only when the dialog is
					// still open, so this completion step runs once.
					if(frameProcDlg != null){
						frameProcDlg.dismiss();
						frameProcDlg = null;
						update();
						m_state = STATE_IS_BUILT;
						((IPictureUpdater)m_parentActivity.pictureRenderer).repaint();
					}
				}
				
				// After the second thumbnail arrives, the popup is resized so the row grows while
				// building continues.
				if(m_currRule == 2){
					update();
				}
				
			}
		}
	}
	
}

/*
 * Adjusts brightness and contrast. Two seek bars, each with a pair of one-step buttons, set
 * m_curContrast and m_curBrightness through the GUI2GL mappings, and each change asks m_updater to
 * repaint. applyFilter passes both values as uniforms to a fragment shader that stretches each RGB
 * channel around 0.5 and then shifts it, keeping alpha. getFilterOptions and setFilterOptions save
 * and restore the two values as slider offsets centred on 0. initialize must run before
 * applyFilter.
 */
package com.caltefen.photoeditor.filters.customizable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.IGLPictureFilter;

public class BrightnessContrastEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener {
	
	private final static String FILTER_NAME = "brightness_contrast";
	private final static int FILTER_ID = 11001;
	private final static String CONTRAST_OPT_PARAM = "value_contrast";
	private final static String CONTRAST_PARAM = "contrast";
	private final static String BRIGHTNESS_OPT_PARAM = "value_brightness";
	private final static String BRIGHTNESS_PARAM = "brightness";
	
	/**
	 * These are neutral values: contrast 1 and brightness 0 leave every colour unchanged in the
	 * shader.
	 */
	private final static float BASE_CONTRAST_VALUE = 1.0f;
	private final static float BASE_BRIGHTNESS_VALUE = 0.0f;
	/**
	 * Positions 0 to 200 map contrast to 0.0 to 2.0 and brightness to -1.0 to 1.0, so position 100
	 * is neutral for both.
	 */
	private final static int MAX_SCALE_VAL_B = 200;
	private final static int MAX_SCALE_VAL_C = 200;
	
	private float m_curContrast = BASE_CONTRAST_VALUE;
	private float m_curBrightness = BASE_BRIGHTNESS_VALUE;
	
	private SeekBar m_contrastScale;
	private SeekBar m_brightnessScale;
	
	/**
	 * For example, position 100 gives 1.0, 150 gives 1.5 and 0 gives 0.0, which flattens the image
	 * to grey.
	 */
	private float GUI2GL_C(int p){
		return (float)p*2.0f/(float)MAX_SCALE_VAL_C;		
	}
	
	/**
	 * Inverse of GUI2GL_C, rounded to the nearest position, so contrast 1.0 gives 100 and 1.004
	 * also gives 100.
	 */
	private Integer GL2GUI_C(){
		return Math.round(m_curContrast*(float)MAX_SCALE_VAL_C/2);
	}
	
	/**
	 * For example, position 100 gives 0.0, 150 gives 0.5 and 0 gives -1.0.
	 */
	private float GUI2GL_B(int p){
		return (float)p*2.0f/(float)MAX_SCALE_VAL_B - 1.0f;		
	}
	
	/**
	 * Inverse of GUI2GL_B: brightness 0.0 gives 100 and -1.0 gives 0, rounded to the nearest
	 * position.
	 */
	private Integer GL2GUI_B(){
		return Math.round((m_curBrightness+1.0f)*(float)MAX_SCALE_VAL_B/2);
	}
	
	
	/**
	 * GLSL treats position * uMVPMatrix as a row vector times the matrix, which equals the
	 * transpose of uMVPMatrix times position.
	 */
	private static final String vertexShaderCode="attribute vec4 position;"+
														"attribute vec4 inputTextureCoordinate;"+
														"uniform mat4 uMVPMatrix;"+
														"varying vec2 textureCoordinate;"+
														"void main()"+
														"{"+
														"gl_Position = position* uMVPMatrix;"+
														"textureCoordinate = inputTextureCoordinate.xy;"+
														"}";
	
	/**
	 * Take a channel value of 0.8 with contrast 1.5 and brightness 0.1: (0.3 * 1.5) + 0.5 + 0.1 =
	 * 1.05, which is clamped to 1.0 when written. Alpha passes through unchanged.
	 */
	private static final String contrastShaderCode="varying highp vec2 textureCoordinate;"+
														"uniform sampler2D inputImageTexture;"+
												         "uniform lowp float contrast;"+
												         "uniform lowp float brightness;"+
														 "void main()"+
														 "{"+
														 "lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);"+
														 "gl_FragColor = vec4((((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)) + vec3(brightness)), textureColor.w);"+
														 "}";
	
	
	
	public BrightnessContrastEnhance(Context context) {
		super(context); 
	}
	
	
	@Override
	public int getToolID() {		
		return FILTER_ID;
	}
	
	@Override
	public void initialize() {
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, contrastShaderCode);
			
		    
	    // The link joins the two shaders compiled above. applyFilter relies on m_glProgram, so
	    // this step must come first.
	    m_glProgram = GLES20.glCreateProgram();		    
	    GLES20.glAttachShader(m_glProgram, m_vertexShader);   
	     
	    GLES20.glAttachShader(m_glProgram, m_fragmentShader);   
	     
	    GLES20.glLinkProgram(m_glProgram);   
	    
	    m_isInit=true;
	}
	
	
	@Override
	public View getToolbar() {
		// Each call inflates a new view and rebinds both seek-bar fields to it. onProgressChanged
		// compares against those fields, so they must point at the bars currently shown.
		LayoutInflater inflator = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View v=inflator.inflate(R.layout.photoeditor_contrast_filter_view, null, false);		
		
		m_contrastScale = (SeekBar)v.findViewById(R.id.phedt_contrast_seek);		
		m_contrastScale.setOnSeekBarChangeListener(this);				
		
		m_brightnessScale = (SeekBar)v.findViewById(R.id.phedt_brightness_seek);		
		m_brightnessScale.setOnSeekBarChangeListener(this);
		
		ImageView lesscontrastBtn=(ImageView)v.findViewById(R.id.phedt_lesscontrast_btn);
		// Each button moves its bar one position, kept within 0 to getMax(). setProgress fires
		// onProgressChanged when the value changes, which updates the value and repaints.
		lesscontrastBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int progress=m_contrastScale.getProgress();
				if(progress>0){
					progress--;
					m_contrastScale.setProgress(progress);					
				}				
			}
		});
		
		ImageView morecontrastBtn=(ImageView)v.findViewById(R.id.phedt_morecontrast_btn);
		morecontrastBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int progress=m_contrastScale.getProgress();
				if(progress<m_contrastScale.getMax()){
					progress++;
					m_contrastScale.setProgress(progress);					
				}				
			}
		});
		
		ImageView lessBrightnessBtn=(ImageView)v.findViewById(R.id.phedt_lessbrightness_btn);
		lessBrightnessBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int progress=m_brightnessScale.getProgress();
				if(progress>0){
					progress--;
					m_brightnessScale.setProgress(progress);					
				}				
			}
		});
		
		ImageView moreBrightnessBtn=(ImageView)v.findViewById(R.id.phedt_morebrightness_btn);
		moreBrightnessBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				int progress=m_brightnessScale.getProgress();
				if(progress<m_brightnessScale.getMax()){
					progress++;
					m_brightnessScale.setProgress(progress);					
				}				
			}
		});		
		
				
		return v;
	};


	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
	
	
	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// The values are stored as offsets from the midpoint, in the range -100 to 100. Brightness
		// 0.0 gives GL2GUI_B 100 and is stored as 0, and contrast 1.5 gives 150 and is stored as
		// 50.
		Pair<String, Object>[] resParams=new Pair[]{
			new Pair<String, Object>(BRIGHTNESS_OPT_PARAM, GL2GUI_B()-100),
			new Pair<String, Object>(CONTRAST_OPT_PARAM, GL2GUI_C()-100)
		};
		
		return resParams;
	}
	
	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// A null array resets both values to neutral.
		if(option==null){
			m_curContrast = BASE_CONTRAST_VALUE;
			m_curBrightness = BASE_BRIGHTNESS_VALUE;
			return;
		}
		
		// The two pairs may come in either order, but only the first key is checked. The array
		// must hold two pairs with Integer values, or an index or cast exception follows. For
		// example, brightness -20 becomes GUI2GL_B(80) = -0.2.
		if(option[0].first.equals(BRIGHTNESS_OPT_PARAM)){
			m_curBrightness=GUI2GL_B((Integer)option[0].second+100);
			m_curContrast=GUI2GL_C((Integer)option[1].second+100);
		}else{
			m_curBrightness=GUI2GL_B((Integer)option[1].second+100);
			m_curContrast=GUI2GL_C((Integer)option[0].second+100);
		}
		
	}


	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_brightnesscontras_enhance);
	}



	@Override
	public void applyFilter(
			IGLBasePictureFilter.FilterParams params) {
		// The same render path as the other matrix filters: draw from the source texture into the
		// destination texture through a temporary framebuffer.
		final int[] fb = createFrameBufer( params.texArray[params.destTexture]);
		
		GLES20.glUseProgram(m_glProgram);
		
	    int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");    		    
	    GLES20.glEnableVertexAttribArray(positionHandle);  
	    GLES20.glVertexAttribPointer(positionHandle, 3,
	                                 GLES20.GL_FLOAT, false, 
	                                 12, params.canvasCoords);
	    int mTextureHandle=GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture"); 	    
	    int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
		
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);		
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);	    
	    GLES20.glUniform1i(mTextureHandle, params.srcTexture);		
	
	    GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  
	    GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2,
	                                 GLES20.GL_FLOAT, false, 
	                                 0, 
	                                 params.texCoords);
	    
	    // The current field values are read at draw time, so a repaint after a slider change shows
	    // the new setting.
	    int contrastHandle = GLES20.glGetUniformLocation(m_glProgram, CONTRAST_PARAM);
	    GLES20.glUniform1f(contrastHandle, m_curContrast);
	       
	    int brightnessHandle = GLES20.glGetUniformLocation(m_glProgram, BRIGHTNESS_PARAM);
	    GLES20.glUniform1f(brightnessHandle, m_curBrightness);
	    
	    int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");  	 	    
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);    
	   
	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);  
	
	    GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
	    GLES20.glDisableVertexAttribArray(positionHandle);
	    
	    GLES20.glDeleteFramebuffers(1, fb, 0);	    
	    GLES20.glUseProgram(0);

	}
	
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,  boolean fromUser) {
		// Any bar other than m_contrastScale is treated as brightness. fromUser is ignored, so
		// changes made by the buttons also update the value and repaint.
		if(seekBar==m_contrastScale)
			m_curContrast=GUI2GL_C(progress);		
		else
			m_curBrightness=GUI2GL_B(progress);		
		
		m_updater.repaint();
	}

	/**
	 * The value is applied continuously in onProgressChanged, so the start and end of a drag need
	 * no handling.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {	
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {	
		
	}


}

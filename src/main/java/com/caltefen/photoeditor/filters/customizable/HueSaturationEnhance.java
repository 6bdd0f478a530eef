/*
 * Applies a hue and saturation adjustment as a GLES 2.0 filter and supplies its own slider
 * toolbar. Slider moves, whether dragged or stepped by the four arrow buttons, reach
 * onProgressChanged. That method converts the position to a hue angle in radians or a saturation
 * factor, stores it, and asks the shared updater to repaint. applyFilter binds the two stored
 * values as shader uniforms and draws the source texture through the YIQ-based fragment shader.
 * getFilterOptions and setFilterOptions move the same values to and from name/value pairs in
 * whole-number units. initialize must run with a current GL context before applyFilter, and
 * setUpdeter must be called before any slider change.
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

public class HueSaturationEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener{

	private final static int FILTER_ID = 11003;
	private final static String FILTER_NAME = "hue_saturation";
	private final static String SHADER_HUE_PARAM = "hueAdjust";
	private final static String SHADER_SATURATION_PARAM = "saturation";
	private final static String HUE_PARAM = "value_hue";
	private final static String SATURATION_PARAM = "value_saturation";
	/**
	 * Largest hue shift in degrees in either direction; GUI2GL_Hue scales the slider's offset from
	 * its midpoint of 100 by this value.
	 */
	private final static int MAX_SCALE_VAL_HUE = 180;
	/**
	 * Divisor that makes slider position 100 mean saturation 1.0 (unchanged), so positions 0 and
	 * 200 give 0.0 (grey) and 2.0.
	 */
	private final static int MAX_SCALE_VAL_SATURATION = 200;
	private final static float BASE_HUE_VALUE = 0f;
	private final static float BASE_SATURATION_VALUE = 1f;
	
	
	/**
	 * Replaced on every getToolbar call; onProgressChanged tells the two bars apart by comparing
	 * the reference against m_hueScale.
	 */
	private SeekBar m_hueScale, m_saturationScale;
	/**
	 * Current adjustments in shader units (radians and a mix factor), read by applyFilter on each
	 * draw.
	 */
	private float m_curHue = BASE_HUE_VALUE;
	private float m_curSaturation = BASE_SATURATION_VALUE;
	
	
	/**
	 * Linear map from slider position to the mix factor: 0 -> 0.0, 100 -> 1.0, 150 -> 1.5.
	 */
	private float GUI2GL_Saturation(int value){		
	
		return (value * 2f) / MAX_SCALE_VAL_SATURATION;
	}
	
	/**
	 * Inverse of GUI2GL_Saturation, e.g. 1.0 -> 100, rounded to the nearest position.
	 */
	private Integer GL2GUI_Saturation(){
		
		return new Integer(Math.round(m_curSaturation * MAX_SCALE_VAL_SATURATION / 2f));		
	}
	
	// maps the seek bar position (centered at 100) to a hue angle in radians
	private float GUI2GL_Hue(int value){
		
		// Example: position 150 gives (50/100)*180 = 90 degrees, about 1.5708 radians; position 0
		// gives -180 degrees, which is -pi.
		return (float)Math.toRadians(((value - 100)/100f) * MAX_SCALE_VAL_HUE);		
	}
	
	/**
	 * Returns the angle in whole degrees, truncated toward zero by the cast, e.g. 1.5708 rad ->
	 * 90; setFilterOptions reads this unit back with toRadians.
	 */
	private Integer GL2GUI_Hue(){
		return new Integer((int)Math.toDegrees(m_curHue));		
	}
	
	
	public HueSaturationEnhance(Context _context) {
		super(_context);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		
		// create vertex shader
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				"attribute vec4 position;attribute vec4 inputTextureCoordinate;uniform mat4 uMVPMatrix;varying vec2 textureCoordinate;void main(){gl_Position = position* uMVPMatrix;textureCoordinate = inputTextureCoordinate.xy;}");
		
		// create fragment shader
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, hueSaturationFragmentShaderCode);
		
		// create GL program
		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		
		// Linking must follow both attach calls; applyFilter later looks up its attributes and
		// uniforms by name in this program.
		GLES20.glLinkProgram(m_glProgram);			
		
		m_isInit = true;
	}

	@Override
	public View getToolbar() {
		LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// A fresh view is inflated on every call, so the seek bar fields and all listeners are
		// rebound each time.
		View v = inflater.inflate(R.layout.photoeditor_huesaturation_enhance_view, null, false);
		
		m_hueScale = (SeekBar)v.findViewById(R.id.phedt_hue_seek);
		m_hueScale.setOnSeekBarChangeListener(this);
		
		m_saturationScale = (SeekBar)v.findViewById(R.id.phedt_saturation_seek);
		m_saturationScale.setOnSeekBarChangeListener(this);
		
		ImageView lesshueBtn = (ImageView)v.findViewById(R.id.phedt_less_hue_btn);
		lesshueBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Steps one position down and stops at 0; setProgress fires onProgressChanged,
				// which updates the hue and repaints.
				int progress = m_hueScale.getProgress();
				if (progress > 0){
					progress--;
					m_hueScale.setProgress(progress);
				}			
			}
		});
		
		ImageView morehueBtn = (ImageView)v.findViewById(R.id.phedt_more_hue_btn);
		morehueBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Steps one position up, capped at the bar's maximum as set by the layout.
				int progress = m_hueScale.getProgress();
				if (progress < m_hueScale.getMax()){
					progress++;
					m_hueScale.setProgress(progress);
				}			
			}
		});
		
		ImageView lessSaturationBtn = (ImageView)v.findViewById(R.id.phedt_less_saturation_btn);
		lessSaturationBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Same one-step change for saturation; the new value reaches onProgressChanged
				// through the listener.
				int progress = m_saturationScale.getProgress();
				if (progress > 0){
					progress--;
					m_saturationScale.setProgress(progress);
				}			
			}
		});
		
		ImageView moreSaturationBtn = (ImageView)v.findViewById(R.id.phedt_more_saturation_btn);
		moreSaturationBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				int progress = m_saturationScale.getProgress();
				if (progress < m_saturationScale.getMax()){
					progress++;
					m_saturationScale.setProgress(progress);
				}			
			}
		});
		
		return v;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		@SuppressWarnings("unchecked")
		Pair<String, Object>[] resParams = new Pair[2];
		
		resParams[0] = new Pair<String, Object> (HUE_PARAM, GL2GUI_Hue());
		// Saturation is reported as an offset from the neutral position: 1.0 -> 100 -> 0, and 1.5
		// -> 150 -> 50. Hue is reported in degrees.
		resParams[1] = new Pair<String, Object> (SATURATION_PARAM, GL2GUI_Saturation() - (MAX_SCALE_VAL_SATURATION/2));
		
		return resParams;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		
		// A null array resets both adjustments to neutral: no hue shift and saturation 1.0.
		if (option == null){
			m_curSaturation = BASE_SATURATION_VALUE;
			m_curHue = BASE_HUE_VALUE;
		}
		else {
			
			// The pairs may come in either order; if the first key is not the hue key, the second
			// entry is taken as hue. Both values must be Integer and the array must hold two
			// entries, or the cast or the index throws.
			if (option[0].first.equals(HUE_PARAM)){
								
				// Hue comes in degrees; saturation gets 100, undoing the offset
				// getFilterOptions applies to saturation.
				m_curHue = (float)Math.toRadians((Integer)option[0].second);
				// Example: (value_saturation, 50) becomes 150 and then 1.5; (value_hue, 90)
				// becomes about 1.5708 radians.
				m_curSaturation = GUI2GL_Saturation((Integer)option[1].second + MAX_SCALE_VAL_SATURATION/2);
			}
			else {
				
				m_curHue = (float)Math.toRadians((Integer)option[1].second);
				m_curSaturation = GUI2GL_Saturation((Integer)option[0].second + MAX_SCALE_VAL_SATURATION/2);				
			}
		}	
	}

	@Override
	public Drawable getButtonImage() {		
		return m_context.getResources().getDrawable(R.drawable.photoeditor_huesaturation_enhance);
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		
		// Framebuffer created from the destination texture by createFrameBufer; its ids are
		// released with glDeleteFramebuffers after the draw.
		int[] fb = createFrameBufer(params.texArray[params.destTexture]);
		
		GLES20.glUseProgram(m_glProgram);
		
		int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");		

		GLES20.glEnableVertexAttribArray(positionHandle);  
		
		// Three floats per vertex, so the stride is 12 bytes (3 x 4).
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);
		
		int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
		
		int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

		// The texture unit number equals the source texture's index in texArray, and the sampler
		// uniform is set to that same unit.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);			
		GLES20.glUniform1i(mTextureHandle, params.srcTexture);
		
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);  
		// A stride of 0 means the two-float coordinates are tightly packed.
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
				
		// These uniform names must match the fragment shader's declarations; otherwise the lookup
		// returns -1 and GL silently ignores the value.
		int hueHandle = GLES20.glGetUniformLocation(m_glProgram, SHADER_HUE_PARAM);			
		GLES20.glUniform1f(hueHandle, m_curHue);
		
		int saturationHandle = GLES20.glGetUniformLocation(m_glProgram, SHADER_SATURATION_PARAM);			
		GLES20.glUniform1f(saturationHandle, m_curSaturation);
		
		int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);
			
		// Four vertices drawn as a triangle strip form one quad from canvasCoords.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
		GLES20.glDisableVertexAttribArray(positionHandle);
		
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glUseProgram(0);		
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Any bar other than the hue bar is treated as saturation. This also fires for setProgress
		// calls made in code, and repaint needs m_updater to have been set by setUpdeter.
		if (seekBar == m_hueScale) m_curHue = GUI2GL_Hue(progress);
		else m_curSaturation = GUI2GL_Saturation(progress);
		m_updater.repaint();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Rotates each pixel's hue in YIQ space by -hueAdjust while keeping luma and chroma. It then
	 * blends a greyscale of the unrotated sample with the rotated color by the saturation value;
	 * values above 1.0 push the color past the original, away from grey.
	 */
	private static final String hueSaturationFragmentShaderCode =
			"precision highp float;" +
            "varying highp vec2 textureCoordinate;" +
             
            "uniform sampler2D inputImageTexture;" +
            "uniform mediump float hueAdjust;" +
            "uniform lowp float saturation;" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);" +
     
            "const highp  vec4  kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);" +
            "const highp  vec4  kRGBToI     = vec4 (0.595716, -0.274453, -0.321263, 0.0);" +
            "const highp  vec4  kRGBToQ     = vec4 (0.211456, -0.522591, 0.31135, 0.0);" +
     
            "const highp  vec4  kYIQToR   = vec4 (1.0, 0.9563, 0.6210, 0.0);" +
            "const highp  vec4  kYIQToG   = vec4 (1.0, -0.2721, -0.6474, 0.0);" +
            "const highp  vec4  kYIQToB   = vec4 (1.0, -1.1070, 1.7046, 0.0);" +

     
            "void main()" +
            "{" +
                // Sample the input pixel
            "highp vec4 color   = texture2D(inputImageTexture, textureCoordinate);" +
     
                // Convert to YIQ
            "highp float   YPrime  = dot (color, kRGBToYPrime);" +
            "highp float   I      = dot (color, kRGBToI);" +
            "highp float   Q      = dot (color, kRGBToQ);" +
     
                // Calculate the hue and chroma
            "highp float   hue     = atan (Q, I);" +
            "highp float   chroma  = sqrt (I * I + Q * Q);" +
     
                // Make the user's adjustments
            "hue += (-hueAdjust);" +
     
                // Convert back to YIQ
    	    "Q = chroma * sin (hue);" +
            "I = chroma * cos (hue);" +
     
                // Convert back to RGB
    	    "highp vec4    yIQ   = vec4 (YPrime, I, Q, 0.0);" +
            "color.r = dot (yIQ, kYIQToR);" +
            "color.g = dot (yIQ, kYIQToG);" +
            "color.b = dot (yIQ, kYIQToB);" +
     
                // Blend the hue-adjusted color with its greyscale version by the saturation
            "lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);" +     
            "lowp float luminance = dot(textureColor.rgb, luminanceWeighting);" +
     
            "lowp vec3 greyScaleColor = vec3(luminance);" +
            "gl_FragColor = vec4(mix(greyScaleColor, color.rgb, saturation), color.w);" +
            "}";

}

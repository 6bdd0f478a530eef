/*
 * Lets the user place a text label on a photo and renders it with OpenGL ES 2.0. The toolbar's
 * text box, color dialog and font dialog, along with pinch scaling, change the text state, set
 * m_textSizeChanged and request a repaint. On the GL thread, applyFilter rebuilds the text bitmap
 * texture when that flag is set, then draws the source image and the textured note quad into the
 * destination texture. getFilterOptions turns the note's geometry into image-relative fractions,
 * and setFilterOptions queues such an array for the next applyFilter to apply. initialize must run
 * with a GL context current before applyFilter, whose first call allocates the buffers and
 * matrices.
 */
package com.caltefen.photoeditor.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.TouchManagedEnhance;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ImageNote extends TouchManagedEnhance 
        implements ITouchManagedEnhance, ColorDialog.ColorSelectedListener {
	
	/**
	 * Font file name with extension; getFilterOptions drops its last four characters and
	 * applyFilter appends ".ttf" again when restoring.
	 */
	private static final String DEFAULT_FONT_NAME = "junction.ttf";
	
	private static final String TEXT_COLOR_PARAM = "color";
	// Color change dialog
	ColorDialog m_colorDialog;
	// Base text for the TextChanged listener
	EditText note;
	// Font dialog adapter
    FontListAdapter m_fontsAdapter;
    
    // Note info
    private final String FILTER_NAME	= "label";
    private final int FILTER_ID			= 20000;
    private final float DEFAULT_TEXT_SCALE = 0.1f;
    /**
     * Number of entries getFilterOptions writes; applyFilter reads exactly this many from queued
     * options, so an array passed to setFilterOptions needs at least nine entries.
     */
    private final int PARAMS_COUNT = 9;
    private final String WIDTH_PARAM = "width";
    private final String HEIGHT_PARAM = "height";
    private final String TEXT_PARAM = "text";
    private final String X_COORD_PARAM = "x";
    private final String Y_COORD_PARAM = "y";
    private final String ANGLE_PARAM = "angle";
    private final String FONT_NAME_PARAM = "font";
    private final String FONT_SIZE_PARAM = "size";
    
    private String m_fontName = DEFAULT_FONT_NAME;
    
    /**
     * Four vertices of x, y, z in GL units, centered on the origin, filled by createTextTexture.
     */
    private float[] m_coords = new float[12];
    /**
     * Direct native-order copy of m_coords, allocated on the first applyFilter, which
     * createTextTexture needs before it can write to it.
     */
    private FloatBuffer m_noteCoords;
    private Bitmap m_texNote;
    /**
     * Single GL texture name for the rendered text, bound on texture unit 6.
     */
    private int[] m_texNoteID;
    /**
     * Projection, view, model and combined matrices, allocated on the first applyFilter; the model
     * and combined ones are recomputed on every draw.
     */
    private float[] m_noteProjM;
    private float[] m_noteViewM;
    private float[] m_noteModelM;
    private float[] m_noteMVP;
    
    // Note text
    private String m_text; 
    // Text color
    private int m_textColor;
    // Text font
    private Typeface m_typeFace;
    private int m_textSize;
    /**
     * Dirty flag set by text, color, font or scale changes and by restored options; applyFilter
     * rebuilds the texture and then clears it.
     */
    private boolean m_textSizeChanged = false;
	
    /**
     * Options queued by setFilterOptions, applied and cleared on the next applyFilter.
     */
    private Pair<String, Object>[] m_params;

	/**
	 * Last accepted gesture scale, used to tell growing from shrinking.
	 */
	private float m_prevScale = 1;
	/**
	 * Set by createTextTexture when the text bitmap is larger than the image's larger side; blocks
	 * further growth until a shrink.
	 */
	private boolean m_isMaxSize = false;
	
    /**
     * Fragment shader that outputs the bound texture's texel unchanged.
     */
    private static final String photoNotesFragmentShader =
    		"precision highp float;" +
    		"varying highp vec2 textureCoordinate;" +
    		"uniform sampler2D inputImageTexture;" +
    		"void main()" +
    		"{" +
    		"gl_FragColor = texture2D(inputImageTexture, textureCoordinate);" +
    		"}";
    
    /**
     * Vertex shader that transforms the position by uMVPMatrix and passes the xy texture
     * coordinate through.
     */
    protected static final String shaderCode =
            "attribute vec4 position;" +
            "attribute vec4 inputTextureCoordinate;" +
            "uniform mat4 uMVPMatrix;" +
            "varying vec2 textureCoordinate;" +
            "void main()" +
            "{" +
            "gl_Position = uMVPMatrix * position;" +
            "textureCoordinate = inputTextureCoordinate.xy;" +
            "}";
	/**
	 * Installs the gesture listener that turns pinch scale into text size; the move and rotate
	 * callbacks take no action here.
	 */
	public ImageNote(Context context) {
		super( context);			
		m_userActionListener = new TouchManagedEnhance.IUserActionsListener() {
			
			@Override
			public void onScaleChanged(float scale) {
				// Each scale event changes the text size by 5, however large the step, and never
				// shrinks it to zero or less. While m_isMaxSize is set, growing is undone by
				// restoring the previous scale, and only shrinking clears the flag.
				if (scale > m_prevScale) {
					if (m_isMaxSize) {
						m_scale = m_prevScale;
						return;
					}
					m_textSize += 5;
				} else {
					m_isMaxSize = false;
					// Sizes of 5 or less are kept, e.g. 8 shrinks to 3, and 3 stays 3.
					if (m_textSize > 5)
						m_textSize -= 5;
				}
				m_prevScale = scale;
				m_textSizeChanged = true;
			}
			
			@Override
			public void onRectangleMove(float offsetX, float offsetY) {
			}
			
			@Override
			public void onRectAngleChanged(float angle) {
			}
		}; 
		
		// Opaque white; getToolbar sets it again.
		m_textColor = Color.argb(255, 255, 255, 255);
	}

	@Override
	public View getToolbar() {
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Seeds m_text from the EditText's initial text and resets the color, so the toolbar must
		// be created before the font button reads m_text.
		View v = inflater.inflate(R.layout.photoeditor_notestoolbar_fragment, null, false);	
        note = (EditText) v.findViewById(R.id.phedt_note_text);
        // Set first text, in white
    	m_text = note.getText().toString();        
    	m_textColor = Color.argb(255, 255, 255, 255);
    	
    	note.addTextChangedListener(new TextWatcher() {
      		 
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            	
            	// Only updates state and requests a repaint; the texture is rebuilt in the next
            	// applyFilter on the GL thread.
            	m_text = note.getText().toString();            	

                m_textSizeChanged = true;            	
            	m_updater.repaint();            	
 
                if (m_chngStateListener != null) {
                	if (m_text.length() > 0) {
	                	// Send message "text has been changed"
	                	m_chngStateListener.OnChangedState(true);
                	} else {
                		// Send message "text is empty"
	                	m_chngStateListener.OnChangedState(false);
                	}
                }                
            }
 
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
 
            @Override
            public void afterTextChanged(Editable s) {
 
            }
        });	
    	
        ImageView color = (ImageView) v.findViewById(R.id.phedt_color_btn);
        color.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new dialog is made for each click with the current color; onColorSelected
				// dismisses it and drops the reference.
				m_colorDialog = ColorDialog.newInstance( ImageNote.this, m_textColor);
				m_colorDialog.show( ((FragmentActivity)m_context).getSupportFragmentManager(), "colorDlg");			
			}
		});        
        
        // Fonts list button
        ImageView fontBtn = (ImageView) v.findViewById(R.id.phedt_font_btn);
        
        fontBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Sample text shown for each font in the font adapter
				String defStr = m_context.getResources().getString(R.string.photoeditor_notecolors_deftxt);
				
		    	// Picks the font preview text: under 3 chars or the default string gives the
		    	// default three times; over 16 chars gives the first 15 plus "..."; otherwise the
		    	// whole text plus "...". A 16-char text takes the last branch, and newlines become
		    	// spaces.
		    	if (m_text.length() < 3 || m_text.equals(defStr)) {
		    		m_fontsAdapter = new FontListAdapter(m_context, 
		    				defStr + " " 
		            				+ defStr + " " 
		            				+ defStr);
		    	} else if (m_text.length() > 16) {
		    		m_fontsAdapter = new FontListAdapter(m_context, 
		    				m_text.substring(0, 15).replace("\n"," ") + "...");    		    		
		    	} else {
		    		m_fontsAdapter = new FontListAdapter(m_context, 
		    				m_text.replace("\n"," ") + "...");       		
		    	}
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			    builder.setTitle("Select a font:").setAdapter(m_fontsAdapter, new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
		    			// Stores both the typeface for rendering and the file name that
		    			// getFilterOptions saves.
		    			m_typeFace = m_fontsAdapter.getFont(which);
		    			m_fontName = m_fontsAdapter.getFontName(which);
        				m_textSizeChanged = true;
        				m_updater.repaint();
					}
				});
			    AlertDialog alert = builder.create();
			    alert.show();				
			}
		});        		
		
		return v;
	}
	

	@Override
	public void onColorSelected(int color) {
		// Expects m_colorDialog to be the dialog opened from the toolbar, since it is dismissed
		// here.
		m_textColor = color;
		m_textSizeChanged = true;
    	m_updater.repaint();		
		m_colorDialog.dismiss();
		m_colorDialog = null;
	}	
	
	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		// Convert GL scene size and offset into image-relative units
		int width = (int)(m_width / m_gl2ScrWidthFactor); 
 		int height = (int)(m_height / m_gl2ScrHeightFactor);
		// Turns the GL-unit offset from the center into pixels from the image's left and top, e.g.
		// imgW 1000, factor 0.002, m_offsetX 0.2 gives x 600, saved as 0.6; applyFilter applies
		// the inverse.
		float x = m_offsetX / m_gl2ScrWidthFactor + imgW/2.0f; 
		float y = imgH/2.0f - m_offsetY / m_gl2ScrHeightFactor;
		
		// Rotates AARRGGBB hex into RRGGBBAA, e.g. 0xFF102030 becomes "102030FF"; applyFilter
		// rotates it back.
		String color = String.format("%08X", m_textColor);
		color = color.substring(2) + color.substring(0, 2);
		
		Pair<String, Object>[] resParams = new Pair[PARAMS_COUNT];
		resParams[0] = new Pair<String, Object>(TEXT_PARAM, m_text);
		// Width is in GL units, so it is divided by the factor to get pixels, e.g. 1.0 / 0.002 =
		// 500, then saved as 500 / imgW.
		resParams[1] = new Pair<String, Object>(WIDTH_PARAM, (float)width/imgW);
		resParams[2] = new Pair<String, Object>(HEIGHT_PARAM, (float)height/imgH);
		resParams[3] = new Pair<String, Object>(X_COORD_PARAM, x/imgW);
		resParams[4] = new Pair<String, Object>(Y_COORD_PARAM, y/imgH);		
		// Angle is negated here and negated again on restore, so a round trip keeps it.
		resParams[5] = new Pair<String, Object>(ANGLE_PARAM, -m_angle);
		resParams[6] = new Pair<String, Object>(TEXT_COLOR_PARAM, color);
		resParams[7] = new Pair<String, Object>(FONT_SIZE_PARAM, m_textSize);
		resParams[8] = new Pair<String, Object>(FONT_NAME_PARAM, m_fontName.substring(0, m_fontName.length() - 4)); // Delete last 4 letters - file extension 
				
		return resParams;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {
		// A null argument leaves any queued options in place.
		if (option != null) {
			m_params = option;
		}
	}
	
	@Override
	public Drawable getButtonImage() {
		return null;
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}
	
	@Override
	public void initialize() {
		// Needs a current GL context; it clears the matrix and coordinate references and sets
		// m_needInit so the next applyFilter redoes the one-time setup.
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, shaderCode);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, photoNotesFragmentShader);			
		m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
		// add the vertex shader to program
		GLES20.glAttachShader(m_glProgram, m_vertexShader);   
		// add the fragment shader to program
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		// creates OpenGL ES program executables
		GLES20.glLinkProgram(m_glProgram);     
		
		m_noteMVP 	= null;
		m_noteCoords 	= null;
		m_texNoteID = new int[1];
		
		m_isInit = true;
		m_needInit = true;
	}
	
	/**
	 * Renders m_text into a bitmap, sizes the quad from it, uploads it as the note texture and
	 * frees the bitmap.
	 */
	private void createTextTexture() {
    	m_texNote = Text2Bitmap.drawText2( m_text, m_textColor, m_typeFace, m_textSize);

		int w = m_texNote.getWidth();
		int h = m_texNote.getHeight();

		// Don't allow to draw text, which is bigger 
		// than width(when width > height) or
		// height(when height > width)
		if (w > h) {
			if (imgW > imgH) {
				if (w > imgW) {
					// Returning here keeps the previous quad and texture; e.g. a 4100x200 bitmap
					// on a 4000x3000 image exceeds the larger side and is rejected.
					m_isMaxSize = true;
					return;
				}
				
			} else {
				if (w > imgH) {
					m_isMaxSize = true;
					return;
				}
			}
		} else {
			if (imgW > imgH) {
				if (h > imgW) {
					m_isMaxSize = true;
					return;
				}
				
			} else {
				if (h > imgH) {
					m_isMaxSize = true;
					return;
				}
			}			
		}

		// On first init the rect is centered at the origin, sized from the bitmap in texels times
		// the factors.
		if (m_needInit) {			
			setBaseRectParams( 0f, 0f, 0f, w * m_gl2ScrWidthFactor, h * m_gl2ScrHeightFactor);
			
		} else {
			// Later rebuilds keep the offset and angle and only resize the quad to the new bitmap.
			m_width = w * m_gl2ScrWidthFactor;
			m_height = h * m_gl2ScrHeightFactor;
		}
		
		// Every vertex gets z 0.02; the order bottom-left, top-left, bottom-right, top-right forms
		// two triangles as a strip.
		m_coords[2] = m_coords[5] = m_coords[8] = m_coords[11] = 0.02f;
		m_coords[0] = -m_width / 2; 
		m_coords[1] = -m_height / 2;
		m_coords[3] = -m_width / 2;
		m_coords[4] = m_height / 2;
		m_coords[6] = m_width / 2;
		m_coords[7] = -m_height / 2;
		m_coords[9] = m_width / 2;
		m_coords[10] = m_height / 2;		
		
		// put advances the position by 12, so it is rewound for both the GL reads and the next
		// put.
		m_noteCoords.put(m_coords);
		((Buffer) m_noteCoords).position(0);		
		
		// Deletes the previous texture before making a new one, so each rebuild frees the old one.
		if (GLES20.glIsTexture(m_texNoteID[0]))
			GLES20.glDeleteTextures(1, m_texNoteID, 0);
		
		// texture creation
		GLES20.glFinish();
		// Unit 6 must match the unit applyFilter binds for the note pass.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
		GLES20.glGenTextures( 1, m_texNoteID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_texNoteID[0]);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
				(float)GLES20.GL_LINEAR);
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
				(float)GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
				GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
				GLES20.GL_CLAMP_TO_EDGE);
		// Once the pixels are uploaded to GL, the bitmap is recycled.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, m_texNote, 0); 
		GLES20.glFinish();
		m_texNote.recycle();
		m_texNote = null;		
	}
	
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		if (m_needInit) {
			// With no text and no queued options, returns without drawing anything and leaves
			// m_needInit set, so the next call retries.
			if (m_text == null || m_text.length() == 0) {
				if (m_params == null)
					return;
			}
			
			// Default size is 10% of the texture height, e.g. 1080 gives 108; restored options
			// overwrite it below.
			m_textSize = (int) (DEFAULT_TEXT_SCALE * params.texHeight);
			m_scale = 1;

			// 12 floats at 4 bytes each; direct native-order memory is what glVertexAttribPointer
			// reads.
			ByteBuffer tb = ByteBuffer.allocateDirect( m_coords.length * 4); 
			tb.order(ByteOrder.nativeOrder());
			m_noteCoords = tb.asFloatBuffer();

			m_noteProjM = new float[16];
			m_noteViewM = new float[16];
			m_noteModelM = new float[16];
			m_noteMVP = new float[16];			
		
			// Set paint params for mouse/touch actions (panning, rotate etc.)
		    setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight, 
		    		params.texWidth, params.texHeight);
		    
		    // GL units per texel, e.g. glWidth 2.0 over texWidth 1000 gives 0.002; every size and
		    // offset conversion uses these.
		    m_gl2ScrWidthFactor = params.glWidth / params.texWidth;
		    m_gl2ScrHeightFactor = params.glHeight / params.texHeight;

			// With queued options, the texture is built after they are applied, through
			// m_textSizeChanged.
			if (m_params == null)
				createTextTexture();
			
	        // Orthographic projection spanning the GL scene centered on the origin, so quad
	        // coordinates in GL units map straight to the canvas.
	        Matrix.orthoM(m_noteProjM, 0, -params.glWidth/2.0f, params.glWidth/2.0f, -params.glHeight/2.0f, params.glHeight/2.0f, -10.0f, 10f);

	        // Set the camera position (View matrix)
	        Matrix.setLookAtM(m_noteViewM, 0, 0f, 0f, 1f, 0f, 0.0f, 0f, 0.f, 1.0f, 0.0f);
	        Matrix.multiplyMM(m_noteMVP, 0, m_noteViewM, 0, m_noteModelM, 0);
	        Matrix.multiplyMM(m_noteMVP, 0, m_noteProjM, 0, m_noteMVP, 0);

			m_needInit = false;
		}
		
		// Keys are matched by name, so order does not matter, but values must be the boxed types
		// getFilterOptions writes: String, Float and Integer.
		if (m_params != null) {	
			for (int i=0; i < PARAMS_COUNT; i++) {
				if (m_params[i].first.equals(TEXT_PARAM))
					m_text = (String) m_params[i].second;
				if (m_params[i].first.equals(WIDTH_PARAM))
					m_width = (Float)m_params[i].second * m_gl2ScrWidthFactor * imgW;
				if (m_params[i].first.equals(HEIGHT_PARAM))
					m_height = (Float)m_params[i].second * m_gl2ScrHeightFactor * imgH;
				if (m_params[i].first.equals(X_COORD_PARAM))
					m_offsetX = ((Float)m_params[i].second * imgW - imgW/2.0f) * m_gl2ScrWidthFactor;
				if (m_params[i].first.equals(Y_COORD_PARAM))
					m_offsetY = - ((Float)m_params[i].second * imgH - imgH/2.0f) * m_gl2ScrHeightFactor;
				if (m_params[i].first.equals(ANGLE_PARAM))
					m_angle = -(Float)m_params[i].second;
				if (m_params[i].first.equals(TEXT_COLOR_PARAM)) {
					String strColor = (String)m_params[i].second; 
					// Moves the last two hex digits to the front, e.g. "102030FF" becomes
					// "#FF102030", which Color.parseColor reads as ARGB.
					String color = "#" + strColor.substring(strColor.length()-2, strColor.length()) + 
							strColor.substring(0, strColor.length()-2);
					m_textColor = Color.parseColor(color);
				}
				if (m_params[i].first.equals(FONT_SIZE_PARAM))
					m_textSize = (Integer) m_params[i].second;
				if (m_params[i].first.equals(FONT_NAME_PARAM)) {
					m_fontName = (String) m_params[i].second + ".ttf";
					// Loads the font from the assets "fonts/" folder using the restored name plus
					// ".ttf".
					m_typeFace = Typeface.createFromAsset(m_context.getAssets(), "fonts/" + m_fontName);
				}
			}
			// Clears the queue and marks the state dirty, so the texture is rebuilt with the
			// restored text, size, color and font.
			m_params = null;
			m_textSizeChanged = true;
		}
		
		if (m_textSizeChanged) {
			createTextTexture();			
			m_textSizeChanged = false;
		}
		
        // First pass copies the source texture onto the full canvas quad, blending with ONE and
        // ONE_MINUS_SRC_ALPHA.
        GLES20.glUseProgram(m_glProgram);
        
        // Create the frame buffer
        int[] fb = createFrameBufer( params.texArray[params.destTexture]);        
        
        // Apply a normal filter with alpha blending
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);        
        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Stride 12 is three floats of 4 bytes per vertex.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, params.canvasCoords);

        int textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
        GLES20.glUniform1i(textureHandle, params.srcTexture);

        int textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);                            
        int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);
	    
        // Finish rendering
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glFinish();        
        
        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);      
        GLES20.glFinish();
        GLES20.glUseProgram(0);
		        
        // Apply note filter with alpha blending        
        GLES20.glUseProgram(m_glProgram);
        positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 12, m_noteCoords);

        textureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_texNoteID[0]);
        GLES20.glUniform1i(textureHandle, 6);

        ((Buffer) params.texCoords).position(0);
        textureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);                            

        Matrix.setIdentityM(m_noteModelM, 0);
        // Translates by the offset with Y negated, then rotates by -m_angle degrees about z; MVP
        // is projection times view times model.
        Matrix.translateM(m_noteModelM, 0, m_offsetX, -m_offsetY, 0.f);
        Matrix.rotateM(m_noteModelM, 0, -m_angle, 0.f, 0.f, 1.0f);                    
        Matrix.multiplyMM(m_noteMVP, 0, m_noteViewM, 0, m_noteModelM, 0);
        Matrix.multiplyMM(m_noteMVP, 0, m_noteProjM, 0, m_noteMVP, 0);

        MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
	    GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, m_noteMVP, 0);
	    
        // Finish rendering
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);	
        GLES20.glFinish();

        GLES20.glDisableVertexAttribArray(textureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glUseProgram(0);         
        // Puts back SRC_ALPHA, ONE_MINUS_SRC_ALPHA blending for whatever draws next.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        
        // Cleanup
        int[] fbIds = {fb[0]};
        // Deletes the framebuffer made for this call, so each applyFilter creates one and frees
        // it.
        GLES20.glDeleteFramebuffers(fbIds.length, fbIds, 0);
        GLES20.glFinish();
	}
}

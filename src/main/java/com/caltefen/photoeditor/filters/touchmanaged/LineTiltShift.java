/*
 * Renders a linear tilt-shift effect with OpenGL ES 2.0: a straight band of adjustable width and
 * angle through a chosen point stays sharp, and the image outside it fades toward a blurred copy.
 * Position, angle and width live in inherited fields. setFilterOptions and getFilterOptions
 * exchange them as name-value pairs, flipping y and negating the angle on the way. initialize must
 * run in the GL context before applyFilter. The first apply then builds a 4x4 matrix that moves
 * each texture coordinate into the band's frame, where its y is the distance across the band.
 * applyFilter either draws a preview that fades to white outside the band, or blends the source
 * with a blurred copy into a new texture that replaces the destination.
 */
package com.caltefen.photoeditor.filters.touchmanaged;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Pair;
import android.view.View;

import com.caltefen.photoeditor.R;
import com.caltefen.photoeditor.filters.IGLBasePictureFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps the band position, angle and width in inherited fields (m_offsetX, m_offsetY, m_angle,
 * m_height) and adds two GL programs and its own band matrix.
 */
public class LineTiltShift extends BaseTiltShiftEnhance implements ITouchManagedEnhance {

    private final static String SERV_PARAM_X = "x";        		// обозначение атрибута Х
    private final static String SERV_PARAM_Y = "y";        		// обозначение атрибута Y
    private final static String SERV_PARAM_ANGLE = "angle";		// обозначение атрибута  Angle
    private final static String SERV_PARAM_H = "h";        		// обозначение атрибута  Width
    /**
     * Only getFilterOptions writes this key; setFilterOptions ignores it.
     */
    private final static String SERV_PARAM_GRADIENT = "gradient";        		// обозначение атрибута  Gradient
    protected static final String FILTER_NAME="tiltline";    	            // Уникальное имя фильтра
    /**
     * Returned by getToolID, while FILTER_NAME is returned by getFilterName.
     */
    private final static int FILTER_ID=11004;            				// Уникальный номер фильтра

    
    /**
     * Blend program and, below, its shader ids; each stays -1 until initialize creates and links
     * them.
     */
    protected int m_tiltShiftFilterProgram = -1;
    int m_tfVertexShaderID = -1;
    int m_tfFragmentShaderID = -1;

    protected final String TS_BLURED_IMAGE = "inputImageTexture2";
    protected final String TS_BLURED_IMAGE_COORDS = "inputTextureCoordinate2";
    protected final String TS_IN_FOCUS_AREA = "focusWidth";
    /**
     * Uniform that receives m_transformMatrix, which holds both the rotation and the shift to the
     * line centre, not only the angle.
     */
    protected final String TS_ANGLE_FACTOR = "transformMatrix";
    protected final String TS_MODE = "mode";
    protected final float MODE_SELECTION = 0.5f;
    protected final float MODE_MERGING = 1.5f;
    protected final float MIN_HEIGTH = 0.03f;

    
    /**
     * For each fragment, d is the y of transformMatrix*(x,y,1,1). blurIntensity stays 0 while |d|
     * <= focusWidth/2 and rises smoothly to 1 at |d| = focusWidth, and mix then chooses between
     * the sharp and blurred samples. Example: with focusWidth 0.2, points within 0.1 of the line
     * are fully sharp and points beyond 0.2 are fully blurred. Both textures are sampled at the
     * same textureCoordinate.
     */
    protected final static String tiltShiftFragmentShader =
		"varying highp vec2 textureCoordinate;" +
		"varying highp vec2 textureCoordinate2;" +
		"uniform sampler2D inputImageTexture;" +
		"uniform sampler2D inputImageTexture2;" +
		"uniform highp float focusWidth;" +
		"uniform highp mat4 transformMatrix;" +
		"void main(){" +
		"lowp vec4 sharpImageColor = texture2D(inputImageTexture, " +
		"textureCoordinate);" +
		"lowp vec4 blurredImageColor = texture2D(inputImageTexture2, " +
		"textureCoordinate);" +
		"highp vec4 transformedCoordinate =  " +
		"transformMatrix*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);" +
		"highp float top = -focusWidth*0.5;" +
		"highp float bottom = focusWidth*0.5;" +
		"highp float topFall = 2.0*top;" +
		"highp float bottomFall = 2.0*bottom;" +

		"lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);" +
		"blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);" +

		"gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);" +
		"}";

    /**
     * Passes the texture coordinate through unchanged and places vertices with the row-vector
     * product position*uMVPMatrix.
     */
    protected final static String tiltShiftVertexShader =
		"attribute vec4 position;" +
		"attribute vec4 inputTextureCoordinate;" +
		"attribute vec4 inputTextureCoordinate2;" +
	    "uniform mat4 uMVPMatrix;" +
		"varying highp vec2 textureCoordinate;" +
		"void main(){" +
		"gl_Position = position * uMVPMatrix;" +
		"textureCoordinate = inputTextureCoordinate.xy;" +
		"}";

    
    /**
     * Preview variant: outside the band the image is mixed toward opaque white instead of a
     * blurred copy. The falloff is also wider, running from focusWidth/2 to 1.5*focusWidth on each
     * side, so focusWidth 0.2 fades between 0.1 and 0.3.
     */
    private final static String selectionModeFragmentShader =
     "varying highp vec2 textureCoordinate;" +
     "uniform sampler2D inputImageTexture;" +
     "uniform highp float focusWidth;" +
     "uniform highp mat4 transformMatrix;" +
     "void main(){" +
     "lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);" +
     "lowp vec4 blurredImageColor = vec4(1.0, 1.0, 1.0, 1.0);" +
     "highp vec4 transformedCoordinate =  transformMatrix*vec4(textureCoordinate.x, textureCoordinate.y, 1.0, 1.0);" +
     "highp float top = -focusWidth*0.5;" +
     "highp float bottom = focusWidth*0.5;" +
     "highp float topFall = top-focusWidth;" +
     "highp float bottomFall = bottom+focusWidth;" +
     "lowp float blurIntensity = 1.0 - smoothstep(topFall, top, transformedCoordinate.y);" +
     "blurIntensity+= smoothstep(bottom, bottomFall, transformedCoordinate.y);" +
     "gl_FragColor = mix(sharpImageColor, blurredImageColor, blurIntensity);" +
     "}";

    /**
     * Same pass-through vertex stage, linked with the preview fragment shader into the inherited
     * m_glProgram.
     */
    private final static String selectionModeShader =
    "attribute vec4 position;" +
    "attribute vec4 inputTextureCoordinate;" +
    "uniform mat4 uMVPMatrix;" +
    "varying vec2 textureCoordinate;" +
    "void main(){" +
    "gl_Position = position* uMVPMatrix;" +
    "textureCoordinate = inputTextureCoordinate.xy;" +
    "}";

	/**
	 * Band transform R*T built by Matrix.rotateM and then translateM. A point is first shifted by
	 * (-m_offsetX, m_offsetY-1) and then rotated by m_angle degrees about z, so the line centre in
	 * texture space is (m_offsetX, 1-m_offsetY). It is null until the first applyFilter after
	 * initialize.
	 */
	private float m_transformMatrix[];

	/**
	 * Название фильтра
	 */
   @Override
   public String getFilterName() {
		return FILTER_NAME;
	}
	
	/**
	 * Получение параметров фильтра (в виде пар имя-значение)
	 * 
	 * @return Набор параметров фильтра. В виде массива пар: Имя атрибута - объект римитивного типа с преобразованием параметра.
	 * <ul>
	 * <li>x - Float - смешение прямоугольника по горизонтали</li>
	 * <li>y - Float - смешение прямоугольника по вертикали</li>
	 * <li>angle - Float - угол наклона выделенной линии в градусах</li>
	 * <li>h - Float - "ширина" выделенной линии</li>
	 * <li>gradient - Float - совпадает с h</li>
	 * </ul>
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Pair<String, Object>[] getFilterOptions(){
		// Reports state in the external form. y is 1 - m_offsetY, which is the texture-space y of
		// the line centre, and the angle sign is flipped. Example: m_offsetY 0.3 and m_angle -15
		// are reported as y 0.7 and angle 15. Both h and gradient carry m_height.
		Pair<String, Object>[] resParams = new Pair[]{
				new Pair<String, Object>(SERV_PARAM_X, m_offsetX),
				new Pair<String, Object>(SERV_PARAM_Y, 1.0f - m_offsetY),
				new Pair<String, Object>(SERV_PARAM_ANGLE, -m_angle),
				new Pair<String, Object>(SERV_PARAM_H, m_height),
				new Pair<String, Object>(SERV_PARAM_GRADIENT, m_height)
		};
		return resParams;
	};
	
	/**
	 * Установка параметров фильтра (в виде пар имя-значение). Передается массив пар.
	 * Если набор параметров не задан, все параметры получают значения по умолчанию.
	 * 
	 * @param option  Набор папаметров фильтра. В виде массива пар: Имя атрибута - объект римитивного типа с преобразованием параметра.
	 * <ul>
	 * <li>x - Float - смешение прямоугольника по горизонтали</li>
	 * <li>y - Float - смешение прямоугольника по вертикали</li>
	 * <li>angle - Float - угол наклона выделенной линии в градусах</li>
	 * <li>h - Float - "ширина" выделенной линии</li>
	 * </ul>
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setFilterOptions(Pair<String, Object>[] option){
        // A non-null array updates only the keys it contains, in order, so a repeated key keeps
        // its last value and unknown keys are ignored. Feeding back the output of getFilterOptions
        // restores the same state, because the y and angle conversions undo themselves.
        if (option != null)
        {
            for(int i = 0; i < option.length; i++)
                {
                    // Each element and its name must be non-null and each value must be a Float.
                    // Otherwise equals or the cast throws, leaving earlier pairs applied and later
                    // ones not.
                    if (option[i].first.equals(SERV_PARAM_X)) {
                    	m_offsetX=(Float)option[i].second;
                    }
                    if (option[i].first.equals(SERV_PARAM_Y)) {
                    	m_offsetY=1.0f-(Float)option[i].second;
                    }
                    if (option[i].first.equals(SERV_PARAM_ANGLE)) {
                    	m_angle=-(Float)option[i].second;
                    }
                    if (option[i].first.equals(SERV_PARAM_H)) {
                    	m_height=(Float)option[i].second;
                    }
                }
	        	// До первого применения фильтра матрица еще не создана
	        	if (m_transformMatrix != null) {
	        		// Same rotate-then-translate sequence that applyFilter uses, so both places
	        		// yield an identical matrix for the same field values.
	        		Matrix.setIdentityM(m_transformMatrix, 0);
	        		Matrix.rotateM(m_transformMatrix, 0, m_angle, 0, 0, 1.f);
	        		Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY-1, 0);
	        	}
		}else
		{
            // A null array resets to the defaults: height 0.2, centre at (0.5, 0.5) and no tilt.
            // The next apply rebuilds the transform matrix from them.
            m_height=0.2f;
            m_offsetX=0.5f;
            m_offsetY=0.5f;
            m_angle=0.0f;
            // Makes the next applyFilter allocate a new matrix and refresh the image parameters
            // and size ratios.
            m_needInit=true;
		}

	};

	
	
	/**
	* Конструктор класса. Задайм исходные значения параметров и фрейм выделения ручки
	*/
	public LineTiltShift(Context mcontext)
	{
		super(mcontext);
		// Base setup with a centre of 0.5, 0.5 and a width of 0.2, the same numbers that
		// setFilterOptions(null) restores.
		setBaseRectParams(0.5f, 0.5f, 0, 0, 0.2f);
		
	};

	
	
	/**
	* Инициализация объекта для работы в контексте OpenGL. 
	*/
	@Override
	public void initialize() {
		// Runs the base setup first, then compiles and links two programs: the blend program kept
		// in m_tiltShiftFilterProgram and the preview program stored in the inherited m_glProgram.
		// Every GLES20 call here needs a current GL context on the calling thread.
		super.initialize();
		m_tfVertexShaderID = loadShader(GLES20.GL_VERTEX_SHADER, tiltShiftVertexShader);
		m_tfFragmentShaderID = loadShader(GLES20.GL_FRAGMENT_SHADER, tiltShiftFragmentShader);
		m_tiltShiftFilterProgram = GLES20.glCreateProgram();         
		GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfVertexShaderID);   
		GLES20.glAttachShader(m_tiltShiftFilterProgram, m_tfFragmentShaderID);
		// Компоновка программы
		GLES20.glLinkProgram(m_tiltShiftFilterProgram);   
		
		// Шейдер для выделения участка изображения
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
				selectionModeShader);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
				selectionModeFragmentShader);
		m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
		GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
		GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
		GLES20.glLinkProgram(m_glProgram);
		// Трансформ-матрица будет создана при первом применении фильтра
		m_transformMatrix = null;
		// Together with the null matrix, makes the next applyFilter redo its one-time setup: image
		// parameters, GL-to-texture ratios and the matrix.
		m_needInit = true;
	};

	@Override
	public View getToolbar() {
		return null;
	}
	
	/**
	 * Получение значка инструмента в его обычном виде 
	 * @return bitmap значка
	 */
	@Override
	public Drawable getButtonImage(){
		return m_context.getResources().getDrawable(R.drawable.photoeditor_linetilt_enhance);
	};

	/**
	 * Получение идентификатора инструмента 
	 * @return идентификатор инструмента
	 */
	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	
	/**
	 * Применение фильтра к растровой картинке. 
	 * @param params - параметры обрабатываемой картинки.
	 */
	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {
		// One-time setup after initialize or a null options reset. It stores viewport and texture
		// size through setImageParams, keeps the GL-to-texture size ratios in inherited fields,
		// and builds the matrix from the current offsets and angle.
		if(m_needInit){
			m_transformMatrix = new float[16];
			setImageParams(params.viewPortX0, params.viewPortY0, params.viewPortWidth, params.viewPortHeight, params.texWidth, params.texHeight);
			m_gl2ScrWidthFactor = params.glWidth/params.texWidth;
			m_gl2ScrHeightFactor = params.glHeight/params.texHeight;
        	Matrix.setIdentityM(m_transformMatrix, 0);
        	Matrix.rotateM(m_transformMatrix, 0, m_angle, 0, 0, 1.0f);
        	Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY-1, 0);
			m_needInit = false;
		}
		// Framebuffer made for the destination texture. The merge branch binds it again to attach
		// its own target, and it is deleted at the end of every call, so none survives between
		// frames.
		int fb[]=createFrameBufer(params.texArray[params.destTexture]);
		// Selection mode draws the preview in one pass into the currently bound framebuffer, since
		// this branch binds none itself; otherwise the blur-and-blend path runs.
		if(m_selectionMode){
			GLES20.glUseProgram(m_glProgram);
			// Three floats per vertex with a 12-byte stride. With GL_TRIANGLE_STRIP, the four
			// vertices in canvasCoords form the quad.
			int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
			GLES20.glEnableVertexAttribArray(positionHandle);
			GLES20.glVertexAttribPointer(
				positionHandle, 3,
			        GLES20.GL_FLOAT, false,
				12,
			        params.canvasCoords);
			int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
			int mTextureCoordinateHandle =  GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate"); 
			// The sampler uses texture unit number srcTexture, the same index as the array slot,
			// so the active unit and the uniform value must match.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+params.srcTexture);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
			GLES20.glUniform1i(mTextureHandle, params.srcTexture);
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
        			// Rebuilt on every preview frame, so changes to m_angle or the offsets made
        			// without setFilterOptions still show on the next draw.
        			Matrix.setIdentityM(m_transformMatrix, 0);
        			Matrix.rotateM(m_transformMatrix, 0, m_angle, 0, 0, 1.0f);
        			Matrix.translateM(m_transformMatrix, 0, -m_offsetX, m_offsetY-1, 0);
			int angleFactorHandle = GLES20.glGetUniformLocation(m_glProgram, TS_ANGLE_FACTOR);
			GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);
			int focusAreaHandle = GLES20.glGetUniformLocation(m_glProgram, TS_IN_FOCUS_AREA);
			// The preview width is m_height scaled by the inherited m_scale, while the blend pass
			// uses m_height unscaled.
			GLES20.glUniform1f(focusAreaHandle, m_height * m_scale);
			int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
			GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix,  0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glFinish();
			GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glUseProgram(0);
		}else{
			// Создаем размытую копию рабочего фрагмента  
			makeBluredImage(params.
					mvpMatrix, 
					params.texArray, 
					params.srcTexture, 
					params.canvasCoords, 
					params.texCoords, 
					params.glWidth/params.texWidth, 
					params.glHeight/params.texHeight);
			// makeBluredImage gets the same size ratios as the one-time setup. The blend below
			// reads the blurred image from the destination slot, so it needs a separate render
			// target, because sampling a texture that is attached to the bound framebuffer is
			// undefined in OpenGL ES.
			int[] tmp_textures = new int[1];
			Buffer texBuf;
			// Unit 6 is used only to create and configure the target texture, leaving the units at
			// srcTexture and destTexture as they were.
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+6);
		 		if (params.useFullColor) {
		 			// Zero-filled upload buffer sized for the texture: 4 bytes per texel for RGBA
		 			// 8888 or 2 for RGB 565. A 1000x800 picture needs 3,200,000 or 1,600,000
		 			// bytes.
		 			texBuf = ByteBuffer.allocateDirect(params.texWidth*params.texHeight*4).order(ByteOrder.nativeOrder()).asIntBuffer();
		 		} else {
		 			texBuf = ByteBuffer.allocateDirect(params.texWidth*params.texHeight*2).order(ByteOrder.nativeOrder()).asShortBuffer();
		 		}
		 		GLES20.glGenTextures(1, tmp_textures ,0);
		 		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmp_textures[0]);
		 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
		 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
		 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
		 		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
		 		// The format must match the buffer chosen above, so glTexImage2D reads exactly
		 		// texWidth*texHeight texels from it.
		 		if (params.useFullColor) {
		 			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, params.texWidth, params.texHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, texBuf);
		 		} else {
		 			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, params.texWidth, params.texHeight, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, texBuf);
		 		}
		 		GLES20.glFinish();
				// Points the framebuffer at the new texture instead of the destination and clears
				// it before drawing.
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb[0]);
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tmp_textures[0], 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
				GLES20.glFinish();
				
				// Blend pass: position, source sampler and texture coordinates are set up as in
				// the preview branch.
				GLES20.glUseProgram(m_tiltShiftFilterProgram);         
			int positionHandle = GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "position");
			GLES20.glEnableVertexAttribArray(positionHandle);
			GLES20.glVertexAttribPointer(
				positionHandle, 3,
			        GLES20.GL_FLOAT, false,
				12,
			        params.canvasCoords);
			int mTextureHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "inputImageTexture");
			int mTextureCoordinateHandle =  GLES20.glGetAttribLocation(m_tiltShiftFilterProgram, "inputTextureCoordinate"); 
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+params.srcTexture);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
			GLES20.glUniform1i(mTextureHandle, params.srcTexture);
			GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
			GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);
			// The blurred copy is bound on unit destTexture as inputImageTexture2, so the shader
			// mixes source and blurred image while writing into the new texture.
			int blurTexHandle =  GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_BLURED_IMAGE);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0+params.destTexture);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.destTexture]);
			GLES20.glUniform1i(blurTexHandle, params.destTexture);
			int angleFactorHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_ANGLE_FACTOR);
			GLES20.glUniformMatrix4fv(angleFactorHandle, 1, false, m_transformMatrix, 0);
			int focusAreaHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, TS_IN_FOCUS_AREA);
			// Width in texture units, not scaled by m_scale.
			GLES20.glUniform1f(focusAreaHandle, m_height);
			int MVPMatrixHandle = GLES20.glGetUniformLocation(m_tiltShiftFilterProgram, "uMVPMatrix");
			GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix,  0);
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
			GLES20.glFinish();
			GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
			GLES20.glDisableVertexAttribArray(positionHandle);
			GLES20.glUseProgram(0);
			GLES20.glFinish();
			// Результат становится текстурой назначения, прежняя текстура удаляется
		 	int tmp = tmp_textures[0];
		 	// Swapping ids leaves the blurred texture's id in tmp_textures, so glDeleteTextures
		 	// frees it, and texArray[destTexture] now holds the blended result.
		 	tmp_textures[0] = params.texArray[params.destTexture];
		 	params.texArray[params.destTexture] = tmp;
			GLES20.glDeleteTextures(1, tmp_textures, 0);
		 	// Only a request to the VM; texBuf, a large direct buffer, is no longer used after
		 	// this point.
		 	Runtime rt = Runtime.getRuntime();
		 	rt.gc();
		}
		// Deletes the per-call framebuffer in both modes, and glFinish then waits for all queued
		// GL work before returning.
		GLES20.glDeleteFramebuffers(1, fb, 0);
		GLES20.glFinish();

	};

	
};

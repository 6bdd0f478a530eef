/*
 * Sharpens a picture on the GPU with a five-sample kernel whose strength is set from a seek bar.
 * The toolbar's seek bar and its less/more buttons feed onProgressChanged, which maps the integer
 * progress into m_curSharpness and asks for a repaint. getFilterOptions and setFilterOptions save
 * and restore that same value on the integer scale. initialize must build the shader program
 * before applyFilter draws the source texture through it into a framebuffer over the destination
 * texture. m_curSharpness is the one piece of state shared between the UI callbacks and the GL
 * draw.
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

public class SharpenEnhance extends PictureEnhance implements IGLPictureFilter, SeekBar.OnSeekBarChangeListener {
    private static final String FILTER_NAME = "sharp";
    private static final int FILTER_ID = 11002;
    private SeekBar m_sharpnessSb;
    /**
     * Shader-side strength, the GUI2GL of the seek bar progress. At 0 the picture is left
     * unchanged, since the centre weight is then 1 and the neighbour weight 0.
     */
    private float m_curSharpness = 0.0F;

    /**
     * Each vertex passes on its own texture coordinate, four neighbours one step left, right, up
     * and down, and the kernel weights. The centre weight 1+4s minus s for each of the four
     * neighbours sums to 1, so flat areas keep their colour while differences are boosted. With
     * sharpness 0.5 the centre weight is 3.0 and each neighbour's is 0.5.
     */
    private static final String sharpenVertexShaderCode = "" +
            "attribute vec4 position;" + "attribute vec4 inputTextureCoordinate;"
            + "uniform float imageWidthFactor;" + "uniform float imageHeightFactor;"
            + "uniform float sharpness;" + "uniform mat4 uMVPMatrix;" +
            
            "varying vec2 textureCoordinate;" + "varying vec2 leftTextureCoordinate;"
            + "varying vec2 rightTextureCoordinate;" + 
            
            "varying vec2 topTextureCoordinate;" + "varying vec2 bottomTextureCoordinate;" +
            
            "varying float centerMultiplier;" + "varying float edgeMultiplier;" + 
            
            "void main()" + 
            "{" + 
            "gl_Position = position * uMVPMatrix;" +
            
            "mediump vec2 widthStep = vec2(imageWidthFactor, 0.0);"
            + "mediump vec2 heightStep = vec2(0.0, imageHeightFactor);" +
            
            "textureCoordinate = inputTextureCoordinate.xy;"
            + "leftTextureCoordinate = inputTextureCoordinate.xy - widthStep;"
            + "rightTextureCoordinate = inputTextureCoordinate.xy + widthStep;" +
            
            "topTextureCoordinate = inputTextureCoordinate.xy + heightStep;"
            + "bottomTextureCoordinate = inputTextureCoordinate.xy - heightStep;" +
            
            "centerMultiplier = 1.0 + 4.0 * sharpness;" + "edgeMultiplier = sharpness;" + "}";

    /**
     * These uniform names must match the shader sources exactly, because applyFilter looks them up
     * by name. SHARPNESS_OPT_PARAM is only the key of the saved option pair.
     */
    private static final String HEIGHT_FACTOR_PARAM = "imageHeightFactor";
    private static final String WIDTH_FACTOR_PARAM = "imageWidthFactor";
    private static final String SHARPNESS_PARAM = "sharpness";
    private static final String SHARPNESS_OPT_PARAM = "value";

    /**
     * Divisor of the mapping between progress and shader strength. The buttons read the upper
     * limit from the SeekBar itself, not from this constant.
     */
    private static final int SCALE_MAX_VAL = 100;

    /**
     * Strength restored when setFilterOptions receives null, which means no sharpening.
     */
    private static final float BASE_SHARPNESS_VALUE = 0.0F;

    /**
     * Applies the kernel per pixel: the centre colour times centerMultiplier, minus the four
     * neighbour colours times edgeMultiplier. Alpha is taken from the bottom neighbour's sample.
     */
    private static final String sharpenFragmentShaderCode = "" +
            "precision highp float;" + "varying highp vec2 textureCoordinate;"
            + "varying highp vec2 leftTextureCoordinate;" + "varying highp vec2 rightTextureCoordinate;"
            +

            "varying highp vec2 topTextureCoordinate;" + "varying highp vec2 bottomTextureCoordinate;" +

            "varying highp float centerMultiplier;" + "varying highp float edgeMultiplier;" +

            "uniform sampler2D inputImageTexture;" +

            "void main()" + "{" +
            "mediump vec3 textureColor = texture2D(inputImageTexture, textureCoordinate).rgb;"
            + "mediump vec3 leftTextureColor = texture2D(inputImageTexture, leftTextureCoordinate).rgb;"
            +

            "mediump vec3 rightTextureColor = texture2D(inputImageTexture, rightTextureCoordinate).rgb;" +

            "mediump vec3 topTextureColor = texture2D(inputImageTexture, topTextureCoordinate).rgb;"
            +

            "mediump vec3 bottomTextureColor = texture2D(inputImageTexture, bottomTextureCoordinate).rgb;" +

            "gl_FragColor = vec4((textureColor * centerMultiplier -(leftTextureColor * edgeMultiplier + rightTextureColor * edgeMultiplier + topTextureColor * edgeMultiplier + bottomTextureColor * edgeMultiplier)),texture2D(inputImageTexture, bottomTextureCoordinate).w);"
            + "}";

    public SharpenEnhance(Context context) {
        super(context);
    }

    /**
     * Linear map of 100 progress steps onto 0..2: 25 gives 0.5, 50 gives 1.0 and 100 gives 2.0.
     */
    private float GUI2GL(int val) {
        return val * 2f / SCALE_MAX_VAL;
    }

    /**
     * This is the inverse of GUI2GL, rounded to the nearest position. For example, 1.0 gives 50,
     * and 0.999 gives 50 too.
     */
    private Integer GL2GUI() {
        return Integer.valueOf(Math.round(m_curSharpness * SCALE_MAX_VAL / 2f));
    }

    @Override
    public int getToolID() {
        return FILTER_ID;
    }

    @Override
    public void initialize() {
        // Both shaders must be loaded and attached before glLinkProgram, which links whatever is
        // attached at that moment.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, sharpenVertexShaderCode);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sharpenFragmentShaderCode);

        m_glProgram = GLES20.glCreateProgram(); // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader); // add the vertex shader
        // to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment
        // shader to program
        GLES20.glLinkProgram(m_glProgram); // creates OpenGL ES program executable
        
        // Set only after linking, so the flag marks a program that is ready for applyFilter.
        m_isInit = true;
    }

    @Override
    public View getToolbar() {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent, so the caller has to place the returned view in its own
        // hierarchy.
        View view = inflater.inflate(R.layout.photoeditor_sharpen_enhance_view, null, false);

        // Kept in a field because the button listeners below read and change it long after this
        // method returns.
        m_sharpnessSb = (SeekBar) view.findViewById(R.id.phedt_sharpness_seek);
        m_sharpnessSb.setOnSeekBarChangeListener(this);

        ImageView lessBtn = (ImageView) view.findViewById(R.id.phedt_lesssharpness_btn);
        lessBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_sharpnessSb.getProgress();
                // Stops at 0, so the less button never steps below the SeekBar's lowest position.
                if (progress > 0) {
                    progress--;
                    m_sharpnessSb.setProgress(progress);
                }
            }
        });

        ImageView moreBtn = (ImageView) view.findViewById(R.id.phedt_moreharpness_btn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int progress = m_sharpnessSb.getProgress();
                // The upper bound comes from the SeekBar's own maximum, so the more button follows
                // whatever maximum the bar has.
                if (progress < m_sharpnessSb.getMax()) {
                    progress++;
                    m_sharpnessSb.setProgress(progress);
                }
            }
        });

        return view;
    }

    @Override
    public String getFilterName() {
        return FILTER_NAME;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Pair<String, Object>[] getFilterOptions() {
        // A single pair holding the strength on the integer seek bar scale. For example, sharpness
        // 0.5 is stored as 25.
        Pair<String, Object>[] res = new Pair[1];
        res[0] = new Pair<String, Object>(SHARPNESS_OPT_PARAM, GL2GUI());
        return res;
    }

    @Override
    public void setFilterOptions(Pair<String, Object>[] options) {
        // Null resets to no sharpening. Otherwise only the first pair is read, and its value must
        // be an Integer or the cast throws ClassCastException. A stored 25 restores sharpness 0.5.
        if (options == null) {
            m_curSharpness = BASE_SHARPNESS_VALUE;
        } else {
            m_curSharpness = GUI2GL((Integer) options[0].second);
        }
    }

    @Override
    public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_sharpen_enhance);
    }

    @Override
    public void applyFilter(IGLBasePictureFilter.FilterParams params) {
        // fb comes from createFrameBufer with the destination texture id. It is deleted at the
        // end, once the draw has been issued.
        int[] fb = createFrameBufer(params.texArray[params.destTexture]);

        // Add program to OpenGL environment
        GLES20.glUseProgram(m_glProgram);

        // setup vertex shader variables
        // get handle to vertex shader's position member
        int positionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");
        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(positionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, params.canvasCoords);

        // get handles to the source texture and its coordinates
        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

        // The texture unit number equals the srcTexture index, and the sampler uniform must name
        // that same unit, so both calls use params.srcTexture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);
        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        // A stride of 0 means tightly packed pairs of floats. The positions above instead give an
        // explicit 12-byte stride for three floats per vertex.
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        // set up the sharpen parameters
        int widthFactorHandle = GLES20.glGetUniformLocation(m_glProgram, WIDTH_FACTOR_PARAM);
        // These ratios become the shader's neighbour offsets in texture coordinates, so they set
        // how far the left/right and top/bottom samples sit from the centre.
        GLES20.glUniform1f(widthFactorHandle, params.glWidth / params.texWidth);
        int heightFactorHandle = GLES20.glGetUniformLocation(m_glProgram, HEIGHT_FACTOR_PARAM);
        GLES20.glUniform1f(heightFactorHandle, params.glHeight / params.texHeight);
        int sharpnessHandle = GLES20.glGetUniformLocation(m_glProgram, SHARPNESS_PARAM);
        // Read at draw time, so the latest seek bar value takes effect on the next repaint.
        GLES20.glUniform1f(sharpnessHandle, m_curSharpness);
        // get handle to shape's transformation matrix
        int MVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(MVPMatrixHandle, 1, false, params.mvpMatrix, 0);
        // Draw the square
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // clear
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(positionHandle);
        // Deleting the framebuffer object leaves its attached destination texture, and the result
        // drawn into it, in place.
        GLES20.glDeleteFramebuffers(1, fb, 0);

        GLES20.glUseProgram(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Drags and the less/more buttons alike change the sharpness and trigger a repaint.
        m_curSharpness = GUI2GL(progress);
        m_updater.repaint();
    }

    /**
     * Touch start and stop need no handling, because the strength already follows every progress
     * change.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

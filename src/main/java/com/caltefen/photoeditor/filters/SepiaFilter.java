package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

public class SepiaFilter extends SimplePictureFilter implements IPicturesFilter, IGLPictureFilter {

	private final String FILTER_NAME = "sepia";
	private final int FILTER_ID = 10002;

    /**
     * Read column by column: glUniformMatrix4fv without transpose loads each group of four as a
     * column, and vec4 * mat4 dots the colour with each column, so output red = 0.3588r + 0.7044g
     * + 0.1368b. The three groups are 1.2x, 1.0x and 0.8x the luma weights 0.299/0.587/0.114, so
     * white (1,1,1) becomes (1.2, clamped to 1.0; 1.0; 0.8). The last column keeps alpha
     * unchanged.
     */
    private  final float[] colorMatrix = {
    	0.3588f,  0.7044f,  0.1368f,  0.0f,
        0.2990f,  0.5870f,  0.1140f,  0.0f,
        0.2392f,  0.4696f,  0.0912f,  0.0f,
        0.0f,     0.0f,     0.0f,     1.0f
    };

    /**
     * intensity blends linearly: 1.0 gives pure sepia, 0.0 the original, and 0.5 an even mix of
     * the two.
     */
    private final String sepiaShaderCode =
    	"varying highp vec2 v_texCoord;uniform sampler2D s_texture;" +
    	"uniform lowp mat4 colorMatrix;" +
    	"uniform lowp float intensity;" +
    	"void main(){lowp vec4 textureColor = texture2D(s_texture, v_texCoord);" +
    	"lowp vec4 outputColor = textureColor * colorMatrix;" +
        "gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * textureColor);}";

	public SepiaFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_sepia_filter_btn2);
	}

	@Override
	public void initialize() {

        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, simpleShaderCode);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sepiaShaderCode);

        m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(m_glProgram);                  // creates GL program executable

        m_isInit = true;

	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {

    	// The draw target is the destination texture, reached through a temporary framebuffer that
    	// is deleted after drawing.
    	int[] fb = createFrameBufer(params.texArray[params.destTexture]);

        // Add program to OpenGL ES environment
        GLES20.glUseProgram(m_glProgram);

        // get handle to vertex shader\s member vPosition
        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "vPosition");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                12, params.canvasCoords);

        // get handle to fragment shader\s member s_texture
        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "s_texture");

        // get handle to vertex shader\s member a_texCoord
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "a_texCoord");

        // Set the active texture unit to the source texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);

        // Tell the texture uniform sampler to use this texture in the shader by binding to the source texture unit.
        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        int intensityHandler = GLES20.glGetUniformLocation(m_glProgram, "intensity");
        // Fixed at full strength, because the filter exposes no options that could change it.
        GLES20.glUniform1f(intensityHandler, (float)1.0);

        // Set the sepia color matrix using a GLSL (OpenGL ES) 4x4 matrix type, uniform mat4
        int colorMatrixHandler = GLES20.glGetUniformLocation(m_glProgram, "colorMatrix");
        // This must run after glUseProgram, since uniforms go to the current program.
        GLES20.glUniformMatrix4fv(colorMatrixHandler, 1, false, colorMatrix, 0);

    	// Apply a ModelView Projection transformation
    	int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);

        // Draw the triangle strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	
        GLES20.glDisableVertexAttribArray(mTextureCoordinateHandle);
        GLES20.glDisableVertexAttribArray(mPositionHandle);

    	// Delete the frame buffer
        GLES20.glDeleteFramebuffers(1, fb, 0);
        // Unbinding the program leaves GL state neutral for the next filter.
        GLES20.glUseProgram(0);

	}

	@Override
	public Pair<String, Object>[] getFilterOptions() {
		return null;
	}

	@Override
	public void setFilterOptions(Pair<String, Object>[] option) {}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}

}

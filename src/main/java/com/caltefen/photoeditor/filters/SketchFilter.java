package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.util.Pair;

import com.caltefen.photoeditor.R;

/**
 * Sobel edge detector rendered as dark lines on white. Only the red channel of the source is read,
 * so a colour input is treated as grey by its red value.
 */
public class SketchFilter extends MatrixPictureFilter implements IGLPictureFilter, IPicturesFilter {

	private static final String FILTER_NAME = "sketch";
	private static final int FILTER_ID = 10003;

    /**
     * h is the vertical gradient (bottom row minus top row) and v the horizontal one (right column
     * minus left), both with weights 1, 2, 1. In a flat area h = v = 0, so mag = 1 (white). With a
     * black top row and a white bottom row, h = 1 + 2 + 1 = 4 and mag = 1 - 4 = -3, which a
     * normalized colour buffer clamps to 0 (black).
     */
    private static String sketchFrameShader =

        "precision mediump float;" +

        "varying vec2 textureCoordinate;" +
        "varying vec2 leftTextureCoordinate;" +
        "varying vec2 rightTextureCoordinate;" +

        "varying vec2 topTextureCoordinate;" +
        "varying vec2 topLeftTextureCoordinate;" +
        "varying vec2 topRightTextureCoordinate;" +

        "varying vec2 bottomTextureCoordinate;" +
        "varying vec2 bottomLeftTextureCoordinate;" +
        "varying vec2 bottomRightTextureCoordinate;" +

        "uniform sampler2D inputImageTexture;" +

        "void main()" +
        "{" +
        " float bottomLeftIntensity = texture2D(inputImageTexture, bottomLeftTextureCoordinate).r;" +
        "float topRightIntensity = texture2D(inputImageTexture, topRightTextureCoordinate).r;" +
        "float topLeftIntensity = texture2D(inputImageTexture, topLeftTextureCoordinate).r;" +
        "float bottomRightIntensity = texture2D(inputImageTexture, bottomRightTextureCoordinate).r;" +
        "float leftIntensity = texture2D(inputImageTexture, leftTextureCoordinate).r;" +
        "float rightIntensity = texture2D(inputImageTexture, rightTextureCoordinate).r;" +
        "float bottomIntensity = texture2D(inputImageTexture, bottomTextureCoordinate).r;" +
        "float topIntensity = texture2D(inputImageTexture, topTextureCoordinate).r;" +
        "float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" +
        "float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" +
        "float mag = 1.0 - length(vec2(h, v));" +
        "gl_FragColor = vec4(vec3(mag), 1.0);" +
        "}";

	public SketchFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
        return m_context.getResources().getDrawable(R.drawable.photoeditor_sketch_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {

        // The vertex shader comes from MatrixPictureFilter. It must supply the neighbour varyings
        // that sketchFrameShader reads, or linking fails.
        m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, matrixVertexShader);
        m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, sketchFrameShader);

        m_glProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(m_glProgram, m_vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(m_glProgram, m_fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(m_glProgram);                  // creates GL program executable
        m_isInit = true;

	}

	@Override
	public void applyFilter(IGLBasePictureFilter.FilterParams params) {

    	// Output goes to the destination texture through a temporary framebuffer, deleted once the
    	// quad is drawn.
    	int[] fb = createFrameBufer(params.texArray[params.destTexture]);

        // Add program to OpenGL ES environment
        GLES20.glUseProgram(m_glProgram);

        // get handle to vertex shader\s member position
        int mPositionHandle = GLES20.glGetAttribLocation(m_glProgram, "position");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false,
                12, params.canvasCoords);

        // get handle to fragment shader\s member inputImageTexture
        int mTextureHandle = GLES20.glGetUniformLocation(m_glProgram, "inputImageTexture");

        // get handle to vertex shader\s member inputTextureCoordinate
        int mTextureCoordinateHandle = GLES20.glGetAttribLocation(m_glProgram, "inputTextureCoordinate");

        // Set the active texture unit to the source texture unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + params.srcTexture);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, params.texArray[params.srcTexture]);

        // Tell the texture uniform sampler to use this texture in the shader by binding to the source texture unit.
        GLES20.glUniform1i(mTextureHandle, params.srcTexture);

        // Two floats per vertex, tightly packed, one pair for each of the four strip vertices.
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, params.texCoords);

        // glGetUniformLocation returns -1 for a name the linked program lacks, and glUniform1f
        // with location -1 is ignored without error, so a misnamed uniform fails silently.
        int imageWidthFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageWidthFactor");
        GLES20.glUniform1f(imageWidthFactorHandler, params.glWidth/params.texWidth);

        int imageHeightFactorHandler = GLES20.glGetUniformLocation(m_glProgram, "imageHeightFactor");
        GLES20.glUniform1f(imageHeightFactorHandler, params.glHeight/params.texHeight);

    	int mMVPMatrixHandle = GLES20.glGetUniformLocation(m_glProgram, "uMVPMatrix");

        // Apply a ModelView Projection transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, params.mvpMatrix, 0);

        // Draw the triangle strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Disable vertex array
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

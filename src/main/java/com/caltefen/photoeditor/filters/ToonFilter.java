package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;

import com.caltefen.photoeditor.R;

/**
 * Cartoon look: Sobel edges (on luminance) above a threshold are drawn black, the other pixels
 * keep their colour quantised to a few levels. Drawn as SketchFilter draws, with its own shader.
 */
public class ToonFilter extends SketchFilter implements IGLPictureFilter, IPicturesFilter {

	private static final String FILTER_NAME = "toon";
	private static final int FILTER_ID = 10025;

	private static String toonFrameShader =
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
		"const float threshold = 0.2;" +
		"const float levels = 10.0;" +
		"const vec3 W = vec3(0.2125, 0.7154, 0.0721);" +
		"void main()" +
		"{" +
		"vec4 color = texture2D(inputImageTexture, textureCoordinate);" +
		"float bottomLeftIntensity = dot(texture2D(inputImageTexture, bottomLeftTextureCoordinate).rgb, W);" +
		"float topRightIntensity = dot(texture2D(inputImageTexture, topRightTextureCoordinate).rgb, W);" +
		"float topLeftIntensity = dot(texture2D(inputImageTexture, topLeftTextureCoordinate).rgb, W);" +
		"float bottomRightIntensity = dot(texture2D(inputImageTexture, bottomRightTextureCoordinate).rgb, W);" +
		"float leftIntensity = dot(texture2D(inputImageTexture, leftTextureCoordinate).rgb, W);" +
		"float rightIntensity = dot(texture2D(inputImageTexture, rightTextureCoordinate).rgb, W);" +
		"float bottomIntensity = dot(texture2D(inputImageTexture, bottomTextureCoordinate).rgb, W);" +
		"float topIntensity = dot(texture2D(inputImageTexture, topTextureCoordinate).rgb, W);" +
		"float h = -topLeftIntensity - 2.0 * topIntensity - topRightIntensity + bottomLeftIntensity + 2.0 * bottomIntensity + bottomRightIntensity;" +
		"float v = -bottomLeftIntensity - 2.0 * leftIntensity - topLeftIntensity + bottomRightIntensity + 2.0 * rightIntensity + topRightIntensity;" +
		"float edge = step(threshold, length(vec2(h, v)));" +
		"vec3 quantized = floor(color.rgb * levels + 0.5) / levels;" +
		"gl_FragColor = vec4(quantized * (1.0 - edge), color.a);" +
		"}";

	public ToonFilter(Context context) {
		super(context);
	}

	@Override
	public Drawable getButtonImage() {
		return m_context.getResources().getDrawable(R.drawable.photoeditor_toon_filter_btn);
	}

	@Override
	public int getToolID() {
		return FILTER_ID;
	}

	@Override
	public void initialize() {
		m_vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, matrixVertexShader);
		m_fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, toonFrameShader);

		m_glProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_glProgram, m_vertexShader);
		GLES20.glAttachShader(m_glProgram, m_fragmentShader);
		GLES20.glLinkProgram(m_glProgram);
		m_isInit = true;
	}

	@Override
	public String getFilterName() {
		return FILTER_NAME;
	}
}

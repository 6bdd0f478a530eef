/*
 * Root of the filter hierarchy. It holds the quad layout and shader variable names that subclass
 * applyFilter methods rely on, along with the selection and initialization flags, a shader compile
 * helper, per-thread initialization tracking and helpers that create a framebuffer rendering into
 * a given texture. Subclasses set m_glProgram and m_isInit in initialize, and isInitialized clears
 * m_isInit when the caller's thread id changes.
 */
package com.caltefen.photoeditor.filters;

import android.content.Context;
import android.opengl.GLES20;

public abstract class PictureFilter implements IGLBasePictureFilter, IPicturesFilter{

	
	/**
	 * Each vertex has three floats, and four vertices make the quad drawn as a triangle strip.
	 */
	protected final int COORDS_PER_VERTEX = 3;
	protected final int VERTEX_COUNT = 4;
	protected final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4; // 4 bytes per float
	protected final int mTextureCoordinateDataSize = 2;
	
	protected final String TEXTURE_FRAGMENT_PARAM = "inputImageTexture";	
	protected final String TEXTURE_COORDS_FRAGMENT_PARAM = "inputTextureCoordinate";
	protected final String VERTEXES_COORDES_PARAM = "position";	
	protected final String MATRIX_PARAM = "uMVPMatrix";
	
	protected boolean m_selected = false;
	protected boolean m_isRendToTexReq = false;	
	protected boolean m_isInit = false;	
	protected  int m_glProgram = -1;
	protected int m_vertexShader = -1;	
	protected int m_fragmentShader = -1;
	
	protected Context m_context;
	
	/**
	 * Creates, sources and compiles a shader of the given type and returns its handle, which the
	 * caller attaches to a program.
	 */
	protected static int loadShader(int type, String shaderCode){
		int shader = GLES20.glCreateShader(type);		
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}		
	
	@Override
	public boolean isSelected() {
		return m_selected;
	}

	@Override
	public void setSelected(boolean selected) {
		m_selected = selected;		
	}

	@Override
	public boolean isRenderingToTexRequred(){
		return false;
	}
	
	/**
	 * Id of the thread that last called isInitialized; 0 means none yet.
	 */
	protected long m_rendererThreedID = 0;
	
	public PictureFilter(Context context)
	{
		m_context = context;
	}
	
	/**
	 * The first call only records the thread and returns false. Later calls from the same thread
	 * return m_isInit. A call from another thread records that thread, clears m_isInit and returns
	 * false, so initialize is needed again on the new thread.
	 */
	@Override
	public boolean isInitialized(long threadID) {
		if (m_rendererThreedID == 0)
		{
			m_rendererThreedID = threadID;
			return false;
		}
		
		if (m_rendererThreedID != threadID)
		{
			m_rendererThreedID = threadID;
			m_isInit = false;
		}
		
		return m_isInit;
	}	
	
	/**
	 * Shared arrays used only by createFrameBuferWithDepth, which returns this same array, so its
	 * contents change on the next call; createFrameBufer uses its own local array instead.
	 */
	int [] frameBuffer = new int[1];
	int [] depthRenderBuffer = new int[1];
	
	/**
	 * Each call makes a new framebuffer and leaves it bound, with texId as colour attachment
	 * cleared to transparent black, then waits with glFinish; the caller deletes it after drawing.
	 */
	protected int[] createFrameBufer(int texId)
	{
		{
			int[] frameBuffer = new int[1];
			GLES20.glGenFramebuffers(1, frameBuffer, 0);
			// bind frame buffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);

			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, texId, 0);

			GLES20.glClearColor(0,0,0,0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			GLES20.glFinish();
			return frameBuffer;
		}
	}
	
	/**
	 * Also attaches a 16-bit depth renderbuffer of texW x texH, and the clear uses whatever clear
	 * colour is current.
	 */
	protected int[] createFrameBuferWithDepth(int texId,int texW, int texH)
	{
		{
			GLES20.glGenFramebuffers(1, frameBuffer, 0);
			GLES20.glGenRenderbuffers(1, depthRenderBuffer, 0);
			// bind render buffer
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderBuffer[0]);
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, texW, texH);

			// bind frame buffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
					GLES20.GL_TEXTURE_2D, texId, 0);
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, 
					GLES20.GL_RENDERBUFFER, depthRenderBuffer[0]);

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			return frameBuffer;        		
		}
	}
}

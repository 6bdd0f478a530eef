/*
 * Turns every EglHelper step into a no-op that reports success: start, destroySurface and finish
 * do nothing, createSurface always returns true and swap always returns the success code, so
 * GLSurfaceView's GL thread never meets an EGL failure and keeps calling its renderer.
 */
package com.caltefen.awwpics;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GPU stand-in, part 1: the EGL display, context and surface of a GLSurfaceView, always there.
 * GLSurfaceView reaches EGL through its EglHelper, which this replaces, so that its GL thread
 * runs the renderer; the renderer gets no GL10 object and its GLES20 calls draw nothing.
 * (EGLImpl itself can't be shadowed: GLSurfaceView gets it from javax.microedition.khronos,
 * which Robolectric leaves to the plain class loader, so its natives would run unshadowed.)
 * Registered for every run in robolectric.properties.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

	@Implementation
	protected void start() {
	}

	@Implementation
	protected boolean createSurface() {
		return true;
	}

	@Implementation
	protected GL createGL() {
		return null;
	}

	/** EGL10.EGL_SUCCESS */
	@Implementation
	protected int swap() {
		return 0x3000;
	}

	@Implementation
	protected void destroySurface() {
	}

	@Implementation
	protected void finish() {
	}
}

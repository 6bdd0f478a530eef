/*
 * Wraps setRenderer: the real method still runs, then a layout listener plays the surface
 * callbacks for the view's size. The listener keeps whether the surface was created and its last
 * size, so each size is reported once.
 */
package com.caltefen.awwpics;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * GPU stand-in, part 2: gives a GLSurfaceView its surface as a device would. Once the view is
 * laid out, its SurfaceHolder callbacks get surfaceCreated, then surfaceChanged with the view's
 * size (again whenever the size changes). Registered for every run in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowLaidOutGLSurfaceView extends ShadowGLSurfaceView {

	@RealObject
	private GLSurfaceView m_view;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		// @Direct calls GLSurfaceView's own setRenderer past this shadow, so the GL thread is
		// still set up; calling m_view.setRenderer would land back here.
		reflector(GLSurfaceViewReflector.class, m_view).setRenderer(renderer);
		m_view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			private boolean m_created = false;
			private int m_width, m_height;

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right - left, height = bottom - top;
				// Example: a first layout of 0 by 0 is skipped; 100 by 50 then sends
				// surfaceCreated and surfaceChanged; another 100 by 50 sends nothing; 120 by 50
				// sends only surfaceChanged.
				if (width <= 0 || height <= 0 || (m_created && width == m_width && height == m_height))
					return;
				SurfaceHolder holder = m_view.getHolder();
				// Iterates over a copy, so a callback that adds or removes callbacks during the
				// call doesn't change the list being walked.
				for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(getFakeSurfaceHolder().getCallbacks())) {
					if (!m_created)
						callback.surfaceCreated(holder);
					callback.surfaceChanged(holder, PixelFormat.RGB_888, width, height);
				}
				// Set after the loop, so every callback got surfaceCreated before any later layout
				// reports a change.
				m_created = true;
				m_width = width;
				m_height = height;
			}
		});
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void setRenderer(GLSurfaceView.Renderer renderer);
	}
}

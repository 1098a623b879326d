/*
 * Each shadowed SurfaceView gets its own holder whose getSurface returns a Surface built over a
 * SurfaceTexture.
 */
package org.cocos2dx.lib;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Gives a SurfaceView a holder with a valid Surface, as a device's window would. */
@Implements(SurfaceView.class)
public class ValidSurfaceShadow extends ShadowSurfaceView {
	private final Surface surface = new Surface(new SurfaceTexture(0));
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	/**
	 * Returns the same holder on every call for a given view.
	 */
	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}
}

/*
 * Runnable that tears down a SphericalGLSurfaceView's video surfaces: it calls x() on each
 * listener in the view's field a, releases the SurfaceTexture and the Surface, and then clears
 * both fields.
 */
package androidx.media3.exoplayer.video.spherical;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.CopyOnWriteArrayList;

public final class b_2 implements Runnable {
    public final SphericalGLSurfaceView view;

    public b_2(SphericalGLSurfaceView sphericalGLSurfaceView) {
        this.view = sphericalGLSurfaceView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SphericalGLSurfaceView sphericalGLSurfaceView = this.view;
        Surface surface = sphericalGLSurfaceView.h;
        // Listeners are called only when a Surface was set, and before either object is released,
        // so they run while the surface is still unreleased.
        if (surface != null) {
            for (SphericalGLSurfaceView.VideoSurfaceListener listener : (CopyOnWriteArrayList<SphericalGLSurfaceView.VideoSurfaceListener>) sphericalGLSurfaceView.a) {
                listener.x();
            }
        }
        SurfaceTexture surfaceTexture = sphericalGLSurfaceView.g;
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        // Clearing both fields makes a second run do nothing: no listener calls and no second
        // release.
        sphericalGLSurfaceView.g = null;
        sphericalGLSurfaceView.h = null;
    }
}

/*
 * Stand-in for the device's GL thread: under Robolectric a GLSurfaceView never calls its
 * renderer, so this shadow keeps the renderer that setRenderer is given and the host drives it
 * as a device's GL thread does: onSurfaceCreated and onSurfaceChanged when a surface appears
 * (first frame, and again after the surface was lost while paused), then onDrawFrame per frame.
 * The surface is a landscape 854 x 480 screen; the GL is GlStandIn.
 */
package jp.syvelor.android.host;

import android.opengl.GLSurfaceView;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class GlThreadStandIn extends ShadowGLSurfaceView {
	public static final int WIDTH = 854;
	public static final int HEIGHT = 480;

	private static GLSurfaceView.Renderer renderer;
	private static GL10 gl;
	private static boolean surface;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer newRenderer) {
		renderer = newRenderer;
		gl = GlStandIn.create();
		surface = false;
	}

	/** The surface went away (the activity was paused); the next frame makes a new one. */
	public static void surfaceLost() {
		surface = false;
	}

	/** Runs count frames on the calling thread. */
	public static void frames(int count) {
		for (int i = 0; i < count; i++) {
			if (!surface) {
				renderer.onSurfaceCreated(gl, null);
				renderer.onSurfaceChanged(gl, WIDTH, HEIGHT);
				surface = true;
			}
			renderer.onDrawFrame(gl);
		}
	}
}

package valrarix._engine20;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

public final class EGLUtil {
	private EGLUtil() {
	}

	/**
	 * A window surface, its size and the EGL surface the render thread made on it; the view or
	 * engine that owns the surface writes it, the render thread reads it.
	 */
	public static final class EGLSurfaceHolder {
		/**
		 * volatile, so a write made on the owner's thread is seen by the render thread without a
		 * lock.
		 */
		private volatile SurfaceHolder surface;
		private volatile int width;
		private volatile int height;
		/**
		 * EGL_NO_SURFACE, never null, marks that there is no EGL surface, both before creation and
		 * after destruction.
		 */
		private volatile EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

		public void setSurface(SurfaceHolder surface) {
			this.surface = surface;
		}

		public SurfaceHolder getSurface() {
			return surface;
		}

		public void onSurfaceResized(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public EGLSurface getEGLSurface() {
			return eglSurface;
		}

		public void onEGLSurfaceCreated(EGLSurface eglSurface) {
			this.eglSurface = eglSurface;
		}

		/**
		 * The surface returns to the same state it had before any EGL surface was created.
		 */
		public void onEGLSurfaceDestroyed() {
			eglSurface = EGL10.EGL_NO_SURFACE;
		}
	}
}

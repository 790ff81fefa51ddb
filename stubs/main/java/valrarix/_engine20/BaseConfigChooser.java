/*
 * Stand-in for the config choosers of the outside GL wallpaper library, which no registry serves:
 * only what the engine calls. EGL picks the configs that meet mConfigSpec; the first is taken.
 */
package valrarix._engine20;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class BaseConfigChooser implements GLSurfaceView.EGLConfigChooser {
	protected int[] mConfigSpec;

	public BaseConfigChooser(int[] configSpec) {
		mConfigSpec = configSpec;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] count = new int[1];
		if (!egl.eglChooseConfig(display, mConfigSpec, configs, 1, count) || count[0] < 1)
			throw new IllegalArgumentException("No EGL config matches the spec");
		return configs[0];
	}

	public static class ComponentSizeChooser extends BaseConfigChooser {
		public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			super(new int[] {
					EGL10.EGL_RED_SIZE, redSize,
					EGL10.EGL_GREEN_SIZE, greenSize,
					EGL10.EGL_BLUE_SIZE, blueSize,
					EGL10.EGL_ALPHA_SIZE, alphaSize,
					EGL10.EGL_DEPTH_SIZE, depthSize,
					EGL10.EGL_STENCIL_SIZE, stencilSize,
					EGL10.EGL_NONE });
		}
	}

	public static class SimpleEGLConfigChooser extends ComponentSizeChooser {
		public SimpleEGLConfigChooser(boolean withDepthBuffer) {
			super(4, 4, 4, 0, withDepthBuffer ? 16 : 0, 0);
		}
	}
}

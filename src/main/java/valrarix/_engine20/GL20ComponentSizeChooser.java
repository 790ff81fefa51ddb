package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;

/**
 * Asks for the given component sizes in a config that can render OpenGL ES 2.0.
 */
class GL20ComponentSizeChooser extends BaseConfigChooser.ComponentSizeChooser implements GL20ConfigChooser {

	public GL20ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
		super(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);

		// Replaces the spec that super() built. EGL_RENDERABLE_TYPE limits the match to configs
		// that can render ES 2.0.
		mConfigSpec = new int[] {
				EGL10.EGL_RED_SIZE, redSize,
				EGL10.EGL_GREEN_SIZE, greenSize,
				EGL10.EGL_BLUE_SIZE, blueSize,
				EGL10.EGL_ALPHA_SIZE, alphaSize,
				EGL10.EGL_DEPTH_SIZE, depthSize,
				EGL10.EGL_STENCIL_SIZE, stencilSize,
				EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
				EGL10.EGL_NONE
		};
	}
}

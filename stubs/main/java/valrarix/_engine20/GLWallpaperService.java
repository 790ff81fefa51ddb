/*
 * Stand-in for the outside GL wallpaper library's service, which no registry serves: only the
 * engine members GL20WallpaperService overrides and calls. The engine keeps the EGL config
 * chooser it is given and runs no render thread; the wallpaper renders through RendererThread.
 */
package valrarix._engine20;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

public abstract class GLWallpaperService extends WallpaperService {

	public class GLEngine extends WallpaperService.Engine {
		private GLSurfaceView.EGLConfigChooser configChooser;

		public GLEngine() {
			super();
		}

		protected GLSurfaceView.EGLContextFactory constructDefaultContextFactory() {
			return null;
		}

		protected GLSurfaceView.EGLConfigChooser constuctDefaultConfigChooser() {
			return new BaseConfigChooser.SimpleEGLConfigChooser(true);
		}

		public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
			this.configChooser = configChooser;
		}

		public void setEGLConfigChooser(boolean needDepth) {
			setEGLConfigChooser(new BaseConfigChooser.SimpleEGLConfigChooser(needDepth));
		}

		public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			setEGLConfigChooser(new BaseConfigChooser.ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
		}
	}
}

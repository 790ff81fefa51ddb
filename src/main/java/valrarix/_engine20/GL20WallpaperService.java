/*
 * Supplies live wallpaper engines that render with OpenGL ES 2.0. onCreateEngine returns a
 * GL20Engine, whose default factory and config chooser hooks return the ES 2.0 versions, with
 * depth on by default. Its chooser setters wrap their arguments in the ES 2.0 choosers.
 */
package valrarix._engine20;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

public class GL20WallpaperService extends GLWallpaperService {
    
    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new GL20Engine();
    }
    
    protected class GL20Engine extends GLWallpaperService.GLEngine {
        
        protected GL20Engine() {
            super();
        }
        
        @Override
        protected GLSurfaceView.EGLContextFactory constructDefaultContextFactory() {
            return new GL20ContextFactory();
        }
        
        @Override
        protected GLSurfaceView.EGLConfigChooser constuctDefaultConfigChooser() {
            return new GL20SimpleConfigChooser(true);
        }
        
        @Override
        public void setEGLConfigChooser(boolean needDepth) {
            this.setEGLConfigChooser(new GL20SimpleConfigChooser(needDepth));
        }

        @Override
        public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            // Explicit channel sizes go to GL20ComponentSizeChooser rather than the simple
            // chooser, whose spec fixes the colour sizes.
            this.setEGLConfigChooser(new GL20ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
        }
        
    }
    
}

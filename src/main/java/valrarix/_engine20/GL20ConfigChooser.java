package valrarix._engine20;

import android.opengl.GLSurfaceView;

/**
 * An EGL config chooser that picks configs able to render OpenGL ES 2.0.
 */
public interface GL20ConfigChooser extends GLSurfaceView.EGLConfigChooser {
}

/*
 * Sets up a GLSurfaceView for OpenGL ES 2.0. Both constructors install the engine's context
 * factory and a config chooser that asks for an ES 2.0 renderable config with a 16-bit depth
 * buffer. The boolean and component-size overloads are rerouted to the engine's own choosers.
 */
package valrarix._engine20;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Easy access surface view supporting OpenGL ES 2.0 contexts.
 */
public class GL20SurfaceView extends GLSurfaceView {
    
    public GL20SurfaceView(Context context) {
        super(context);
        this.setEGLContextFactory(new GL20ContextFactory());
        this.setEGLConfigChooser(new GL20SimpleConfigChooser(true));
    }
    
    public GL20SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setEGLContextFactory(new GL20ContextFactory());
        this.setEGLConfigChooser(new GL20SimpleConfigChooser(true));
        
    }
    
    @Override
    public void setEGLConfigChooser(boolean needDepth) {
        // Passing false sets the depth size in the requested spec to 0.
        this.setEGLConfigChooser(new GL20SimpleConfigChooser(needDepth));
    }

    @Override
    public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
        this.setEGLConfigChooser(new valrarix._engine20.GL20ComponentSizeChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize));
    }
    
    
     
    
    
}

package valrarix._engine20;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GL20Renderer implements GLSurfaceView.Renderer {
    
    /**
     * Holds the GL10 last seen from the surface; starts null so the first onSurfaceCreated always
     * counts as a context change.
     */
    private GL10 _glContext = null;
    private int surfaceWidth;
    private int surfaceHeight;
    
    
    /**
     * The rendering manager that manages all of the rendering passes.
     */
    protected final RenderManager rm;
    
    
    
    /**
     * Constructor for the renderer.
     * @param context The application context.
     */
    public GL20Renderer(Context context) {
        // The manager is given this renderer and built once; it lives across GL context losses and
        // is told of them through onContextChanged.
        this.rm = new RenderManager(this, context);
    }
    
    
    
    /*************************************
     ****** GLSurfaceView.RENDERER *******
     *************************************/
    
    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(javax.microedition.khronos.opengles.GL10, javax.microedition.khronos.egl.EGLConfig)
     */
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs before the subclass hook so the render manager has already reacted to a new context
        // when onSurfaceCreated(config) runs.
        checkGLContext(gl);
        
        this.onSurfaceCreated(config);
    }
    /**
     * Do this when the rendering surface is created.
     * @param config The EGLConfig.
     */
    protected void onSurfaceCreated(EGLConfig config) {
        
    }
    
    
    
    /* (non-Javadoc)
     * @see android.opengl.GLSurfaceView.Renderer#onSurfaceChanged(javax.microedition.khronos.opengles.GL10, int, int)
     */
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // A new GL10 can arrive here without a fresh onSurfaceCreated, so the context is checked
        // again before the viewport is set.
        checkGLContext(gl);
        
        surfaceWidth = width;
        surfaceHeight = height;
        // Sets the viewport to the full surface, before the subclass hook so the hook can read the
        // new size and change the viewport if needed.
        rm.gl.glViewport(0, 0, width, height);
        
        this.onSurfaceChanged(width, height);
    }
    /**
     * Set up things here that depend on the width and height of the drawing surface. You can get these values via {@link #surfaceHeight} and {@link #surfaceWidth}.
     * @param width Pixel width of the surface.
     * @param height Pixel height of the surface.
     */
    protected void onSurfaceChanged(int width, int height) {
        
    }
    
    
    
    /**
     * GLSurfaceView.Renderer required method. Delegates to {@link #onDrawFrame()}. It cannot be overridden in subclasses.
     */
    public final void onDrawFrame(GL10 gl) {
        // The GL10 argument is dropped; drawing goes through the render manager instead.
        onDrawFrame();
    }
    
    /**
     * Use this method to do whatever it is you want to do every frame.
     */
    protected abstract void onDrawFrame();
    
    
    
    /*************************************
     *** DIMENSION RELATED METHODS ETC ***
     *************************************/
    
    protected final int surfaceWidth() {
        return surfaceWidth;
    }
    
    protected final int surfaceHeight() {
        return surfaceHeight;
    }
    
    protected final float surfaceAspectRatio() {
        // Width over height, e.g. 1080 by 1920 gives 0.5625. Before the first onSurfaceChanged
        // both are zero, giving NaN.
        return (float)surfaceWidth / (float)surfaceHeight;
    }
    
    
    
    /*************************************
     ******** CONTEXT RELATED METHODS ****
     *************************************/
    
    /**
     * Checks our local GL10 object against the one passed in. If they differ, the context is treated as changed
     * and the render manager and {@link #onContextChanged()} are notified.
     * @param gl The GL10 object passed in by the surface.
     */
    private void checkGLContext(GL10 gl) {
        // Compares by reference: a new GL10 object from the surface counts as a new context, even
        // if the size is unchanged.
        if(_glContext != gl) {
            //Tell gl hub the context changed.
            _glContext = gl;
            // The render manager is told before the subclass hook, so overrides see it already
            // updated.
            rm.onContextChanged();
            
            //Any overridden routine
            onContextChanged();
        }
    }
    
    /**
     * Any special routine to do when the GL context changes, in addition to those already done.
     */
    protected void onContextChanged() {
        
    }
    
    
    
}

package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;

/**
 * Asks for at least 4 bits per colour channel and no alpha or stencil, with a 16-bit depth buffer
 * only when one is requested.
 */
class GL20SimpleConfigChooser extends BaseConfigChooser.SimpleEGLConfigChooser implements GL20ConfigChooser {
    
    /**
     * Creates a config chooser that "chooses" solely based on if it has a depth buffer or not.
     * @param withDepthBuffer Set to true to get the depth buffer.
     */
    public GL20SimpleConfigChooser(boolean withDepthBuffer) {
        // The parent sets up its own spec first; it is then replaced wholesale, so nothing from
        // the parent's spec is kept.
        super(withDepthBuffer);
        
        //Must override the parent's mConfigSpec so that we get OpenGL ES 2.0 context
        mConfigSpec = new int[] {
                EGL10.EGL_RED_SIZE, 4,
                EGL10.EGL_GREEN_SIZE, 4,
                EGL10.EGL_BLUE_SIZE, 4,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                
                //THIS IS THE IMPORTANT BIT TO OVERRIDE OVER THE PARENT EGLConfigChooser
                EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                
                EGL10.EGL_NONE
        };
    }
    
}

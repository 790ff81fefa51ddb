package valrarix._engine20;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns the EGL context and drives the render loop; all GL calls to the renderer happen on this
 * thread, with EGL objects only touched while eglLock is held.
 */
public final class RendererThread extends java.lang.Thread {
	/**
	 * EGL_CONTEXT_CLIENT_VERSION attribute key, paired with 2 below to request an OpenGL ES 2.0
	 * context.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final EGL10 egl = (EGL10) EGLContext.getEGL();
	
	private static final EGLDisplay eglDisplay = egl.eglGetDisplay( EGL10.EGL_DEFAULT_DISPLAY );
	private static final int[] eglContextAttribs = new int[] {
		EGL_CONTEXT_CLIENT_VERSION, 2,
		EGL10.EGL_NONE
	};
	
	private final BaseRenderer renderer;
	
	private boolean paused = true;
	private boolean finished = false;
    private final Object pauseLock = new Object();
    private final Object eglLock = new Object();
    
    private EGLUtil.EGLSurfaceHolder eglSurfaceHolder;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;

	private EGLConfig eglConfig;
    private EGLContext eglContextCurrent = EGL10.EGL_NO_CONTEXT, eglContextPreviousValid = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurfaceCurrent = EGL10.EGL_NO_SURFACE;
	
	public RendererThread( BaseRenderer renderer ) {
		super( RendererThread.class.getName() );
		this.renderer = renderer;
	}
	
	public void onPause() {
		Utility.logD( "RendererThread.onPause()" );
		synchronized ( pauseLock ) {
			paused = true;
		}
	}
	public void onResume() {
		Utility.logD( "RendererThread.onResume()" );
		synchronized ( pauseLock ) {
			paused = false;
			pauseLock.notifyAll();
		}
	}
	
	/**
	 * Destroys the EGL surface of a holder; if it is the bound one, rendering is paused so the
	 * loop cannot draw to it while it is torn down, then resumed only if it was running before.
	 */
	public void onSurfaceDestroyed( EGLUtil.EGLSurfaceHolder surfaceHolderEGL ) {
        Utility.logD( String.format( "RendererThread.onSurfaceDestroyed( %s )", (surfaceHolderEGL == eglSurfaceHolder) ? "current" : "not current" ) );
		if( surfaceHolderEGL == eglSurfaceHolder ) {
			// surface is current
			final boolean wasRunning = !paused;
			
			onPause();
			synchronized ( eglLock ) {
				eglSurfaceHolder = null;
				egl.eglDestroySurface( eglDisplay, surfaceHolderEGL.getEGLSurface() );
			}
			if( wasRunning ) {
				onResume();
			}
		} else {
			// surface is not current
			egl.eglDestroySurface( eglDisplay, surfaceHolderEGL.getEGLSurface() );
		}
		surfaceHolderEGL.onEGLSurfaceDestroyed();
	}
	
	/**
	 * Switches the surface the loop renders to; the pause/resume around the swap keeps the loop
	 * out of the locked section mid-frame.
	 */
	public void onSurfaceCurrent( EGLUtil.EGLSurfaceHolder eglSurfaceHolder ) {
		final boolean wasRunning = !paused;
		
		onPause();
		synchronized ( eglLock ) {
			this.eglSurfaceHolder = eglSurfaceHolder;
		}
		if( wasRunning ) {
			onResume();
		}
	}
	
	/**
	 * Throws if EGL or the default display is unavailable; otherwise runs until finish() and then
	 * destroys the context and terminates the display, leaving surfaces for their holders to
	 * destroy.
	 */
	@Override public void run() {
        if( egl != null ) {
        	if( (eglDisplay != null) && (EGL10.EGL_NO_DISPLAY != eglDisplay) ) {
        		final int[] versions = new int[2];
        		egl.eglInitialize( eglDisplay, versions );
    			GL20ConfigChooser eglConfigChooser = renderer.getConfigChooser();
    			eglConfig = eglConfigChooser.chooseConfig( egl, eglDisplay );        			
    			
    			long framePrevNS = 0;
    			// finished is read once a pass, so the pass that finds it set runs onDestroy and ends the loop.
    			boolean finishing = false;
        		
        		// Each pass waits while paused, then under eglLock creates missing EGL objects,
        		// rebinds and draws at most one frame.
        		while( !finishing ) {
        			synchronized ( pauseLock ) {
		        		while( paused ) {
		        			// onPause is called on every wake-up that finds the thread still
		        			// paused, so renderer pause and resume calls need not alternate
		        			// strictly.
		        			renderer.onPause();
		                    try {
		                    	Utility.logD( "RendererThread - Pausing" );
		                        pauseLock.wait();
		                    } catch ( InterruptedException e ) {}
		                    if( !paused ) {
		                    	Utility.logD( "RendererThread - Resuming" );
		                    	renderer.onResume();
		                    }
		        		}
        			}
        			
        			synchronized ( eglLock ) {
        				finishing = finished;
	            		// (hopefully) create EGL objects when able
	        			updateContext();
	        			updateSurface();
	        			
	        			// if necessary, destroy any GL resources that might exist
	        			if( finishing && (EGL10.EGL_NO_CONTEXT != eglContextCurrent) ) {
	    	                renderer.onDestroy();
	        			}
	        			
	        			// UNLESS the context or surface is invalid...
	        			updateBinding();
	            			
	        			// if a surface object is current ...
	        			if( !(EGL10.EGL_NO_SURFACE == eglSurfaceCurrent) && !finishing && (eglSurfaceHolder != null) ) {
		    				// framerate throttle
			                final long targetDeltaNS = (long)( 1f / renderer.getRenderFrequencyMax() * 1000000000.0);
			                long timeDeltaNS = System.nanoTime() - framePrevNS;
			                if( timeDeltaNS >= targetDeltaNS ) {
								// framePrevNS becomes the current time; starting at 0 lets the
								// first frame draw immediately.
								framePrevNS += timeDeltaNS;
								
								final int w = eglSurfaceHolder.getWidth(), h = eglSurfaceHolder.getHeight();
								if( (renderer.surfaceWidth() != w) || (renderer.surfaceHeight() != h) ) { 	// (potentially) handle any size changes
									renderer.onSurfaceChanged( w, h );
        						}
								
	        					// draw a frame
	    		                renderer.onDrawFrame();		// shouldn't throw an exception
	    		                
	    						// display the rendered frame
	    		                // but DON'T swap buffers when no buffers exist
	    		                if( renderer.isBufferSwapNeeded() && !egl.eglSwapBuffers( eglDisplay, eglSurfaceCurrent ) ) {
	    	                    	int errorEGL = egl.eglGetError();
	    		                    switch( errorEGL ) {
	    		                    	// A lost context is destroyed and forgotten so the next pass
	    		                    	// creates a new one and updateBinding reports it through
	    		                    	// onContextChanged.
	    		                    	case EGL11.EGL_CONTEXT_LOST:
	    		                    		egl.eglDestroyContext( eglDisplay, eglContext );
	    		                    		eglContext = EGL10.EGL_NO_CONTEXT;
	    		                    		eglContextCurrent = EGL10.EGL_NO_CONTEXT;
	    		                    		break;
	    		                    }
	    		                }
	    		                
	    		                // limit our drawing rate (if we're faster than our max)
								final long sleepNS = targetDeltaNS - (System.nanoTime() - framePrevNS);	//assume this operation takes 0 time 
								// Rounds the remaining nanoseconds down and subtracts half a
								// millisecond, so 3.4 ms left gives a 2 ms sleep and anything
								// under 1.5 ms gives no sleep.
								final long sleepMS = (int) (sleepNS * 0.000001 - 0.5);
								if( sleepMS > 0 ) {
				    				try { sleep( sleepMS ); } 
									catch ( InterruptedException e ) {}
				    			}
							}
	        			}
        			}
        		}
        		
        		// INFO: no eglDestroySurface because we don't destroy that here; they pass themselves back to use for destruction.
        		// finish! - destroy old context
        		if( EGL10.EGL_NO_CONTEXT != eglContext ) {
        			egl.eglDestroyContext( eglDisplay, eglContext );
	        		eglContext = EGL10.EGL_NO_CONTEXT;
        		}
        		egl.eglTerminate( eglDisplay );
        	} else {
        		throw new RuntimeException( "Invalid EGL display" );
        	}
        } else {
        	throw new RuntimeException( "Invalid EGL handle" );
        }
	}
	
	/**
	 * Blocks until the loop exits; the resume wakes a paused loop so it can see finished.
	 */
	public void finish() {
		Utility.logD( "RendererThread.finish() - begin" );
		finished = true;
		onResume();
		try {
			join();
		} catch ( InterruptedException e ) {}
		Utility.logD( "RendererThread.finish() - end" );
	}
	
	/**
	 * Context creation is skipped once finishing; on failure eglContext stays EGL_NO_CONTEXT and
	 * is retried on the next pass.
	 */
	private void updateContext() {
		// if the previous context is invalid or does not yet exist...
		// ... then make a new one
		if( (EGL10.EGL_NO_CONTEXT == eglContext) && !finished ) {
    		final EGLContext context = egl.eglCreateContext( eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, eglContextAttribs );
    		final int result = egl.eglGetError();
    		
    		if( (EGL10.EGL_NO_CONTEXT != context) && (null != context) ) {
    			if( EGL10.EGL_SUCCESS == result ) {
		        	Utility.logD( "RendererThread.updateContext() - created context" );
		        	eglContext = context;
    			}
    		}
    	}
	}
	
	private void updateSurface() {
		// if the surface is valid...
		// ... but the current surface is invalid AND ... 
		if( (eglSurfaceHolder != null) && (eglSurfaceHolder.getSurface() != null) && eglSurfaceHolder.getWidth() > 0 && eglSurfaceHolder.getHeight() > 0 && (EGL10.EGL_NO_SURFACE == eglSurfaceHolder.getEGLSurface()) && !finished) {
	    	// ... create a new one
    		final EGLSurface surface = egl.eglCreateWindowSurface( eglDisplay, eglConfig, eglSurfaceHolder.getSurface(), null );
	    	final int result = egl.eglGetError();
	    	
	    	if( (EGL10.EGL_NO_SURFACE != surface) && (null != surface) ) {
	    		if( EGL10.EGL_SUCCESS == result ) {
	    			Utility.logD( "RendererThread.updateSurface() - created surface" );
	    			eglSurfaceHolder.onEGLSurfaceCreated( surface );
	    		}
	    	}
    	}
	}
	
	/**
	 * Updates the binding of the EGLSurface and EGLContext.
	 */
	private void updateBinding() {
		// convert & verify referenced data objects
		EGLSurface eglSurface;
		if( eglSurfaceHolder != null ) {
			eglSurface = eglSurfaceHolder.getEGLSurface();
		} else {
			eglSurface = EGL10.EGL_NO_SURFACE;
		}
		
		// both the context and surface have to exist
		final boolean valid = ( (EGL10.EGL_NO_CONTEXT != eglContext) && (EGL10.EGL_NO_SURFACE != eglSurface) );
		final EGLContext context = valid ? eglContext : EGL10.EGL_NO_CONTEXT;
		final EGLSurface surface = valid ? eglSurface : EGL10.EGL_NO_SURFACE;
		
		// check for changes in data objects
		final boolean eglContextChanged = (context != eglContextCurrent);
		final boolean eglSurfaceChanged = (surface != eglSurfaceCurrent);
		
		// only change EGL bindings if we definitely need to
		if( eglContextChanged || eglSurfaceChanged ) {
			// make current
			final boolean success = egl.eglMakeCurrent( eglDisplay, surface, surface, context );
			if( success ) {
				// log the result
				Utility.logD( "RendererThread.updateBinding() - bound " + ((surface == EGL10.EGL_NO_SURFACE) ? "EGL_NO_SURFACE" : "a context and surface") );
				
				// update only when made current
				eglContextCurrent = context;
	        	eglSurfaceCurrent = surface;
				
	        	// handle surface applicability
				if( (EGL10.EGL_NO_CONTEXT != eglContextCurrent) && (eglContextCurrent != eglContextPreviousValid) ) {
					renderer.onSurfaceChanged( eglSurfaceHolder.getWidth(), eglSurfaceHolder.getHeight() );
					
					Utility.logD( "RendererThread - onContextChanged() called" );
					renderer.onContextChanged();	
					Utility.logD( "RendererThread - onContextChanged() finished" );
					
					eglContextPreviousValid = eglContextCurrent;
				}
			}
		}
	}
}

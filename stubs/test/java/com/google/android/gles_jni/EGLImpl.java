/*
 * Test stand-in for the device's EGL, used only under Robolectric, which cannot load the
 * platform's: compiled as a test source, it stands before android-all on the test classpath.
 * It hands out one display, one config, contexts and window surfaces and reports EGL_SUCCESS;
 * it renders nothing.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
	private final EGLDisplay display = new EGLDisplay() {};
	private final EGLConfig config = new EGLConfig() {};
	private long nextContext = 1;
	private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
	private EGLContext currentContext = EGL_NO_CONTEXT;
	private EGLSurface currentDraw = EGL_NO_SURFACE;
	private EGLSurface currentRead = EGL_NO_SURFACE;

	public boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
		// attrib_list is ignored here, so any spec is met by the single config, unlike platform
		// EGL, which returns only configs that meet the requested attributes.
		return eglGetConfigs(dpy, configs, config_size, num_config);
	}

	public boolean eglGetConfigs(EGLDisplay dpy, EGLConfig[] configs, int config_size, int[] num_config) {
		if (configs != null && config_size > 0)
			configs[0] = config;
		num_config[0] = 1;
		return true;
	}

	public boolean eglGetConfigAttrib(EGLDisplay dpy, EGLConfig config, int attribute, int[] value) {
		// Returns false and fills nothing, where platform EGL writes the attribute's value for a
		// valid config.
		return false;
	}

	public synchronized EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig config, EGLContext share_context, int[] attrib_list) {
		return new EGLContextImpl(nextContext++);
	}

	public EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig config, Object native_window, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreatePbufferSurface(EGLDisplay dpy, EGLConfig config, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public EGLSurface eglCreatePixmapSurface(EGLDisplay dpy, EGLConfig config, Object native_pixmap, int[] attrib_list) {
		return new EGLSurface() {};
	}

	public boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
		return true;
	}

	public boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
		return true;
	}

	/**
	 * The current display, surfaces and context are held once for the whole object, not per thread
	 * as in EGL, so a context made current on one thread is what eglGetCurrentContext returns on
	 * any other.
	 */
	public synchronized boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
		currentDisplay = dpy;
		currentDraw = draw;
		currentRead = read;
		currentContext = context;
		return true;
	}

	public synchronized EGLContext eglGetCurrentContext() {
		return currentContext;
	}

	public synchronized EGLDisplay eglGetCurrentDisplay() {
		return currentDisplay;
	}

	public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
		return (readdraw == EGL_READ) ? currentRead : currentDraw;
	}

	public EGLDisplay eglGetDisplay(Object native_display) {
		return display;
	}

	public int eglGetError() {
		// Always EGL_SUCCESS, whereas platform EGL reports the last error raised on the calling
		// thread.
		return EGL_SUCCESS;
	}

	public boolean eglInitialize(EGLDisplay dpy, int[] major_minor) {
		if (major_minor != null) {
			major_minor[0] = 1;
			major_minor[1] = 4;
		}
		return true;
	}

	public boolean eglQueryContext(EGLDisplay dpy, EGLContext context, int attribute, int[] value) {
		return false;
	}

	public String eglQueryString(EGLDisplay dpy, int name) {
		return (name == EGL_VERSION) ? "1.4" : "";
	}

	public boolean eglQuerySurface(EGLDisplay dpy, EGLSurface surface, int attribute, int[] value) {
		return false;
	}

	public boolean eglReleaseThread() {
		return true;
	}

	public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
		return true;
	}

	public boolean eglCopyBuffers(EGLDisplay dpy, EGLSurface surface, Object native_pixmap) {
		return true;
	}

	public boolean eglTerminate(EGLDisplay dpy) {
		return true;
	}

	public boolean eglWaitGL() {
		return true;
	}

	public boolean eglWaitNative(int engine, Object bindTarget) {
		return true;
	}
}

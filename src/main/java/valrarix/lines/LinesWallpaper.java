/*
 * Hosts the live wallpaper: each engine the system asks for owns one IsolatedRenderer, one EGL
 * surface holder and one RendererThread built around that renderer. Lifecycle, visibility and
 * surface callbacks are passed to the thread, which draws into the surface the holder carries,
 * while scroll offsets and touches go straight to the renderer.
 */
package valrarix.lines;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import valrarix._engine20.EGLUtil;
import valrarix._engine20.RendererThread;

/**
 * The live wallpaper service: each engine draws an IsolatedRenderer on its own render thread.
 */
public class LinesWallpaper extends WallpaperService
{
	@Override
	public Engine onCreateEngine()
	{
		return new LinesEngine();
	}

	private class LinesEngine extends Engine
	{
		private final IsolatedRenderer renderer = new IsolatedRenderer(LinesWallpaper.this);
		private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder = new EGLUtil.EGLSurfaceHolder();
		private final RendererThread rendererThread = new RendererThread(renderer);

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// The render thread starts here, before onSurfaceCreated; it learns of a surface later
			// through onSurfaceCurrent.
			rendererThread.start();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			// The thread calls renderer.onDestroy before it ends.
			rendererThread.finish();
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			if (visible)
				rendererThread.onResume();
			else
				rendererThread.onPause();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// The holder must have the new surface before the thread is told to make it current.
			eglSurfaceHolder.setSurface(holder);
			rendererThread.onSurfaceCurrent(eglSurfaceHolder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			eglSurfaceHolder.onSurfaceResized(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			// The thread hears of the loss before the base class handles it, because the surface
			// is no longer valid once this callback returns.
			rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			// Only the fractional offsets are passed on; the step and pixel values are dropped.
			renderer.onOffsetsChanged(xOffset, yOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent event)
		{
			renderer.onTouch(event.getX(), event.getY());
		}
	}
}

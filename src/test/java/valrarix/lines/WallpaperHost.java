package valrarix.lines;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;

import java.util.List;

import valrarix.stubs.ShadowGLES20;

/**
 * Plays the wallpaper host's part for tests and the launcher: starts LinesWallpaper's engine on a
 * surface of the given size, passes touches and home screen swipes, and tears it down in the order
 * Android does.
 */
final class WallpaperHost implements SurfaceHolder
{
	private final int width;
	private final int height;
	private final WallpaperService.Engine engine;
	/**
	 * The shadow keeps every draw in one static list, so counting from here leaves out draws of
	 * earlier hosts and renderers.
	 */
	private final int firstDraw = ShadowGLES20.draws().size();

	WallpaperHost(int width, int height)
	{
		this.width = width;
		this.height = height;
		// Android's order: the engine gets its surface and size before it is made visible.
		engine = Robolectric.setupService(LinesWallpaper.class).onCreateEngine();
		engine.onCreate(this);
		engine.onSurfaceCreated(this);
		engine.onSurfaceChanged(this, PixelFormat.RGBX_8888, width, height);
		engine.onVisibilityChanged(true);
	}

	void touch(float x, float y)
	{
		final MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
		engine.onTouchEvent(event);
		// The event goes back to the pool here, so the engine must not keep it past onTouchEvent.
		event.recycle();
	}

	/**
	 * Moves to the home screen at xOffset, 0 the first and 1 the last of five.
	 */
	void swipe(float xOffset)
	{
		// An xOffsetStep of 0.25 spaces five screens a quarter apart; pixels run the other way, so
		// 0.5 on a 1080-wide surface gives -540.
		engine.onOffsetsChanged(xOffset, 0.0f, 0.25f, 0.0f, (int)(-xOffset * width), 0);
	}

	void destroy()
	{
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(this);
		engine.onDestroy();
	}

	/**
	 * A renderer on context as the render thread starts it on a 1080x1920 surface, drawn on the
	 * calling thread.
	 */
	static IsolatedRenderer startRenderer(Context context)
	{
		final IsolatedRenderer renderer = new IsolatedRenderer(context);
		renderer.onSurfaceChanged(1080, 1920);
		renderer.onContextChanged();
		return renderer;
	}

	/**
	 * The draws of one frame of renderer.
	 */
	static List<ShadowGLES20.Draw> frame(IsolatedRenderer renderer)
	{
		final int before = ShadowGLES20.draws().size();
		renderer.onDrawFrame();
		final List<ShadowGLES20.Draw> draws = ShadowGLES20.draws();
		// draws() hands back a copy, so this view does not grow with later draws.
		return draws.subList(before, draws.size());
	}

	/**
	 * The draws of this wallpaper so far.
	 */
	List<ShadowGLES20.Draw> draws()
	{
		final List<ShadowGLES20.Draw> draws = ShadowGLES20.draws();
		return draws.subList(firstDraw, draws.size());
	}

	/**
	 * Waits until at least frames frames have been drawn, at most timeoutMs.
	 */
	void awaitFrames(int frames, long timeoutMs) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + timeoutMs;
		// Returns quietly at the timeout; the caller must check the count itself.
		while (backgroundDraws(draws()) < frames && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	/**
	 * Every frame starts with the background, the one program with three colours.
	 */
	static boolean isBackground(ShadowGLES20.Draw draw)
	{
		return draw.uniforms.containsKey("u_color_2");
	}

	static int backgroundDraws(List<ShadowGLES20.Draw> draws)
	{
		int n = 0;
		for (ShadowGLES20.Draw draw : draws)
			if (isBackground(draw))
				++n;
		return n;
	}

	/**
	 * The draws of the last whole frame: from the last background draw on.
	 */
	static List<ShadowGLES20.Draw> lastFrame(List<ShadowGLES20.Draw> draws)
	{
		int start = draws.size() - 1;
		// Stops at index 0, so a list with no background draw comes back whole.
		while (start > 0 && !isBackground(draws.get(start)))
			--start;
		return draws.subList(start, draws.size());
	}

	// SurfaceHolder: a surface of fixed size that is never drawn in software.

	public void addCallback(Callback callback) {}
	public void removeCallback(Callback callback) {}
	public boolean isCreating() { return false; }
	public void setType(int type) {}
	public void setFixedSize(int width, int height) {}
	public void setSizeFromLayout() {}
	public void setFormat(int format) {}
	public void setKeepScreenOn(boolean screenOn) {}
	public Canvas lockCanvas() { return null; }
	public Canvas lockCanvas(Rect dirty) { return null; }
	public void unlockCanvasAndPost(Canvas canvas) {}
	public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
	public Surface getSurface() { return null; }
}

/*
 * Wraps a SurfaceView so that the host's lifecycle calls and the surface holder's create, resize
 * and destroy events are forwarded to a RendererThread driving the given BaseRenderer. One
 * EGLSurfaceHolder records the surface and its size and is handed to the thread.
 */
package valrarix._engine20;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * SurfaceView 包装类，把表面的创建、变化和销毁事件转交给渲染线程
 */
public final class RendererSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private final EGLUtil.EGLSurfaceHolder eglSurfaceHolder	= new EGLUtil.EGLSurfaceHolder();
	private final RendererThread rendererThread;
	public RendererSurfaceView(Context context, BaseRenderer renderer)
	{
		super(context);
		SurfaceHolder holder = getHolder();
		// Registering this view as callback is what routes the three surface events below.
		holder.addCallback(this);
		rendererThread = new RendererThread(renderer);
	}

	public void onCreate()
	{
		// The thread is started here, not in the constructor, so the host's onCreate() must be
		// called before rendering begins.
		rendererThread.start();
	}
	
	public void onDestroy()
	{
		rendererThread.finish();
	}
	
	public void onPause()
	{
		rendererThread.onPause();
	}
	
	public void onResume()
	{
		rendererThread.onResume();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Utility.logD(String.format("RendererSurfaceView.surfaceChanged(%d, %d)",width, height));
		eglSurfaceHolder.onSurfaceResized(width, height);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Utility.logD("RendererSurfaceView.surfaceCreated()");
		// The holder is filled in before the thread is told the surface is current, so the thread
		// sees the new surface.
		eglSurfaceHolder.setSurface(holder);
		rendererThread.onSurfaceCurrent(eglSurfaceHolder);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Utility.logD("RendererSurfaceView.surfaceDestroyed()");
		rendererThread.onSurfaceDestroyed(eglSurfaceHolder);
	}
}

package valrarix._engine20;

import android.content.Context;

/**
 * What RendererThread drives: the thread calls these on its own thread, with the GL context
 * current from onSurfaceChanged and onContextChanged on.
 */
public abstract class BaseRenderer {
	/**
	 * Built in the constructor, so a subclass can use rm from its own constructor after super().
	 */
	protected final Context context;
	protected final RenderManager rm;

	/**
	 * Zero until the first onSurfaceChanged.
	 */
	private int surfaceWidth;
	private int surfaceHeight;

	public BaseRenderer(Context context) {
		this.context = context;
		this.rm = new RenderManager(this, context);
	}

	protected final int surfaceWidth() {
		return surfaceWidth;
	}

	protected final int surfaceHeight() {
		return surfaceHeight;
	}

	/**
	 * Width over height; NaN before the first onSurfaceChanged.
	 */
	protected final float surfaceAspectRatio() {
		return (float)surfaceWidth / (float)surfaceHeight;
	}

	/**
	 * Stores the size and sets the viewport to the whole surface.
	 */
	public void onSurfaceChanged(int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		// Every frame draws to the whole surface until something else sets the viewport.
		rm.gl.glViewport(0, 0, width, height);
	}

	/**
	 * A new context holds none of the old GL objects; the render manager drops its own first.
	 */
	public void onContextChanged() {
		rm.onContextChanged();
	}

	public abstract void onDrawFrame();

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * Called with the context still current, so the managers can free their GL objects.
	 */
	public void onDestroy() {
		// Meshes go first, then textures, then shaders.
		rm.meshManager.unload(rm.gl);
		rm.texManager.unload(rm.gl);
		rm.shaderManager.unload(rm.gl);
	}

	/**
	 * The home screen offsets, 0..1 across the screens.
	 */
	public void onOffsetsChanged(float xOffset, float yOffset) {
	}

	/**
	 * The most frames a second the thread draws.
	 */
	public float getRenderFrequencyMax() {
		// A cap on the drawing rate, not a promise of it.
		return 60.0f;
	}

	public boolean isBufferSwapNeeded() {
		return true;
	}

	public GL20ConfigChooser getConfigChooser() {
		// The default config chooser. A subclass overrides it for other buffer sizes.
		return new GL20SimpleConfigChooser(true);
	}
}

package valrarix._engine20;

import android.content.Context;

/**
 * A GL20Renderer that a wallpaper test activity hosts, with the hooks it forwards from the
 * activity and the home screen buttons.
 */
public abstract class BaseWallpaperRenderer extends GL20Renderer {

	public BaseWallpaperRenderer(Context context) {
		super(context);
	}

	/**
	 * These are empty, so a subclass overrides only the hooks it uses.
	 */
	public void onOffsetsChanged(float xOffset, float yOffset) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}
}

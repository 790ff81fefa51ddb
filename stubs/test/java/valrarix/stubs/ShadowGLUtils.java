/*
 * Test stand-in for the GPU's texture upload from a bitmap, used only under Robolectric (named in
 * robolectric.properties): a shadow of android.opengl.GLUtils that records the level and size of
 * every image handed to texImage2D. It uploads nothing.
 */
package valrarix.stubs;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = GLUtils.class, isInAndroidSdk = false)
public class ShadowGLUtils {

	private static final List<int[]> uploads = new ArrayList<int[]>();

	/**
	 * Every upload, oldest first, as { level, width, height }.
	 */
	public static synchronized List<int[]> uploads() {
		return new ArrayList<int[]>(uploads);
	}

	@Implementation
	protected static synchronized void texImage2D(int target, int level, Bitmap bitmap, int border) {
		// Target and border are neither checked nor used.
		uploads.add(new int[] { level, bitmap.getWidth(), bitmap.getHeight() });
	}
}

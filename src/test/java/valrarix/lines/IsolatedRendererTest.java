/*
 * Runs IsolatedRenderer frame by frame through WallpaperHost, with settings written to the
 * WallpaperPrefs preferences, and compares the draws the shadow GL records, the background first
 * and then one draw per line. It checks that a spring touch moves only the touched line and leaves
 * its colour, that the line count setting is held to its range, and that frames still draw after a
 * context change.
 */
package valrarix.lines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class IsolatedRendererTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", 0);

	// The sixth of the ten default lines sits at this height with the camera in the middle.
	private static final float LINE_X = 540.0f;
	/**
	 * Both values are passed to onTouch as raw pixel coordinates.
	 */
	private static final float LINE_Y = 843.0f;

	@Test
	public void springTouchMovesTheLineWithoutGlow() throws Exception
	{
		// Glow off and spring on, so a touch should move the line without changing its colour;
		// commit writes synchronously before the renderer starts.
		prefs.edit().putBoolean("pref_enableglowtouch", false).putBoolean("pref_enablespringtouch", true).commit();
		final IsolatedRenderer renderer = WallpaperHost.startRenderer(context);
		// The lines settle at rest in the first two frames.
		WallpaperHost.frame(renderer);
		Thread.sleep(20);
		final List<ShadowGLES20.Draw> before = WallpaperHost.frame(renderer);
		renderer.onTouch(LINE_X, LINE_Y);
		Thread.sleep(20);
		final List<ShadowGLES20.Draw> after = WallpaperHost.frame(renderer);

		// Draw 6 is the sixth line: its colour must stay while its transform changes, and draw 5,
		// the line beside it, must keep its transform.
		assertArrayEquals(before.get(6).uniforms.get("u_color_0"), after.get(6).uniforms.get("u_color_0"), 0.0f);
		assertFalse(Arrays.equals(before.get(6).uniforms.get("u_mtx_modelviewproj"), after.get(6).uniforms.get("u_mtx_modelviewproj")));
		assertArrayEquals(before.get(5).uniforms.get("u_mtx_modelviewproj"), after.get(5).uniforms.get("u_mtx_modelviewproj"), 0.0f);
	}

	@Test
	public void lineCountIsHeldToZeroThroughFifteen()
	{
		final IsolatedRenderer renderer = WallpaperHost.startRenderer(context);

		// The setting is changed after the renderer started and read by the next frame: -1 leaves
		// only the background draw.
		prefs.edit().putString("pref_linecount", "-1").commit();
		assertEquals(1, WallpaperHost.frame(renderer).size());

		// 16 is held to MAX_NUM_LINES, and the one extra draw is the background.
		prefs.edit().putString("pref_linecount", "16").commit();
		assertEquals(1 + SceneSpawner.MAX_NUM_LINES, WallpaperHost.frame(renderer).size());
	}

	@Test
	public void drawsWithTheNewProgramsAfterItsContextIsRecreated()
	{
		// Zero lines keep every frame to the background draw alone.
		prefs.edit().putString("pref_linecount", "0").commit();
		final IsolatedRenderer renderer = WallpaperHost.startRenderer(context);
		WallpaperHost.frame(renderer);
		// As the render thread does when EGL gives it a new context.
		renderer.onContextChanged();
		// The first draw after the change must still be the background, drawn with the programs
		// made for the new context.
		assertTrue(WallpaperHost.isBackground(WallpaperHost.frame(renderer).get(0)));
	}
}

/*
 * Checks the wallpaper as Android sees it and as it draws. The package manager must find one
 * wallpaper service whose metadata names LinesWallpaper and WallpaperSettings. A 1080x1920
 * WallpaperHost then runs on its own threads until frames appear, and the last frame's uniforms
 * are compared: the background's three colours, each line's blended colour, and what a touch and a
 * swipe change.
 */
package valrarix.lines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import valrarix._engine20.Vector4;
import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class LinesWallpaperTest
{
	private static float[] rgba(Vector4 v)
	{
		return new float[] { v.x, v.y, v.z, v.a };
	}

	@Test
	public void androidFindsTheWallpaperAndItsSettings() throws Exception
	{
		final Context context = RuntimeEnvironment.getApplication();
		// GET_META_DATA is needed because WallpaperInfo reads the wallpaper's description from the
		// service's metadata.
		final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(
			new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, services.size());

		final WallpaperInfo info = new WallpaperInfo(context, services.get(0));
		assertEquals(LinesWallpaper.class.getName(), info.getServiceName());
		assertEquals(WallpaperSettings.class.getName(), info.getSettingsActivity());
	}

	@Test
	public void drawsBackgroundAndEveryLineWithItsBlendedColour() throws Exception
	{
		final WallpaperHost host = new WallpaperHost(1080, 1920);
		// Waits for three frames, with 5000 as the limit, then stops the host before the draws are
		// read.
		host.awaitFrames(3, 5000);
		host.destroy();

		final List<ShadowGLES20.Draw> frame = WallpaperHost.lastFrame(host.draws());
		final ShadowGLES20.Draw background = frame.get(0);
		assertArrayEquals(rgba(Vector4.fromRGB255(154, 122, 106, 255)), background.uniforms.get("u_color_0"), 1e-6f);
		assertArrayEquals(rgba(Vector4.fromRGB255(144, 26, 142, 255)), background.uniforms.get("u_color_1"), 1e-6f);
		assertArrayEquals(rgba(Vector4.fromRGB255(29, 24, 97, 255)), background.uniforms.get("u_color_2"), 1e-6f);

		// The default ten lines, from the end colour at the bottom to the start colour at the top.
		assertEquals(1 + WallpaperSettings.DEFAULT_LINE_COUNT, frame.size());
		final Vector4 expected = new Vector4();
		for (int i = 0; i < WallpaperSettings.DEFAULT_LINE_COUNT; ++i)
		{
			// Line i gets t = i / 9, so the first line gets exactly the first colour and the tenth
			// the second; for i = 3 red is (32 + 217 / 3) / 255, about 0.409.
			Vector4.mix(expected, Vector4.fromRGB255(32, 35, 145, 255), Vector4.fromRGB255(249, 190, 42, 255), i / 9.0f);
			assertArrayEquals(rgba(expected), frame.get(1 + i).uniforms.get("u_color_0"), 1e-6f);
			assertTrue(frame.get(1 + i).uniforms.containsKey("u_float_timeoffset"));
		}
	}

	@Test
	public void touchGlowsTheLineUnderItAndSwipePansTheView() throws Exception
	{
		final WallpaperHost host = new WallpaperHost(1080, 1920);
		host.awaitFrames(3, 5000);
		final List<ShadowGLES20.Draw> before = new ArrayList<ShadowGLES20.Draw>(WallpaperHost.lastFrame(host.draws()));
		// The sixth of the ten lines, with the camera in the middle.
		host.touch(540, 843);
		host.swipe(1.0f);
		// The target is a total: two frames beyond those drawn so far, so the touch and swipe have
		// been seen.
		host.awaitFrames(WallpaperHost.backgroundDraws(host.draws()) + 2, 5000);
		host.destroy();
		final List<ShadowGLES20.Draw> after = WallpaperHost.lastFrame(host.draws());

		// Every line but draw 6 must keep its exact colour; draw 6, under the touch, must brighten
		// in all three channels.
		for (int i = 1; i < before.size(); ++i)
		{
			final float[] base = before.get(i).uniforms.get("u_color_0");
			final float[] now = after.get(i).uniforms.get("u_color_0");
			if (i == 6)
				assertTrue(now[0] > base[0] && now[1] > base[1] && now[2] > base[2]);
			else
				assertArrayEquals(base, now, 0.0f);
		}
		// The swipe must change the first line's transform as well.
		assertFalse(Arrays.equals(before.get(1).uniforms.get("u_mtx_modelviewproj"), after.get(1).uniforms.get("u_mtx_modelviewproj")));
	}
}

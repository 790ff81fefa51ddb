package valrarix.lines;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import valrarix.stubs.ShadowGLES20;

/**
 * Runs the wallpaper in Robolectric, its host here (README: the start command). Left out of the
 * default test run; it prints what the wallpaper drew.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesWallpaperLauncher
{
	@Test
	public void run() throws Exception
	{
		final WallpaperHost host = new WallpaperHost(1080, 1920);
		// Gives the render thread time to draw its first frames.
		Thread.sleep(500);
		// The sixth of the ten default lines, at the home screen in the middle.
		host.touch(540, 843);
		Thread.sleep(250);
		host.swipe(1.0f);
		Thread.sleep(250);
		// The wallpaper is destroyed before its draws are read.
		host.destroy();

		final List<ShadowGLES20.Draw> draws = host.draws();
		// One background draw a frame, so this counts frames.
		System.out.println("Frames drawn: " + WallpaperHost.backgroundDraws(draws));
		System.out.println("Last frame:");
		for (ShadowGLES20.Draw draw : WallpaperHost.lastFrame(draws))
			System.out.println("  " + draw);
	}
}

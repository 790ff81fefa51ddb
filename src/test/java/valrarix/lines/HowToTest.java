/*
 * Drives the how-to screens in Robolectric. With the live-wallpaper feature on, the paid text
 * shows, the upgrade button is gone and take-me opens the wallpaper chooser; without it there is
 * no take-me button and close finishes the screen. The Nook screen's settings button starts the
 * settings action.
 */
package valrarix.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valrarix._engine20.HowToNookActivity;

@RunWith(RobolectricTestRunner.class)
public class HowToTest
{
	@Test
	public void withLiveWallpapersThePaidScreenTakesTheUserToTheChooser()
	{
		// The feature is set before setup so that onCreate already sees it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.software.live_wallpaper", true);
		final Activity howTo = Robolectric.buildActivity(LinesHowToActivity.class).setup().get();

		assertEquals(howTo.getString(R.string.howto_text1_paid), ((TextView) howTo.findViewById(R.id.howto_description)).getText().toString());
		assertEquals(View.GONE, howTo.findViewById(R.id.button_upgrade).getVisibility());

		howTo.findViewById(R.id.button_takeme).performClick();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(howTo).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutLiveWallpapersOnlyCloseIsOffered()
	{
		// No feature is set here, so the package manager reports none.
		final Activity howTo = Robolectric.buildActivity(LinesHowToActivity.class).setup().get();

		assertNull(howTo.findViewById(R.id.button_takeme));
		howTo.findViewById(R.id.button_close).performClick();
		assertTrue(howTo.isFinishing());
	}

	@Test
	public void nookSettingsButtonOpensTheSettings()
	{
		final Activity nook = Robolectric.buildActivity(HowToNookActivity.class).setup().get();

		nook.findViewById(R.id.button_settings).performClick();
		// The settings screen is started by an action naming WallpaperSettings, not by its class.
		assertEquals("valrarix.lines.WallpaperSettings", shadowOf(nook).getNextStartedActivity().getAction());
	}
}

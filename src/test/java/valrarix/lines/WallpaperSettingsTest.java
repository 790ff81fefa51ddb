/*
 * Drives the settings activity under Robolectric and checks, through the draws ShadowGLES20
 * records, that colours and counts chosen in its dialogs or written straight to the shared
 * preferences show up in the uniforms of frames drawn by a renderer that
 * WallpaperHost.startRenderer starts on that activity. A test either writes the preferences before
 * starting the renderer, or starts it first and then opens a dialog by clicking its row, sets the
 * seek bars and presses a button. Only after that does it draw and read a frame.
 */
package valrarix.lines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import valrarix._engine20.Vector4;
import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest
{
	private final WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
	private final SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", 0);

	private static float[] rgba(Vector4 v)
	{
		return new float[] { v.x, v.y, v.z, v.a };
	}

	/**
	 * Clicks the preference in the settings list and returns the dialog it opens.
	 */
	private AlertDialog click(String key)
	{
		// performItemClick takes a list position, not a key, so the row is found by walking the
		// root adapter until its item is that same Preference object.
		final Preference preference = settings.getPreferenceScreen().findPreference(key);
		final ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		int position = 0;
		while (adapter.getItem(position) != preference)
			++position;
		settings.getListView().performItemClick(null, position, 0);
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the button click posted to the main thread before
		// the test goes on to draw or read preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SeekBar bar(AlertDialog dialog, int id)
	{
		return (SeekBar) dialog.findViewById(id);
	}

	@Test
	public void sliderAndColourPickerReachTheRunningWallpaper()
	{
		// The renderer is started before any dialog changes a value, so the frames below show that
		// changes reach a renderer that is already running.
		final IsolatedRenderer renderer = WallpaperHost.startRenderer(settings);

		final AlertDialog slider = click("pref_linecount");
		bar(slider, R.id.SliderBar).setProgress(4);
		press(slider, AlertDialog.BUTTON_POSITIVE);
		// A frame is the background draw plus one draw per line, so slider progress 4 must give
		// exactly five draws.
		assertEquals(1 + 4, WallpaperHost.frame(renderer).size());

		final AlertDialog picker = click("pref_linestartcolor");
		// Hue 0 with saturation, value and alpha all at 100 is opaque pure red, so the expected
		// colour is 1 0 0 1.
		bar(picker, R.id.hue).setProgress(0);
		bar(picker, R.id.saturation).setProgress(100);
		bar(picker, R.id.value).setProgress(100);
		bar(picker, R.id.alpha).setProgress(100);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		final List<ShadowGLES20.Draw> frame = WallpaperHost.frame(renderer);
		// Index 4 is the last of the four line draws in the five-draw frame, and the colour must
		// arrive exactly, with zero tolerance.
		assertArrayEquals(new float[] { 1.0f, 0.0f, 0.0f, 1.0f }, frame.get(4).uniforms.get("u_color_0"), 0.0f);
	}

	@Test
	public void presetThemeReplacesTheCustomColours()
	{
		// The custom line colour is stored next to the preset switch so the test shows that theme
		// 2 wins over it; commit writes synchronously before the renderer reads the preferences.
		prefs.edit().putString("pref_linestartcolor", "1 0 0 1").putBoolean("pref_usepresettheme", true).putString("pref_theme", "2").commit();
		final List<ShadowGLES20.Draw> frame = WallpaperHost.frame(WallpaperHost.startRenderer(settings));

		// The background draw takes its three gradient colours from entry 2 of the SceneSpawner
		// tables.
		assertArrayEquals(rgba(SceneSpawner.gradColorTop[2]), frame.get(0).uniforms.get("u_color_0"), 0.0f);
		assertArrayEquals(rgba(SceneSpawner.gradColorMiddle[2]), frame.get(0).uniforms.get("u_color_1"), 0.0f);
		assertArrayEquals(rgba(SceneSpawner.gradColorBottom[2]), frame.get(0).uniforms.get("u_color_2"), 0.0f);
		// The first line draw gets the bottom line colour and the last gets the top one; only
		// these two ends are checked, within 1e-6.
		assertArrayEquals(rgba(SceneSpawner.linesColorBottom[2]), frame.get(1).uniforms.get("u_color_0"), 1e-6f);
		assertArrayEquals(rgba(SceneSpawner.linesColorTop[2]), frame.get(frame.size() - 1).uniforms.get("u_color_0"), 1e-6f);
	}

	@Test
	public void storedColourIsHeldToZeroThroughOne()
	{
		// Each component is held to the range 0 to 1: 2 becomes 1, -1 becomes 0, and 0.5 and 1 are
		// kept, giving 1 0 0.5 1.
		prefs.edit().putString("pref_backgroundstartcolor", "2 -1 0.5 1").commit();
		final List<ShadowGLES20.Draw> frame = WallpaperHost.frame(WallpaperHost.startRenderer(settings));

		assertArrayEquals(new float[] { 1.0f, 0.0f, 0.5f, 1.0f }, frame.get(0).uniforms.get("u_color_0"), 0.0f);
	}

	@Test
	public void cancelStoresNothing()
	{
		// Moving the bar and then pressing the negative button must leave the key absent, so
		// neither the bar nor cancel writes a value.
		final AlertDialog slider = click("pref_linespringfrequency");
		bar(slider, R.id.SliderBar).setProgress(8);
		press(slider, AlertDialog.BUTTON_NEGATIVE);

		assertFalse(prefs.contains("pref_linespringfrequency"));
	}
}

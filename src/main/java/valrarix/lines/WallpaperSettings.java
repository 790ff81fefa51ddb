/*
 * Runs the settings screen for the lines wallpaper. It first points the preference manager at the
 * shared preferences file "WallpaperPrefs" and then inflates the layout, so every preference in it
 * reads and writes that file. After that, each color and slider preference gets its own base-class
 * click listener. getGlobalPrefs opens the same named file, which keeps both paths on one store.
 */
package valrarix.lines;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;

import valrarix._engine20.BaseWallpaperSettingsActivity;
import valrarix._engine20.Vector4;

public class WallpaperSettings extends BaseWallpaperSettingsActivity
{
	public final static boolean DEFAULT_USE_THEMES = false;
	public final static boolean DEFAULT_ENABLE_GLOW_TOUCH = true;
	public final static boolean DEFAULT_ENABLE_SPRING_TOUCH = false;
	public final static int DEFAULT_LINE_COUNT = 10;
	public final static String DEFAULT_THEME = "0";

	public final static int DEFAULT_LINE_SPRING_FREQUENCY = 5;
	
	/**
	 * Colors are built from 0–255 channels, with alpha 255, which is fully opaque. There are three
	 * background stops, from start to end.
	 */
	public final static Vector4 DEFAULT_BACKGROUND_START_COLOR = Vector4.fromRGB255(154, 122, 106, 255);
	public final static Vector4 DEFAULT_BACKGROUND_MID_COLOR = Vector4.fromRGB255(144, 26, 142, 255);
	public final static Vector4 DEFAULT_BACKGROUND_END_COLOR = Vector4.fromRGB255(29, 24, 97, 255);

	public final static Vector4 DEFAULT_LINE_START_COLOR = Vector4.fromRGB255(249, 190, 42, 255);
	public final static Vector4 DEFAULT_LINE_END_COLOR = Vector4.fromRGB255(32, 35, 145, 255);

	/**
	 * The fields hold one listener for each preference, so each stays referenced for as long as
	 * the activity lives.
	 */
	BaseWallpaperSettingsActivity.PrefButtonColorListener backgroundStartColorListener;
	BaseWallpaperSettingsActivity.PrefButtonColorListener backgroundMidColorListener;
	BaseWallpaperSettingsActivity.PrefButtonColorListener backgroundEndColorListener;
	BaseWallpaperSettingsActivity.PrefButtonColorListener lineStartColorListener;
	BaseWallpaperSettingsActivity.PrefButtonColorListener lineEndColorListener;
	BaseWallpaperSettingsActivity.PrefButtonSliderListener lineCountSliderListener;
	BaseWallpaperSettingsActivity.PrefButtonSliderListener lineSpringFrequencySliderListener;
	
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// This call must come before addPreferencesFromResource, or the inflated preferences would
		// bind to the default file instead.
		getPreferenceManager().setSharedPreferencesName("WallpaperPrefs");
		addPreferencesFromResource(R.xml.settings);		
		
		Resources res = getResources();
		
	    // Each key must exist in R.xml.settings, because findPreference returns null otherwise and
	    // the next call would fail.
	    Preference p = getPreferenceScreen().findPreference("pref_backgroundstartcolor");
		// Color defaults come from string resources here, not from the Vector4 constants above.
		backgroundStartColorListener = new BaseWallpaperSettingsActivity.PrefButtonColorListener(res.getString(R.string.pref_backgroundstartcolor_def));
		p.setOnPreferenceClickListener(backgroundStartColorListener);
		
		p = getPreferenceScreen().findPreference("pref_backgroundmidcolor");
		backgroundMidColorListener = new BaseWallpaperSettingsActivity.PrefButtonColorListener(res.getString(R.string.pref_backgroundmidcolor_def));
		p.setOnPreferenceClickListener(backgroundMidColorListener);

		p = getPreferenceScreen().findPreference("pref_backgroundendcolor");
		backgroundEndColorListener = new BaseWallpaperSettingsActivity.PrefButtonColorListener(res.getString(R.string.pref_backgroundendcolor_def));
		p.setOnPreferenceClickListener(backgroundEndColorListener);
		
		p = getPreferenceScreen().findPreference("pref_linestartcolor");
		lineStartColorListener = new BaseWallpaperSettingsActivity.PrefButtonColorListener(res.getString(R.string.pref_linestartcolor_def));
		p.setOnPreferenceClickListener(lineStartColorListener);
		
		p = getPreferenceScreen().findPreference("pref_lineendcolor");
		lineEndColorListener = new BaseWallpaperSettingsActivity.PrefButtonColorListener(res.getString(R.string.pref_lineendcolor_def));
		p.setOnPreferenceClickListener(lineEndColorListener);

		p = getPreferenceScreen().findPreference("pref_linecount");
		// The slider is given a resource title, the default as text ("10"), and numeric bounds
		// from SceneSpawner. The same bounds are passed again as strings for the end labels.
		lineCountSliderListener = new BaseWallpaperSettingsActivity.PrefButtonSliderListener(res.getString(R.string.pref_linecount), String.valueOf(DEFAULT_LINE_COUNT), SceneSpawner.MIN_NUM_LINES, SceneSpawner.MAX_NUM_LINES, String.valueOf(SceneSpawner.MIN_NUM_LINES), String.valueOf(SceneSpawner.MAX_NUM_LINES));
		p.setOnPreferenceClickListener(lineCountSliderListener);
		
		p = getPreferenceScreen().findPreference("pref_linespringfrequency");
		// This follows the line-count pattern, with a default of "5" and bounds taken from
		// ThingLine.
		lineSpringFrequencySliderListener = new BaseWallpaperSettingsActivity.PrefButtonSliderListener(res.getString(R.string.pref_linespringfrequency), String.valueOf(DEFAULT_LINE_SPRING_FREQUENCY), ThingLine.MIN_LINE_SPRING_FREQUENCY, ThingLine.MAX_LINE_SPRING_FREQUENCY, String.valueOf(ThingLine.MIN_LINE_SPRING_FREQUENCY), String.valueOf(ThingLine.MAX_LINE_SPRING_FREQUENCY));
		p.setOnPreferenceClickListener(lineSpringFrequencySliderListener);
	}

	/**
	 * The file name and mode must match those set in onCreate, so values stored through either
	 * path are seen by both.
	 */
	protected SharedPreferences getGlobalPrefs()
	{
		// Only this app can read these preferences.
		return getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
	}

}

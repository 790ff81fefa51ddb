package valrarix.lines;

/**
 * Build constants: package name, free-version flag, log tag and preferences file name.
 */
public class VersionDefinition
{	static final String FULL_VERSION_PACKAGE = "valrarix.lines";
	static final boolean IS_FREE_VERSION = false;
	static final String TAG = "LinesWallpaper";
	static final String SHARED_PREFS_NAME = "WallpaperPrefs";
}

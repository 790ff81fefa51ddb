/*
 * Holds two package-level constants: a log tag and a preferences file name.
 */
package valrarix._engine20;

public class VersionDefinition
{
    static final String TAG = "KF Engine";
    static final String SHARED_PREFS_NAME = "WallpaperPrefs";
}

/*
 * Fills a ThingManager with a stack of ThingLine objects spread evenly in depth and colored along
 * a gradient between two theme colors. The theme-index overload looks up that pair in
 * linesColorTop and linesColorBottom and passes it on. The color overload does the work: it clears
 * the manager first when forced, and otherwise adds lines only to an empty manager, so repeated
 * calls don't stack scenes.
 */
package valrarix.lines;

import valrarix._engine20.ThingManager;
import valrarix._engine20.Vector4;

public class SceneSpawner
{	// Theme colors are given as 0-255 values, where 255 means 1.0 and 0 means 0.0
	/**
	 * Bounds the requested line count is clamped into; a count of 0 spawns nothing.
	 */
	public static int MIN_NUM_LINES = 0;
	public static int MAX_NUM_LINES = 15;

	/**
	 * Depth span the lines are spread over from SCENE_START_Z, so the last line of a multi-line
	 * scene sits at about 9.0857.
	 */
	private static float SCENE_LENGTH_Z = 9.8f;
	private static float SCENE_START_Z = -0.71428585f;

	/**
	 * themeIndex must lie in 0..7, since every color table here has eight entries, or the lookup
	 * throws.
	 */
	public static void spawnScreen(ThingManager tm, String lineType, int themeIndex, int numLines, int lineSpringFrequency, boolean enableGlowTouch, boolean enableSpringTouch, boolean force)
	{ spawnScreen(tm, lineType, linesColorTop[themeIndex], linesColorBottom[themeIndex], numLines, lineSpringFrequency, enableGlowTouch, enableSpringTouch, force); }

	public static void spawnScreen(ThingManager tm, String lineType, Vector4 lineColorTop, Vector4 lineColorBottom, int numLines, int lineSpringFrequency, boolean enableGlowTouch, boolean enableSpringTouch, boolean force)
	{	if(force)
			tm.clear();

		if(tm.count() <= 0)
		{
			numLines = Math.min(Math.max(numLines, MIN_NUM_LINES), MAX_NUM_LINES);
			float startX = -5.0f;
			float camYTop = 3.5f;
			float zMult;
			// With fewer than two lines there is no gap to divide, and a single line is centred at
			// half the span (4.9). For 8 lines the gap is 9.8/7 = 1.4.
			if(numLines < 2)
				zMult = SCENE_LENGTH_Z;
			else
				zMult = SCENE_LENGTH_Z / (float)(numLines-1);
			for(int i = 0; i < numLines; i++)
			{	float zDiff;
				if(numLines == 1)
					zDiff = zMult * 0.5f;
				else
					zDiff = (float)i * zMult;

				ThingLine itemline = new ThingLine(lineType, startX, camYTop, SCENE_START_Z + zDiff, lineSpringFrequency, enableGlowTouch, enableSpringTouch);

				// The blend runs from 0 for the first line to 1 for the last, and a lone line gets
				// 0.5; bottom is passed before top.
				float blend;
				if(numLines == 1)
					blend = 0.5f;
				else
					blend = (float)i / (float)(numLines - 1);
				Vector4.mix(itemline.baseColor, lineColorBottom, lineColorTop, blend);

				tm.add(itemline);
			}
		}
	}

	public static final Vector4 linesColorTop[] =
	{	Vector4.fromRGB255(249, 190, 42, 255),
		Vector4.fromRGB255(74, 163, 179, 255),
		Vector4.fromRGB255(0, 56, 255, 255),
		Vector4.fromRGB255(128, 192, 128, 255),
		Vector4.fromRGB255(255, 90, 0, 255),
		Vector4.fromRGB255(99, 255, 0, 255),
		Vector4.fromRGB255(255, 255, 255, 255),
		Vector4.fromRGB255(255, 255, 255, 255),
	};

	public static final Vector4 linesColorBottom[] =
	{	Vector4.fromRGB255(32, 35, 145, 255),
		Vector4.fromRGB255(99, 93, 88, 255),
		Vector4.fromRGB255(13, 7, 24, 255),
		Vector4.fromRGB255(96, 128, 96, 255),
		Vector4.fromRGB255(255, 207, 4, 255),
		Vector4.fromRGB255(4, 255, 47, 255),
		Vector4.fromRGB255(130, 130, 130, 255),
		Vector4.fromRGB255(255, 138, 138, 255),
	};

	/**
	 * Further per-theme tables, indexed by theme in the same eight entries as the line colors.
	 */
	public static final Vector4 gradColorTop[] =
	{	Vector4.fromRGB255(154, 122, 106, 255),
		Vector4.fromRGB255(64, 64, 65, 255),
		Vector4.fromRGB255(0, 185, 255, 255),
		Vector4.fromRGB255(54, 97, 47, 255),
		Vector4.fromRGB255(255, 255, 255, 255),
		Vector4.fromRGB255(170, 116, 70, 255),
		Vector4.fromRGB255(56, 255, 240, 255),
		Vector4.fromRGB255(255, 56, 197, 255),
	};

	public static final Vector4 gradColorMiddle[] =
	{	Vector4.fromRGB255(144, 26, 142, 255),
		Vector4.fromRGB255(81, 78, 77, 255),
		Vector4.fromRGB255(42, 136, 223, 255),
		Vector4.fromRGB255(96, 176, 112, 255),
		Vector4.fromRGB255(81, 81, 81, 255),
		Vector4.fromRGB255(81, 54, 31, 255),
		Vector4.fromRGB255(0, 62, 195, 255),
		Vector4.fromRGB255(195, 127, 179, 255),
	};

	public static final Vector4 gradColorBottom[] =
	{	Vector4.fromRGB255(29, 24, 97, 255),
		Vector4.fromRGB255(97, 91, 88, 255),
		Vector4.fromRGB255(116, 73, 255, 255),
		Vector4.fromRGB255(119, 172, 76, 255),
		Vector4.fromRGB255(0, 0, 0, 255),
		Vector4.fromRGB255(0, 0, 0, 255),
		Vector4.fromRGB255(22, 0, 255, 255),
		Vector4.fromRGB255(255, 0, 0, 255),
	};
}

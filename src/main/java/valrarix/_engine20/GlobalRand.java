package valrarix._engine20;

import java.util.Random;

/**
 * One random source for the engine.
 */
public final class GlobalRand {
	/**
	 * java.util.Random is thread-safe, so any thread may draw from it.
	 */
	private static final Random random = new Random();

	private GlobalRand() {
	}

	/**
	 * A float from min (inclusive) to max (exclusive).
	 */
	public static float floatRange(float min, float max) {
		return min + random.nextFloat() * (max - min);
	}
}

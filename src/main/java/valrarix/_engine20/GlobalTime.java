package valrarix._engine20;

/**
 * A frame clock: each updateTime() measures the seconds since the one before.
 */
public class GlobalTime {
	/**
	 * Seconds between the last two updateTime() calls; 0 after the first.
	 */
	public float sTimeDelta = 0.0f;
	/**
	 * -1 marks that no earlier call has happened.
	 */
	private long lastTimeMS = -1;

	public void updateTime() {
		final long now = getCurrentTimeMS();
		// For example, readings of 1000 ms and then 1016 ms give 0.016 s.
		sTimeDelta = (lastTimeMS < 0) ? 0.0f : (now - lastTimeMS) / 1000.0f;
		lastTimeMS = now;
	}

	protected long getCurrentTimeMS() {
		// nanoTime is monotonic, so a change to the wall clock cannot skew the delta.
		return System.nanoTime() / 1000000L;
	}

	/**
	 * A triangle wave around base: it rises from base to base + amplitude, falls to
	 * base - amplitude and returns, once per 1 / frequency seconds; phase is in cycles.
	 */
	public static float waveTriangle(float time, float base, float amplitude, float phase, float frequency) {
		float t = time * frequency + phase;
		// Keeps the fraction of a cycle. floor also folds negative values, so -0.25 becomes 0.75.
		t -= (float)Math.floor(t);
		final float wave;
		if (t < 0.25f)
			wave = 4.0f * t;
		else if (t < 0.75f)
			wave = 2.0f - 4.0f * t;
		else
			wave = 4.0f * t - 4.0f;
		// For t = 0.3, wave = 2 - 1.2 = 0.8, which is 80 percent of the amplitude above base.
		return base + amplitude * wave;
	}
}

package valrarix._engine20;

/**
 * A mutable four-component float vector; as a colour, x y z a are red, green, blue and alpha
 * from 0 to 1.
 */
public class Vector4 {
	public float x;
	public float y;
	public float z;
	public float a;

	public Vector4() {
	}

	public Vector4(float x, float y, float z, float a) {
		set(x, y, z, a);
	}

	public void set(float x, float y, float z, float a) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.a = a;
	}

	public void set(Vector4 v) {
		set(v.x, v.y, v.z, v.a);
	}

	/**
	 * Reads four numbers "x y z a", as the settings store a colour, each held to min..max.
	 */
	public void set(String s, float min, float max) {
		// Runs of spaces or tabs split alike. Under four numbers throws
		// ArrayIndexOutOfBoundsException, a non-number NumberFormatException. Extra numbers are
		// ignored.
		final String[] segs = s.trim().split("\\s+");
		set(clamp(Float.parseFloat(segs[0]), min, max), clamp(Float.parseFloat(segs[1]), min, max),
			clamp(Float.parseFloat(segs[2]), min, max), clamp(Float.parseFloat(segs[3]), min, max));
	}

	public void multiply(float s) {
		x *= s;
		y *= s;
		z *= s;
		// Alpha scales with the colour.
		a *= s;
	}

	/**
	 * The colour with 0..255 components.
	 */
	public static Vector4 fromRGB255(int r, int g, int b, int a) {
		// 128 gives about 0.502.
		return new Vector4(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f);
	}

	/**
	 * dest = from at t = 0, to at t = 1, linear in between.
	 */
	public static void mix(Vector4 dest, Vector4 from, Vector4 to, float t) {
		// t outside 0..1 extrapolates, as nothing clamps it. dest may be from or to, since every
		// component is read before set.
		dest.set(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t,
			from.z + (to.z - from.z) * t, from.a + (to.a - from.a) * t);
	}

	private static float clamp(float v, float min, float max) {
		return Math.min(Math.max(v, min), max);
	}
}

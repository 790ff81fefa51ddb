/*
 * A mutable three-float vector whose instance methods change it in place, while the static helpers
 * work on loose components to give magnitudes, distances, normalized copies and cross products.
 */
package valrarix._engine20;

/**
 * A mutable three-component float vector.
 */
public class Vector3 {
	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		set(x, y, z);
	}

	public void set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vector3 v) {
		set(v.x, v.y, v.z);
	}

	public void multiply(float s) {
		x *= s;
		y *= s;
		z *= s;
	}

	public void subtract(Vector3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	public float dotProduct(Vector3 v) {
		return dotProduct(v.x, v.y, v.z);
	}

	public float dotProduct(float vx, float vy, float vz) {
		return x * vx + y * vy + z * vz;
	}

	/**
	 * A zero-length vector is left as it is.
	 */
	public void normalize() {
		// For example (3, 4, 0) has m = 5 and becomes (0.6, 0.8, 0); only an exact zero skips the
		// division.
		final float m = magnitude(x, y, z);
		if (m != 0.0f)
			multiply(1.0f / m);
	}

	public static float magnitude(float x, float y, float z) {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	public static Vector3 createNormalized(float x, float y, float z) {
		final Vector3 v = new Vector3(x, y, z);
		v.normalize();
		return v;
	}

	/**
	 * dest = a x b; dest may be a or b.
	 */
	public static void crossProduct(Vector3 dest, Vector3 a, Vector3 b) {
		// All three components are computed as arguments before set writes any of them, which is
		// why dest may alias a or b; (1,0,0) x (0,1,0) gives (0,0,1).
		dest.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
	}

	public static float distanceBetween(float x1, float y1, float z1, float x2, float y2, float z2) {
		return magnitude(x2 - x1, y2 - y1, z2 - z1);
	}
}

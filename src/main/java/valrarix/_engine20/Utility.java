package valrarix._engine20;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Buffer, logging, touch and graph helpers shared by the engine and the wallpapers.
 */
public final class Utility {
	private Utility() {
	}

	/**
	 * A direct buffer in the device's byte order, as GL expects.
	 */
	public static ByteBuffer newByteBuffer(int numBytes) {
		final ByteBuffer bb = ByteBuffer.allocateDirect(numBytes);
		// Without this the buffer stays big-endian, Java's default, and GL reads the bytes swapped
		// on little-endian devices.
		bb.order(ByteOrder.nativeOrder());
		return bb;
	}

	public static FloatBuffer newFloatBuffer(int numFloats) {
		// Four bytes a float. This view takes the byte order set above, so ordering must come
		// before it.
		return newByteBuffer(numFloats * 4).asFloatBuffer();
	}

	public static IntBuffer newIntBuffer(int numInts) {
		return newByteBuffer(numInts * 4).asIntBuffer();
	}

	public static ShortBuffer newShortBuffer(int numShorts) {
		// Two bytes a short: six indices take 12 bytes.
		return newByteBuffer(numShorts * 2).asShortBuffer();
	}

	/**
	 * Puts count floats of src, from offset on, at the buffer's position.
	 */
	public static void putArrayToBuffer(float[] src, int offset, FloatBuffer dest, int count) {
		// Moves dest's position on by count, and throws BufferOverflowException if fewer than
		// count remain.
		dest.put(src, offset, count);
	}

	public static void logD(String msg) {
		Log.d(VersionDefinition.TAG, msg);
	}

	/**
	 * Maps a pixel column to -1 at the left edge and 1 at the right.
	 */
	public static float normalizeTouchX(float x, int width) {
		// x = 270 of width 1080 gives -0.5. A zero width gives infinity or NaN, not an exception.
		return x / width * 2.0f - 1.0f;
	}

	/**
	 * Maps a pixel row to 1 at the top edge and -1 at the bottom.
	 */
	public static float normalizeTouchY(float y, int height) {
		// Flipped because rows grow downward: y = 480 of height 1920 gives 0.5.
		return 1.0f - y / height * 2.0f;
	}

	/**
	 * Reads a graph whose points are spread evenly over 0..1, interpolating linearly between
	 * them; with clamp the percentage is held to 0..1, else the end segments carry on.
	 */
	public static float floatFromPercentageGraph(float percentage, float[] points, boolean clamp) {
		if (clamp)
			percentage = Math.min(Math.max(percentage, 0.0f), 1.0f);
		final float pos = percentage * (points.length - 1);
		// Capped at length - 2 so i + 1 stays in range. Percentage 1 uses the last segment at t =
		// 1. points needs at least two entries.
		final int i = Math.min(Math.max((int)Math.floor(pos), 0), points.length - 2);
		// Five points at 0.6: pos 2.4, i = 2, so points[2] plus 0.4 of the step to points[3].
		return points[i] + (points[i + 1] - points[i]) * (pos - i);
	}
}

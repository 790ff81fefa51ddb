/*
 * Supplies GlobalTime with millisecond readings from native code. The native library loads only on
 * SDK versions below 9, so construction throws elsewhere; onEGLContextChanged initializes the
 * native timer and throws if that fails.
 */
package valrarix._engine20;

import android.os.Build;

public class GlobalTimeNV extends GlobalTime {
	private static boolean loaded = false;
	static {
		if(Build.VERSION.SDK_INT < 9) {
			System.loadLibrary("gl20jni");
			loaded = true;
		}
	}
	
	public GlobalTimeNV() {
		if(!loaded) throw new RuntimeException("nVidia timing JNI module not loaded");
	}
	
	@Override
	protected long getCurrentTimeMS() {
		return getCurrentTimeNV();
	}
	public void onEGLContextChanged() {
		if(!initNVTime()) throw new RuntimeException("Error initializing nVidia timing");
	}

	// Native methods
	private native boolean initNVTime();
	private native long getCurrentTimeNV();
}

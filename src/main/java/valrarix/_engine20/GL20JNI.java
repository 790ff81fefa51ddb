package valrarix._engine20;

/**
 * GL20 for API 8, whose GLES20 lacks the two calls that take a buffer offset; the library
 * "gl20jni" supplies them natively, the rest goes through GLES20 as in GL20SDK.
 */
public class GL20JNI extends GL20SDK {
	static {
		// Runs once, when the class is first used. A missing library throws UnsatisfiedLinkError
		// at that point.
		System.loadLibrary("gl20jni");
	}

	/**
	 * offset is a byte offset into the bound GL_ARRAY_BUFFER.
	 */
	@Override
	public native void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);

	/**
	 * offset is a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER.
	 */
	@Override
	public native void glDrawElements(int mode, int count, int type, int offset);
}

/*
 * Creates a framebuffer object whose colour attachment is a freshly allocated texture, plus an
 * optional depth renderbuffer, all sized width by height. The constructor does the GL setup in
 * order: it allocates the texture, attaches it to the framebuffer, adds the depth buffer if asked,
 * and then rebinds framebuffer 0. bind sends later drawing here, bindColorTexture lets that result
 * be sampled, and destroy frees every object it made.
 */
package valrarix._engine20;

import java.nio.IntBuffer;

/**
 * An off-screen target: a colour texture and, when asked for, a depth renderbuffer.
 */
public class FrameBuffer {
	private final int width;
	private final int height;
	private final int colorTarget;
	private final int frameBufferID;
	private final int colorTextureID;
	private int depthBufferID = 0;

	public FrameBuffer(GL20 gl, int width, int height, int colorTarget, int colorFormat) {
		this(gl, width, height, colorTarget, colorFormat, 0, 0, 0);
	}

	/**
	 * @param depthTarget  the renderbuffer target for depth, or 0 for none
	 * @param depthFormat  the depth renderbuffer's storage format
	 * @param level        the colour texture's mipmap level that is drawn to
	 */
	public FrameBuffer(GL20 gl, int width, int height, int colorTarget, int colorFormat,
			int depthTarget, int depthFormat, int level) {
		this.width = width;
		this.height = height;
		this.colorTarget = colorTarget;

		final IntBuffer ids = Utility.newIntBuffer(1);
		gl.glGenTextures(1, ids);
		colorTextureID = ids.get(0);
		gl.glBindTexture(colorTarget, colorTextureID);
		// A null pixel buffer allocates storage without filling it. colorFormat is passed as both
		// the internal and the external format, because OpenGL ES 2.0 requires the two to match.
		gl.glTexImage2D(colorTarget, level, colorFormat, width, height, 0, colorFormat, GL20.GL_UNSIGNED_BYTE, null);

		// The one-element ids buffer is reused for each generated name; each name is read out
		// before the next glGen call overwrites it.
		gl.glGenFramebuffers(1, ids);
		frameBufferID = ids.get(0);
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBufferID);
		gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, GL20.GL_COLOR_ATTACHMENT0, colorTarget, colorTextureID, level);

		if (depthTarget != 0) {
			gl.glGenRenderbuffers(1, ids);
			depthBufferID = ids.get(0);
			gl.glBindRenderbuffer(depthTarget, depthBufferID);
			gl.glRenderbufferStorage(depthTarget, depthFormat, width, height);
			gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, depthTarget, depthBufferID);
		}

		// Framebuffer 0 is rebound so later drawing goes to the window again. The texture and
		// renderbuffer stay bound on their targets.
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Only the framebuffer binding changes. The viewport is left as it was, so a caller drawing
	 * into a target of another size sets it to getWidth by getHeight itself.
	 */
	public void bind(GL20 gl) {
		gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, frameBufferID);
	}

	public void bindColorTexture(GL20 gl) {
		gl.glBindTexture(colorTarget, colorTextureID);
	}

	/**
	 * Sets the colour texture's filtering (both ways) and wrapping (both axes).
	 */
	public void setColorTextureParams(GL20 gl, int filter, int wrap) {
		// The texture has to be bound for glTexParameterf to affect it, and it stays bound
		// afterwards. The int filter and wrap enums are widened to float.
		gl.glBindTexture(colorTarget, colorTextureID);
		gl.glTexParameterf(colorTarget, GL20.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(colorTarget, GL20.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(colorTarget, GL20.GL_TEXTURE_WRAP_S, wrap);
		gl.glTexParameterf(colorTarget, GL20.GL_TEXTURE_WRAP_T, wrap);
	}

	public void destroy(GL20 gl) {
		final IntBuffer ids = Utility.newIntBuffer(1);
		ids.put(0, frameBufferID);
		gl.glDeleteFramebuffers(1, ids);
		ids.put(0, colorTextureID);
		gl.glDeleteTextures(1, ids);
		// A depthBufferID of 0 means no depth buffer was made, so no renderbuffer is deleted.
		if (depthBufferID != 0) {
			ids.put(0, depthBufferID);
			gl.glDeleteRenderbuffers(1, ids);
		}
	}
}

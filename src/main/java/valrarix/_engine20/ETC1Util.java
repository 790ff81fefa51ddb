package valrarix._engine20;

import android.opengl.GLES20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The engine's ETC1 reader for API 7, which lacks android.opengl.ETC1Util: a PKM file into an
 * ETC1Texture, uploaded compressed.
 */
public final class ETC1Util {
	/**
	 * The OES_compressed_ETC1_RGB8_texture format.
	 */
	private static final int GL_ETC1_RGB8_OES = 0x8D64;

	private ETC1Util() {
	}

	public static class ETC1Texture {
		private final int width;
		private final int height;
		private final ByteBuffer data;

		public ETC1Texture(int width, int height, ByteBuffer data) {
			this.width = width;
			this.height = height;
			this.data = data;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		public ByteBuffer getData() {
			return data;
		}
	}

	/**
	 * Reads a PKM file: "PKM 10", type 0 (ETC1 RGB, no mipmaps), the sizes padded to whole 4x4
	 * blocks and the real sizes, all big-endian, then 8 bytes a block.
	 */
	public static ETC1Texture createTexture(InputStream input) throws IOException {
		final DataInputStream in = new DataInputStream(input);
		final byte[] magic = new byte[6];
		in.readFully(magic);
		// Only version "10" with type 0 is read. Any other file throws before the sizes are read.
		if (!new String(magic, "US-ASCII").equals("PKM 10") || in.readUnsignedShort() != 0)
			throw new IOException("Not an ETC1 PKM file");
		// The encoded sizes are padded to multiples of 4. A 30x18 image is stored as 32x20, which
		// is 8 * 5 * 8 = 320 bytes.
		final int encodedWidth = in.readUnsignedShort();
		final int encodedHeight = in.readUnsignedShort();
		final int width = in.readUnsignedShort();
		final int height = in.readUnsignedShort();

		final byte[] blocks = new byte[(encodedWidth / 4) * (encodedHeight / 4) * 8];
		in.readFully(blocks);
		final ByteBuffer data = Utility.newByteBuffer(blocks.length);
		data.put(blocks);
		// Rewound, so a reader starts at the first block.
		data.position(0);
		return new ETC1Texture(width, height, data);
	}

	/**
	 * Uploads the texture compressed; the fallback format and type are not used, as this reader
	 * has no software decoder.
	 */
	public static void loadTexture(int target, int level, int border, int fallbackFormat, int fallbackType, ETC1Texture texture) {
		final ByteBuffer data = texture.getData();
		// The real width and height go with the byte size of the padded blocks. A GL context must
		// be current on this thread.
		GLES20.glCompressedTexImage2D(target, level, GL_ETC1_RGB8_OES, texture.getWidth(), texture.getHeight(), border, data.capacity(), data);
	}
}

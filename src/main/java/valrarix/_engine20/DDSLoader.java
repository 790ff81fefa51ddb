package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the top level of a DXT1, DXT3 or DXT5 compressed DDS file.
 */
public final class DDSLoader {
	private static final int GL_COMPRESSED_RGB_S3TC_DXT1_EXT = 0x83F0;
	private static final int GL_COMPRESSED_RGBA_S3TC_DXT3_EXT = 0x83F2;
	private static final int GL_COMPRESSED_RGBA_S3TC_DXT5_EXT = 0x83F3;
	private static final int DDPF_FOURCC = 0x4;

	private DDSLoader() {
	}

	public static final class DDS {
		public final int width;
		public final int height;
		public final byte[] pixels;
		private final int glesFormat;

		DDS(int width, int height, byte[] pixels, int glesFormat) {
			this.width = width;
			this.height = height;
			this.pixels = pixels;
			this.glesFormat = glesFormat;
		}

		/**
		 * The compressed format to hand glCompressedTexImage2D.
		 */
		public int getGLESFormat() {
			return glesFormat;
		}
	}

	/**
	 * Returns null when the stream is not a DXT1/3/5 DDS file or ends early.
	 */
	public static DDS load(InputStream input) {
		try {
			final DataInputStream in = new DataInputStream(input);
			final byte[] header = new byte[128];
			in.readFully(header);
			// The magic "DDS " is followed by a 124-byte header, 128 bytes in all.
			if (header[0] != 'D' || header[1] != 'D' || header[2] != 'S' || header[3] != ' ' || readInt(header, 4) != 124)
				return null;
			// Only FourCC pixel formats are read. Flags are at 80 and the code is at 84.
			if ((readInt(header, 80) & DDPF_FOURCC) == 0)
				return null;

			// The DDS header stores height before width.
			final int height = readInt(header, 12);
			final int width = readInt(header, 16);
			final String fourCC = new String(header, 84, 4, "US-ASCII");
			final int format;
			final int blockBytes;
			if (fourCC.equals("DXT1")) {
				format = GL_COMPRESSED_RGB_S3TC_DXT1_EXT;
				blockBytes = 8;
			} else if (fourCC.equals("DXT3")) {
				format = GL_COMPRESSED_RGBA_S3TC_DXT3_EXT;
				blockBytes = 16;
			} else if (fourCC.equals("DXT5")) {
				format = GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;
				blockBytes = 16;
			} else {
				return null;
			}

			// 4x4 texel blocks, at least one each way.
			final byte[] pixels = new byte[Math.max(1, (width + 3) / 4) * Math.max(1, (height + 3) / 4) * blockBytes];
			// For example, 256x128 DXT1 is 64 * 32 * 8 = 16384 bytes, and a 2x2 image still reads
			// one block. Mipmaps after the top level are left in the stream.
			in.readFully(pixels);
			return new DDS(width, height, pixels, format);
		} catch (IOException e) {
			return null;
		}
	}

	// DDS fields are little-endian.
	private static int readInt(byte[] b, int offset) {
		// Bytes 7C 00 00 00 read as 124.
		return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
	}
}

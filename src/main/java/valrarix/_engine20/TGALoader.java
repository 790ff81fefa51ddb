/*
 * Parses the 18-byte header, checks the image type and bit depth, and skips the image ID field. It
 * then reads the pixels in one block, swaps blue and red in colour pixels, and copies the rows
 * into a direct buffer with the top row first. Any other type, a colour map or a stream that ends
 * early causes an IOException.
 */
package valrarix._engine20;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads uncompressed TGA images: 8 bit grey, 24 bit BGR and 32 bit BGRA. The pixels come out as
 * luminance, RGB or RGBA bytes with the image's top row first, as a Bitmap uploads.
 */
public class TGALoader {

	public static class TGA {
		public int width;
		public int height;
		public int bpp;
		public ByteBuffer imageData;
	}

	public TGA loadTGA(InputStream is) throws IOException {
		final DataInputStream in = new DataInputStream(is);
		final byte[] header = new byte[18];
		in.readFully(header);

		final int idLength = header[0] & 0xFF;
		final int colorMapType = header[1] & 0xFF;
		final int imageType = header[2] & 0xFF;
		final TGA tga = new TGA();
		tga.width = (header[12] & 0xFF) | ((header[13] & 0xFF) << 8);
		tga.height = (header[14] & 0xFF) | ((header[15] & 0xFF) << 8);
		tga.bpp = header[16] & 0xFF;
		// Bit 5 of the descriptor byte is set when the file stores its top row first; otherwise
		// rows run bottom up.
		final boolean topFirst = (header[17] & 0x20) != 0;

		final boolean grey = (imageType == 3) && (tga.bpp == 8);
		final boolean color = (imageType == 2) && (tga.bpp == 24 || tga.bpp == 32);
		if (colorMapType != 0 || !(grey || color))
			throw new IOException("TGA type " + imageType + " at " + tga.bpp + " bits is not read");

		// The ID field is skipped. No colour map bytes follow it, since colorMapType must be 0 to
		// get this far.
		in.readFully(new byte[idLength]);
		final int pixelBytes = tga.bpp / 8;
		final int rowBytes = tga.width * pixelBytes;
		final byte[] pixels = new byte[rowBytes * tga.height];
		in.readFully(pixels);

		if (color) {
			// Swaps the first and third byte of each pixel, turning BGR into RGB and BGRA into
			// RGBA. A 32-bit pixel keeps its alpha in place.
			for (int i = 0; i < pixels.length; i += pixelBytes) {
				final byte b = pixels[i];
				pixels[i] = pixels[i + 2];
				pixels[i + 2] = b;
			}
		}

		tga.imageData = Utility.newByteBuffer(pixels.length);
		for (int row = 0; row < tga.height; ++row) {
			// For a bottom-up file of height 4, output row 0 is taken from source row 3, and
			// output row 3 from source row 0.
			final int srcRow = topFirst ? row : (tga.height - 1 - row);
			tga.imageData.put(pixels, srcRow * rowBytes, rowBytes);
		}
		tga.imageData.position(0);
		return tga;
	}
}

/*
 * Exercises TextureManager through a RenderManager with no renderer: that a name loads a fresh
 * texture after a context change, how many mipmap levels a 4x2 bitmap uploads and at what sizes,
 * and how images saved to app storage load, including filtering for a single-level image and the
 * fallback when decoding fails.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.FileOutputStream;
import java.util.List;

import valrarix.stubs.ShadowGLES20;
import valrarix.stubs.ShadowGLUtils;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final RenderManager rm = new RenderManager((BaseRenderer)null, context);
	private final TextureManager textures = rm.texManager;

	public TextureManagerTest()
	{
		// As on a context change, which reads the formats the textures are checked against.
		rm.onContextChanged();
	}

	@Test
	public void unloadedTextureLoadsAgainUnderTheSameName()
	{
		textures.getTextureID(rm.gl, "line_tex");
		// The second call's ID is the one compared, taken once the name is already loaded.
		final int first = textures.getTextureID(rm.gl, "line_tex");
		// After a context change the same name must get a different ID.
		rm.onContextChanged();
		assertNotEquals(first, textures.getTextureID(rm.gl, "line_tex"));
	}

	@Test
	public void mipmapsOfAWideBitmapGoDownToOnePixel()
	{
		final int before = ShadowGLUtils.uploads().size();
		textures.loadTextureFromBitmap(rm.gl, "wide", Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), true);
		final List<int[]> uploads = ShadowGLUtils.uploads().subList(before, ShadowGLUtils.uploads().size());
		// Each side halves but stops at 1, so 4x2 gives 2x1 and then 1x1, three levels; the
		// expected triples match level, width and height.
		assertEquals(3, uploads.size());
		assertArrayEquals(new int[] { 1, 2, 1 }, uploads.get(1));
		assertArrayEquals(new int[] { 2, 1, 1 }, uploads.get(2));
	}

	@Test
	public void cachedFilesLoadWithCompleteFilteringOrFallBack() throws Exception
	{
		// A real PNG is written to app-private storage so the loader decodes it from a file.
		FileOutputStream out = context.openFileOutput("cached", Context.MODE_PRIVATE);
		Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The cached image has level 0 alone, so its mipmap wish falls back to linear filtering.
		final int cached = textures.loadTextureFromPath(rm.gl, "cached", true);
		assertEquals(4, textures.getTextureInfo(rm.gl, "cached").getWidth());
		assertEquals(GLES20.GL_LINEAR, ShadowGLES20.minFilter(cached), 0.0f);

		out = context.openFileOutput("notanimage", Context.MODE_PRIVATE);
		out.write("not an image".getBytes());
		out.close();
		// With invalid data no longer allowed, Robolectric's decoder fails on the text, so the
		// loader must fall back.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		textures.loadTextureFromPath(rm.gl, "notanimage");
		// The 8x8 default image.
		assertEquals(8, textures.getTextureInfo(rm.gl, "notanimage").getWidth());
	}
}

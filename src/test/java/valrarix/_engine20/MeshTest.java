/*
 * Exercises Mesh.Data and the meshes built from it: how animation frames are laid out in
 * interleaved vertices, which vertex offset an interleaved mesh draws a frame from, that unloading
 * deletes every GL buffer a mesh made, and that binary and text models load from a stream handing
 * out three bytes a read. GL state is read back through ShadowGLES20.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class MeshTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private final GL20 gl = new GL20SDK();

	private static final float[] TEXCOORDS = { 0, 0, 1, 0, 1, 1, 0, 1 };

	/**
	 * A quad in two animation frames, the second one unit higher, with one set of texcoords and
	 * indices for both.
	 */
	private static Mesh.Data twoFrameQuad(byte[] colors)
	{
		// Two frames of four vertices with three values each, so frame f starts at f * 12.
		final float[] positions = new float[24];
		final byte[] normals = new byte[24];
		for (int f = 0; f < 2; ++f)
			for (int v = 0; v < 4; ++v)
			{
				// Each corner's x and y copy its texcoord and z is the frame number, which puts
				// frame 1 one unit above frame 0.
				positions[f * 12 + v * 3] = TEXCOORDS[v * 2];
				positions[f * 12 + v * 3 + 1] = TEXCOORDS[v * 2 + 1];
				positions[f * 12 + v * 3 + 2] = f;
				// Only the z normal is set, to 127; the x and y normals stay 0.
				normals[f * 12 + v * 3 + 2] = 127;
			}
		return new Mesh.Data(positions, normals, TEXCOORDS.clone(), colors, new short[] { 0, 1, 2, 0, 2, 3 }, 2);
	}

	@Test
	public void animationFramesShareTexcoordsAndIndices()
	{
		final Mesh.Data quad = twoFrameQuad(null);
		assertEquals(2, quad.getTriangleCount());

		// Eight floats a vertex: position, normal, texcoord.
		final float[] interleaved = quad.getInterleavedVertices(true);
		// Two frames of four vertices at eight floats each gives 64.
		assertEquals(2 * 4 * 8, interleaved.length);
		// Frame 1 starts after frame 0's four vertices, and its third vertex is index 2, so (4 +
		// 2) * 8 = 48.
		final int secondFrameThirdVertex = (4 + 2) * 8;
		// Position (1,1,1) is corner (1,1) at z = 1, the normal keeps its byte value 127, and the
		// texcoord (1,1) comes from the shared array.
		assertArrayEquals(new float[] { 1, 1, 1, 0, 0, 127, 1, 1 },
			java.util.Arrays.copyOfRange(interleaved, secondFrameThirdVertex, secondFrameThirdVertex + 8), 0.0f);
	}

	@Test
	public void interleavedMeshDrawsEachFrameFromItsOwnVertices()
	{
		final ShaderProgram line = new ShaderManager(context).createProgram(gl, "line", "line_vs", "line_ps");
		final MeshInterleaved mesh = new MeshInterleaved();
		mesh.createFromData(gl, twoFrameQuad(null), false);

		// Four vertices at eight four-byte floats, 32 bytes each, put frame 1 at byte 128.
		mesh.renderFrame(gl, line, 1);
		// a_position, the first attribute line_vs declares, starts after frame 0's four vertices.
		assertEquals(Integer.valueOf(4 * 32), ShadowGLES20.attributeOffset(0));
	}

	@Test
	public void unloadDeletesEveryBufferOfTheMesh()
	{
		// The live buffers are taken before creation, so buffers left by other tests don't count.
		final java.util.Set<Integer> before = ShadowGLES20.buffers();
		final Mesh mesh = new Mesh();
		// A 16-byte colour array, four bytes for each of the four vertices, gives the mesh colour
		// data as well.
		mesh.createFromData(gl, twoFrameQuad(new byte[16]), true);
		mesh.unload(gl);
		assertEquals(before, ShadowGLES20.buffers());
	}

	/**
	 * A stream that hands out at most three bytes a read.
	 */
	private static InputStream inPieces(byte[] bytes)
	{
		// Both read and available are capped at three, so a loader must keep reading until it has
		// every byte it asked for.
		return new ByteArrayInputStream(bytes)
		{
			@Override
			public synchronized int read(byte[] b, int off, int len)
			{
				return super.read(b, off, Math.min(len, 3));
			}

			@Override
			public synchronized int available()
			{
				return Math.min(super.available(), 3);
			}
		};
	}

	@Test
	public void binaryModelLoadsFromAStreamThatReadsInPieces() throws Exception
	{
		// One triangle in a version 4 binary model: WIND, TEXT, VERT, NORM.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("BMDL");
		out.writeInt(4);
		out.writeInt(0);
		out.writeInt(1);
		out.write(new byte[12]);
		out.write(new byte[4]);
		// Each chunk written here is a tag, an int count, eight more bytes, its data and four
		// trailing bytes; WIND holds one triangle as three shorts.
		out.writeBytes("WIND");
		out.writeInt(1);
		out.write(new byte[8]);
		for (int i = 0; i < 3; ++i)
			out.writeShort(i);
		out.write(new byte[4]);
		// TEXT counts three vertices and holds two floats each, the first six of TEXCOORDS.
		out.writeBytes("TEXT");
		out.writeInt(3);
		out.write(new byte[8]);
		for (int i = 0; i < 6; ++i)
			out.writeFloat(TEXCOORDS[i]);
		out.write(new byte[4]);
		// In VERT the value 128 follows the count, and the ninth short is 8 * 128 = 1024, which
		// the test expects to read back as 8.
		out.writeBytes("VERT");
		out.writeInt(3);
		out.writeInt(128);
		out.write(new byte[4]);
		for (int i = 0; i < 9; ++i)
			out.writeShort(i * 128);
		out.write(new byte[4]);
		// NORM holds three signed bytes a vertex, and the test expects them back unchanged.
		out.writeBytes("NORM");
		out.writeInt(3);
		out.write(new byte[8]);
		final byte[] normals = { 0, 0, 127, 0, 127, 0, 127, 0, 0 };
		out.write(normals);
		out.close();

		// With the three-byte stream, most fields of the header and chunks span more than one
		// read.
		final Mesh.Data data = Mesh.load("triangle", inPieces(bytes.toByteArray()));
		assertNotNull(data);
		assertArrayEquals(normals, data.normals);
		assertEquals(8.0f, data.positions[8], 0.0f);
	}

	@Test
	public void textModelLoadsWholeFromAStreamThatCountsLess() throws Exception
	{
		// The line1 text model is copied into memory byte by byte so it can be replayed through
		// the three-byte stream.
		final InputStream raw = context.getResources().openRawResource(valrarix.lines.R.raw.line1);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = raw.read()) != -1; )
			bytes.write(b);
		raw.close();

		final Mesh.Data data = Mesh.load("line1", inPieces(bytes.toByteArray()));
		// line1 is a quad, as MeshManagerTest also expects.
		assertEquals(4, data.getVertexCount());
		assertEquals(2, data.getTriangleCount());
	}
}

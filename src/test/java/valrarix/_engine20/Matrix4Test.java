/*
 * Checks Matrix4 on the direction and order of rotation, on how an off-centre frustum maps its
 * edge, and on Java serialization keeping both the float array and a buffer that shows writes to
 * that array.
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Matrix4Test
{
	@Test
	public void rotationTurnsCounterClockwiseAboutItsAxis()
	{
		final Vector3 v = new Vector3(1.0f, 0.0f, 0.0f);
		final Matrix4 created = new Matrix4();
		// A 90 degree turn about +z carries (1,0,0) to (0,1,0), counter-clockwise seen from +z;
		// the 1e-6 tolerance absorbs the near-zero cosine.
		created.createRotation(90.0f, 0.0f, 0.0f, 1.0f);
		created.vectorMultiply(v, v);
		assertArrayEquals(new float[] { 0.0f, 1.0f, 0.0f }, new float[] { v.x, v.y, v.z }, 1e-6f);

		// rotate() turns the point before the translation already held.
		final Matrix4 moved = new Matrix4();
		moved.translate(5.0f, 0.0f, 0.0f);
		moved.rotate(90.0f, 0.0f, 0.0f, 1.0f);
		v.x = 1.0f;
		v.y = 0.0f;
		moved.vectorMultiply(v, v);
		// Rotating first gives (0,1,0), then the held translation adds 5 to x, giving (5,1,0);
		// applying them the other way round would give (0,6,0).
		assertArrayEquals(new float[] { 5.0f, 1.0f, 0.0f }, new float[] { v.x, v.y, v.z }, 1e-6f);
	}

	@Test
	public void asymmetricFrustumPutsItsRightEdgeAtTheViewEdge()
	{
		final Matrix4 m = new Matrix4();
		m.matrixFrustum(-1.0f, 3.0f, -1.0f, 1.0f, 1.0f, 10.0f);
		// The near plane's right edge: x = 3 at z = -1.
		final float[] clip = new float[4];
		// Clip x divided by w is normalized device x, and the near right edge must land at 1 even
		// though left -1 and right 3 make the frustum off centre.
		Matrix4.vec4Multiply(clip, new float[] { 3.0f, 0.0f, -1.0f, 1.0f }, m);
		assertEquals(1.0f, clip[0] / clip[3], 1e-6f);
	}

	@Test
	public void serializedMatrixKeepsItsValuesAndBuffer() throws Exception
	{
		final Matrix4 m = new Matrix4();
		m.translate(1.0f, 2.0f, 3.0f);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(m);
		out.close();

		final Matrix4 read = (Matrix4)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertArrayEquals(m._m, read._m, 0.0f);
		// A write to the array must be visible through the buffer, so the matrix read back must
		// have a buffer over its own array.
		read._m[12] = 7.0f;
		assertEquals(7.0f, read._mBuffer.get(12), 0.0f);
	}
}

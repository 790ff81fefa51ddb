/*
 * Reads the scene's bg, line1 and line2 models through MeshManager and checks that each is a
 * textured quad, and that line2 is taller than line1.
 */
package valrarix._engine20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeshManagerTest
{
	/**
	 * Height is the spread of the third position component: starting at index 2 and stepping by 3
	 * visits the z of each x,y,z triple.
	 */
	private static float height(Mesh.Data data)
	{
		float min = Float.MAX_VALUE;
		float max = -Float.MAX_VALUE;
		for (int i = 2; i < data.positions.length; i += 3)
		{
			min = Math.min(min, data.positions[i]);
			max = Math.max(max, data.positions[i]);
		}
		return max - min;
	}

	@Test
	public void sceneModelsReadAsTextQuads()
	{
		final MeshManager meshes = new MeshManager(RuntimeEnvironment.getApplication());
		final Mesh.Data bg = meshes.readMeshData("bg");
		final Mesh.Data line1 = meshes.readMeshData("line1");
		final Mesh.Data line2 = meshes.readMeshData("line2");

		for (Mesh.Data quad : new Mesh.Data[] { bg, line1, line2 })
		{
			assertEquals(4, quad.getVertexCount());
			assertEquals(2, quad.getTriangleCount());
			assertEquals(8, quad.texcoords.length);
		}
		assertTrue(height(line2) > height(line1));
	}
}

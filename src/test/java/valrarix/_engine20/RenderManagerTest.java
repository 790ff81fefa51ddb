/*
 * Checks how RenderManager hands transforms to shaders. For each test a small vertex shader
 * declaring only the uniform of interest is linked, and a one-point draw reads back the values the
 * shadow GL saw. Both tests expect the model-view inverse of a model moved by (1,2,3) under a
 * camera moved by (0,0,-10) to be a pure translation by (-1,-2,7).
 */
package valrarix._engine20;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import valrarix.stubs.ShadowGLES20;

@RunWith(RobolectricTestRunner.class)
public class RenderManagerTest
{
	private final RenderManager rm = new RenderManager((BaseRenderer)null, RuntimeEnvironment.getApplication());

	private ShaderProgram program(String uniforms)
	{
		final int vs = rm.gl.glCreateShader(android.opengl.GLES20.GL_VERTEX_SHADER);
		rm.gl.glShaderSource(vs, uniforms + "attribute vec3 a_position;\nvoid main() { gl_Position = vec4(a_position, 1.0); }\n");
		rm.gl.glCompileShader(vs);
		final int ps = rm.gl.glCreateShader(android.opengl.GLES20.GL_FRAGMENT_SHADER);
		rm.gl.glShaderSource(ps, "void main() { gl_FragColor = vec4(1.0); }\n");
		rm.gl.glCompileShader(ps);
		return new ShaderProgram(rm.gl, vs, ps);
	}

	/**
	 * The value uniform held when the bound program was last used, read back through a draw.
	 */
	private float[] uniform(String uniform)
	{
		// One point is drawn only so that a draw carrying the bound uniforms is recorded; the last
		// recorded draw is that one.
		rm.gl.glDrawArrays(GL20.GL_POINTS, 0, 1);
		final List<ShadowGLES20.Draw> draws = ShadowGLES20.draws();
		return draws.get(draws.size() - 1).uniforms.get(uniform);
	}

	private static float[] translation(float x, float y, float z)
	{
		final Matrix4 m = new Matrix4();
		m.translate(x, y, z);
		return m._m;
	}

	@Test
	public void cameraPathGivesTheModelViewInverseWithoutTheModelView()
	{
		final Camera camera = new Camera();
		camera.getMatCamera().translate(0.0f, 0.0f, -10.0f);
		rm.setCamera(camera);
		rm.matModelTranslate(1.0f, 2.0f, 3.0f);
		rm.bind(program("uniform mat4 u_mtx_modelview_inverse;\n"));
		// The flag is static, so finally resets it even if bindTransforms throws, keeping it out
		// of other tests.
		RenderManager.USE_E30_CHANGES = true;
		try
		{
			rm.bindTransforms();
		}
		finally
		{
			RenderManager.USE_E30_CHANGES = false;
		}
		// The model-view is a translation by (1,2,-7), the model's (1,2,3) plus the camera's
		// (0,0,-10), and its inverse is (-1,-2,7).
		assertArrayEquals(translation(-1.0f, -2.0f, 7.0f), uniform("u_mtx_modelview_inverse"), 1e-6f);
	}

	@Test
	public void modelViewInverseLeavesOutTheProjection()
	{
		rm.matModel.translate(1.0f, 2.0f, 3.0f);
		rm.matCamera.translate(0.0f, 0.0f, -10.0f);
		// The projection is set so that the expected value shows it is left out: with it included
		// the inverse would not be a pure translation.
		rm.matProject.matrixPerspective(40.0f, 0.5f, 1.0f, 100.0f);
		rm.bind(program("uniform mat4 u_mtx_modelviewproj;\n"));
		rm.bindTransforms();
		assertArrayEquals(translation(-1.0f, -2.0f, 7.0f), rm.getModelViewInverse(true)._m, 1e-6f);
	}
}

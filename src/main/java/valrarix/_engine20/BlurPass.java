/*
 * Applies a separable two-pass blur using three offscreen framebuffers. start binds the scene
 * buffer so the caller draws its scene into it. finish draws a full-target plane from the scene
 * texture into stage 1 with a horizontal sample step, then from stage 1 into stage 2 with a
 * vertical step, and then rebinds the caller's buffer. renderToScreen draws stage 2 as a quad at a
 * given depth. Both finish and renderToScreen save and restore the render manager's model, camera
 * and projection matrices. Call resizeBuffers whenever the surface size changes.
 */
package valrarix._engine20;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import android.util.Log;

public class BlurPass
{
	FrameBuffer _fbScene; // Render scene to this.
	FrameBuffer _fbStage1; // Blur scene to this.
	FrameBuffer _fbStage2; // Blur again before rendering scene.

	private final static String BLUR5_NAME = "b5";
	private final static String BLUR3_NAME = "b3";

	private Matrix4 tempModel = new Matrix4();
	private Matrix4 tempCamera = new Matrix4();
	private Matrix4 tempProject = new Matrix4();

	private int xSamples = 5;
	private int ySamples = 5;
	private float xSampleSpacing = 1.0f;
	private float ySampleSpacing = 1.0f;
	/**
	 * Each divisor shrinks one buffer in both dimensions using integer division. For example, an
	 * 800x480 screen with divisorX 2 gives a 400x240 stage 1.
	 */
	private int divisorBase = 1;
	private int divisorX = 1;
	private int divisorY = 1;

	public BlurPass(RenderManager renderManager, int screenX, int screenY, int baseDivisor, int xDivisor, int yDivisor)
	{
		divisorBase = baseDivisor;
		divisorX = xDivisor;
		divisorY = yDivisor;

		resizeBuffers(renderManager, screenX, screenY);
		precache(renderManager);
	}

	/**
	 * Old buffers are destroyed before new ones are created, so repeated resizes do not leave GL
	 * objects behind.
	 */
	public void resizeBuffers(RenderManager renderManager, int screenX, int screenY)
	{
		// Clean-up any existing framebuffers.
		if (_fbScene != null)
		{
			_fbScene.destroy(renderManager.gl);
		}

		if (_fbStage1 != null)
		{
			_fbStage1.destroy(renderManager.gl);
		}

		if (_fbStage2 != null)
		{
			_fbStage2.destroy(renderManager.gl);
		}

		createFrameBuffers(renderManager, screenX, screenY);
	}

	private void createFrameBuffers(RenderManager renderManager, int screenX, int screenY)
	{
		// Only the scene buffer gets a 16-bit depth renderbuffer, because the blur stages only
		// draw flat quads.
		_fbScene = new FrameBuffer(renderManager.gl, screenX / divisorBase, screenY / divisorBase, GL10.GL_TEXTURE_2D, GL10.GL_RGBA,
				GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_DEPTH_COMPONENT16, 0);

		_fbStage1 = new FrameBuffer(renderManager.gl, screenX / divisorX, screenY / divisorX, GL10.GL_TEXTURE_2D, GL10.GL_RGBA);
		_fbStage2 = new FrameBuffer(renderManager.gl, screenX / divisorY, screenY / divisorY, GL10.GL_TEXTURE_2D, GL10.GL_RGBA);

		// Linear filtering smooths sampling between buffers of different sizes. Edge clamping
		// stops taps past the border from wrapping to the opposite side.
		_fbScene.setColorTextureParams(renderManager.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
		_fbStage1.setColorTextureParams(renderManager.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
		_fbStage2.setColorTextureParams(renderManager.gl, GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);
	}

	public void setSampleCounts(int xCount, int yCount)
	{
		// Any other combination is logged and ignored, and the previous counts stay in place.
		if (((xCount == 3) || (xCount == 5)) && ((yCount == 3) || (yCount == 5)))
		{
			xSamples = xCount;
			ySamples = yCount;
		}
		else
		{
			Log.v("KF Engine", "ERROR: BlurPass only supports sample values of 3 or 5!");
		}
	}

	public void setSampleSpacing(float xSpacing, float ySpacing)
	{
		xSampleSpacing = xSpacing;
		ySampleSpacing = ySpacing;

	}

	private void precache(RenderManager renderManager)
	{
		renderManager.shaderManager.createProgram(renderManager.gl, "simple", "simple_vs", "simple_ps");
		renderManager.shaderManager.createProgram(renderManager.gl, BLUR5_NAME, "blur5_vs", "blur5_ps");
		renderManager.shaderManager.createProgram(renderManager.gl, BLUR3_NAME, "blur3_vs", "blur3_ps");

		renderManager.meshManager.createMeshFromFile(renderManager.gl, "plane_2x2");
	}

	public void start(RenderManager renderManager, int clearBits, boolean needsCullReset)
	{
		renderManager.gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		renderManager.bindFrameBuffer(_fbScene, clearBits, needsCullReset);
	}

	public void finish(RenderManager renderManager, float screenRatio, FrameBuffer returnToBuffer, int clearBits, boolean needsCullReset)
	{
		saveMatrices(renderManager);

		// The sample step is the spacing divided by a correction that starts at 100 and scales the
		// longer axis. With ratio 1.5 and spacing 1, correctionY is about 66.7, so the steps are x
		// 0.01 and y 0.015. With ratio 0.5, correctionX is 50 and the x step is 0.02.
		float correctionX = 100.0f;
		float correctionY = 100.0f;

		if (screenRatio > 1.0f)
		{
			correctionY *= (1.0f / screenRatio);
		}
		else
		{
			correctionX *= screenRatio;
		}

		renderManager.matModel.setIdentity();
		renderManager.matCamera.setIdentity();
		// The orthographic range is -1 to 1 on both axes with top and bottom swapped, and identity
		// model and camera matrices. This makes the plane fill the bound target.
		renderManager.matProject.matrixOrtho(-1.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f);

		Mesh mesh = renderManager.meshManager.getMeshByName(renderManager.gl, "plane_2x2");

		// Blending is off so each quad replaces its stage's contents. The stages below are bound
		// with clear bits 0 and the cull state reset.
		renderManager.gl.glDisable(GL10.GL_BLEND);

		// Render img0 -> img1 (horizontally blur)
		renderManager.bindFrameBuffer(_fbStage1, 0, true);
		ShaderProgram program = getShaderForSamples(renderManager, xSamples);
		renderManager.bind(program);
		_fbScene.bindColorTexture(renderManager.gl);
		// The offset uniform holds the sample step; only x is set here, making the pass horizontal.
		program.setUniform(renderManager.gl, ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, xSampleSpacing / correctionX, 0.0f, 0.0f);
		renderManager.render(mesh);

		// Render img1 -> img2 (vertically blur)
		renderManager.bindFrameBuffer(_fbStage2, 0, true);
		program = getShaderForSamples(renderManager, ySamples);
		renderManager.bind(program);
		_fbStage1.bindColorTexture(renderManager.gl);
		// Only y is nonzero here, which makes this second pass vertical.
		program.setUniform(renderManager.gl, ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, 0.0f, ySampleSpacing / correctionY, 0.0f);
		renderManager.render(mesh);

		// The caller's target and clear bits are rebound so rendering continues there. The
		// matrices are restored afterwards.
		renderManager.bindFrameBuffer(returnToBuffer, clearBits, needsCullReset);

		restoreMatrices(renderManager);
	}

	public void renderToScreen(RenderManager renderManager, float depth)
	{
		saveMatrices(renderManager);

		renderManager.matModel.setIdentity();
		// The depth translation moves the quad along z inside the 0 to 1 orthographic depth range.
		renderManager.matModel.translate(0.0f, 0.0f, depth);

		renderManager.matCamera.setIdentity();
		renderManager.matProject.matrixOrtho(-1.0f, 1.0f, 1.0f, -1.0f, 0.0f, 1.0f);

		ShaderProgram simpleProgram = renderManager.shaderManager.getProgram("simple");
		Mesh mesh = renderManager.meshManager.getMeshByName(renderManager.gl, "plane_2x2");

		renderManager.bind(simpleProgram);
		// The diffuse sampler is set to unit 0 before stage 2's color texture is bound for
		// drawing.
		simpleProgram.setSample(renderManager.gl, ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		_fbStage2.bindColorTexture(renderManager.gl);
		renderManager.render(mesh);

		restoreMatrices(renderManager);

	}

	/**
	 * The temp matrices are instance fields, so save/restore pairs must not overlap.
	 */
	private void saveMatrices(RenderManager renderManager)
	{
		tempModel.set(renderManager.matModel);
		tempCamera.set(renderManager.matCamera);
		tempProject.set(renderManager.matProject);
	}

	private void restoreMatrices(RenderManager renderManager)
	{
		renderManager.matModel.set(tempModel);
		renderManager.matCamera.set(tempCamera);
		renderManager.matProject.set(tempProject);
	}

	private ShaderProgram getShaderForSamples(RenderManager renderManager, int sampleCount)
	{
		ShaderProgram program;

		switch (sampleCount)
		{
			case 3:
			{
				program = renderManager.shaderManager.getProgram(BLUR3_NAME);
				break;
			}

			// The default case falls into case 5, so any count other than 3 selects the five-tap
			// shader.
			default:
			case 5:
			{
				program = renderManager.shaderManager.getProgram(BLUR5_NAME);
				break;
			}
		}

		return (program);
	}
}

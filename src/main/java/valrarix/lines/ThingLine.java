/*
 * Animates and draws one line of the scene. Each update runs a decaying drift after a touch,
 * sometimes starts a highlight sweep that scrolls a texture offset, and fades a glow that
 * brightens color above baseColor. checkTouch feeds the glow and the drift from touch input, and
 * renderAdditions hands color and the offset to the shader.
 */
package valrarix.lines;

import valrarix._engine20.GlobalRand;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.RenderManager;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

import javax.microedition.khronos.opengles.GL10;

class ThingLine extends Thing
{	public static int MIN_LINE_SPRING_FREQUENCY = 1;
	public static int MAX_LINE_SPRING_FREQUENCY = 10;

	private static float MIN_INTERNAL_LINE_SPRING_FREQUENCY = 1.0f;
	private static float MAX_INTERNAL_LINE_SPRING_FREQUENCY = 6.0f;
	private static final float HIGHLIGHT_TRAVEL_TIME = 4.5f;

	private static final float DRIFT_TOUCH_DISTANCE = 0.05f;
	private static final float GLOW_TOUCH_DISTANCE = 0.15f;
	private static final float[] zOffsetGraph = { 4.5f, 4.0f, 3.25f };
	private static final float[] divisorGraph = { 8.0f, 6.0f, 4.5f };

	private float _driftTime = 0.0f;
	private float _textureOffset = 0.0f;
	private float _highlightPercentage = 100.0f;
	private boolean _showHighlight = false;
	private float _glowMult = 0.0f;
	/**
	 * Maps the 1..10 setting onto internal frequencies: 5.0f/9 ≈ 0.556, so a setting of 10 gives
	 * about 5.56 and a setting of 1 about 0.556.
	 */
	private float _lineSpringPreferenceRatio = (MAX_INTERNAL_LINE_SPRING_FREQUENCY - MIN_INTERNAL_LINE_SPRING_FREQUENCY) / (MAX_LINE_SPRING_FREQUENCY - MIN_LINE_SPRING_FREQUENCY);
	private float _lineSpringFrequency = WallpaperSettings.DEFAULT_LINE_SPRING_FREQUENCY * _lineSpringPreferenceRatio;
	private boolean _enableGlowTouch = true;
	private boolean _enableSpringTouch = false;

	public Vector4 baseColor = new Vector4();

	public ThingLine(String aMeshName, float x, float y, float z, int lineSpringFrequency, boolean enableGlowTouch, boolean enableSpringTouch)
	{	texName = "line_tex";
		meshName = aMeshName;
		shaderName = "line";
		targetName = "line";
		origin.set(x, y, z);
		_lineSpringFrequency = Math.min(Math.max(lineSpringFrequency, MIN_LINE_SPRING_FREQUENCY), MAX_LINE_SPRING_FREQUENCY) * _lineSpringPreferenceRatio;
		_enableGlowTouch = enableGlowTouch;
		_enableSpringTouch = enableSpringTouch;

		_textureOffset = 0.0f;

		color = new Vector4();
	}

	@Override
	public void update(float timeDelta)
	{	super.update(timeDelta);

		// While _driftTime is non-negative, it counts down and sets origin from a wave scaled by
		// the remaining time, so the swing shrinks as time runs out. A new line starts at 0, so
		// its first update also takes this branch.
		if(_driftTime >= 0.0f)
		{	_driftTime -= timeDelta;

			float driftAmountY = -(_driftTime * GlobalTime.waveTriangle(_driftTime, 0.0f, 0.25f, 0.0f, _lineSpringFrequency));
			origin.y = driftAmountY;
			origin.x = driftAmountY / 4.0f;
		}

		// Randomly start a highlight sweep along the line
		_highlightPercentage = GlobalRand.floatRange(0.0f, 200.0f);
		// A draw of at most 0.5 from the 0..200 range starts a sweep; another such draw during a
		// sweep does not restart it.
		if(_highlightPercentage <= 0.5f)
			_showHighlight = true;

		// If active...
		if(_showHighlight)
		{
			_textureOffset += 1.25f * timeDelta;

			// At 1.25 per second the offset passes 4.5 after 3.6 seconds, which ends the sweep.
			if(_textureOffset > HIGHLIGHT_TRAVEL_TIME)
			{	_textureOffset = 0.0f;
				_showHighlight = false;
			}
		}
		if(_glowMult > 0.0)
		{
			// At a 0.016 s step the glow shrinks by a factor of 0.968 per update.
			_glowMult *= 1.0f - (2.0f * timeDelta);
			float mult = 1.0f + _glowMult;
			color.set(baseColor);
			color.multiply(mult);
		}
		else
			color.set(baseColor);
	}

	/**
	 * Every path returns true. Only the touch y is compared, against the line's depth mapped into
	 * camera space by graphs read at cameraOffset.
	 */
	public boolean checkTouch(float cameraOffset, float x, float y)
	{	// Touch effects disabled
		if(!_enableGlowTouch && !_enableSpringTouch)
			return true;

		// Translate everything to camera space
		float divisor = Utility.floatFromPercentageGraph(cameraOffset, divisorGraph, true);
		float zOffset = Utility.floatFromPercentageGraph(cameraOffset, zOffsetGraph, true);
		float cameraSpaceZ = (origin.z - zOffset) / divisor;

		float distance = Vector3.distanceBetween(0.0f, 0.0f, y, 0.0f, 0.0f, cameraSpaceZ);
		if(_enableGlowTouch && distance < GLOW_TOUCH_DISTANCE)
		{
			// Closer touches add more: distance 0 adds 0.15, and 0.075 adds 0.075. Adding happens
			// only below 0.75, so the glow can briefly reach 0.9.
			float glowIncrease = (1.0f - (distance / GLOW_TOUCH_DISTANCE)) * GLOW_TOUCH_DISTANCE;
			if(_glowMult < 0.75f)
				_glowMult += glowIncrease;
			else
				_glowMult = 0.75f;
		}

		// A 1.5-second drift starts only when none is running.
		if(_enableSpringTouch && distance < DRIFT_TOUCH_DISTANCE && _driftTime <= 0.0f)
			_driftTime = 1.5f;

		return true;
	}

	/**
	 * Loads the line1 mesh and the line texture ahead of rendering.
	 */
	public static void precacheAssets(RenderManager rm)
	{	rm.meshManager.createMeshFromFile(rm.gl, "line1");
		rm.texManager.loadTextureFromPath(rm.gl, "line_tex");
	}

	@Override
	protected void renderAdditions(RenderManager rm, ShaderProgram sp)
	{	sp.setSample(rm.gl, ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID(rm.gl, "line_tex");
		rm.gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR0, color);
		sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_FLOAT_TIMEOFFSET, _textureOffset);
	}
}

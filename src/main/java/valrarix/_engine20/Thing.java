package valrarix._engine20;

/**
 * One object of a scene: a mesh drawn at origin with a program and texture, found by targetName.
 */
public class Thing {
	public String texName;
	public String meshName;
	public String shaderName;
	public String targetName;
	public Vector3 origin = new Vector3();
	/**
	 * Opaque white by default.
	 */
	public Vector4 color = new Vector4(1.0f, 1.0f, 1.0f, 1.0f);

	/**
	 * Advances the thing by timeDelta seconds.
	 */
	public void update(float timeDelta) {
	}

	/**
	 * Binds the program, places the model matrix at origin, lets renderAdditions set what else
	 * the program reads, and draws the mesh.
	 */
	public void render(RenderManager rm) {
		// Both are looked up by name on every draw.
		final ShaderProgram program = rm.shaderManager.getProgram(shaderName);
		final Mesh mesh = rm.meshManager.getMeshByName(rm.gl, meshName);

		rm.bind(program);
		// Reset on every draw, so nothing from the previous thing carries over.
		rm.matModel.setIdentity();
		rm.matModel.translate(origin);
		// Runs after the bind and the model matrix are set, and before the draw. Uniforms set here
		// go to this program and reach this mesh.
		renderAdditions(rm, program);
		rm.render(mesh);
	}

	/**
	 * Hook for the uniforms, textures and state a subclass draws with.
	 */
	protected void renderAdditions(RenderManager rm, ShaderProgram sp) {
	}
}

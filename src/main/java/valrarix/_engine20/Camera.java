package valrarix._engine20;

/**
 * A view and a projection matrix with their product. RenderManager reuses what it built from the
 * product until rmNeedsUpdate is raised, so whoever changes a matrix raises it.
 */
public class Camera {
	/**
	 * Starts true, so the first use builds from the matrices.
	 */
	public boolean rmNeedsUpdate = true;

	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjection = new Matrix4();
	private final Matrix4 matProjCamera = new Matrix4();

	public Matrix4 getMatCamera() {
		return matCamera;
	}

	public Matrix4 getMatProjection() {
		return matProjection;
	}

	/**
	 * Projection times view, as they stand now.
	 */
	public Matrix4 getMatProjCamera() {
		// Recomputed on every call, so changes to either matrix are picked up. The same object is
		// overwritten on the next call.
		Matrix4.matrixMultiply(matProjCamera, matProjection, matCamera);
		return matProjCamera;
	}
}

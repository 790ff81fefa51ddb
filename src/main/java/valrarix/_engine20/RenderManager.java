/*
 * Owns the GL binding, the mesh, texture and shader managers and the current shader program, and
 * uploads transform matrices as uniforms before each mesh draw. A render call first runs
 * bindTransforms(), which takes one of two paths chosen by USE_E30_CHANGES: the legacy path
 * recomputes products from the public matModel, matCamera and matProject on every call, while the
 * camera path multiplies the private model matrix with the bound Camera's matrices and rebuilds
 * derived matrices only when dirty flags and the program's declared uniforms call for it.
 * onContextChanged() must run after a GL context is (re)created, since it drops GL resources and
 * fills the compressed-format list that the static isTextureFormatSupported() reads.
 */
package valrarix._engine20;

import android.content.Context;
import android.os.Build;

import java.nio.IntBuffer;

public final class RenderManager 
{	
	/**
	 * When true, bindTransforms() uses the Camera and the matModel* mutators; when false it reads
	 * matModel, matCamera and matProject directly.
	 */
	public static boolean USE_E30_CHANGES = false;
	
	/**
	 * camera 实例
	 */
	private Camera camera = null;
	
	/**
	 * 模型矩阵，变化后由 bindTransformsCamera() 重新计算派生矩阵
	 */
	private final Matrix4 tMatModel = new Matrix4(); 
	/**
	 * Set by every matModel* mutator and by construction; bindTransformsCamera() clears it after
	 * rebuilding the model-view-projection and then marks the three derived matrices below dirty.
	 */
	private boolean tMatModelDirty = true;
	
	/**
	 * 模型逆矩阵  4*4矩阵，内部的状态保存模型逆矩阵
	 */
	final Matrix4 tMatModelInverse = new Matrix4();
	private boolean tMatModelInverseDirty = true;
	
	/**
	 * 模型视图矩阵  4*4矩阵，内部存储模型的视图矩阵
	 */
	final Matrix4 tMatModelView = new Matrix4();
	private boolean tMatModelViewDirty = true;
	
	/**
	 * 模型视图逆矩阵 4*4矩阵，内部的状态保存模型视图逆矩阵
	 */
	final Matrix4 tMatModelViewInverse = new Matrix4();
	private boolean tMatModelViewInverseDirty = true;
	
	/**
	 * 模型视图WVP矩阵 4*4矩阵，内部存储模型的视图WVP矩阵
	 */
	final Matrix4 tMatModelViewProj = new Matrix4();
	
	/**
	 * 模型矩阵
	 */
	public Matrix4 matModel = new Matrix4();
	/**
	 * 相机（视图）矩阵
	 */
	public Matrix4 matCamera = new Matrix4();
	/**
	 * 投影矩阵
	 */
	public Matrix4 matProject = new Matrix4();
	
	/**
	 * 当前绑定的shader程序
	 */
	private ShaderProgram program = null;
	
	/**
	 * Scratch matrix for the legacy path: holds camera * model mid-way through bindTransforms(),
	 * then projection * camera * model, which getModelViewProj() and transformVec4() read.
	 */
	final private Matrix4 transform = new Matrix4();
	final private Matrix4 modelInverse = new Matrix4();
	final private Matrix4 modelViewInverse = new Matrix4();
	
	public final MeshManager meshManager;
	public final TextureManager texManager;
	public final ShaderManager shaderManager;
	
	public final GL20 gl;
	private final GL20Renderer ownerOld;
	private final BaseRenderer owner;
	
	@SuppressWarnings("deprecation")
	public RenderManager(GL20Renderer owner, Context context)
	{
		ownerOld = owner;
		this.owner = null;
		meshManager = new MeshManager(context);
		texManager = new TextureManager(context);
		shaderManager = new ShaderManager(context);
		
		// The GL binding depends on the platform level: below Gingerbread the JNI binding is used,
		// otherwise the SDK one.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			gl = new GL20JNI();
		else
			gl = new GL20SDK();
	}

	public RenderManager(BaseRenderer owner, Context context)
	{
		ownerOld = null;
		// Only one owner is non-null; bindFrameBuffer() reads the default surface size from
		// whichever was given.
		this.owner = owner;
		meshManager = new MeshManager(context);
		texManager = new TextureManager(context);
		shaderManager = new ShaderManager(context);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
			gl = new GL20JNI();
		else
			gl = new GL20SDK();
	}
	
	/**
	 * 绑定shader程序，切换时先解除旧程序
	 */
	public void bind(ShaderProgram prog)
	{
		// Rebinding the current program is a no-op; switching unbinds the old one first, and null
		// selects program 0.
		if (prog == program) return;
		if (program != null) program.unbind(gl);
		program = prog;
		gl.glUseProgram(program == null ? 0 : program.getID());
	}
	
	public ShaderProgram program()
	{
		return program;
	}
	
	/**
	 * 渲染mesh 网格
	 * @param mesh
	 */
	public void render(Mesh mesh)
	{
		// Uniforms are set on the current program, so bind() must have been called with a non-null
		// program before rendering.
		bindTransforms();
		mesh.render(gl, program);
	}
	public void renderFrame(Mesh mesh, int frameNum)
	{
		bindTransforms();
		mesh.renderFrame(gl, program, frameNum);
	}
	public void renderFrameBlend(Mesh mesh, int f0, int f1, float blendAmount)
	{
		bindTransforms();
		mesh.renderFrameBlend(gl, program, f0, f1, blendAmount);
	}
	
	public void bindFrameBuffer(FrameBuffer target)
	{
		bindFrameBuffer(target,0, false);
	}
	
	/**
	 * A null target restores the default framebuffer and the surface-sized viewport; otherwise the
	 * target's own size sets the viewport.
	 */
	public void bindFrameBuffer(FrameBuffer target, int clearMask, boolean canClearColor)
	{
		if (target == null)
		{
			gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, 0);
			if (owner != null)
			{
				gl.glViewport(0, 0, owner.surfaceWidth(), owner.surfaceHeight());
			}
			else
			{
				gl.glViewport(0, 0, ownerOld.surfaceWidth(), ownerOld.surfaceHeight());
			}
		}
		else
		{
			target.bind(gl);
			gl.glViewport(0, 0, target.getWidth(), target.getHeight());
		}
		
		// The renderer string is read once and cached; on Adreno devices a colour clear is forced
		// on bind whenever the caller allows it, e.g. clearMask 0 with canClearColor true becomes
		// GL_COLOR_BUFFER_BIT.
		if(deviceName == null)
		{
			deviceName = gl.glGetString(GL20.GL_RENDERER);
			perfClearColorOnFBOBind = (deviceName.contains("Adreno"));
		}
		if(perfClearColorOnFBOBind && canClearColor)
			clearMask |= GL20.GL_COLOR_BUFFER_BIT;
		
		if(clearMask != 0)
		{
			// glClear honours the depth write mask, so depth writes are enabled first or a
			// requested depth clear would do nothing.
			if( (clearMask & GL20.GL_DEPTH_BUFFER_BIT) != 0)
				gl.glDepthMask(true);
			gl.glClear(clearMask);
		}
	}
	
	public void onContextChanged()
	{
		// GL objects from the old context are gone, so each manager drops its handles before the
		// capabilities are queried again.
		meshManager.unload(gl);
		texManager.unload(gl);
		shaderManager.unload(gl);

		// 以下语句用于提供硬件支持的固定数目的压缩纹理格式的数目
		IntBuffer numBuffer = Utility.newIntBuffer(1);
		gl.glGetIntegerv(GL20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, numBuffer);
		// The first query gives the count used to size both the buffer and the array; a count of
		// zero leaves an empty list, so only the uncompressed formats are accepted.
		IntBuffer fmtsBuffer = Utility.newIntBuffer(numBuffer.get(0));
		gl.glGetIntegerv(GL20.GL_COMPRESSED_TEXTURE_FORMATS, fmtsBuffer);
		capTexFormatsCompressed = new int[numBuffer.get(0)];
		fmtsBuffer.get(capTexFormatsCompressed);
	}
	
	public void bindTransforms()
	{
		if (USE_E30_CHANGES == true)
		{
			bindTransformsCamera();
			return;
		}
		// The model inverse and the model-view inverse are computed only when the program declares
		// them.
		if (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE))
		{
			Matrix4.invert(modelInverse, matModel);
			program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, modelInverse);
		}		
		
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, matCamera);
		transform.set(matCamera);
		// The model-view inverse must be taken before transform is overwritten with the projection
		// product below.
		Matrix4.matrixMultiply(transform, transform, matModel);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, transform);
		
		if (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE))
		{
			Matrix4.invert(modelViewInverse, transform);
			program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, modelViewInverse);
		}
		
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, matProject);
		Matrix4.matrixMultiply(transform, matProject, transform);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, transform);
	}
	
	/**
	 * 处理XYZ矩阵与4D顶点的乘积 Vector
	 * @param dest
	 * @param vIn
	 */
	public void transformVec4(Vector4 dest, Vector4 vIn)
	{
		transform.vec4Multiply(dest, vIn);
	}
	
	/**
	 * Only meaningful after the legacy bindTransforms(); the camera path writes tMatModelViewProj
	 * instead.
	 */
	public Matrix4 getModelViewProj()
	{
		return transform;
	}
	
	public Matrix4 getModelViewInverse(boolean update)
	{
		// transform holds the projection too after bindTransforms(), so camera * model is rebuilt.
		if(update) {
			Matrix4.matrixMultiply(modelViewInverse, matCamera, matModel);
			Matrix4.invert(modelViewInverse, modelViewInverse);
		}
		return modelViewInverse;
	}
	
	public Matrix4 getModelInverse(boolean update)
	{
		if (update)
			Matrix4.invert(modelInverse, matModel);
		return modelInverse;
	}
	
	// 检查纹理格式是否受支持
	public static boolean isTextureFormatSupported(int fmt)
	{
		// The five uncompressed formats are always accepted; anything else must appear in the list
		// filled by onContextChanged().
		switch(fmt)
		{
		case GL20.GL_ALPHA:
		case GL20.GL_LUMINANCE:
		case GL20.GL_LUMINANCE_ALPHA:
		case GL20.GL_RGB:
		case GL20.GL_RGBA:
			return true;
		default:
			// 丢弃，我们必须检查压缩的纹理支持...
		}
		
		for(int i=0; i<capTexFormatsCompressed.length; i++)
		{
			if(fmt == capTexFormatsCompressed[i])
				return true;
		}
		
		return false;
	}
	
	/**
	 * 修改模型矩阵并将其标记为需要更新
	 */
	public void matModelTranslate(float x, float y, float z)
	{
		tMatModel.translate(x, y, z);
		tMatModelDirty = true;
	}
	public void matModelScale(float x, float y, float z)
	{
		tMatModel.scale(x, y, z);
		tMatModelDirty = true;
	}
	public void matModelRotate(float angle, float x, float y, float z)
	{
		tMatModel.rotate(angle, x, y, z);
		tMatModelDirty = true;
	}
	public void matModelCreateRotation(float angle, float x, float y, float z)
	{
		tMatModel.createRotation(angle, x, y, z);
		tMatModelDirty = true;
	}
	public void matModelIdentity()
	{
		tMatModel.setIdentity();
		tMatModelDirty = true;
	}
	
	/**
	 * 方便变更camera时的管理
	 */
	public void setCamera(Camera c)
	{
		camera = c;
		// c must be non-null; flagging it makes the next bindTransformsCamera() rebuild the
		// model-view-projection even if the model is unchanged.
		camera.rmNeedsUpdate = true;
	}

	public Camera getCamera() {
		return camera;
	}
	
	private void bindTransformsCamera()
	{
		Matrix4 tMatCamera = camera.getMatCamera();
		Matrix4 tMatProjection = camera.getMatProjection();
		
		// The combined projection-camera matrix is taken from the camera, so one multiply by the
		// model gives the full transform.
		if (camera.rmNeedsUpdate || tMatModelDirty)
		{
			Matrix4 tMatProjView = camera.getMatProjCamera();
			Matrix4.matrixMultiply(tMatModelViewProj, tMatProjView, tMatModel);
			camera.rmNeedsUpdate = false;
			
			tMatModelDirty = false;
			tMatModelInverseDirty = true;
			tMatModelViewDirty = true;
			tMatModelViewInverseDirty = true;
		}
		
		// Derived matrices are recomputed lazily; when a program lacks the uniform the flag stays
		// set until a later program needs it. The model-view inverse is built from the model-view.
		if (tMatModelViewDirty && (program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW) || program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE)))
		{
			Matrix4.matrixMultiply(tMatModelView, tMatCamera, tMatModel);
			tMatModelViewDirty = false;
		}
		
		if (tMatModelInverseDirty && program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE))
		{
			Matrix4.invert(tMatModelInverse, tMatModel);
			tMatModelInverseDirty = false;
		}
		if (tMatModelViewInverseDirty && program.hasArgument(ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE))
		{
			Matrix4.invert(tMatModelViewInverse, tMatModelView);
			tMatModelViewInverseDirty = false;
		}
		
		// All six uniforms are uploaded on every call whether or not their matrices were rebuilt
		// this time.
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_VIEW, tMatCamera);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_PROJECTION, tMatProjection);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODEL_INVERSE, tMatModelInverse);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW, tMatModelView);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, tMatModelViewInverse);
		program.setUniform(gl, ShaderProgram.ARG_UNIFORM_MATRIX_MODELVIEWPROJ, tMatModelViewProj);
	}
	
	


	private boolean perfClearColorOnFBOBind;
	String deviceName;
	private static int[] capTexFormatsCompressed;
}

package valrarix._engine20;

import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Wraps a linked GL program and caches, per argument enumeration, the location and component count
 * of every named attribute or uniform the shader declares. All setters index _argumentArray by
 * enumeration, so an argument missing from the shader is silently skipped rather than failing.
 */
public class ShaderProgram  {	
	
	// Shader argument enumeration
	public static final int ARG_ATTRIB_NONE = -1;
	/**
	 * Values 0 to 11 are vertex attributes and must stay below NUM_ATTRIBUTES; createArgData and
	 * unbind rely on attributes coming first. Adding an attribute means shifting the later values
	 * and raising NUM_ATTRIBUTES.
	 */
	public static final int ARG_ATTRIB_POSITION = 0;
	public static final int ARG_ATTRIB_NORMAL = 1;
	public static final int ARG_ATTRIB_COLOR0 = 2;
	public static final int ARG_ATTRIB_TANGENT = 3;
	public static final int ARG_ATTRIB_TEXCOORD0 = 4;
	public static final int ARG_ATTRIB_TEXCOORD1 = 5;
	public static final int ARG_ATTRIB_POSITION_BLEND = 6;
	public static final int ARG_ATTRIB_NORMAL_BLEND = 7;
	public static final int ARG_ATTRIB_TANGENT_BLEND = 8;
	public static final int ARG_ATTRIB_INSTANCE_INDEX = 9;
	public static final int ARG_ATTRIB_VEC2_POSITION = 10;
	public static final int ARG_ATTRIB_FLOAT_POSITION = 11;
	
	/**
	 * Sampler enumerations; their size falls to the default of 3, which only matters if they are
	 * passed to the size-checked setters.
	 */
	public static final int ARG_SAMPLE_DIFFUSE = 12;
	public static final int ARG_SAMPLE_NORMALS = 13;
	public static final int ARG_SAMPLE_FLUID = 14;
	public static final int ARG_SAMPLE_INTENSITY = 15;
	public static final int ARG_SAMPLE_REFLECT = 16;
	public static final int ARG_SAMPLE_DETAIL = 17;
	public static final int ARG_SAMPLE_EX1 = 18;
	public static final int ARG_SAMPLE_EX2 = 19;

	public static final int ARG_UNIFORM_MATRIX_VIEW = 20;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEW = 21;
	public static final int ARG_UNIFORM_MATRIX_PROJECTION = 22;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEWPROJ = 23;
	public static final int ARG_UNIFORM_MATRIX_MODEL_INVERSE = 24;
	public static final int ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE = 25;
	
	public static final int ARG_UNIFORM_FLOAT_BLENDAMOUNT = 26;
	public static final int ARG_UNIFORM_VEC3_TRANSLATION = 27;
	public static final int ARG_UNIFORM_VEC3_OFFSET = 28;
	public static final int ARG_UNIFORM_VEC3_SCALE = 29;
	public static final int ARG_UNIFORM_FLOAT_ANGLE = 30;
	public static final int ARG_UNIFORM_FLOAT_DECAY = 31;
	public static final int ARG_UNIFORM_FLOAT_SIZE = 32;
	public static final int ARG_UNIFORM_FLOAT_SPEED = 33;
	public static final int ARG_UNIFORM_FLOAT_TIMEOFFSET = 34;
	public static final int ARG_UNIFORM_FLOAT_GLOSS = 35;
	public static final int ARG_UNIFORM_GRAVITY = 36;

	public static final int ARG_UNIFORM_COLOR0 = 37;
	public static final int ARG_UNIFORM_COLOR1 = 38;
	public static final int ARG_UNIFORM_COLOR2 = 39;
	public static final int ARG_UNIFORM_VEC3_TEXELSIZE = 40;
	public static final int ARG_UNIFORM_VEC3_WIND = 41;
	public static final int ARG_UNIFORM_VEC3_DIRECTION = 42;
	
	
	// Shader member variables
	private static final int _NUM_ARGUMENTS = 43;
	/**
	 * Indexed by texture unit number in setSample, so units above 9 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int[] _textureUnits = {
			  GL20.GL_TEXTURE0,
			  GL20.GL_TEXTURE1,
			  GL20.GL_TEXTURE2,
			  GL20.GL_TEXTURE3,
			  GL20.GL_TEXTURE4,
			  GL20.GL_TEXTURE5,
			  GL20.GL_TEXTURE6,
			  GL20.GL_TEXTURE7,
			  GL20.GL_TEXTURE8,
			  GL20.GL_TEXTURE9
	};
	/**
	 * One slot per enumeration; a null slot means the shader does not declare that name.
	 * _NUM_ARGUMENTS must equal the highest enumeration plus one (42 + 1 = 43).
	 */
	private final ArgumentData[] _argumentArray = new ArgumentData[_NUM_ARGUMENTS];
	/**
	 * Sixteen floats, one 4x4 matrix, reused by the Matrix4 setter on older platforms; not safe to
	 * share across threads.
	 */
	private final FloatBuffer _scratchBuffer = Utility.newFloatBuffer(16);
	
	// Shader ID information
	private int _programID = -1;
	private final int _vsID;
	private final int _psID;
	
	// Number of vertex attribute enumerations (they come first in the argument list)
	private static final int NUM_ATTRIBUTES = 12;
	
	/**
	 * Creates and links a shader program
	 * Throws an exception if this was unsuccessful
	 * @param vsID  The handle to the compiled Vertex Shader
	 * @param psID  The handle to the compiled Pixel Shader
	 */
	public ShaderProgram(GL20 gl, int vsID, int psID) {
		// Linking happens before fillArgumentArray because locations can only be queried on a
		// linked program; a failed link throws, so no half-built instance escapes.
		_programID = linkProgram(gl, vsID, psID);
		_vsID = vsID;
		_psID = psID;
		
		fillArgumentArray(gl);
	}
	
	/**
	 * Frontend to Log output
	 * @param msg  The message to log
	 */
	public static void ShaderLog(String msg) {
		Log.v("KF Engine", msg);
	}
	
	/**
	 * Returns the shader program's handle
	 * @return  The handle
	 */
	public int getID() {
		return _programID;
	}
	
	/**
	 * Returns true if the argument enumeration exists in the shader (excludes NONE)
	 * @param argName  The enumeration
	 * @return         true, if defined in the shader program
	 */
	public boolean hasArgument(int argName) {
		// argName must be in 0 to 42; ARG_ATTRIB_NONE (-1) throws ArrayIndexOutOfBoundsException
		// instead of returning false.
		return _argumentArray[argName] != null;
	}
	
	/**
	 * Returns the argument handle
	 * @param argName  The argument's enumeration
	 * @return         The handle to the argument, or -1 if it isn't in the shader
	 */
	public int getArgumentID(int argName) {
		ArgumentData arg = _argumentArray[argName];
		return (arg == null) ? -1 : arg.ID;
	}
	
	/**
	 * Sets an attribute that is not associated with a vertex buffer
	 * Bind the attribute to its variables before you call this
	 * @param attributeID  The type of attribute we want to set
	 */
	public void setAttribute(GL20 gl, int attributeID, FloatBuffer buffer) {
		ArgumentData arg = _argumentArray[attributeID];
		if (arg != null) {
			// Client-side array with stride 0, so the buffer must be tightly packed with arg.size
			// floats per vertex. Any bound GL_ARRAY_BUFFER would make the pointer be read as an
			// offset, so callers need array buffer 0 bound.
			gl.glVertexAttribPointer(arg.ID, arg.size, GL20.GL_FLOAT, false, 0, buffer);
			gl.glEnableVertexAttribArray(arg.ID);
		}
	}
	
	/**
	 * Sets the shader to a particular vertex buffer
	 * Assumed normalize = false, stride & start = 0, type = GL_FLOAT
	 * @param attributeID  The attribute to bind to
	 * @param vboID  The vertex buffer
	 */
	public void setAttribute(GL20 gl, int attributeID, int vboID) {
		setAttribute(gl, attributeID, vboID, GL20.GL_FLOAT, false, 0, 0);
	}
	
	/**
	 * Sets the shader to a particular vertex buffer
	 * Use if stride & start = 0
	 * @param attributeID  The attribute to bind to
	 * @param vboID        The vertex buffer
	 * @param type         The type of data the attribute is (e.g. GL_FLOAT)
	 * @param normalize    True if we should normalize the data
	 */
	public void setAttribute(GL20 gl, int attributeID, int vboID, int type, boolean normalize) {
		setAttribute(gl, attributeID, vboID, type, normalize, 0, 0);
	}
	
	/**
	 * Sets the shader to a particular vertex buffer
	 * @param attributeID  The attribute to bind to
	 * @param vboID        The vertex buffer
	 * @param type         The type of data the attribute is (e.g. GL_FLOAT)
	 * @param normalize    True if we should normalize the data
	 * @param stride       The byte offset between attributes
	 * @param start        The byte offset to first attribute
	 */
	public void setAttribute(GL20 gl, int attributeID, int vboID,
			int type, boolean normalize, int stride, int start) {
		ArgumentData arg = _argumentArray[attributeID];
		if (arg != null) {
			// The buffer must be bound before glVertexAttribPointer, because GL records the
			// currently bound array buffer with the pointer; start is then a byte offset into
			// vboID.
			gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vboID);
			gl.glVertexAttribPointer(arg.ID, arg.size, type, normalize, stride, start);
			gl.glEnableVertexAttribArray(arg.ID);
		}
	}
	
	/**
	 * Sets a uniform array
	 * @param argumentID  The type of argument we want to set
	 * @param buffer  The values to upload
	 * @param count   How many arrays you want to set
	 */
	public void setUniformArray(GL20 gl, int argumentID, FloatBuffer buffer, int count) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			// Dispatches on the size recorded at creation; any other size uploads nothing. The
			// buffer must hold count times arg.size floats from its current position.
			switch (arg.size) {
			case 16: gl.glUniformMatrix4fv(arg.ID, count, false, buffer); break;
			case 4:  gl.glUniform4fv(arg.ID, count, buffer); break;
			case 3:  gl.glUniform3fv(arg.ID, count, buffer); break;
			case 2:  gl.glUniform2fv(arg.ID, count, buffer); break;
			case 1:  gl.glUniform1fv(arg.ID, count, buffer); break;
			}
		}
	}
	
	/**
	 * Sets a uniform value (e.g. Matrix4, Vectors)
	 * Does nothing if the argument size is not one of the accepted ones
	 * @param argumentID  The type of argument we want to set
	 * @param buffer      The value to set
	 */
	public void setUniform(GL20 gl, int argumentID, FloatBuffer buffer) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			switch (arg.size) {
			case 16: gl.glUniformMatrix4fv(arg.ID, 1, false, buffer); break;
			case 4:  gl.glUniform4fv(arg.ID, 1, buffer); break;
			case 3:  gl.glUniform3fv(arg.ID, 1, buffer); break;
			case 2:  gl.glUniform2fv(arg.ID, 1, buffer); break;
			case 1:  gl.glUniform1fv(arg.ID, 1, buffer); break;
			}
		}
	}
	
	/**
	 * Sets a uniform that is a Matrix
	 * @param argumentID  The type of argument we want to set
	 * @param mat         The value to set
	 */
	public void setUniform(GL20 gl, int argumentID, Matrix4 mat) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			// Below API 9 the matrix array is copied into the scratch buffer and that is uploaded;
			// from API 9 the matrix's own FloatBuffer is used directly. Either way the position is
			// reset to 0 so GL reads all 16 values.
			if (Build.VERSION.SDK_INT < 9) {
				Utility.putArrayToBuffer(mat._m, 0, _scratchBuffer, 16);
				_scratchBuffer.position(0);
				gl.glUniformMatrix4fv(arg.ID, 1, false, _scratchBuffer);
			}
			else {
				FloatBuffer buffer = mat._mBuffer;
				buffer.position(0);
				gl.glUniformMatrix4fv(arg.ID, 1, false, buffer);
			}
		}
	}
	
	/**
	 * Sets a uniform that is a Vector3
	 * @param argumentID  The type of argument we want to set
	 * @param value       The value to set
	 */
	public void setUniform(GL20 gl, int argumentID, Vector3 value) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			// A size mismatch throws instead of uploading, which catches an enumeration passed to
			// the wrong overload; an argument absent from the shader still returns quietly.
			if (3 != arg.size)
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			gl.glUniform3f(arg.ID, value.x, value.y, value.z);
		}
	}
	
	/**
	 * Sets a uniform that is a Vector3
	 * @param argumentID  The type of argument we want to set
	 * @param x           The X component
	 * @param y           The Y component
	 * @param z           The Z component
	 */
	public void setUniform(GL20 gl, int argumentID, float x, float y, float z) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			if (3 != arg.size)
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			gl.glUniform3f(arg.ID, x, y, z);
		}
	}
	
	/**
	 * Sets a uniform that is a Vector4
	 * @param argumentID  The type of argument we want to set
	 * @param x           The X component
	 * @param y           The Y component
	 * @param z           The Z component
	 * @param a           The A component
	 */
	public void setUniform(GL20 gl, int argumentID, float x, float y, float z, float a) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			if (4 != arg.size)
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			gl.glUniform4f(arg.ID, x, y, z, a);
		}
	}
	
	/**
	 * Sets a uniform that is a Vector4
	 * @param argumentID  The type of argument we want to set
	 * @param value       The value to set
	 */
	public void setUniform(GL20 gl, int argumentID, Vector4 value) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			if (4 != arg.size)
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			gl.glUniform4f(arg.ID, value.x, value.y, value.z, value.a);
		}
	}
	
	/**
	 * Sets a uniform that is a float
	 * @param argumentID  The type of argument we want to set
	 * @param value       The value to set
	 */
	public void setUniform(GL20 gl, int argumentID, float value) {
		ArgumentData arg = _argumentArray[argumentID];
		if (arg != null) {
			if (1 != arg.size)
				throw new RuntimeException("ShaderProgram::setUniform size mismatch");
			gl.glUniform1f(arg.ID, value);
		}
	}
	
	/**
	 * Sets a sampler value to a texture unit
	 * @param samplerID   The sample enumeration to set
	 * @param textureUnit  The texture unit (0 - _MaxSamplers) to set to
	 */
	public void setSample(GL20 gl, int samplerID, int textureUnit) {
		ArgumentData arg = _argumentArray[samplerID];
		if (arg != null) {
			// Activating the unit here means the following texture bind lands on it; the sampler
			// uniform gets the unit index, not the GL_TEXTUREn constant.
			gl.glActiveTexture(_textureUnits[textureUnit]);
			gl.glUniform1i(arg.ID, textureUnit);
		}
	}
	
	/**
	 * Unbinds all vertex attributes (AFTER you're done rendering)
	 */
	public void unbind(GL20 gl) {
		// Only the attribute range is disabled; uniforms and samplers have no per-draw enable
		// state.
		for (int attribIndex = 0; attribIndex < NUM_ATTRIBUTES; ++attribIndex) {
			ArgumentData arg = _argumentArray[attribIndex];
			if (arg != null)
				gl.glDisableVertexAttribArray(arg.ID);
		}

		// Activate a default texture unit for this call
		gl.glActiveTexture(_textureUnits[0]);
	}
	
	/**
	 * Deletes the shader program
	 */
	public void unload(GL20 gl) {
		// Detaches both shaders but does not delete them; the shader objects stay owned by the
		// caller. The object must not be used after this, as _programID is no longer a valid
		// handle.
		gl.glDetachShader(_programID, _vsID);
		gl.glDetachShader(_programID, _psID);
		gl.glDeleteProgram(_programID);
		_programID = -2; // -2 marks the program as unloaded
	}
	
	/**
	 * Container class for keeping track of shader arguments
	 * Includes handle and size of argument
	 */
	private class ArgumentData {
		public final int ID;
		public final int size;
		public ArgumentData(String name, int id, int size) { ID = id; this.size = size; }
	}
	
	/**
	 * Fills the argument array, mapping the arguments if they are present
	 * Don't attempt to bind attributes that aren't in the shader program
	 */
	private void fillArgumentArray(GL20 gl) {
		// Order of these calls does not matter; each writes its own slot, and enumerations without
		// a line here stay null.
		createArgData(gl, ARG_ATTRIB_POSITION,           "a_position");
		createArgData(gl, ARG_ATTRIB_VEC2_POSITION,      "a_vec2_position");
		createArgData(gl, ARG_ATTRIB_FLOAT_POSITION,     "a_float_position");
		createArgData(gl, ARG_ATTRIB_TEXCOORD0,          "a_texcoord_0");
		createArgData(gl, ARG_ATTRIB_TEXCOORD1,          "a_texcoord_1");
		createArgData(gl, ARG_ATTRIB_NORMAL,             "a_normal");
		createArgData(gl, ARG_ATTRIB_COLOR0,             "a_color_0");
		createArgData(gl, ARG_ATTRIB_TANGENT,            "a_tangent");
		createArgData(gl, ARG_ATTRIB_POSITION_BLEND,     "a_position_blend");
		createArgData(gl, ARG_ATTRIB_NORMAL_BLEND,       "a_normal_blend");
		createArgData(gl, ARG_ATTRIB_TANGENT_BLEND,      "a_tangent_blend");
		createArgData(gl, ARG_ATTRIB_INSTANCE_INDEX,     "a_index");
		
		createArgData(gl, ARG_SAMPLE_DIFFUSE,            "s_diffuse");
		createArgData(gl, ARG_SAMPLE_NORMALS,            "s_normals");
		createArgData(gl, ARG_SAMPLE_FLUID,              "s_fluid");
		createArgData(gl, ARG_SAMPLE_INTENSITY,          "s_intensity");
		createArgData(gl, ARG_SAMPLE_REFLECT,            "s_reflect");
		createArgData(gl, ARG_SAMPLE_DETAIL,             "s_detail");
		createArgData(gl, ARG_SAMPLE_EX1,                "s_ex1");
		createArgData(gl, ARG_SAMPLE_EX2,                "s_ex2");
		
		createArgData(gl, ARG_UNIFORM_MATRIX_VIEW,       "u_mtx_view");
		createArgData(gl, ARG_UNIFORM_MATRIX_MODELVIEW,  "u_mtx_modelview");
		createArgData(gl, ARG_UNIFORM_MATRIX_PROJECTION, "u_mtx_proj");
		createArgData(gl, ARG_UNIFORM_MATRIX_MODELVIEWPROJ, "u_mtx_modelviewproj");
		createArgData(gl, ARG_UNIFORM_MATRIX_MODEL_INVERSE, "u_mtx_model_inverse");
		createArgData(gl, ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE, "u_mtx_modelview_inverse");
		
		createArgData(gl, ARG_UNIFORM_FLOAT_BLENDAMOUNT, "u_float_blendamount");
		createArgData(gl, ARG_UNIFORM_VEC3_TRANSLATION,  "u_vec3_translation");
		createArgData(gl, ARG_UNIFORM_VEC3_OFFSET,       "u_vec3_offset");
		createArgData(gl, ARG_UNIFORM_VEC3_SCALE,        "u_vec3_scale");
		createArgData(gl, ARG_UNIFORM_FLOAT_ANGLE,       "u_float_angle");
		createArgData(gl, ARG_UNIFORM_FLOAT_SIZE,        "u_float_size");
		createArgData(gl, ARG_UNIFORM_FLOAT_SPEED,       "u_float_speed");
		createArgData(gl, ARG_UNIFORM_FLOAT_TIMEOFFSET,  "u_float_timeoffset");
		createArgData(gl, ARG_UNIFORM_FLOAT_GLOSS,       "u_float_gloss");
		createArgData(gl, ARG_UNIFORM_FLOAT_DECAY,       "u_float_decay");
		createArgData(gl, ARG_UNIFORM_GRAVITY,           "u_gravity");
		
		createArgData(gl, ARG_UNIFORM_COLOR0,            "u_color_0");
		createArgData(gl, ARG_UNIFORM_COLOR1,            "u_color_1");
		createArgData(gl, ARG_UNIFORM_COLOR2,            "u_color_2");
		createArgData(gl, ARG_UNIFORM_VEC3_TEXELSIZE,    "u_vec3_texelsize");
		createArgData(gl, ARG_UNIFORM_VEC3_WIND,         "u_vec3_wind");
		createArgData(gl, ARG_UNIFORM_VEC3_DIRECTION,    "u_vec3_direction");
	}
	
	/**
	 * Returns the size of the shader attribute
	 * @param attributeID  The shader attribute we're searching for
	 * @return             The size of the attribute
	 */
	private int getAttributeSize(int attributeID) {
		// Component count used to choose the glUniform call and the attribute pointer size.
		// Anything not listed, including samplers, falls through to 3.
		int retval;
		switch (attributeID) {
		case ARG_ATTRIB_TEXCOORD0:
		case ARG_ATTRIB_TEXCOORD1: 
		case ARG_ATTRIB_VEC2_POSITION: retval = 2; break;
		
		case ARG_ATTRIB_TANGENT:
		case ARG_ATTRIB_TANGENT_BLEND:
		case ARG_ATTRIB_COLOR0:
		case ARG_UNIFORM_COLOR0:
		case ARG_UNIFORM_COLOR1:
		case ARG_UNIFORM_COLOR2: retval = 4; break;
		
		case ARG_UNIFORM_MATRIX_MODELVIEW:
		case ARG_UNIFORM_MATRIX_MODELVIEW_INVERSE:
		case ARG_UNIFORM_MATRIX_PROJECTION:
		case ARG_UNIFORM_MATRIX_MODELVIEWPROJ:
		case ARG_UNIFORM_MATRIX_MODEL_INVERSE:
		case ARG_UNIFORM_MATRIX_VIEW: retval = 16; break;
		
		case ARG_ATTRIB_FLOAT_POSITION:
		case ARG_UNIFORM_FLOAT_BLENDAMOUNT:
		case ARG_UNIFORM_FLOAT_ANGLE:
		case ARG_UNIFORM_FLOAT_DECAY:
		case ARG_UNIFORM_FLOAT_SIZE:
		case ARG_UNIFORM_FLOAT_SPEED:
		case ARG_UNIFORM_FLOAT_TIMEOFFSET:
		case ARG_UNIFORM_FLOAT_GLOSS:
		case ARG_ATTRIB_INSTANCE_INDEX: retval = 1; break;
		
		// Vector3 are the default size
		case ARG_ATTRIB_POSITION: 
		case ARG_ATTRIB_NORMAL:
		case ARG_ATTRIB_POSITION_BLEND:
		case ARG_ATTRIB_NORMAL_BLEND:
		case ARG_UNIFORM_VEC3_TEXELSIZE:
		case ARG_UNIFORM_VEC3_DIRECTION:
		case ARG_UNIFORM_VEC3_TRANSLATION:
		case ARG_UNIFORM_GRAVITY:
		case ARG_UNIFORM_VEC3_OFFSET:
		case ARG_UNIFORM_VEC3_WIND:
		case ARG_UNIFORM_VEC3_SCALE: 
		
		default: retval = 3;
		}
		
		return retval;
	}
	
	/**
	 * Creates an argument data if the ID is in the shader
	 * Adds it into our pre-reserved argument data array
	 * @param argID  The shader argument that we're looking for
	 */
	private void createArgData(GL20 gl, int argID, String varName) {
		// Attributes come first in the enumeration, everything after them is a uniform
		int loc;
		// Attributes and uniforms live in separate GL namespaces, so the enumeration range decides
		// which lookup applies.
		if (argID < NUM_ATTRIBUTES)
			loc = gl.glGetAttribLocation(_programID, varName);
		else
			loc = gl.glGetUniformLocation(_programID, varName);

		
		// -1 means the name is absent from the program or was removed as inactive by the linker,
		// so a declared but unused variable also ends up null.
		if (loc == -1)
			_argumentArray[argID] = null;
		else {
			int size = getAttributeSize(argID);
			_argumentArray[argID] = new ArgumentData(varName, loc, size);
		}
	}
	
	/**
	 * Links the Vertex and Pixel objects and creates a program for rendering
	 * Throws an exception if it fails
	 * @param vertexShaderHandle  The handle to the compiled Vertex Shader
	 * @param pixelShaderHandle   The handle to the compiled Pixel Shader
	 * @return                    The shader program
	 */
	private int linkProgram(GL20 gl, int vertexShaderHandle, int pixelShaderHandle) {
		// Create a program object and store the handle to it.
		int programHandle = gl.glCreateProgram();

		if (programHandle != 0)
		{
			// Bind the vertex shader to the program object.
			gl.glAttachShader(programHandle, vertexShaderHandle);
			gl.glAttachShader(programHandle, pixelShaderHandle);

			// Link the two shaders together into a program.
			gl.glLinkProgram(programHandle);

			// Get the link status.
			ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect(4);
			// GL writes the int in native byte order; without this the read status could be
			// byte-swapped.
			resultBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();
			gl.glGetProgramiv(programHandle, GL20.GL_LINK_STATUS, resultBuffer);
			
			// If the link failed, log the error and throw.
			if (resultBuffer.get(0) == 0) 
			{
				// Print the errors from that
				gl.glGetProgramiv(programHandle, GL20.GL_INFO_LOG_LENGTH, resultBuffer);
				// The info log length counts the terminating null, so a length of 1 or less means
				// there is nothing to print.
				if (resultBuffer.get(0) > 1) {
					Log.e("KF Engine", "ERROR: Couldn't link program: " + gl.glGetProgramInfoLog(programHandle));
				}
				
				gl.glDeleteProgram(programHandle);
				throw new RuntimeException("Creating program didn't work");
			}
			
			return programHandle;
		}
		else
			throw new RuntimeException("Creating program didn't work");
	}
}

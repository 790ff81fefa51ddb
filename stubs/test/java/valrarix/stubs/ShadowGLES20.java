/*
 * Test stand-in for the GPU, used only under Robolectric (named in robolectric.properties): a
 * shadow of android.opengl.GLES20 that replaces Robolectric's own. It names GL objects, keeps
 * shader sources, compiles any non-empty source, links a compiled vertex and fragment shader,
 * gives locations only to the attributes and uniforms the attached sources declare, keeps the
 * uniform values set on each program and records every draw with its program and those values.
 * It also keeps the buffers not yet deleted, the offset each vertex attribute was last pointed at
 * and each texture's minifying filter. It rasterises nothing.
 */
package valrarix.stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = GLES20.class, isInAndroidSdk = false)
public class ShadowGLES20 {

	/**
	 * One draw call: the program in use and the uniform values it held, by name.
	 */
	public static final class Draw {
		public final int program;
		public final int mode;
		public final int count;
		public final Map<String, float[]> uniforms;

		Draw(int program, int mode, int count, Map<String, float[]> uniforms) {
			this.program = program;
			this.mode = mode;
			this.count = count;
			this.uniforms = uniforms;
		}

		@Override
		public String toString() {
			final StringBuilder s = new StringBuilder("program " + program);
			for (Map.Entry<String, float[]> e : uniforms.entrySet()) {
				if (e.getKey().startsWith("u_color"))
					s.append(' ').append(e.getKey()).append('=').append(java.util.Arrays.toString(e.getValue()));
			}
			return s.toString();
		}
	}

	private static final class Shader {
		final int type;
		String source = "";
		boolean compiled;

		Shader(int type) {
			this.type = type;
		}
	}

	private static final class Program {
		final List<Shader> shaders = new ArrayList<Shader>();
		final Map<String, Integer> attributes = new LinkedHashMap<String, Integer>();
		final Map<String, Integer> uniforms = new LinkedHashMap<String, Integer>();
		final Map<Integer, float[]> values = new HashMap<Integer, float[]>();
		boolean linked;
	}

	private static final Pattern DECLARATION = Pattern.compile(
		"\\b(attribute|uniform)\\s+(?:(?:lowp|mediump|highp)\\s+)?\\w+\\s+([^;]+);");

	private static int nextName = 1;
	private static final Map<Integer, Shader> shaders = new HashMap<Integer, Shader>();
	private static final Map<Integer, Program> programs = new HashMap<Integer, Program>();
	private static final List<Draw> draws = new ArrayList<Draw>();
	private static int currentProgram = 0;
	private static final java.util.Set<Integer> buffers = new java.util.HashSet<Integer>();
	private static final Map<Integer, Integer> attributeOffsets = new HashMap<Integer, Integer>();
	private static final Map<Integer, Float> minFilters = new HashMap<Integer, Float>();
	private static int boundTexture = 0;

	/**
	 * Every draw recorded, oldest first.
	 */
	public static synchronized List<Draw> draws() {
		return new ArrayList<Draw>(draws);
	}

	/**
	 * The buffer names generated and not deleted.
	 */
	public static synchronized java.util.Set<Integer> buffers() {
		return new java.util.HashSet<Integer>(buffers);
	}

	/**
	 * The byte offset the attribute at location was last pointed at in its buffer.
	 */
	public static synchronized Integer attributeOffset(int location) {
		return attributeOffsets.get(location);
	}

	/**
	 * The GL_TEXTURE_MIN_FILTER last set on texture.
	 */
	public static synchronized Float minFilter(int texture) {
		return minFilters.get(texture);
	}

	@Implementation
	protected static synchronized int glCreateShader(int type) {
		final int name = nextName++;
		shaders.put(name, new Shader(type));
		return name;
	}

	@Implementation
	protected static synchronized void glShaderSource(int shader, String string) {
		shaders.get(shader).source = string;
	}

	@Implementation
	protected static synchronized void glCompileShader(int shader) {
		final Shader s = shaders.get(shader);
		// Any non-blank source counts as compiled without being parsed, whereas a real GLSL
		// compiler rejects source with errors and explains them in the info log.
		s.compiled = s.source.trim().length() > 0;
	}

	@Implementation
	protected static synchronized void glGetShaderiv(int shader, int pname, IntBuffer params) {
		final Shader s = shaders.get(shader);
		final int value;
		if (pname == GLES20.GL_COMPILE_STATUS)
			value = s.compiled ? 1 : 0;
		else if (pname == GLES20.GL_SHADER_TYPE)
			value = s.type;
		else
			value = 0;
		params.put(params.position(), value);
	}

	@Implementation
	protected static synchronized String glGetShaderInfoLog(int shader) {
		return shaders.get(shader).compiled ? "" : "empty shader source";
	}

	@Implementation
	protected static synchronized void glDeleteShader(int shader) {
		shaders.remove(shader);
	}

	@Implementation
	protected static synchronized int glCreateProgram() {
		final int name = nextName++;
		programs.put(name, new Program());
		return name;
	}

	@Implementation
	protected static synchronized void glAttachShader(int program, int shader) {
		programs.get(program).shaders.add(shaders.get(shader));
	}

	@Implementation
	protected static synchronized void glDetachShader(int program, int shader) {
		final Program p = programs.get(program);
		if (p != null)
			p.shaders.remove(shaders.get(shader));
	}

	/**
	 * Links when exactly one compiled vertex and one compiled fragment shader are attached, and
	 * numbers the declared attributes and uniforms in the order they appear.
	 */
	@Implementation
	protected static synchronized void glLinkProgram(int program) {
		final Program p = programs.get(program);
		int vertex = 0;
		int fragment = 0;
		for (Shader s : p.shaders) {
			if (!s.compiled)
				return;
			if (s.type == GLES20.GL_VERTEX_SHADER)
				++vertex;
			else if (s.type == GLES20.GL_FRAGMENT_SHADER)
				++fragment;
		}
		p.linked = (vertex == 1 && fragment == 1);
		if (!p.linked)
			return;
		for (Shader s : p.shaders) {
			final Matcher m = DECLARATION.matcher(s.source.replaceAll("//[^\n]*", ""));
			while (m.find()) {
				final Map<String, Integer> names = m.group(1).equals("attribute") ? p.attributes : p.uniforms;
				for (String name : m.group(2).split(",")) {
					name = name.replaceAll("\\[.*", "").trim();
					if (!names.containsKey(name))
						names.put(name, names.size());
				}
			}
		}
	}

	@Implementation
	protected static synchronized void glGetProgramiv(int program, int pname, IntBuffer params) {
		final Program p = programs.get(program);
		final int value;
		if (pname == GLES20.GL_LINK_STATUS)
			value = p.linked ? 1 : 0;
		else if (pname == GLES20.GL_INFO_LOG_LENGTH)
			value = p.linked ? 0 : glGetProgramInfoLog(program).length() + 1;
		else
			value = 0;
		params.put(params.position(), value);
	}

	@Implementation
	protected static synchronized String glGetProgramInfoLog(int program) {
		return programs.get(program).linked ? "" : "needs one compiled vertex and one compiled fragment shader";
	}

	@Implementation
	protected static synchronized void glDeleteProgram(int program) {
		programs.remove(program);
	}

	@Implementation
	protected static synchronized void glUseProgram(int program) {
		currentProgram = program;
	}

	@Implementation
	protected static synchronized int glGetAttribLocation(int program, String name) {
		final Integer location = programs.get(program).attributes.get(name);
		return (location == null) ? -1 : location;
	}

	@Implementation
	protected static synchronized int glGetUniformLocation(int program, String name) {
		final Integer location = programs.get(program).uniforms.get(name);
		return (location == null) ? -1 : location;
	}

	@Implementation
	protected static void glUniform1f(int location, float x) {
		setUniform(location, new float[] { x });
	}

	@Implementation
	protected static void glUniform1i(int location, int x) {
		setUniform(location, new float[] { x });
	}

	@Implementation
	protected static void glUniform3f(int location, float x, float y, float z) {
		setUniform(location, new float[] { x, y, z });
	}

	@Implementation
	protected static void glUniform4f(int location, float x, float y, float z, float w) {
		setUniform(location, new float[] { x, y, z, w });
	}

	@Implementation
	protected static void glUniform1fv(int location, int count, FloatBuffer v) {
		setUniform(location, read(v, count));
	}

	@Implementation
	protected static void glUniform2fv(int location, int count, FloatBuffer v) {
		setUniform(location, read(v, 2 * count));
	}

	@Implementation
	protected static void glUniform3fv(int location, int count, FloatBuffer v) {
		setUniform(location, read(v, 3 * count));
	}

	@Implementation
	protected static void glUniform4fv(int location, int count, FloatBuffer v) {
		setUniform(location, read(v, 4 * count));
	}

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
		setUniform(location, read(value, 16 * count));
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, int offset) {
		recordDraw(mode, count);
	}

	@Implementation
	protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
		recordDraw(mode, count);
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count) {
		recordDraw(mode, count);
	}

	@Implementation
	protected static synchronized void glGenBuffers(int n, IntBuffer names) {
		genNames(n, names);
		for (int i = 0; i < n; ++i)
			buffers.add(names.get(names.position() + i));
	}

	@Implementation
	protected static synchronized void glDeleteBuffers(int n, IntBuffer names) {
		for (int i = 0; i < n; ++i)
			buffers.remove(names.get(names.position() + i));
	}

	@Implementation
	protected static synchronized void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
		attributeOffsets.put(indx, offset);
	}

	@Implementation
	protected static synchronized void glBindTexture(int target, int texture) {
		boundTexture = texture;
	}

	@Implementation
	protected static synchronized void glTexParameterf(int target, int pname, float param) {
		if (pname == GLES20.GL_TEXTURE_MIN_FILTER)
			minFilters.put(boundTexture, param);
	}

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) {
		// Texture, framebuffer and renderbuffer names come from the same counter as shaders,
		// programs and buffers, so no two objects of any kind share a name, unlike GL's separate
		// name spaces.
		genNames(n, textures);
	}

	@Implementation
	protected static void glGenFramebuffers(int n, IntBuffer framebuffers) {
		genNames(n, framebuffers);
	}

	@Implementation
	protected static void glGenRenderbuffers(int n, IntBuffer renderbuffers) {
		genNames(n, renderbuffers);
	}

	/**
	 * No compressed texture formats; every other integer state reads 0.
	 */
	@Implementation
	protected static void glGetIntegerv(int pname, IntBuffer params) {
		// Writes a single 0 for every other query, so limits such as GL_MAX_TEXTURE_SIZE read as
		// 0, where real GL reports positive values.
		if (pname != GLES20.GL_COMPRESSED_TEXTURE_FORMATS)
			params.put(params.position(), 0);
	}

	@Implementation
	protected static String glGetString(int name) {
		return (name == GLES20.GL_RENDERER) ? "Robolectric GLES20 stand-in" : "";
	}

	private static synchronized void genNames(int n, IntBuffer names) {
		for (int i = 0; i < n; ++i)
			names.put(names.position() + i, nextName++);
	}

	private static float[] read(FloatBuffer buffer, int count) {
		final float[] values = new float[count];
		for (int i = 0; i < count; ++i)
			values[i] = buffer.get(buffer.position() + i);
		return values;
	}

	/**
	 * Values are stored whatever their size or type, and dropped with no error when no known
	 * program is in use, where real GL raises GL_INVALID_OPERATION for both.
	 */
	private static synchronized void setUniform(int location, float[] values) {
		final Program p = programs.get(currentProgram);
		if (p != null && location >= 0)
			p.values.put(location, values);
	}

	private static synchronized void recordDraw(int mode, int count) {
		final Program p = programs.get(currentProgram);
		final Map<String, float[]> uniforms = new LinkedHashMap<String, float[]>();
		if (p != null) {
			for (Map.Entry<String, Integer> e : p.uniforms.entrySet()) {
				final float[] v = p.values.get(e.getValue());
				if (v != null)
					uniforms.put(e.getKey(), v.clone());
			}
		}
		// A draw is recorded even for an unlinked program, for which real GL raises
		// GL_INVALID_OPERATION and draws nothing.
		draws.add(new Draw(currentProgram, mode, count, uniforms));
	}
}

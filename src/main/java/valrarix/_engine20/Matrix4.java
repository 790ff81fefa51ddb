/*
 * Holds a column-major 4x4 float matrix for OpenGL-style transforms in _m, where entries 12 to 14
 * are the translation, and _mBuffer wraps that same array so a FloatBuffer sees every change
 * without copying. Instance methods such as translate, scale, rotate and lookAt change _m in
 * place, either by composing with it or by overwriting it. Static array helpers do the arithmetic
 * and can also write into any float[16] or any other Matrix4. Products follow the column-major
 * rule dest = src1 * src2, so rotate puts its rotation on the right of the existing transform.
 * Ortho, perspective and frustum overwrite all 16 entries, and the getFrustumPlane methods read
 * six clip planes back out of a combined matrix.
 */
package valrarix._engine20;

import android.opengl.Matrix;

import java.io.Serializable;
import java.nio.FloatBuffer;

public class Matrix4 implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Laid out in the same column-major order as _m. setIdentity only copies from it, so no
	 * instance holds this array itself.
	 */
	private static final float[] _identity = { 1.0f, 0.0f, 0.0f, 0.0f, 
											0.0f, 1.0f, 0.0f, 0.0f, 
											0.0f, 0.0f, 1.0f, 0.0f, 
											0.0f, 0.0f, 0.0f, 1.0f 
											};

	/**
	 * Element (row r, column c) is at index c*4 + r, so 12, 13 and 14 are the translation and 3,
	 * 7, 11 and 15 are the bottom row. The array is final, so _mBuffer and any caller holding _m
	 * keep seeing this matrix's current values.
	 */
	public final float[] _m = new float[16];
	/**
	 * Wraps _m instead of copying it, so writes through either one show in the other; the buffer
	 * starts at position 0 with capacity 16.
	 */
	public final transient FloatBuffer _mBuffer = FloatBuffer.wrap(_m);

	/**
	 * Starting at the identity means translate, scale and rotate on a fresh matrix give just that
	 * one transform.
	 */
	public Matrix4() {
		setIdentity();
	}

	/**
	 * Copies the 16 values into this instance's own _m, so later changes to otherMat4 do not carry
	 * over.
	 */
	public Matrix4(Matrix4 otherMat4) {
		set(otherMat4);
	}
	
	// The buffer is not serialized, so a read matrix is replaced by a copy that wraps its own array.
	private Object readResolve() {
		return new Matrix4(this);
	}
	
	@Override
	public String toString() {
		// Prints _m in storage order, four values per line, so each printed line is one column and
		// the translation appears as the first three values of the last line.
		return "\n" + _m[0] + " " + _m[1] + " " + _m[2]  + " " + _m[3] + "\n" +
						_m[4] + " " + _m[5] + " " + _m[6]  + " " + _m[7] + "\n" +
						_m[8] + " " + _m[9] + " " + _m[10]  + " " + _m[11] + "\n" + 
						_m[12] + " " + _m[13] + " " + _m[14]  + " " + _m[15];
	}
	
	/**
	 * Work array for rotate, created on the first rotate call and reused by later calls on the
	 * same instance.
	 */
	private float[] _scratch;
	private void checkScratch() {
		if(_scratch == null) {
			_scratch = new float[16];
		}
	}
	
	public void set(Matrix4 newM) {
		set(newM._m);
	}
	
	public void translate(Vector3 vec) {
		translateArray(_m, vec.x, vec.y, vec.z);
	}
	
	public void translate(float x, float y, float z) {
		translateArray(_m, x, y, z);
	}

	/**
	 * Adds straight into the translation entries, which equals multiplying a translation on the
	 * left while the bottom row is 0 0 0 1; the rotation and scale part is untouched. Example:
	 * identity, then translate(1, 2, 3), gives entries 12 to 14 of 1, 2, 3, and a further
	 * translate(1, 0, 0) moves entry 12 to 2.
	 */
	public static void translateArray(float[] dest, float x, float y, float z) {
		dest[12] += x;
		dest[13] += y;
		dest[14] += z;
	}
	
	public void scale(float amount) {
		scale(amount, amount, amount);
	}
	
	public void scale(Vector3 vec) {
		scale(vec.x, vec.y, vec.z);
	}
	
	/**
	 * Multiplies the top three entries of columns 0, 1 and 2 by x, y and z, the same as
	 * multiplying a scale matrix on the right, so the translation in 12 to 14 is not scaled.
	 * Scaling the identity by (2, 3, 4) leaves a diagonal of 2, 3, 4, 1.
	 */
	public void scale(float x, float y, float z) {
        _m[0] *= x;
        _m[4] *= y;
        _m[8] *= z;
        _m[1] *= x;
        _m[5] *= y;
        _m[9] *= z;
        _m[2] *= x;
        _m[6] *= y;
        _m[10] *= z;
	}
	
	/**
	 * Takes the angle from the a field and the axis from x, y and z.
	 */
	public void rotate(Vector4 orientation) {
		rotate(orientation.a, orientation.x, orientation.y, orientation.z);
	}
	
	public void rotate(float angle, Vector3 axis) {
		rotate(angle, axis.x, axis.y, axis.z);
	}
	
	/**
	 * Builds the rotation in _scratch, then replaces _m with _m times it, so the rotation acts in
	 * the matrix's own frame, inside its existing translation. Passing _m as both dest and src1
	 * works because matrixArrayMultiply reads every input before it writes.
	 */
	public void rotate(float angle, float axisX, float axisY, float axisZ) {
		checkScratch();
		createRotationArray(_scratch, angle, axisX, axisY, axisZ);
		matrixArrayMultiply(_m, _m, _scratch);
	}
	
	/**
	 * Unlike rotate, the createRotation overloads overwrite _m with a pure rotation, dropping any
	 * earlier translation or scale.
	 */
	public void createRotation(Vector4 orientation) {
		createRotationArray(_m, orientation.a, orientation.x, orientation.y, orientation.z);
	}
	
	public void createRotation(float angle, Vector3 axis) {
		createRotationArray(_m, angle, axis.x, axis.y, axis.z);
	}
	
	public void createRotation(float angle, float axisX, float axisY, float axisZ) {
		createRotationArray(_m, angle, axisX, axisY, axisZ);
	}
	
    /**
     * Fills dest with the axis-angle rotation c*I + s*K + t*a*a^T for the unit axis a, clears the
     * translation and sets the bottom row to 0 0 0 1. The axis is normalized first, so any nonzero
     * length gives the same result. Example: axis (0, 0, 5) becomes (0, 0, 1); with s = 1 and c =
     * 0, t = 1, so c_11 = 0, c_12 = 1, c_21 = -1 and c_33 = 1, and column 0 becomes (0, 1, 0),
     * turning the x axis onto y.
     */
    private static void createRotationArray(float[] dest, float angle, float axisX, float axisY, float axisZ) {
        final float rad = angle / 57.295776f;
        final float s = (float)Math.sin(rad);
        final float c = (float)Math.cos(rad);
        final float t = 1f - c;

        final float magnitude = Vector3.magnitude(axisX, axisY, axisZ);
        final float x = axisX / magnitude;
        final float y = axisY / magnitude;
        final float z = axisZ / magnitude;

        final float c_11 = 1.0f + (x * x - 1.0f) * t;
        final float c_12 = z * s + t * x * y;
        final float c_13 = -y * s + t * x * z;
        final float c_21 = -z * s + t * x * y;
        final float c_22 = 1.0f + (y * y - 1.0f) * t;
        final float c_23 = x * s + t * y * z;
        final float c_31 = y * s + t * x * z;
        final float c_32 = -x * s + t * y * z;
        final float c_33 = 1.0f + (z * z - 1.0f) * t;

        // Each c_ row holds one column of the rotation, so the c_1x terms fill column 0
        // (indices 0, 1, 2).
        dest[0] = c_11;
        dest[1] = c_12;
        dest[2] = c_13;
        dest[3] = 0.0f;

        dest[4] = c_21;
        dest[5] = c_22;
        dest[6] = c_23;
        dest[7] = 0.0f;
        
        dest[8] = c_31;
        dest[9] = c_32;
        dest[10] = c_33;
        dest[11] = 0.0f;
        
        dest[12] = 0.0f;
        dest[13] = 0.0f;
        dest[14] = 0.0f;
        dest[15] = 1.0f;
    }

    /**
     * Overwrites _m with the view matrix; no earlier transform is kept.
     */
    public void lookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
    	lookAtArray(_m, 
        		eyeX, eyeY, eyeZ,
        		lookX, lookY, lookZ,
        		upX, upY, upZ);
    }

    // Builds a view matrix in the same way as gluLookAt.
    public static void lookAtArray(float[] dest, float eyeX, float eyeY, float eyeZ, 
        		float centerX, float centerY, float centerZ, 
        		float upX, float upY, float upZ) {

        // f becomes the unit direction from eye to center. If eye equals center its length is 0,
        // rlf is infinite and the entries come out NaN.
        float fx = centerX - eyeX;
        float fy = centerY - eyeY;
        float fz = centerZ - eyeZ;

        // Normalize f
        float rlf = 1.0f / Matrix.length(fx, fy, fz);
        fx *= rlf;
        fy *= rlf;
        fz *= rlf;

        // compute s = f x u (cross product)
        float sx = fy * upZ - fz * upY;
        float sy = fz * upX - fx * upZ;
        float sz = fx * upY - fy * upX;

        // and normalize s
        float rls = 1.0f / Matrix.length(sx, sy, sz);
        // If up is parallel to the view direction, s has length 0 and this scaling turns it into
        // NaN.
        sx *= rls;
        sy *= rls;
        sz *= rls;

        // compute u = s x f (cross product)
        float ux = sy * fz - sz * fy;
        float uy = sz * fx - sx * fz;
        float uz = sx * fy - sy * fx;

        // s, u and -f become the first three rows, written down the columns, so the camera's
        // right, up and backward axes map to x, y and z. Example: eye (0, 0, 5), center at the
        // origin and up (0, 1, 0) give f = (0, 0, -1), s = (1, 0, 0) and u = (0, 1, 0), so the
        // rotation part is the identity.
        dest[0] = sx;
        dest[1] = ux;
        dest[2] = -fx;
        dest[3] = 0.0f;

        dest[4] = sy;
        dest[5] = uy;
        dest[6] = -fy;
        dest[7] = 0.0f;

        dest[8] = sz;
        dest[9] = uz;
        dest[10] = -fz;
        dest[11] = 0.0f;

        dest[12] = 0.0f;
        dest[13] = 0.0f;
        dest[14] = 0.0f;
        dest[15] = 1.0f;

        // Android's translateM multiplies a translation on the right in place, so the last column
        // becomes the rotation times -eye. In the example above this sets dest[14] to -5, which
        // moves the eye to the origin.
        Matrix.translateM(dest, 0, -eyeX, -eyeY, -eyeZ);
    }
	
	/**
	 * In column-major terms src2 is applied to a vector first, then src1; dest may be the same
	 * object as either source.
	 */
	public static void matrixMultiply(Matrix4 dest, Matrix4 src1, Matrix4 src2) {
		matrixArrayMultiply(dest._m, src1._m, src2._m);
	}
	
	/**
	 * All 32 inputs are copied into locals before the first write, which is what lets dest share
	 * an array with src1 or src2. The blocks labeled Row 1 to Row 4 fill result rows 0 to 3, each
	 * entry being a row of src1 times a column of src2.
	 */
	private static void matrixArrayMultiply(float[] dest, float[] src1, float[] src2) {
		final float s1_0 = src1[0];
		final float s1_1 = src1[1];
		final float s1_2 = src1[2];
		final float s1_3 = src1[3];
		final float s1_4 = src1[4];
		final float s1_5 = src1[5];
		final float s1_6 = src1[6];
		final float s1_7 = src1[7];
		final float s1_8 = src1[8];
		final float s1_9 = src1[9];
		final float s1_10 = src1[10];
		final float s1_11 = src1[11];
		final float s1_12 = src1[12];
		final float s1_13 = src1[13];
		final float s1_14 = src1[14];
		final float s1_15 = src1[15];
		
		final float s2_0 = src2[0];
		final float s2_1 = src2[1];
		final float s2_2 = src2[2];
		final float s2_3 = src2[3];
		final float s2_4 = src2[4];
		final float s2_5 = src2[5];
		final float s2_6 = src2[6];
		final float s2_7 = src2[7];
		final float s2_8 = src2[8];
		final float s2_9 = src2[9];
		final float s2_10 = src2[10];
		final float s2_11 = src2[11];
		final float s2_12 = src2[12];
		final float s2_13 = src2[13];
		final float s2_14 = src2[14];
		final float s2_15 = src2[15];
		
		// Row 1
		{
			dest[0] = s1_0 * s2_0 + s1_4 * s2_1 + s1_8 * s2_2 + s1_12 * s2_3;
			dest[4] = s1_0 * s2_4 + s1_4 * s2_5 + s1_8 * s2_6 + s1_12 * s2_7;
			dest[8] = s1_0 * s2_8 + s1_4 * s2_9 + s1_8 * s2_10 + s1_12 * s2_11;
			dest[12] = s1_0 * s2_12 + s1_4 * s2_13 + s1_8 * s2_14 + s1_12 * s2_15;
		}
		
		// Row 2
		{
			dest[1] = s1_1 * s2_0 + s1_5 * s2_1 + s1_9 * s2_2 + s1_13 * s2_3;
			dest[5] = s1_1 * s2_4 + s1_5 * s2_5 + s1_9 * s2_6 + s1_13 * s2_7;
			dest[9] = s1_1 * s2_8 + s1_5 * s2_9 + s1_9 * s2_10 + s1_13 * s2_11;
			dest[13] = s1_1 * s2_12 + s1_5 * s2_13 + s1_9 * s2_14 + s1_13 * s2_15;
		}
		
		// Row 3
		{
			dest[2] = s1_2 * s2_0 + s1_6 * s2_1 + s1_10 * s2_2 + s1_14 * s2_3;
			dest[6] = s1_2 * s2_4 + s1_6 * s2_5 + s1_10 * s2_6 + s1_14 * s2_7;
			dest[10] = s1_2 * s2_8 + s1_6 * s2_9 + s1_10 * s2_10 + s1_14 * s2_11;
			dest[14] = s1_2 * s2_12 + s1_6 * s2_13 + s1_10 * s2_14 + s1_14 * s2_15;
		}
		
		// Row 4
		{
			dest[3] = s1_3 * s2_0 + s1_7 * s2_1 + s1_11 * s2_2 + s1_15 * s2_3;
			dest[7] = s1_3 * s2_4 + s1_7 * s2_5 + s1_11 * s2_6 + s1_15 * s2_7;
			dest[11] = s1_3 * s2_8 + s1_7 * s2_9 + s1_11 * s2_10 + s1_15 * s2_11;
			dest[15] = s1_3 * s2_12 + s1_7 * s2_13 + s1_11 * s2_14 + s1_15 * s2_15;
		}
	}
	
	public void vectorMultiply(Vector3 dest, Vector3 input) {
		vectorMultiply(dest, input, this);
	}
	
	public static void vectorMultiply(Vector3 dest, Vector3 vIn, Matrix4 mIn) {
		// Only works with affine matrices
		
		final float[] ma = mIn._m;
		
		// Takes vIn as a point with w = 1, so the translation is added, and leaves out the fourth
		// row, so there is no divide by w. dest may be vIn, since all three results are computed
		// before any is stored.
		float destX = ma[0] * vIn.x + ma[4] * vIn.y + ma[8] * vIn.z + ma[12] * 1.0f;
		float destY = ma[1] * vIn.x + ma[5] * vIn.y + ma[9] * vIn.z + ma[13] * 1.0f;
		float destZ = ma[2] * vIn.x + ma[6] * vIn.y + ma[10] * vIn.z + ma[14] * 1.0f;
		
		dest.x = destX;
		dest.y = destY;
		dest.z = destZ;
	}
	
	/**
	 * Full four-component product with no divide by w. dest may be the same array as vIn because
	 * the inputs are copied into x, y, z and w first; with a frustum matrix destW comes out as
	 * minus the input z.
	 */
	public static void vec4Multiply(float[] dest, float[] vIn, Matrix4 mIn) {
		final float[] ma = mIn._m;
		
		float x, y, z, w;
		x = vIn[0];
		y = vIn[1];
		z = vIn[2];
		w = vIn[3];
		
		float destX = ma[0] * x + ma[4] * y + ma[8] * z + ma[12] * w;
		float destY = ma[1] * x + ma[5] * y + ma[9] * z + ma[13] * w;
		float destZ = ma[2] * x + ma[6] * y + ma[10] * z + ma[14] * w;
		float destW = ma[3] * x + ma[7] * y + ma[11] * z + ma[15] * w;
		
		dest[0] = destX;
		dest[1] = destY;
		dest[2] = destZ;
		dest[3] = destW;
	}

	/**
	 * Same product as the array form, with the Vector4 field a serving as the w component.
	 */
	public static void vec4Multiply(Vector4 dest, Vector4 vIn, Matrix4 mIn) {
		final float[] ma = mIn._m;
		
		float x, y, z, w;
		x = vIn.x;
		y = vIn.y;
		z = vIn.z;
		w = vIn.a;
		
		float destX = ma[0] * x + ma[4] * y + ma[8] * z + ma[12] * w;
		float destY = ma[1] * x + ma[5] * y + ma[9] * z + ma[13] * w;
		float destZ = ma[2] * x + ma[6] * y + ma[10] * z + ma[14] * w;
		float destW = ma[3] * x + ma[7] * y + ma[11] * z + ma[15] * w;
		
		dest.x = destX;
		dest.y = destY;
		dest.z = destZ;
		dest.a = destW;
	}
	
	public void vec4Multiply(Vector4 dest, Vector4 vIn) {
		vec4Multiply(dest, vIn, this);
	}
	
	/**
	 * The boolean from arrayInvert is dropped, so for a singular source dest keeps its old values
	 * with nothing returned to show it.
	 */
	public static void invert(float[] dest, float[] source) {
		arrayInvert(dest, 0, source, 0);
	}
	
	public static void invert(Matrix4 dest, Matrix4 source) {
		arrayInvert(dest._m, 0, source._m, 0);
	}
	
	/**
	 * A shorter array leaves _m unchanged, and only the first 16 values of a longer one are used.
	 * Values are copied index for index, so newM must already be column-major.
	 */
	public void set(float[] newM) {
		if(newM.length < 16) {
			return;
		}

		_m[0] = newM[0];
		_m[4] = newM[4];
		_m[8] = newM[8];
		_m[12] = newM[12];
		
		_m[1] = newM[1];
		_m[5] = newM[5];
		_m[9] = newM[9];
		_m[13] = newM[13];
		
		_m[2] = newM[2];
        _m[6] = newM[6];
        _m[10] = newM[10];
        _m[14] = newM[14];
		
		_m[3] = newM[3];
		_m[7] = newM[7];
		_m[11] = newM[11];
		_m[15] = newM[15];
	}
	
	/**
	 * set never writes into its argument, so the shared table stays the identity for every later
	 * call.
	 */
	public void setIdentity() {
		set(_identity);
	}
	
    /**
     * Overwrites _m; the current transform is not kept.
     */
    public void matrixOrtho(float left, float right, float bottom, float top,
            float near, float far) {
        matrixArrayOrtho(_m, left, right, bottom, top, near, far);
    }
    
    public static void matrixOrtho(Matrix4 dest, float left, float right, float bottom, float top,
            float near, float far) {
        matrixArrayOrtho(dest._m, left, right, bottom, top, near, far);
    }
    
    // Builds an orthographic projection in the same layout as glOrtho.
    public static void matrixArrayOrtho(float[] dest, float left, float right, float bottom, 
    		float top, float near, float far) {

        // Each equal pair would make a reciprocal below divide by zero, so it is rejected before
        // any entry of dest is written.
        if (left == right) {
            throw new IllegalArgumentException("matrixArrayOrtho: left == right");
        }

        if (bottom == top) {
            throw new IllegalArgumentException("matrixArrayOrtho: bottom == top");
        }

        if (near == far) {
            throw new IllegalArgumentException("matrixArrayOrtho: near == far");
        }

        // Maps left..right and bottom..top onto -1..1, and near..far onto -1..1 with z flipped.
        // Example: left 0, right 800, bottom 0, top 600, near -1 and far 1 give x = 0.0025, tx =
        // -1, y about 0.00333, ty = -1, z = -1 and tz = 0, so the point (800, 600, 0) lands at (1,
        // 1, 0).
        float  r_width  = 1.0f / (right - left);
        float  r_height = 1.0f / (top - bottom);
        float  r_depth  = 1.0f / (far - near);
        float x =  2.0f * (r_width);
        float y =  2.0f * (r_height);
        float z = -2.0f * (r_depth);
        float tx = -(right + left) * r_width;
        float ty = -(top + bottom) * r_height;
        float tz = -(far + near) * r_depth;
        
        dest[0] = x;
        dest[5] = y;
        dest[10] = z;
        dest[12] = tx;
        dest[13] = ty;
        dest[14] = tz;
        
        dest[15] = 1.0f;
        
        dest[1] = 0.0f;
        dest[2] = 0.0f;
        dest[3] = 0.0f; 
        
        dest[4] = 0.0f;
        dest[6] = 0.0f;
        dest[7] = 0.0f;
        
        dest[8] = 0.0f;
        dest[9] = 0.0f;
        dest[11] = 0.0f;        
    }
    
    public void matrixPerspective(float fovyInDegrees, float aspectRatio, float znear, float zfar) {
    	matrixPerspective(this, fovyInDegrees, aspectRatio, znear, zfar);
    }
    
    /**
     * Turns the vertical field of view and the aspect ratio into a symmetric frustum at znear. A
     * zfar equal to znear passes these checks but is then rejected by matrixArrayFrustum. Example:
     * fovy 90, aspect 2 and znear 1 give ymax = tan(0.785) = 1 and xmax = 2, so the frustum spans
     * -2..2 by -1..1.
     */
    public static void matrixPerspective(Matrix4 dest, float fovyInDegrees, float aspectRatio, 
    		float znear, float zfar) {
        if (znear <= 0.0f) {
            throw new IllegalArgumentException("znear <= 0 isn't a good idea");
        }
        if (zfar < znear) {
            throw new IllegalArgumentException("zfar shouldn't be lower than znear");
        }
        float ymax, xmax;
        // Half the field of view, converted from degrees to radians
        ymax = znear * (float)Math.tan(0.008726646f * fovyInDegrees);
        xmax = ymax * aspectRatio;
        
        matrixArrayFrustum(dest._m, -xmax, xmax, -ymax, ymax, znear, zfar);
    }
    
	public void matrixFrustum(float left, float right, float bottom, float top, 
			float znear, float zfar) {
		matrixArrayFrustum(_m, left, right, bottom, top, znear, zfar);
	}

	public static void matrixFrustum(Matrix4 dest, float left, float right, float bottom, 
			float top, float znear, float zfar) {
		matrixArrayFrustum(dest._m, left, right, bottom, top, znear, zfar);
	}

	/**
	 * Writes every entry in glFrustum layout. r_depth is 1/(near - far), a negative value, and
	 * dest[11] = -1 copies minus the eye z into w for the divide. Example: symmetric sides give A
	 * = B = 0, while near 1 and far 3 give C = -2 and D = -3. A point at z = -1 then gets clip z
	 * -1 and w 1, so depth -1, and a point at z = -3 gets clip z 3 and w 3, so depth 1.
	 */
	private static void matrixArrayFrustum(float[] dest, float left, float right, float bottom, 
			float top, float znear, float zfar) {
		if (left == right) {
			throw new IllegalArgumentException("matrixArrayFrustum: left == right");
		}
		if (top == bottom) {
			throw new IllegalArgumentException("matrixArrayFrustum: top == bottom");
		}
		if (znear == zfar) {
			throw new IllegalArgumentException("matrixArrayFrustum: near == far");
		}
		if (znear <= 0.0f) {
			throw new IllegalArgumentException("matrixArrayFrustum: near <= 0.0f");
		}
		if (zfar <= 0.0f) {
			throw new IllegalArgumentException("matrixArrayFrustum: far <= 0.0f");
		}
		final float r_width  = 1.0f / (right - left);
		final float r_height = 1.0f / (top - bottom);
		final float r_depth  = 1.0f / (znear - zfar);
		final float x = 2.0f * (znear * r_width);
		final float y = 2.0f * (znear * r_height);
		final float A = (right + left) * r_width;
		final float B = (top + bottom) * r_height;
		final float C = (zfar + znear) * r_depth;
		final float D = 2.0f * (zfar * znear * r_depth);
		
        dest[0] = x;
        dest[5] = y;
        dest[8] = A;
        dest[9] = B;
        dest[10] = C;
        dest[14] = D;
        
        dest[11] = -1.0f;

        dest[1] = 0.0f;
        dest[2] = 0.0f;
        dest[3] = 0.0f; 
        
        dest[4] = 0.0f;
        dest[6] = 0.0f;
        dest[7] = 0.0f;
        
        dest[12] = 0.0f;
        dest[13] = 0.0f;
        dest[15] = 0.0f; 
	}
    
	private static float[] aiSrc;
	private static float[] aiDst;
	/**
	 * Inverts a 4x4 array by cofactor expansion of its transpose and writes all 16 results to mInv
	 * starting at mInvOffset; a singular m returns false and leaves mInv as it was. The two
	 * working arrays are static and shared by every caller, and they are created on first use.
	 */
	public static boolean arrayInvert(float[] mInv, int mInvOffset, float[] m, int mOffset){
        if(aiSrc == null){
        	aiSrc = new float[16];
        }
        // m is read only here, so mInv and m may be the same array, even at the same offset; every
        // later step works from aiSrc.
        transposeM(aiSrc, 0, m, mOffset);
        float aiSrc0  = aiSrc[0];
        float aiSrc1  = aiSrc[1];
        float aiSrc2  = aiSrc[2];
        float aiSrc3  = aiSrc[3];
        float aiSrc4  = aiSrc[4];
        float aiSrc5  = aiSrc[5];
        float aiSrc6  = aiSrc[6];
        float aiSrc7  = aiSrc[7];
        float aiSrc8  = aiSrc[8];
        float aiSrc9  = aiSrc[9];
        float aiSrc10 = aiSrc[10];
        float aiSrc11 = aiSrc[11];
        float aiSrc12 = aiSrc[12];
        float aiSrc13 = aiSrc[13];
        float aiSrc14 = aiSrc[14];
        float aiSrc15 = aiSrc[15];

        // Products of pairs from the last two groups of four in aiSrc. Each 2x2 minor is the
        // difference of two of them, and the first eight cofactors below share these minors.
        float aiTemp0  = aiSrc10 *  aiSrc15;
        float aiTemp1  =  aiSrc11 * aiSrc14;
        float aiTemp2  =  aiSrc9 *  aiSrc15;
        float aiTemp3  =  aiSrc11 * aiSrc13;
        float aiTemp4  =  aiSrc9 *  aiSrc14;
        float aiTemp5  =  aiSrc10 * aiSrc13;
        float aiTemp6  =  aiSrc8 *  aiSrc15;
        float aiTemp7  =  aiSrc11 * aiSrc12;
        float aiTemp8  =  aiSrc8 *  aiSrc14;
        float aiTemp9  =  aiSrc10 * aiSrc12;
        float aiTemp10 =  aiSrc8 *  aiSrc13;
        float aiTemp11 =  aiSrc9 *  aiSrc12;
        
        if(aiDst == null){
        	aiDst = new float[16];
        }
        
        // Cofactors 0 to 7: each combines three of the minors above with an element of the second
        // group (for 0 to 3) or the first group (for 4 to 7).
        aiDst[0]  = aiTemp0 *  aiSrc5 + aiTemp3 * aiSrc6  + aiTemp4  * aiSrc7;
        aiDst[0]-= (aiTemp1 * aiSrc5  + aiTemp2*  aiSrc6  + aiTemp5  * aiSrc7);
        aiDst[1]  = aiTemp1 * aiSrc4  + aiTemp6 *  aiSrc6 + aiTemp9  * aiSrc7;
        aiDst[1]-= (aiTemp0 * aiSrc4  + aiTemp7 *  aiSrc6  + aiTemp8 * aiSrc7);
        aiDst[2]  = aiTemp2 * aiSrc4  + aiTemp7 *  aiSrc5 + aiTemp10 * aiSrc7;
        aiDst[2]-= (aiTemp3 * aiSrc4  + aiTemp6 *  aiSrc5 + aiTemp11 * aiSrc7);
        aiDst[3]  = aiTemp5 * aiSrc4  + aiTemp8 *  aiSrc5 + aiTemp11 * aiSrc6;
        aiDst[3]-= (aiTemp4 * aiSrc4  + aiTemp9 *  aiSrc5 + aiTemp10 * aiSrc6);
        aiDst[4]  = aiTemp1 * aiSrc1  + aiTemp2 *  aiSrc2 + aiTemp5  * aiSrc3;
        aiDst[4]-= (aiTemp0 * aiSrc1  + aiTemp3 *  aiSrc2 + aiTemp4  * aiSrc3);
        aiDst[5]  = aiTemp0 * aiSrc0  + aiTemp7 *  aiSrc2 + aiTemp8  * aiSrc3;
        aiDst[5]-= (aiTemp1 * aiSrc0  + aiTemp6 *  aiSrc2 + aiTemp9  * aiSrc3);
        aiDst[6]  = aiTemp3 * aiSrc0  + aiTemp6 *  aiSrc1 + aiTemp11 * aiSrc3;
        aiDst[6]-= (aiTemp2 * aiSrc0  + aiTemp7 *  aiSrc1 + aiTemp10 * aiSrc3);
        aiDst[7]  = aiTemp4 * aiSrc0  + aiTemp9 *  aiSrc1 + aiTemp10 * aiSrc2;
        aiDst[7]-= (aiTemp5 * aiSrc0  + aiTemp8 *  aiSrc1 + aiTemp11 * aiSrc2);
        
        // Same pattern with minors from the first two groups, giving cofactors 8 to 15 from
        // elements of the last two groups.
        aiTemp0  = aiSrc2 * aiSrc7;
        aiTemp1  = aiSrc3 * aiSrc6;
        aiTemp2  = aiSrc1 * aiSrc7;
        aiTemp3  = aiSrc3 * aiSrc5;
        aiTemp4  = aiSrc1 * aiSrc6;
        aiTemp5  = aiSrc2 * aiSrc5;
        aiTemp6  = aiSrc0 * aiSrc7;
        aiTemp7  = aiSrc3 * aiSrc4;
        aiTemp8  = aiSrc0 * aiSrc6;
        aiTemp9  = aiSrc2 * aiSrc4;
        aiTemp10 = aiSrc0 * aiSrc5;
        aiTemp11 = aiSrc1 * aiSrc4;
        aiDst[8]   = aiTemp0 * aiSrc13 + aiTemp3 * aiSrc14  + aiTemp4 * aiSrc15;
        aiDst[8] -= aiTemp1  * aiSrc13 + aiTemp2 * aiSrc14 + aiTemp5 *  aiSrc15;
        aiDst[9]   = aiTemp1 * aiSrc12 + aiTemp6 * aiSrc14 + aiTemp9  * aiSrc15;
        aiDst[9] -= (aiTemp0 * aiSrc12 + aiTemp7 * aiSrc14 + aiTemp8 *  aiSrc15);
        aiDst[10]  = aiTemp2 * aiSrc12 + aiTemp7 * aiSrc13 + aiTemp10 * aiSrc15;
        aiDst[10]-= (aiTemp3 * aiSrc12 + aiTemp6 * aiSrc13 + aiTemp11 * aiSrc15);
        aiDst[11]  = aiTemp5 * aiSrc12 + aiTemp8 * aiSrc13 + aiTemp11 * aiSrc14;
        aiDst[11]-= (aiTemp4 * aiSrc12 + aiTemp9 * aiSrc13 + aiTemp10 * aiSrc14);
        aiDst[12]  = aiTemp2 * aiSrc10 + aiTemp5 * aiSrc11 + aiTemp1 * aiSrc9;
        aiDst[12]-= (aiTemp4 * aiSrc11 + aiTemp0 * aiSrc9 + aiTemp3 *  aiSrc10);
        aiDst[13]   = aiTemp8 * aiSrc11 + aiTemp0 *aiSrc8  + aiTemp7 *  aiSrc10;
        aiDst[13]   -= aiTemp6 *  aiSrc10 + aiTemp9 * aiSrc11 + aiTemp1 *  aiSrc8;
        aiDst[14]  = aiTemp6 * aiSrc9  + aiTemp11 * aiSrc11 + aiTemp3 * aiSrc8;
        aiDst[14]-= (aiTemp10 * aiSrc11 + aiTemp2 * aiSrc8 + aiTemp7 *  aiSrc9);
        aiDst[15]  = aiTemp10 * aiSrc10 + aiTemp4 * aiSrc8 + aiTemp9 *  aiSrc9;
        aiDst[15]-= (aiTemp8 * aiSrc9 + aiTemp11 * aiSrc10 + aiTemp5 * aiSrc8);

        // Expands along the first group: det is the dot product of aiSrc[0..3] with the first four
        // cofactors. For the identity, aiDst[0] = 1 and det = 1.
        float det =  aiDst[0] * aiSrc0 + aiDst[1] * aiSrc1 + aiDst[2] * aiSrc2 + aiDst[3] * aiSrc3;
        // Only an exact zero counts as singular; a nearly singular matrix still passes and yields
        // very large entries.
        if (det == 0.0f) {
            return false;
        }
        det = 1.0f / det;

        // Scaling each cofactor by 1/det gives the inverse. A translation by (2, 3, 4) comes back
        // with -2, -3 and -4 at positions 12 to 14.
        for (int j = 0; j < 16; j++)
        {
            mInv[j + mInvOffset] = aiDst[j] * det;
        }

        return true;
    }
    
    /**
     * mTrans and m must not overlap, because a value written early, such as m[1] into mTrans[4],
     * would later be read back as m[4].
     */
    public static void transposeM(float[] mTrans, int mTransOffset, float[] m, int mOffset) {
        for (int i = 0; i < 4; i++) {
            int mBase = i * 4 + mOffset;
            mTrans[i + mTransOffset] = m[mBase];
            mTrans[i + 4 + mTransOffset] = m[mBase + 1];
            mTrans[i + 8 + mTransOffset] = m[mBase + 2];
            mTrans[i + 12 + mTransOffset] = m[mBase + 3];
        }
    }
    
    /**
     * Each plane method adds or subtracts one row of the matrix to or from its fourth row (_m[3],
     * 7, 11 and 15). The plane is (x, y, z, a) with a as the constant, and a point p is inside
     * when x*px + y*py + z*pz + a >= 0. Planes are not normalized and lie in the space the matrix
     * maps from. For the identity the left plane is (1, 0, 0, 1), meaning px >= -1.
     */
    public void getFrustumPlaneLeft(Vector4 plane) {
    	plane.x = _m[3] + _m[0];
    	plane.y = _m[7] + _m[4];
    	plane.z = _m[11] + _m[8];
    	plane.a = _m[15] + _m[12];
    }
    
    /**
     * Fourth row minus the first: inside when clip x <= w.
     */
    public void getFrustumPlaneRight(Vector4 plane) {
    	plane.x = _m[3] - _m[0];
    	plane.y = _m[7] - _m[4];
    	plane.z = _m[11] - _m[8];
    	plane.a = _m[15] - _m[12];
    }
    
    /**
     * Fourth row minus the second: inside when clip y <= w.
     */
    public void getFrustumPlaneTop(Vector4 plane) {
    	plane.x = _m[3] - _m[1];
    	plane.y = _m[7] - _m[5];
    	plane.z = _m[11] - _m[9];
    	plane.a = _m[15] - _m[13];
    }
    
    /**
     * Fourth row plus the second: inside when clip y >= -w.
     */
    public void getFrustumPlaneBottom(Vector4 plane) {
    	plane.x = _m[3] + _m[1];
    	plane.y = _m[7] + _m[5];
    	plane.z = _m[11] + _m[9];
    	plane.a = _m[15] + _m[13];
    }
    
    /**
     * Fourth row plus the third: inside when clip z >= -w, the near end of OpenGL's -w..w depth
     * range.
     */
    public void getFrustumPlaneNear(Vector4 plane) {
    	plane.x = _m[3] + _m[2];
    	plane.y = _m[7] + _m[6];
    	plane.z = _m[11] + _m[10];
    	plane.a = _m[15] + _m[14];
    }
    
    /**
     * Fourth row minus the third: inside when clip z <= w.
     */
    public void getFrustumPlaneFar(Vector4 plane) {
    	plane.x = _m[3] - _m[2];
    	plane.y = _m[7] - _m[6];
    	plane.z = _m[11] - _m[10];
    	plane.a = _m[15] - _m[14];
    }
}

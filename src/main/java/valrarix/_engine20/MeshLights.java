/*
 * Picks out the mesh vertices whose colour lies near a named RGB bucket, uploads each bucket's
 * positions to its own GL array buffer and draws them as points. Buckets must be added before
 * createFromData, which is where every point buffer is built. LightController steps its sequences
 * through bucket names and colours over time and draws each one's current bucket with the lights
 * shader.
 */
package valrarix._engine20;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MeshLights extends Mesh {
  private HashMap<String, PointData> pointMap;
  private HashMap<String, short[]> bucketMap;

  public MeshLights() {
    pointMap = new HashMap<String, PointData>();
    bucketMap = new HashMap<String, short[]>();
  }

  public void addBucket(String name, int r, int g, int b) {
    // Only keep the first set of values added to this thing
    if (!bucketMap.containsKey(name)) {
      short[] value = new short[] { (short) r, (short) g, (short) b };
      bucketMap.put(name, value);
    }
  }

  /**
   * Each bucket is scanned twice: first to count matches and size the array, then to copy the
   * positions. A bucket with no matches gets no buffer and no pointMap entry, so renderPoints
   * draws nothing for it.
   */
  public synchronized void createFromData(GL20 gl, Mesh.Data data,
      boolean generateTangents) {
    Set<String> keys = bucketMap.keySet();
    for (String key : keys) {
      short[] bucketRGB = bucketMap.get(key);
      // First pass only counts the matching vertices
      int count = gatherMatches(null, data.positions, data.colors,
          data.getVertexCount(), bucketRGB);
      if (count > 0) {
        float[] bucketPos = new float[count * 3];
        gatherMatches(bucketPos, data.positions, data.colors,
            data.getVertexCount(), bucketRGB);

        // Each point takes three floats of four bytes, so 10 matches need 120 bytes, held in a
        // native-order direct buffer as GL requires.
        int pointBufferBytes = count * 3 * 4;
        ByteBuffer bb = ByteBuffer.allocateDirect(pointBufferBytes);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer pos = bb.asFloatBuffer();
        pos.position(0);
        pos.put(bucketPos);
        pos.position(0);

        bb = ByteBuffer.allocateDirect(4);
        bb.order(ByteOrder.nativeOrder());
        IntBuffer bucketIDArray = bb.asIntBuffer();
        gl.glGenBuffers(1, bucketIDArray);
        int handle = bucketIDArray.get(0);

        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, handle);
        gl.glBufferData(GL20.GL_ARRAY_BUFFER, pointBufferBytes, pos,
            GL20.GL_STATIC_DRAW);
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

        PointData pointData = new PointData();
        pointData.handle = handle;
        pointData.numPoints = bucketPos.length / 3;

        pointMap.put(key, pointData);
      }
      Log.v("KF Engine", "MeshLights bucket " + key + " found " + count + " matches");
    }
  }

  /**
   * Positions are read three floats per vertex and colours four bytes per vertex, of which only
   * the first three are compared. With bucketPos null it only counts the matches.
   */
  private int gatherMatches(float[] bucketPos, float[] pos, byte[] color,
      int numElements, short[] bucketRGB) {
    short[] rgb = new short[3];
    int numMatches = 0;
    for (int i = 0; i < numElements; i++) {
      int i3 = i * 3;
      int i4 = i * 4;
      // Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255.
      rgb[0] = (short) (color[i4 + 0] & 0x00FF);
      rgb[1] = (short) (color[i4 + 1] & 0x00FF);
      rgb[2] = (short) (color[i4 + 2] & 0x00FF);

      if (colorMatch(bucketRGB, rgb)) {
        if (bucketPos != null) {
          int bucketIndex = numMatches * 3;
          bucketPos[bucketIndex] = pos[i3];
          bucketPos[bucketIndex + 1] = pos[i3 + 1];
          bucketPos[bucketIndex + 2] = pos[i3 + 2];
        }
        numMatches++;
      }
    }
    return numMatches;
  }

  /**
   * Every channel must differ from the bucket by less than 16. For a bucket value of 200, values
   * 185 through 215 match, while 184 and 216 do not.
   */
  private boolean colorMatch(short[] bucket, short[] comp) {
    boolean match = true;
    for (int i = 0; i < 3; i++) {
      int adjComp = comp[i];
      if (((bucket[i] + 16) <= adjComp) || ((bucket[i] - 16) >= adjComp))
        match = false;
    }
    return match;
  }

  /**
   * Binds the bucket's buffer as the position attribute and draws its points; an unknown name is
   * skipped without drawing.
   */
  public void renderPoints(GL20 gl, String name, ShaderProgram sp) {
    PointData pointData = pointMap.get(name);
    if (pointData != null) {
      sp.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION, pointData.handle);
      gl.glDrawArrays(GL20.GL_POINTS, 0, pointData.numPoints);
      // Unbind the array buffer
      gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
    }
  }

  public static class LightController {

    private ArrayList<Sequence> _sequences;

    public LightController() {
      _sequences = new ArrayList<Sequence>();

    }

    public void addSequence(float[] delays, Vector4[] colors, String[] names) {
      Sequence sequence = new Sequence(delays, colors, names);
      _sequences.add(sequence);
    }

    public void update(float timeDelta) {
      for (Sequence sequence : _sequences) {
        sequence.update(timeDelta);
      }
    }

    /**
     * The shader, the texture on unit 0 and the transforms are bound once, then each sequence sets
     * its own size and colour uniforms before drawing its current bucket.
     */
    public void render(RenderManager rm, MeshLights m, String texName, float colorMult, float sizeMult) {
      ShaderProgram sp = rm.shaderManager.getProgram("lights");
      rm.bind(sp);
      sp.setSample(rm.gl, ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
      rm.texManager.bindTextureID(rm.gl, texName);
      rm.bindTransforms();

      for (Sequence sequence : _sequences) {
        sequence.render(rm, sp, m, colorMult, sizeMult);

      }
    }

    /**
     * The delay, colour and name arrays are parallel and indexed by the current step, so colours
     * and names must be at least as long as delays, where update wraps.
     */
    public class Sequence {
      private int _curIndex = 0;
      private float _curIndexTime = 0f;
      private float[] _delays;
      private Vector4[] _colors;
      private String[] _names;

      public Sequence(float[] delays, Vector4[] colors, String[] names) {
        _delays = delays;
        _colors = colors;
        _names = names;
      }

      public void render(RenderManager rm, ShaderProgram sp, MeshLights m, float colorMult, float sizeMult) {
        sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_FLOAT_SIZE, 5.0f * sizeMult);
        Vector4 col = _colors[_curIndex];
        sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR0, col.x * colorMult, col.y * colorMult, col.z * colorMult, col.a);
        m.renderPoints(rm.gl, _names[_curIndex], sp);
      }

      /**
       * Advances at most one step per call and carries leftover time. With delays {1, 2}, 0.8 s
       * elapsed and a delta of 0.5, time reaches 1.3, drops to 0.3 and the step becomes 1; after
       * the last step it wraps to 0.
       */
      public void update(float timeDelta) {
        _curIndexTime += timeDelta;
        if (_curIndexTime > _delays[_curIndex]) {
          _curIndexTime -= _delays[_curIndex];
          _curIndex++;
          if (_curIndex >= _delays.length)
            _curIndex = 0;
        }
      }

      public String getCurrentName() {
        return _names[_curIndex];
      }

      public Vector4 getCurrentColor() {
        return _colors[_curIndex];
      }
    }
  }

  private class PointData {
    int handle;
    int numPoints;
  }
}

/*
 * Uploads a mesh whose vertices are stored interleaved, one block of vertices per animation frame,
 * into a GL vertex buffer and an index buffer. It then points shader attributes at a chosen frame
 * and an optional blend frame. createFromData must run first, because renderFrame_setup relies on
 * the handles, frame count and vertex count it records.
 */
package valrarix._engine20;

import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class MeshInterleaved extends Mesh {
  private int bufInterleavedHandle; // GL Handle
  private int frameCount;

  // Three Floats for position, three floats for normal, two for TC
  private final static int stride = 8 * 4;

  public synchronized void createFromData(GL20 gl, Mesh.Data data,
      boolean generateTangents) {
    meshName = (data.name != null) ? data.name : "CreatedFromData";
    tags = data.tags;

    // Two buffer names are generated at once: the first becomes the index buffer and the second
    // the interleaved vertex buffer.
    IntBuffer buf = Utility.newIntBuffer(2);

    gl.glGenBuffers(2, buf);
    bufIndexHandle = buf.get(0);
    bufInterleavedHandle = buf.get(1);

    boolean combineNormalTC = true;
    float iv[] = data.getInterleavedVertices(combineNormalTC);
    FloatBuffer interleavedVerts = Utility.newFloatBuffer(iv.length);
    Utility.putArrayToBuffer(iv, 0, interleavedVerts, iv.length);
    interleavedVerts.position(0);

    // Send Interleaved Vertex Buffer To The Pipeline
    gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufInterleavedHandle);
    // The size is given in bytes, four per float, and the array buffer is unbound right after so
    // the upload leaves nothing bound.
    gl.glBufferData(GL20.GL_ARRAY_BUFFER, interleavedVerts.capacity() * 4,
        interleavedVerts, GL20.GL_STATIC_DRAW);
    gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

    ShortBuffer interleavedIndices = Utility.newShortBuffer(data.indices.length);
    interleavedIndices.put(data.indices);
    interleavedIndices.position(0);

    gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
    // Indices are shorts, so each takes two bytes.
    gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, data.indices.length * 2,
        interleavedIndices, GL20.GL_STATIC_DRAW);
    gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

    frameCount = data.framesCount;
    numElements = data.getVertexCount();
    numIndices = interleavedIndices.capacity();

    fillCentroidValue();
  }

  /**
   * Each frame holds numElements vertices of 32 bytes, so a frame starts at numElements * frameNum
   * * 32. With 100 vertices, frame 2 starts at byte 6400, its normals at 6412 and its texcoords at
   * 6424. An out-of-range frameNum falls back to frame 0 and is logged.
   */
  public void renderFrame_setup(GL20 gl, ShaderProgram prog, int frameNum, int blendFrame, float blendAmount) {
    if (frameNum >= frameCount || frameNum<0) {
      Log.v("KF Engine",
          "ERROR: MeshInterleaved.renderFrame ("+meshName+") given a frameNum outside of frames.length: " + frameNum);
      frameNum = 0;
    }
    // Only the upper bound is checked here, because -1 is the value that means no blend frame and
    // skips the blend attributes below.
    if (blendFrame >= frameCount) {
      Log.v("KF Engine",
          "ERROR: MeshInterleaved.renderFrame ("+meshName+") given a blendFrame outside of frames.length: " + blendFrame);
      blendFrame = 0;
    }

    // Set up the pointers for the vertex data...
    int offset = numElements * frameNum * stride;
    // position
    prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION, bufInterleavedHandle, GL20.GL_FLOAT, false, stride, offset);
    // normal
    prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_NORMAL, bufInterleavedHandle, GL20.GL_FLOAT, false, stride, offset + 3 * 4);
    // texcoord
    prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufInterleavedHandle, GL20.GL_FLOAT, false, stride, offset + 6 * 4);

    // If we have one, set up the pointers for the blend values
    if (blendFrame != -1  && prog.hasArgument(ShaderProgram.ARG_ATTRIB_POSITION_BLEND)) {
      // The blend frame only supplies position and normal, in the blend attributes, at the same 0
      // and 12 byte offsets inside each vertex.
      int blendOffset = numElements * blendFrame * stride;
      prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION_BLEND, bufInterleavedHandle, GL20.GL_FLOAT, false, stride, blendOffset);
      prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_NORMAL_BLEND, bufInterleavedHandle, GL20.GL_FLOAT, false, stride, blendOffset + 3 * 4);
      prog.setUniform(gl, ShaderProgram.ARG_UNIFORM_FLOAT_BLENDAMOUNT, blendAmount);
    }

    // Set the index
    gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
  }

  /**
   * Index of the final frame, or -1 when no frames were recorded.
   */
  public int getLastFrame() {
    return frameCount-1;
  }
}

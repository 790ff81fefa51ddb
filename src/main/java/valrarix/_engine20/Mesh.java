/*
 * Reads a keyframed triangle mesh from a text or binary model stream into a Data object, uploads
 * it to GL buffers, and draws it one frame at a time or blended between two frames. Data holds
 * flat arrays: positions and normals are stacked frame after frame, while texcoords, optional RGBA
 * colors and the triangle index list are shared by all frames. load picks a parser from a
 * four-byte header. createFromData builds one vertex buffer, one normal buffer and an optional
 * tangent buffer per frame, plus shared index, texcoord and color buffers. Rendering runs
 * renderFrame_setup, then renderFrame_render, then renderFrame_clear. Named tags store per-frame
 * positions and directions, and a lookup for a missing tag returns one shared default tag.
 */
package valrarix._engine20;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Set;

/**
 * Owns the GL buffer handles and tag map for one uploaded mesh; frames stays null until
 * createFromData gets past its zero-vertex check, and the render and frame methods index it
 * directly.
 */
public class Mesh {
	
    /**
     * Appears in log messages; createFromData sets it to the Data name, or to "CreatedFromData"
     * when that name is null.
     */
    public String meshName;
    
    /**
     * CPU-side mesh arrays as the loaders produce them. With V vertices and F frames, positions
     * holds V*3*F floats and normals holds V*3*F bytes, while texcoords (V*2), colors (V*4) and
     * indices are stored once for all frames.
     */
    public static class Data {
        public String name;
        /** XYZ coordinates, stored with X fastest then Y then Z (frames are stacked after that) */
        public final float[] positions;
        /** XYZ coordinates, stored with X fastest then Y then Z (frames are stacked after that) */
        public final byte[] normals;
        /** UV coords, stored with U fastest then V */
        public final float[] texcoords;
        /** RGBA for each point (if present), stored with R fastest then Green then Blue then Alpha
         * since this is used for passing into a GL buffer (via byte), the values should be 
         * considered between 0 and 255, not 0 and 1. */
        public final byte[] colors;
        /** Group of three vertex indices for each triangle. */
        public final short[] indices;
        /**
         * Divides positions.length in getVertexCount, so it must be at least 1.
         */
        public final int framesCount;
        /**
         * Left null by both loaders when the file defines no tags, so readers must check for null.
         */
        public HashMap<String, Tag> tags;
        
        /**
         * Records whether the cached interleaved array includes normals, so getInterleavedVertices
         * can tell when a request needs a rebuild.
         */
        private boolean interleavedNormals;
		/**
		 * Null until interleave runs; afterwards it holds the last interleaved result.
		 */
		private float[] interleavedVertices;
        
        /**
         * Keeps references to the given arrays rather than copies, so the swap methods below also
         * change the caller's arrays.
         */
        public Data(final float[] positions, 
                final byte[] normals, 
                final float[] texcoords, 
                final byte[] colors, 
                final short[] indices, 
                final int framesCount) {
            this.positions = positions;
            this.normals = normals;
            this.texcoords = texcoords;
            this.colors = colors;
            this.indices = indices;
            this.framesCount = framesCount;
        }
        
        /**
         * Each vertex is written as position xyz, then normal xyz when requested, then uv. Normal
         * bytes are widened to float without rescaling, so a stored 127 becomes 127.0f and not
         * 1.0f.
         */
        public void interleave(boolean includeNormal) {
        	// All frames are interleaved one after another, and every frame repeats the one set of
        	// texcoords. Each vertex takes 8 floats, or 5 without normals; for example 100
        	// vertices and 2 frames with normals gives 1600 floats.
        	final int floatCount = positions.length + texcoords.length * framesCount + (includeNormal ? normals.length : 0);
        	interleavedVertices = new float[floatCount];
        	int fc = 0;
        	final int vertexCount = getVertexCount();
        	final int totalVertices = vertexCount * framesCount;
        	// v runs over every vertex of every frame, so positions[v * 3] walks through the
        	// stacked frames in order; for example, with 100 vertices per frame, v = 150 is vertex
        	// 50 of frame 1.
        	for (int v = 0;v < totalVertices; ++v) {
        		interleavedVertices[fc++] = positions[v * 3];
        		interleavedVertices[fc++] = positions[v * 3 + 1];
        		interleavedVertices[fc++] = positions[v * 3 + 2];
        		if (includeNormal) {
	        		interleavedVertices[fc++] = normals[v * 3];
	        		interleavedVertices[fc++] = normals[v * 3 + 1];
	        		interleavedVertices[fc++] = normals[v * 3 + 2];
        		}
        		// Texcoords are shared by all frames, so they are indexed by the vertex within its frame.
        		interleavedVertices[fc++] = texcoords[(v % vertexCount) * 2];
        		interleavedVertices[fc++] = texcoords[(v % vertexCount) * 2 + 1];
        	}
        	// Set only after the array is filled, so the flag always describes the array that is
        	// currently cached.
        	interleavedNormals = includeNormal;
        }

        public int getTriangleCount() {
            // The indices are shared by all frames.
            return indices.length / 3;
        }
        
        /**
         * Counts vertices in one frame; for example, 600 position floats over 2 frames gives 600 /
         * 3 / 2 = 100. A framesCount of 0 throws ArithmeticException.
         */
        public int getVertexCount() {
            return positions.length / 3 / framesCount;
        }

		/**
		 * Rebuilds only when nothing is cached or when the normal flag differs from the cached
		 * one, and it returns the cached array itself. Changes made to the source arrays after the
		 * first call, for example by swapVertexIndices, do not reach an existing cache.
		 */
		public float[] getInterleavedVertices(boolean buildNormals) {
			if (interleavedVertices == null || (buildNormals != interleavedNormals)) interleave(buildNormals);
			return interleavedVertices;
		}
		

        /**
         * Exchanges the three indices of triangle idx1 with those of triangle idx2; for example,
         * idx1 = 0 and idx2 = 2 swaps indices[0..2] with indices[6..8]. Vertex data stays in
         * place, so only the draw order changes.
         */
        public void swapTriangleIndices(final int idx1, final int idx2) {
            final int t1Base = idx1 * 3;
            final int t2Base = idx2 * 3;
            
            // Re-order indices
            final short t1a = indices[t1Base];
            final short t1b = indices[t1Base + 1];
            final short t1c = indices[t1Base + 2];
            indices[t1Base] = indices[t2Base];
            indices[t1Base + 1] = indices[t2Base + 1];
            indices[t1Base + 2] = indices[t2Base + 2];
            indices[t2Base] = t1a;
            indices[t2Base + 1] = t1b;
            indices[t2Base + 2] = t1c;
        }
        
        /**
         * Exchanges the slots of vertex idx1 and vertex idx2. Every index that refers to one is
         * changed to refer to the other, and their colors, texcoords, and the positions and
         * normals in each frame are swapped, so the drawn shape stays the same. When idx1 equals
         * idx2, nothing changes.
         */
        public void swapVertexIndices(final int idx1, final int idx2) {
 
            int i;

            // Shift indices
            for (i =0; i < indices.length; ++i) {
                // The else matters: an index just changed from idx1 to idx2 must not be changed
                // back to idx1 in the same pass.
                if (indices[i] == idx1) indices[i] = (short)idx2;
                else if (indices[i] == idx2) indices[i] = (short)idx1;
            }
            
            // Shift colors
            if (colors != null) {
                // Colors use four bytes per vertex (RGBA), so vertex 3 starts at byte 12.
                final int stride = 4;
                final int base1 = idx1 * stride;
                final int base2 = idx2 * stride;
                
                final byte tempR = colors[base1];
                final byte tempG = colors[base1 + 1];
                final byte tempB = colors[base1 + 2];
                final byte tempA = colors[base1 + 3];
                colors[base1] = colors[base2];
                colors[base1 + 1] = colors[base2 + 1];
                colors[base1 + 2] = colors[base2 + 2];
                colors[base1 + 3] = colors[base2 + 3];
                colors[base2] = tempR;
                colors[base2 + 1] = tempG;
                colors[base2 + 2] = tempB;
                colors[base2 + 3] = tempA;
            }
            
            // Shift UV's
            if (texcoords != null) {
                // Texcoords are stored once for all frames, so a single swap covers every frame.
                final int stride = 2;
                final int base1 = idx1 * stride;
                final int base2 = idx2 * stride;
                
                final float tempU = texcoords[base1];
                final float tempV = texcoords[base1 + 1];
                texcoords[base1] = texcoords[base2];
                texcoords[base1 + 1] = texcoords[base2 + 1];
                texcoords[base2] = tempU;
                texcoords[base2 + 1] = tempV;
            }
            
            // Shift Positions
            if (positions != null) {
                // Positions repeat for each frame, so the swap is done once inside every frame
                // block.
                final int frames = framesCount;
                final int verts = getVertexCount();
                final int stride = 3;
                for (i = 0; i < frames; ++i) {
                    // Start of frame i's block; for example, with 100 vertices, frame 1 starts at
                    // float 300, and idx1 = 5 then lands at 315.
                    final int base = i * verts * stride;
                    
                    final int base1 = base + idx1 * stride;
                    final int base2 = base + idx2 * stride;
                    final float tempX = positions[base1];
                    final float tempY = positions[base1 + 1];
                    final float tempZ = positions[base1 + 2];
                    positions[base1] = positions[base2];
                    positions[base1 + 1] = positions[base2 + 1];
                    positions[base1 + 2] = positions[base2 + 2];
                    positions[base2] = tempX;
                    positions[base2 + 1] = tempY;
                    positions[base2 + 2] = tempZ;
                }
            }            
            
            // Shift Normals
            if (normals != null) {
                // Normals use the same per-frame layout as positions, only as bytes, so the same
                // offsets apply.
                final int frames = framesCount;
                final int verts = getVertexCount();
                final int stride = 3;
                for (i = 0; i < frames; ++i) {
                    final int base = i * verts * stride;
                    
                    final int base1 = base + idx1 * stride;
                    final int base2 = base + idx2 * stride;
                    final byte tempX = normals[base1];
                    final byte tempY = normals[base1 + 1];
                    final byte tempZ = normals[base1 + 2];
                    normals[base1] = normals[base2];
                    normals[base1 + 1] = normals[base2 + 1];
                    normals[base1 + 2] = normals[base2 + 2];
                    normals[base2] = tempX;
                    normals[base2 + 1] = tempY;
                    normals[base2 + 2] = tempZ;
                }
            }  
        }        
            
            
    }
    
    
    /**
     * GL buffer names for one animation frame. A value of 0 means no buffer was made; the tangent
     * handle stays 0 unless tangents were requested, and the render code checks for a value above
     * 0 before using it.
     */
    protected class Frame {
        public int bufVertexHandle = 0;
        public int bufNormalHandle = 0; 
        public int bufTangentHandle = 0;
    }


    /**
     * Filled lazily by getCentroid, or set at the end of createFromData.
     */
    private Vector3 centroid;
    /**
     * One entry per animation frame, in the same order as the frames in Data.
     */
    protected Frame[] frames;
    /**
     * Number of indices passed to glDrawElements; it equals three per triangle.
     */
    protected int numIndices;
    protected int numTriangles;
    /**
     * Vertex count of a single frame; renderPoints uses it as the point count.
     */
    protected int numElements;
    /**
     * Shares the tag map object of the Data given to createFromData.
     */
    protected HashMap<String, Tag> tags = null;
    private int bufTCHandle = 0;
    private int bufColorHandle = 0;
    protected int bufIndexHandle = 0;
    
    /**
     * Assumes frames is set; with 4 frames it returns 3.
     */
    public int getLastFrame() {
    	return frames.length - 1;
    }
    
    /**
     * Computes the centroid on first use, so a mesh that has tags but no buffers still reports the
     * "tag_centroid" position.
     */
    public Vector3 getCentroid() {
        if (centroid == null) {fillCentroidValue();}
        return centroid;
    }
    
    
    /**
     * Returns null instead of an empty array when there are no tags. Names come out in the
     * HashMap's iteration order, which is not the file order.
     */
    public String[] getTagNames() {
        
        if ((tags == null) || (tags.size() == 0))
            return null;
        final Set<String> keySet = tags.keySet();
        final int len = keySet.size();
        final String[] sReturn = new String[len];
        return keySet.toArray(sReturn);
    }

    
    /**
     * Throws NullPointerException when tags is null, unlike getTagNames. The array follows the
     * HashMap's value order.
     */
    public Tag[] getTagList() {
        final Object[] oList = tags.values().toArray(); 
        final Tag[] tReturn = new Tag[oList.length];
        for (int i = 0; i < tReturn.length; i++)
            tReturn[i] = (Tag)oList[i];
        return tReturn;
    }

    /**
     * Also needs tags to be non-null.
     */
    public boolean hasTag(final String tagName) {
        return tags.containsKey(tagName);
    }
    
    /**
     * Static default tag shared by every Mesh, located at the origin with up +Z and forward +X.
     * Because getTag can only be called on an instance, and every constructor creates this tag
     * first, getTag never returns null because of it.
     */
    private static Tag tagOrigin = null;
    /**
     * Never returns null. Both a mesh with no tags and a name that is not found log an error and
     * give back the shared tagOrigin, so callers cannot tell a real tag at the origin from a
     * missing one.
     */
    public Tag getTag(final String tagName) {
        if (tags == null) {
            Log.v("KF Engine","ERROR: Attempted to acquire tag, but model " + meshName + " has no tags: " + tagName);
            return tagOrigin;
        }
        else {
            try {
                final Tag t = tags.get(tagName);
                if (t != null) return t;
            }
            catch (Exception e) {
                // Do nothing!
            }
            Log.v("KF Engine","ERROR: Couldn't find tag in model " + meshName + ": " + tagName);
            return tagOrigin;
        }
    }
 
    
    /**
     * Named attachment point that stores, for each frame, a position, an up vector and a forward
     * vector, each as three floats in arrays of numFrames * 3.
     */
    public static class Tag {
        private String tagName;

        /** Position of the center of the tag in space.
         * Stored as XYZXYZ etc for repeated frames.  */
        private final float[] position;
        /** Up direction of the tag, stored per frame like the position. */
        private final float[] normUp;
        /** Forward direction of the tag, stored per frame like the position. */
        private final float[] normForward;
        /**
         * All values start at zero until the add methods fill them; the name stays null until
         * setName is called.
         */
        public Tag(final int numFrames) {
            position = new float[numFrames * 3];
            normUp = new float[numFrames * 3];
            normForward = new float[numFrames * 3];
        }
        @Override
        public String toString() {
        	return toString(0);
        }
        /**
         * frameNum must be within the tag's frames, or the array access throws.
         */
        public String toString(final int frameNum) {
            final float posX = position[frameNum * 3 + 0];
            final float posY = position[frameNum * 3 + 1];
            final float posZ = position[frameNum * 3 + 2];
            final float upX = normUp[frameNum * 3 + 0];
            final float upY = normUp[frameNum * 3 + 1];
            final float upZ = normUp[frameNum * 3 + 2];
            final float forwardX = normForward[frameNum * 3 + 0];
            final float forwardY = normForward[frameNum * 3 + 1];
            final float forwardZ = normForward[frameNum * 3 + 2];
            return "Tag Pos " + posX + " " + posY + " " + posZ + "   Up: " + upX + " " + upY + " " + upZ + "   Fw: " + forwardX + " " + forwardY + " " + forwardZ;
        }
        
		/** Get the position value for the first frame. */
        public Vector3 getPosition() {
        	return getPosition(0);
        }
        
		/** Get the position value for the given frame. */
        public Vector3 getPosition(final int frameNum) {
        	// Allocates a new Vector3 on every call.
        	final Vector3 vec = new Vector3();
        	getPosition(vec, frameNum);
        	return vec;
        }
        
        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getPosition(final Vector3 dest, final int frameNum) {
            // A blendNum of -1 selects the plain, unblended value of frameNum.
            getValueForFrame(dest, frameNum, -1, 0, position);
        }

        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getPosition(final Vector3 dest, final int frameNum, final int blendNum, final float blendAmount) {
            getValueForFrame(dest, frameNum, blendNum, blendAmount, position);
        }

        /** Get the forward value for the first frame. */
        public Vector3 getForward() {
            return getForward(0);
        }
        /** Get the normal value for the first frame. */
        public Vector3 getNormal() {
            return getNormal(0);
        }
        /** Get the forward value for the given frame. */
        public Vector3 getForward(final int frameNum) {
            final Vector3 vec = new Vector3();
            getForward(vec, frameNum);
            return vec;
        }
        /** Get the normal value for the given frame. */
        public Vector3 getNormal(final int frameNum) {
            final Vector3 vec = new Vector3();
            getNormal(vec, frameNum);
            return vec;
        }
        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getForward(final Vector3 dest, final int frameNum) {
            getValueForFrame(dest, frameNum, -1, 0, normForward);
        }
        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getNormal(final Vector3 dest, final int frameNum) {
            getValueForFrame(dest, frameNum, -1, 0, normUp);
        }
        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getForward(final Vector3 dest, final int frameNum, final int blendNum, final float blendAmount) {
            getValueForFrame(dest, frameNum, blendNum, blendAmount, normForward);
        }
        /** Copy into the given variable, so as not to generate a new Vector3 object. */
        public void getNormal(final Vector3 dest, final int frameNum, final int blendNum, final float blendAmount) {
            getValueForFrame(dest, frameNum, blendNum, blendAmount, normUp);
        }
        /**
         * Blends the values of two frames into dest; blendAmount is between 0 and 1.
         */
        private void getValueForFrame(final Vector3 dest, final int frameNum, final int blendNum, final float blendAmount, final float[] valueList) {
            // Handle simple non-blend cases
            if ((frameNum * 3 >= valueList.length) || (frameNum < 0)) {
                Log.v("KF Engine","ERROR: Tried to get tag value on invalid frame " + frameNum);
                dest.x = 0;
                dest.y = 0;
                dest.z = 1.0f;
                return;
            }
            // Any blend amount below 0.001 counts as no blend and returns frameNum's value
            // exactly, which skips the blend checks below.
            if ((blendAmount < 0.001) || (blendNum == -1)) {
                dest.x = valueList[frameNum * 3 + 0];
                dest.y = valueList[frameNum * 3 + 1];
                dest.z = valueList[frameNum * 3 + 2];
                return;
            }
            // Handle invalid blend info
            if ((blendNum * 3 >= valueList.length) ||
                (blendNum < 0) ||
                (blendAmount > 1.0f) ||
                (blendAmount < 0)) {
                Log.v("KF Engine","ERROR: Tried to get tag value with invalid blend info!  blendNum=" + blendNum + " blendAmount=" + blendAmount);
                dest.x = 0;
                dest.y = 0;
                dest.z = 1.0f;
                return;
            }
            // Do the actual blend
            final int frameOffset = frameNum * 3;
            final int blendOffset = blendNum * 3;
            
            final float startX = valueList[frameOffset + 0];
            final float startY = valueList[frameOffset + 1];
            final float startZ = valueList[frameOffset + 2];
            final float endX = valueList[blendOffset + 0];
            final float endY = valueList[blendOffset + 1];
            final float endZ = valueList[blendOffset + 2];
            final float notAmount = 1.0f - blendAmount;
            dest.x = startX * notAmount + endX * blendAmount;
            dest.y = startY * notAmount + endY * blendAmount;
            dest.z = startZ * notAmount + endZ * blendAmount;
        }
        public String getName() {
            return tagName;
        }
        /**
         * frameNum must be below the frame count passed to the constructor; the up and forward
         * setters below follow the same rule.
         */
        protected void addPosition(final float x, final float y, final float z, final int frameNum) {
            position[frameNum * 3 + 0] = x;
            position[frameNum * 3 + 1] = y;
            position[frameNum * 3 + 2] = z;
        }
        protected void addNormUp(final float x, final float y, final float z, final int frameNum) {
            normUp[frameNum * 3 + 0] = x;
            normUp[frameNum * 3 + 1] = y;
            normUp[frameNum * 3 + 2] = z;
        }
        protected void addNormForward(final float x, final float y, final float z, final int frameNum) {
            normForward[frameNum * 3 + 0] = x;
            normForward[frameNum * 3 + 1] = y;
            normForward[frameNum * 3 + 2] = z;
        }
        protected void setName(final String aName) {
            tagName = aName;
        }
    }


    /**
     * The first Mesh ever constructed builds the shared default tag, and later constructors reuse
     * it.
     */
    public Mesh() {
        if (tagOrigin == null) {
            tagOrigin = new Tag(1);
            tagOrigin.addPosition(0, 0, 0, 0);
            tagOrigin.addNormUp(0, 0, 1, 0);
            tagOrigin.addNormForward(1, 0, 0, 0);
        }
    }

    /**
     * Deletes the GL buffers of each frame, three at a time, through one reused three-int direct
     * buffer, and then deletes the index, texcoord and color buffers. A handle of 0 is ignored by GL.
     */
    public synchronized void unload(final GL20 gl) {
        
        // Retrieve handles
        final ByteBuffer idBufferBytes = ByteBuffer.allocateDirect(3 * 4); // 4 bytes per int
        // The int handles are read by GL, so the buffer must use native byte order.
        idBufferBytes.order(ByteOrder.nativeOrder());
        final IntBuffer idBuffer = idBufferBytes.asIntBuffer();
        if (frames != null) {
	        for (int i = 0; i < frames.length; i++) {
	            idBuffer.put(0, frames[i].bufNormalHandle);
	            idBuffer.put(1, frames[i].bufVertexHandle);
	            idBuffer.put(2, frames[i].bufTangentHandle);
	            // Resets the position to 0 so GL reads all three handles from the start of the
	            // buffer.
	            idBuffer.position(0);
	            gl.glDeleteBuffers(3, idBuffer);
	        }
        }
        idBuffer.put(0, bufIndexHandle);
        idBuffer.put(1, bufTCHandle);
        idBuffer.put(2, bufColorHandle);
        idBuffer.position(0);
        gl.glDeleteBuffers(3, idBuffer);
    }
    
    
    /**
     * Returns null when the header cannot be read or is neither "TMDL" nor "BMDL". On success, the
     * returned Data is named after the given name.
     */
    public static Data load(final String name, final InputStream stream) {
        
        final Data data;
        
        boolean binary = false;
        try {
            // Determine ascii/binary
            byte[] bs = new byte[4];
            // The DataInputStream wrapper is used only for readFully, so it takes exactly four
            // bytes from the stream.
            new DataInputStream(stream).readFully(bs);
            if ((bs[0] == 'T') && (bs[1] == 'M') && (bs[2] == 'D') && (bs[3] == 'L')) {
                binary = false;
            }
            else if ((bs[0] == 'B') && (bs[1] == 'M') && (bs[2] == 'D') && (bs[3] == 'L')) {
                binary = true;
            }
            else {
                Log.v("KF Engine", "MeshManager: ERROR, encoding tag is neither binary nor text: " + name);
                return null;
            }
            // Both loaders expect to see the header again: loadBinary skips its four bytes, and
            // loadText reads the version from the "tmdl" line. The stream must therefore return to
            // the header on reset, or the exception path returns null.
            stream.reset();
        }
        catch (final Exception e) {
            Log.v("KF Engine", "MeshManager: ERROR reading " + name);
            return null;
        }

        if (binary) data = loadBinary(stream);
        else data = loadText(stream);

        if (data != null) {
            data.name = name;
        }
        
        return data;
        
    }
    
    
    /**
     * Reads the big-endian chunk layout in this order: a file header, then WIND, TEXT, an optional
     * COLR, VERT, NORM and, from version 5 on, TAGS. Each chunk starts with four skipped bytes, a
     * four-character tag and a count. An unexpected tag or a short stream throws, and the catch
     * below turns that into a null result.
     */
    private static Data loadBinary(final InputStream stream) {
        
        byte[] colorList = null;
        final HashMap<String, Tag> tagList = new HashMap<String, Tag>();
        final Data data;
        
        try {
            final DataInputStream inData = new DataInputStream(stream);
            final byte[] segchars = new byte[4];
            // Skips the four magic bytes that load has already checked.
            inData.skip(4);
            final int fileVersion = inData.readInt();
            inData.readInt(); // file length
            final int fileFrames = inData.readInt();
            int i;
            int curReadIndex = 0;
            // The header ends with 12 bytes that this loader does not use.
            inData.skip(12);

            // Wind Chunk
            inData.skip(4);
            inData.readFully(segchars, 0, 4);
            if (!(segchars[0] == 'W' && segchars[1] == 'I' && segchars[2] == 'N' && segchars[3] == 'D')) {
                Log.v("KF Engine"," - invalid chunk tag: WIND");
                throw new Exception();
            }
            // The count is in triangles; three 16-bit indices are read for each.
            final int windCount = inData.readInt() * 3;
            inData.skip(8); // Skip chunk size fields
            short[] indices = new short[windCount];
            final byte[] windBuffer = new byte[windCount * 2];
            inData.readFully(windBuffer);
            i = 0;
            while (i < indices.length) {
                // Big-endian 16-bit value: the high byte keeps its sign and the low byte is
                // masked. For example, bytes 0x01 0x2C give 256 + 44 = 300, and 0xFF 0xFF give -1,
                // which casts to the same 16 bits.
                final int high = windBuffer[i*2];
                final int low = windBuffer[i*2+1] & 0xFF;
                final int index = (high << 8) + low;
                indices[i] = (short)index;
                i++;
            }

            // Text Chunk
            inData.skip(4);
            inData.readFully(segchars, 0, 4);
            if (!(segchars[0] == 'T' && segchars[1] == 'E' && segchars[2] == 'X' && segchars[3] == 'T')) {
                Log.v("KF Engine"," - invalid chunk tag: TEXT");
                throw new Exception();
            }
            // Two floats (u, v) per vertex, shared by all frames.
            final int textCount = inData.readInt() * 2;
            float[] tcList = new float[textCount];
            inData.skip(8); // Skip chunk size fields
            final byte[] tcBuffer = new byte[textCount * 4];
            inData.readFully(tcBuffer);
            i = 0;
            while (i < tcList.length) {
                // Builds the IEEE float bits from four big-endian bytes; for example, 3F 80 00 00
                // becomes 1.0f.
                tcList[i] = Float.intBitsToFloat(
                        (tcBuffer[i*4 + 0] << 24) | ((tcBuffer[i*4 + 1] & 0xFF) << 16) | ((tcBuffer[i*4 + 2] & 0xFF) << 8) | (tcBuffer[i*4 + 3] & 0xFF) 
                        );
                i++;
            }
            
            
            // Color Chunk (if present)
            inData.skip(4);
            inData.readFully(segchars, 0, 4);
            if (segchars[0] == 'C' && segchars[1] == 'O' && segchars[2] == 'L' && segchars[3] == 'R') {
                // Four bytes (RGBA) per vertex, stored once and not per frame.
                final int colorCount = inData.readInt() * 4;
                colorList = new byte[colorCount];
                inData.skip(8); // Skip chunk size fields
                inData.readFully(colorList);
                // Get the next chunk
                inData.skip(4);
                inData.readFully(segchars, 0, 4);
            }

            // Vertex Chunk
            if (!(segchars[0] == 'V' && segchars[1] == 'E' && segchars[2] == 'R' && segchars[3] == 'T')) {
                Log.v("KF Engine"," - invalid chunk tag: VERT");
                throw new Exception();
            }
            // vertCount is floats per frame, and the list holds all frames one after another.
            final int vertCount = inData.readInt() * 3;
            float[] vertexList = new float[vertCount * fileFrames];
            // Before version 9 the vertex scale is an int followed by padding, afterwards it is a float
            final float vertScale;
            // Before version 9, the scale is an int followed by 4 padding bytes, and a scale of 0
            // is replaced by 128. From version 9 on it is a single float.
            if (fileVersion < 9){
            	int scale = inData.readInt();
            	if (scale == 0) {
            	    scale = 128;
            	}
                inData.skip(4);
            	vertScale = (float)scale;
            }
            else
            {
            	vertScale = inData.readFloat();
            }
            // Version 4 and later store positions as signed 16-bit fixed point divided by the
            // scale; for example, a raw 256 with scale 128 gives 2.0. Older files store plain
            // 4-byte floats, and the scale read above is not used for them.
            if (fileVersion >= 4) {
                final byte[] vertBuffer = new byte[vertexList.length * 2];
                inData.readFully(vertBuffer);
                i = 0;
                while (i < vertexList.length) {
                    final int high = vertBuffer[i*2];
                    final int low = vertBuffer[i*2+1] & 0xFF;
                    final int union = (high << 8) + low;
                    vertexList[i] = union / vertScale;
                    i++;
                }
            }
            else {
                curReadIndex = 0;
                for (i = 0; i < (vertCount / 3) * fileFrames; i++) {
                    vertexList[curReadIndex] = inData.readFloat();
                    vertexList[curReadIndex + 1] = inData.readFloat();
                    vertexList[curReadIndex + 2] = inData.readFloat();
                    curReadIndex += 3;
                }
            }
            
            

            // Normal Chunk
            inData.skip(4);
            inData.readFully(segchars, 0, 4);
            if (!(segchars[0] == 'N' && segchars[1] == 'O' && segchars[2] == 'R' && segchars[3] == 'M')) {
                Log.v("KF Engine"," - invalid chunk tag: NORM");
                throw new Exception();
            }
            // Three normal components per vertex, repeated for every frame.
            int normalCount = inData.readInt() * 3;
            byte[] normalList = new byte[normalCount * fileFrames];
            inData.skip(8);
            // Version 3 and later store signed bytes directly. Older files store floats, which are
            // scaled by 127 and truncated: 1.0 becomes 127 and -0.5 becomes -63.
            if (fileVersion >= 3) {
                inData.readFully(normalList);
            }
            else {
                curReadIndex = 0;
                for (i = 0; i < (normalCount / 3) * fileFrames; i++) {
                    normalList[curReadIndex] = (byte)(inData.readFloat() * 127.0f);
                    normalList[curReadIndex + 1] = (byte)(inData.readFloat() * 127.0f);
                    normalList[curReadIndex + 2] = (byte)(inData.readFloat() * 127.0f);
                    curReadIndex += 3;
                }
            }

            
            // Files older than version 5 have no tag chunk, so their Data has null tags.
            if (fileVersion >= 5) {
                // Tag Chunk
                inData.skip(4);
                inData.readFully(segchars, 0, 4);
                if (!(segchars[0] == 'T' && segchars[1] == 'A' && segchars[2]=='G' && segchars[3]=='S')) {
                    Log.v("KF Engine"," - invalid chunk tag: TAGS");
                    throw new Exception();
                }

                final int tagCount = inData.readInt();
                inData.skip(8);
                for (i = 0; i < tagCount; i++) {
                    final Tag currentTag = new Tag(fileFrames);
                    // Tag names occupy a fixed 16-byte field.
                    final byte[] rawTagName = new byte[16];
                    inData.readFully(rawTagName, 0, 16);
                    // Loop through all frames of this tag
                    // Position, then Up, Then Forward
                    float x;
                    float y;
                    float z;
                    for (int f = 0; f < fileFrames; f++) {
                        x = inData.readFloat();
                        y = inData.readFloat();
                        z = inData.readFloat();
                        currentTag.addPosition(x, y, z, f);
                        x = inData.readFloat();
                        y = inData.readFloat();
                        z = inData.readFloat();
                        currentTag.addNormUp(x, y, z, f);
                        // Before version 8 there is no forward vector, so x, y and z still hold
                        // the up vector and it is stored as forward as well.
                        if (fileVersion >= 8) {
	                        x = inData.readFloat();
	                        y = inData.readFloat();
	                        z = inData.readFloat();
                        }
                        currentTag.addNormForward(x, y, z, f);
                    }
                    // new String uses the platform default charset, and trim removes the NUL
                    // padding because it strips every character up to U+0020. A repeated name
                    // replaces the earlier tag in the map.
                    final String tagName = new String(rawTagName).trim();
                    currentTag.setName(tagName);
                    tagList.put(tagName, currentTag);
                }
            }

            // Tags are attached only when at least one was read, which keeps Data.tags null
            // otherwise.
            data = new Data(vertexList, normalList, tcList, colorList, indices, fileFrames);
            if (tagList.size() > 0) {
                data.tags = tagList;
            }
            
        }
        catch (final Exception e) {
            Log.v("KF Engine", " - ERROR reading model!");
            return null;
        }

        return data;
        
    }
        
    
    /**
     * Parses a line-based text model. Header lines, matched by keyword, allocate arrays and set
     * readState; later lines with more than two fields fill the current section at its running
     * index. numframes must appear before the vertex, normal and tag headers because their sizes
     * are computed from it, and tmdl must appear before tags so that forward vectors are read.
     */
    private static Data loadText(final InputStream stream) {

        float[] vertexList = null;
        byte[] normalList = null;
        float[] tcList = null;
        byte[] colorList = null;
        short[] indices = null;
        int fileVersion = 0;
        final HashMap<String, Tag> tagList = new HashMap<String, Tag>();
        Tag currentTag = null;

        int vReadIndex = 0;
        int nReadIndex = 0;
        int tReadIndex = 0;
        int cReadIndex = 0;
        int iReadIndex = 0;
        int tagReadIndex = 0;
        // Defaults to a single frame when the file has no numframes line.
        int numFrames = 1;

        int readState = 0; // 0 - nothing, 1 - vert, 2 - tc, 3 - color, 4 - normal, 5 - wind, 6 - tag

        // Holds the line being parsed, so the error log can show where parsing failed.
        String line = "";
        
        try {
            // available() may count less than the whole file, so the stream is read to its end.
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[4096];
            for (int count; (count = stream.read(chunk)) != -1; ) {
                out.write(chunk, 0, count);
            }
            byte[] bytes = out.toByteArray();
            // The whole text is lowercased, so keywords match in any case. Splitting on "\n"
            // leaves a trailing "\r" on each line, which trim removes.
            String content = new String(bytes).toLowerCase();
            final String[] fileLines = content.split("\n");
            for (int l = 0; l < fileLines.length; l++) {
                line = fileLines[l].trim();
                // Splits on single whitespace characters, so two spaces in a row produce an empty
                // field that breaks the numeric parsing; fields must be separated by one space or
                // tab.
                final String[] segs = line.split("\\s");
                // Keywords are matched with contains and tested in this order, so the earlier
                // checks take priority over the special fields below.
                if (line.contains("vertex")) {
                    // Allocated only once, so repeated vertex headers keep filling the same array
                    // through vReadIndex. For example, "vertex 100" with numframes 2 gives 600
                    // floats.
                    if (vertexList == null) {
                        vertexList = new float[Integer.parseInt(segs[1]) * 3 * numFrames];
                    }
                    readState = 1;
                } else if (line.contains("normal")) {
                    if (normalList == null) {
                        normalList = new byte[Integer.parseInt(segs[1]) * 3 * numFrames];
                    }
                    readState = 4;
                } else if (line.contains("tc")) {
                    // Unlike vertices and normals, texcoords, colors and windings are reallocated
                    // at each header, and their read indices are not reset.
                    tcList = new float[Integer.parseInt(segs[1]) * 2];
                    readState = 2;
                } else if (line.contains("color")) {
                    colorList = new byte[Integer.parseInt(segs[1]) * 4];
                    readState = 3;
                } else if (line.contains("winding")) {
                    indices = new short[Integer.parseInt(segs[1]) * 3];
                    readState = 5;
                }
                // Special fields
                else if (line.contains("tmdl")) {
                    fileVersion = Integer.parseInt(segs[1]);
                } else if (line.contains("numframes")) {
                    numFrames = Integer.parseInt(segs[1]);
                } else if (line.contains("tag")) {
                    final String tagName = segs[1];
                    currentTag = new Tag(numFrames);
                    currentTag.setName(tagName);
                    tagList.put(tagName, currentTag);
                    readState = 6;
                    tagReadIndex = 0;
                // > Seg check
                } else if (!line.contains("frame") && segs.length > 2) {
                    switch (readState) {
                    	case 1:
                    		// Vertices
		                    vertexList[vReadIndex] = Float.parseFloat(segs[1]);
		                    vertexList[vReadIndex + 1] = Float.parseFloat(segs[2]);
		                    vertexList[vReadIndex + 2] = Float.parseFloat(segs[3]);
		                    vReadIndex += 3;
		                    break;
                    	case 2:
                    		tcList[tReadIndex] = Float.parseFloat(segs[1]);
                    		tcList[tReadIndex + 1] = Float.parseFloat(segs[2]);
                    		tReadIndex += 2;
                    		break;
                    	case 3:
                    		// Color
                    		final short colorR = Short.parseShort(segs[1]);
                    		final short colorG = Short.parseShort(segs[2]);
                    		final short colorB = Short.parseShort(segs[3]);
                    		final short colorA = Short.parseShort(segs[4]);
                    		colorList[cReadIndex] = (byte)colorR;
                    		colorList[cReadIndex + 1] = (byte)colorG;
                    		colorList[cReadIndex + 2] = (byte)colorB;
                    		colorList[cReadIndex + 3] = (byte)colorA;
                    		cReadIndex += 4;
                    		break;
                    	case 4:
                    		// Normals
	                        normalList[nReadIndex] = (byte)(Float.parseFloat(segs[1]) * 127.0f);
	                        normalList[nReadIndex + 1] = (byte)(Float.parseFloat(segs[2]) * 127.0f);
	                        normalList[nReadIndex + 2] = (byte)(Float.parseFloat(segs[3]) * 127.0f);
	                        nReadIndex += 3;
	                        break;
                    	case 5:
	                        // Indices
	                        indices[iReadIndex + 0] = Short.parseShort(segs[1]);
	                        indices[iReadIndex + 1] = Short.parseShort(segs[2]);
	                        indices[iReadIndex + 2] = Short.parseShort(segs[3]);
	                        iReadIndex += 3;
	                        break;
                    	case 6:
	                        // Tag
	                        // Each line holds the position, the 'up' normal and, from version 8 on,
	                        // the 'forward' normal of the tag.
	                        final float posX = Float.parseFloat(segs[1]);
	                        final float posY = Float.parseFloat(segs[2]);
	                        final float posZ = Float.parseFloat(segs[3]);
	                        final float upX = Float.parseFloat(segs[4]);
	                        final float upY = Float.parseFloat(segs[5]);
	                        final float upZ = Float.parseFloat(segs[6]);
	                        currentTag.addPosition(posX, posY, posZ, tagReadIndex);
	                        currentTag.addNormUp(upX, upY, upZ, tagReadIndex);
	                        if (fileVersion >= 8) {
	                            final float forwardX = Float.parseFloat(segs[7]);
	                            final float forwardY = Float.parseFloat(segs[8]);
	                            final float forwardZ = Float.parseFloat(segs[9]);
	                            currentTag.addNormForward(forwardX, forwardY, forwardZ, tagReadIndex);
	                        }
	                        else
	                        {
	                            // Without a forward vector (before version 8), the up vector is
	                            // stored as forward.
	                            currentTag.addNormForward(upX, upY, upZ, tagReadIndex);
	                        }
	                        tagReadIndex += 1;
	                        break;
                    }
                }
            }
            // </fileLines loop>

            assert(tReadIndex / 2 == (vReadIndex / numFrames / 3));
            assert(tReadIndex / 2 == (nReadIndex / numFrames / 3));
            assert(tReadIndex == tcList.length);

            // Sections that were missing from the file stay null in the resulting Data.
            final Data data = new Data(vertexList, normalList, tcList, colorList, indices, numFrames);
            if (tagList.size() > 0) {
                data.tags = tagList;
            }
            return data;
        } catch (final Exception e) {
            // Any parse or index error logs the last line read and falls through to return null.
            Log.v("KF Engine","ERROR reading model, line: " + line);
        }
        return null;
    }
    

    /**
     * Stores the Data's tags, counts and name, then uploads positions and normals for each frame
     * (and tangents when requested), followed by the shared index, texcoord and color buffers. It
     * finishes by recomputing the centroid. The Data arrays must follow the layout described on
     * Data.
     */
    public synchronized void createFromData(final GL20 gl, final Data data, final boolean createTangents) {
        
        int i;
        
        // Data to create
        final int bufIndexBytes;
        final int bufVertexBytes;
        final int bufTextureBytes;
        final int bufColorBytes;
        final int bufNormalsBytes;
        final int bufTangentsBytes;
        
        this.tags = data.tags;
        
        final int indexCount = data.indices.length;
        // The shared index list defines the same triangles in every frame.
        numTriangles = indexCount / 3;
        numElements = data.getVertexCount();
        
        this.meshName = (data.name != null) ? data.name : "CreatedFromData";
        
        final int frameCount = data.framesCount;
       
        // With no vertices the method returns here, after setting tags and name but before frames
        // is created, so rendering such a mesh fails.
        if (numElements == 0) return;
        
        // Calculate buffer size and allocate
        frames = new Frame[frameCount];
        // Sizes for one frame; with 100 vertices: positions 1200 bytes, texcoords 800, colors 400,
        // normals 300, and tangents 1600, because each tangent stores four floats (xyz plus
        // handedness w).
        final int texElements = numElements * 2;
        final int vertElements = numElements * 3;
        final int colorElements = numElements * 4;
        bufIndexBytes = indexCount * 2; // 2 bytes  per short
        bufVertexBytes = vertElements * 4; // 4 bytes per float
        bufTextureBytes = texElements * 4; // 4 bytes per float
        bufColorBytes = colorElements;
        bufNormalsBytes = vertElements; // 1 byte per signed byte
        bufTangentsBytes = colorElements * 4; // 4 bytes per float
        
        // Create tangent array
        float[] tangent = null;
        // Resets the centroid; it is filled again from the tags at the end of this method.
        centroid = new Vector3(0, 0, 0);
        
        if (createTangents) {
            // The temporary tangent and bitangent arrays start at zero because tangentsForTriangle
            // adds onto them.
            final float[] tempTan = new float[numElements * 3 * frameCount];
            final float[] tempBiTan = new float[numElements * 3 * frameCount];
            tangent = new float[numElements * 4 * frameCount];
            for (int f = 0; f < frameCount; f++) {
                for (int t = 0; t < numTriangles; t++) {
                    // numElements * f * 3 is the float offset of frame f's positions. The
                    // texcoords are shared, so only positions use that offset.
                    tangentsForTriangle(tempTan, tempBiTan, data.positions, data.texcoords, numElements * (f * 3), data.indices[t*3], data.indices[t*3+1], data.indices[t*3+2]);
                }
           }
           for (int f = 0; f < frameCount; f++) {
               for (i = 0; i < numElements; i++) {
                   // numElements * f + i is the vertex's index across all frames, matching the
                   // offsets that tangentsForTriangle used.
                   normalizeTangents(tangent, tempTan, tempBiTan, data.normals, numElements * f + i);
               }                   
           }
        }
        
        // Get storage spaces for buffers and move data into them
        ByteBuffer bufVertexDirect;
        ByteBuffer bufTangentDirect;
        ByteBuffer bufColorDirect = null;
        ByteBuffer bufTCDirect;
        ByteBuffer bufIndexDirect;
        ByteBuffer bufNormalDirect;
        
        FloatBuffer bufVertex;
        FloatBuffer bufTangent;
        FloatBuffer bufTC;
        ShortBuffer bufIndex;
        ByteBuffer idBufferBytes;
        IntBuffer idBuffer;
        
        // Get direct byte buffers
        idBufferBytes = ByteBuffer.allocateDirect(2 * 4); // 4 bytes per int
        idBufferBytes.order(ByteOrder.nativeOrder());
        bufVertexDirect = ByteBuffer.allocateDirect(bufVertexBytes);
        bufVertexDirect.order(ByteOrder.nativeOrder());
        bufNormalDirect = ByteBuffer.allocateDirect(bufNormalsBytes);
        bufNormalDirect.order(ByteOrder.nativeOrder());
        
        // Allocate the buffers
        idBuffer = idBufferBytes.asIntBuffer();
        bufVertex = bufVertexDirect.asFloatBuffer();
        
        // Copy data into the buffers
        for (i = 0; i < frameCount; ++i) {
            frames[i] = new Frame();
            final Frame frame = frames[i];
            bufVertex.clear();
            bufVertex.put(data.positions, i * vertElements, vertElements);
            bufVertex.position(0);
            bufNormalDirect.clear();
            bufNormalDirect.put(data.normals, i * vertElements, vertElements);
            bufNormalDirect.position(0);
            
            // Bind all buffers
            // Vertices
            gl.glGenBuffers(2, idBuffer);
            frame.bufVertexHandle = idBuffer.get(0);
            gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, frame.bufVertexHandle);
            gl.glBufferData(GL20.GL_ARRAY_BUFFER, bufVertexBytes, bufVertex, GL20.GL_STATIC_DRAW);
            // Unbinds after each upload so later GL calls do not write into this buffer.
            gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
            // Normals
            frame.bufNormalHandle = idBuffer.get(1);
            gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, frame.bufNormalHandle);
            gl.glBufferData(GL20.GL_ARRAY_BUFFER, bufNormalsBytes, bufNormalDirect, GL20.GL_STATIC_DRAW);
            gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
            // Tangents
            if (createTangents) {
                // The tangent name is generated separately, so it overwrites idBuffer[0] only
                // after the vertex and normal handles have been read.
                bufTangentDirect = ByteBuffer.allocateDirect(bufTangentsBytes);
                bufTangentDirect.order(ByteOrder.nativeOrder());
                bufTangent = bufTangentDirect.asFloatBuffer();
                bufTangent.clear();
                bufTangent.put(tangent, i * colorElements, colorElements);
                bufTangent.position(0);
                gl.glGenBuffers(1, idBuffer);
                frame.bufTangentHandle = idBuffer.get(0);
                gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, frame.bufTangentHandle);
                gl.glBufferData(GL20.GL_ARRAY_BUFFER, bufTangentsBytes, bufTangent, GL20.GL_STATIC_DRAW);
                gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
            }
        }
        
        // Texcoords and indices are shared by all frames, so each is uploaded only once.
        bufTCDirect = ByteBuffer.allocateDirect(bufTextureBytes);
        bufTCDirect.order(ByteOrder.nativeOrder());
        bufIndexDirect = ByteBuffer.allocateDirect(bufIndexBytes);
        bufIndexDirect.order(ByteOrder.nativeOrder());
        
        // Allocate the buffers
        bufTC = bufTCDirect.asFloatBuffer();
        bufIndex = bufIndexDirect.asShortBuffer();
        
        // Copy data into the buffers
        bufTC.clear();
        bufTC.put(data.texcoords);
        bufTC.position(0);
        bufIndex.clear();
        bufIndex.put(data.indices);
        bufIndex.position(0);
        
        // Bind all buffers
        numIndices = bufIndex.capacity();
 
        // Indices
        gl.glGenBuffers(2, idBuffer);
        bufIndexHandle = idBuffer.get(0);
        gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
        gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexBytes, bufIndex, GL20.GL_STATIC_DRAW);
        gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Texture data
        bufTCHandle = idBuffer.get(1);
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, bufTCHandle);
        gl.glBufferData(GL20.GL_ARRAY_BUFFER, bufTextureBytes, bufTC, GL20.GL_STATIC_DRAW);
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

        // Color data if present
        if (data.colors != null) {
            // Colors are uploaded as raw RGBA bytes, and the render methods read them as
            // normalized unsigned bytes.
            bufColorDirect = ByteBuffer.allocateDirect(bufColorBytes);
            bufColorDirect.order(ByteOrder.nativeOrder());
            
            bufColorDirect.clear();
            bufColorDirect.put(data.colors);
            bufColorDirect.position(0);
            
            gl.glGenBuffers(1, idBuffer);
            bufColorHandle = idBuffer.get(0);
            gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufColorHandle);
            gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, bufColorBytes, bufColorDirect, GL20.GL_STATIC_DRAW);
            gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }

        fillCentroidValue();
        
    }

    /**
     * Sets the centroid to the origin, or to the frame-0 position of a tag named "tag_centroid"
     * when one exists. With no tags, getTagNames returns null and the origin is kept.
     */
    protected void fillCentroidValue() {
        centroid = new Vector3(0, 0, 0);
        final String[] tagNames = getTagNames();
        if (tagNames != null) {
            for (final String name : tagNames) {
                if (name.contentEquals("tag_centroid")) {
                    final Tag t = getTag(name);
                    centroid.set(t.getPosition());
                }
            }
        }   
    }



    /**
     * Computes the texture-space tangent (sdir) and bitangent (tdir) of one triangle from its two
     * edges and UV deltas, then adds them to all three of its vertices, so a shared vertex sums
     * the values of every triangle that uses it. For example, edges (1,0,0) and (0,1,0) with UV
     * deltas (1,0) and (0,1) give coef 1, sdir (1,0,0) and tdir (0,1,0).
     */
    private void tangentsForTriangle(final float[] tangent, final float[] bitangent,
            final float[] points, final float[] uvs, final int posOffset, final int index0, final int index1, final int index2) {


        final float x1 = points[index1 * 3 + posOffset + 0] - points[index0 * 3 + posOffset + 0];
        final float x2 = points[index2 * 3 + posOffset + 0] - points[index0 * 3 + posOffset + 0];
        final float y1 = points[index1 * 3 + posOffset + 1] - points[index0 * 3 + posOffset + 1];
        final float y2 = points[index2 * 3 + posOffset + 1] - points[index0 * 3 + posOffset + 1];
        final float z1 = points[index1 * 3 + posOffset + 2] - points[index0 * 3 + posOffset + 2];
        final float z2 = points[index2 * 3 + posOffset + 2] - points[index0 * 3 + posOffset + 2];
        
        final float s1 = uvs[index1 * 2 + 0] - uvs[index0 * 2 + 0];
        final float s2 = uvs[index2 * 2 + 0] - uvs[index0 * 2 + 0];
        final float t1 = uvs[index1 * 2 + 1] - uvs[index0 * 2 + 1];
        final float t2 = uvs[index2 * 2 + 1] - uvs[index0 * 2 + 1];
        
        final float coef = s1 * t2 - s2 * t1;
        float sdirx;
        float sdiry;
        float sdirz;
        float tdirx;
        float tdiry;
        float tdirz;
        // When the UV deltas are degenerate (coef 0), the triangle adds nothing instead of
        // dividing by zero.
        if (coef != 0) {
            final float recip = 1.0f / coef;
            sdirx = (t2 * x1 - t1 * x2) * recip;
            sdiry = (t2 * y1 - t1 * y2) * recip;
            sdirz = (t2 * z1 - t1 * z2) * recip;
            tdirx = (s1 * x2 - s2 * x1) * recip;
            tdiry = (s1 * y2 - s2 * y1) * recip;
            tdirz = (s1 * z2 - s2 * z1) * recip;
        }
        else {
            sdirx = sdiry = sdirz = tdirx = tdiry = tdirz = 0;
        }

        tangent[index0 * 3 + posOffset + 0] += sdirx;
        tangent[index0 * 3 + posOffset + 1] += sdiry;
        tangent[index0 * 3 + posOffset + 2] += sdirz;
        tangent[index1 * 3 + posOffset + 0] += sdirx;
        tangent[index1 * 3 + posOffset + 1] += sdiry;
        tangent[index1 * 3 + posOffset + 2] += sdirz;
        tangent[index2 * 3 + posOffset + 0] += sdirx;
        tangent[index2 * 3 + posOffset + 1] += sdiry;
        tangent[index2 * 3 + posOffset + 2] += sdirz;

        bitangent[index0 * 3 + posOffset + 0] += tdirx;
        bitangent[index0 * 3 + posOffset + 1] += tdiry;
        bitangent[index0 * 3 + posOffset + 2] += tdirz;
        bitangent[index1 * 3 + posOffset + 0] += tdirx;
        bitangent[index1 * 3 + posOffset + 1] += tdiry;
        bitangent[index1 * 3 + posOffset + 2] += tdirz;
        bitangent[index2 * 3 + posOffset + 0] += tdirx;
        bitangent[index2 * 3 + posOffset + 1] += tdiry;
        bitangent[index2 * 3 + posOffset + 2] += tdirz;
    }
    
    
    /**
     * Turns the accumulated tangent of one vertex into xyzw at offset * 4 of tVec. It removes from
     * xyz the part along the vertex normal and normalizes the result, and it sets w to -1 when the
     * handedness test against the accumulated bitangent is negative, otherwise to 1.
     */
    private void normalizeTangents(final float[] tVec, final float[] tangent, final float[] bitangent,
            final byte[] inVec,
            final int offset) {
        
        final int offset3 = offset * 3;
        final int offset4 = offset * 4;
        
        Vector3 n = Vector3.createNormalized(inVec[offset3], inVec[offset3 + 1], inVec[offset3 + 2]);
        final Vector3 t = new Vector3(tangent[offset3], tangent[offset3 + 1], tangent[offset3 + 2]);
        
        // Gram-Schmidt orthogonalize
        final float dot = n.dotProduct(t);
        n.multiply(dot);
        t.subtract(n);
        t.normalize();
      
        // Calculate handedness
        n = Vector3.createNormalized(inVec[offset3], inVec[offset3 + 1], inVec[offset3 + 2]);
        Vector3.crossProduct(n, n, t);
        final float w = (n.dotProduct(bitangent[offset3], bitangent[offset3 + 1], bitangent[offset3 + 2]) < 0.0f) ? -1.0f : 1.0f;
        
        // Store the data
        tVec[offset4 + 0] = t.x;
        tVec[offset4 + 1] = t.y;
        tVec[offset4 + 2] = t.z;
        tVec[offset4 + 3] = w;
        
    }
    
    
    /**
     * Draws the frame's vertices as unindexed points (numElements of them) using its positions,
     * normals and colors when present. frame is not range-checked here, unlike renderFrame_setup.
     */
    public void renderPoints(final GL20 gl, final ShaderProgram prog, final int frame) {
        
        prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_NORMAL, frames[frame].bufNormalHandle, GL20.GL_BYTE, true);
        prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION, frames[frame].bufVertexHandle);

        if (bufColorHandle > 0) {
            prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GL20.GL_UNSIGNED_BYTE, true);
        }
        
        // Draw every vertex as a point
        gl.glDrawArrays(GL20.GL_POINTS, 0, numElements);

        // Reset the array buffer binding
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
    }
    
    
    public void render(final GL20 gl, final ShaderProgram prog) {
        // Always draws frame 0, with no blending.
        renderFrame(gl, prog, 0);
    }
    
    
    public synchronized void renderFrame(final GL20 gl, final ShaderProgram prog, final int frame) {
        
        // Passes -1 as the blend frame, so no blend attributes are bound.
        renderFrame_setup(gl, prog, frame, -1, 0);
        renderFrame_render(gl);
        renderFrame_clear(gl);

    }
    
    public synchronized void renderFrameBlend(final GL20 gl, final ShaderProgram prog, final AnimPlayer player) {
    	// Takes the current frame, blend frame and blend amount from the player.
    	renderFrameBlend(gl, prog, player.getCurrentFrame(), player.getBlendFrame(), player.getBlendFrameAmount());
    }
    
    public synchronized void renderFrameBlend(final GL20 gl, final ShaderProgram prog, 
    		final int frame, final int frame2, final float blendAmount) {
        
        renderFrame_setup(gl, prog, frame, frame2, blendAmount);
        renderFrame_render(gl);
        renderFrame_clear(gl);

    }
    
    
    /**
     * Binds a frame's attributes, plus a second frame's when blending, and then the index buffer.
     * An out-of-range frame falls back to frame 0 with a log; for example, with 4 frames, frame 5
     * draws frame 0. A blend frame of frames.length or more also falls back to 0, while -1 means
     * no blend.
     */
    public void renderFrame_setup(final GL20 gl, final ShaderProgram prog, 
    		final int frame, final int frame2, final float blendAmount) {
        
        int scrubbedFrame = frame; 
        int scrubbedFrame2 = frame2;
    	if ((scrubbedFrame >= frames.length) || (scrubbedFrame < 0)) {
            Log.v("KF Engine","ERROR: Mesh.renderFrame (" + meshName + ") given a frameNum outside of frames.length: " + frame);
            scrubbedFrame = 0;
        }
    	
    	if (scrubbedFrame2 >= frames.length) {
            Log.v("KF Engine","ERROR: Mesh.renderFrame (" + meshName + ") given a blendFrame outside of frames.length: " + frame2);
            scrubbedFrame2 = 0;
        }
        
        prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION, frames[scrubbedFrame].bufVertexHandle);
        prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_NORMAL, frames[scrubbedFrame].bufNormalHandle, GL20.GL_BYTE, true);
        prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_TEXCOORD0, bufTCHandle);
        // A color handle of 0 means the mesh has no colors.
        if (bufColorHandle > 0)
            prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_COLOR0, bufColorHandle, GL20.GL_UNSIGNED_BYTE, true);
        // The tangent handle is 0 when tangents were not created.
        if (frames[scrubbedFrame].bufTangentHandle > 0)
            prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_TANGENT, frames[scrubbedFrame].bufTangentHandle);
        
    	// Blend attributes are bound only when the shader declares the blend position.
    	if ((scrubbedFrame2 != -1) && prog.hasArgument(ShaderProgram.ARG_ATTRIB_POSITION_BLEND)) {
            prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_POSITION_BLEND, frames[scrubbedFrame2].bufVertexHandle);
            prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_NORMAL_BLEND, frames[scrubbedFrame2].bufNormalHandle, GL20.GL_BYTE, true);
            if (frames[scrubbedFrame2].bufTangentHandle > 0)
                prog.setAttribute(gl, ShaderProgram.ARG_ATTRIB_TANGENT_BLEND, frames[scrubbedFrame2].bufTangentHandle);
            prog.setUniform(gl, ShaderProgram.ARG_UNIFORM_FLOAT_BLENDAMOUNT, blendAmount);
    	}
        
        // Must stay bound for renderFrame_render, whose glDrawElements reads indices from offset 0
        // of this buffer.
        gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
        
    }
    
    
    /**
     * Call only after renderFrame_setup. It draws numIndices unsigned shorts as triangles.
     */
    public void renderFrame_render(final GL20 gl) {
        gl.glDrawElements(GL20.GL_TRIANGLES, numIndices, GL20.GL_UNSIGNED_SHORT, 0);
    }
    
    
    /**
     * Unbinds both buffer targets so that later GL calls do not pick up this mesh's buffers.
     */
    public void renderFrame_clear(final GL20 gl) {      
        gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);
        gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);        
    }

    
}

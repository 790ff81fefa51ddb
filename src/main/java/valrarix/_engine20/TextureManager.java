/*
 * Loads images into OpenGL ES 2.0 textures and keeps a map from a path or id string to each
 * texture's GL name, target and size, so every image is read once and later lookups reuse the
 * name. A load picks one source in a fixed order: DDS and ETC1 raw resources, a drawable, a raw
 * TGA, then an internal-storage file, a filesystem path and an asset TGA. It sets filtering and
 * wrapping on the newly bound texture, uploads into it, and always records an entry, using an 8x8
 * stripe image when reading fails. getTextureInfo loads on a miss, so binding by name works
 * without an explicit load call. The static helpers downsample large image files, snap their sides
 * to powers of two, and write a JPEG copy plus a size file to internal storage, which
 * loadCachedPath and getImageRatio read back.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureManager 
{
	/**
	 * Parallel to extForCubeFace: index i pairs a resource suffix with the face it fills, so _f
	 * goes to +Z, _b to -Z, _l to -X, _r to +X, _u to +Y and _d to -Y; reordering one array
	 * without the other swaps faces.
	 */
	static private final int[] glTypeForCubeFace = {
		GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z,
		GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_X, GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X,
		GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_Y, GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y
	};
	
	static private final String[] extForCubeFace = {"_f", "_b", "_l", "_r", "_u", "_d"};
	
	/**
	 * Suffixes appended to a texture path to form raw resource names: for path "stone" the DDS
	 * lookup is "stone_dds" and the ETC1 lookup is "stone_etc1".
	 */
	static private final String DDS_EXT = "_dds"; 
	static private final String ETC1_EXT = "_etc1"; 
	
	//internal storage
	private HashMap<String,TextureInfo> texIDs = new HashMap<String,TextureInfo>();

	/**
	 * Gives access to resources, assets and internal storage; packageName below is passed to every
	 * getIdentifier lookup.
	 */
	private Context context;
	
	//cached references
	private String lastPath = null;
	/**
	 * Set together only on a map hit in getTextureInfo and cleared together by unload, so lastInfo
	 * always belongs to lastPath.
	 */
	private TextureInfo lastInfo = null;
	
	private String packageName;
	
	/**
	 * Appended to a cache file name to name its companion file, which copyImageToCache writes and
	 * getImageRatio reads: two ints (width, height), then a float ratio.
	 */
	static private final String SIZE_FILE_SUFFIX = "_size";
	
	public TextureManager(Context c)
	{
		context = c;
		packageName = c.getPackageName();
	}
	
	/**
	 * Keys are compared with equals, so any string with the same characters counts, unlike the
	 * reference check in getTextureInfo.
	 */
	public boolean isLoaded(String path)
	{
		return texIDs.containsKey(path);
	}
	
	//get a texture ID from a string
	public int getTextureID(GL20 gl, String path)
	{
		// Not null here: a miss loads the path, and that load records an entry even when reading
		// fails.
		TextureInfo info = getTextureInfo(gl, path);
		return info.glID;
	}
	
	public TextureInfo getTextureInfo(GL20 gl, String path)
	{
		TextureInfo info;
		
		// Reference comparison, not equals: only the very same String object hits the one-entry
		// cache; an equal but distinct string falls through to the map, which still finds it.
		if(lastPath == path)
			info = lastInfo;
		else
		{
			info = texIDs.get(path);
			
			if(info != null)
			{
				lastInfo = info;
				lastPath = path;
			}
			else
			{
				Log.v("KF Engine", "ERROR: couldn't find texture: " + path + ", attempting to load...");
				// The freshly loaded entry is not put in the one-entry cache; the next lookup by
				// this reference goes through the map and caches it then.
				loadTextureFromPath(gl, path);
				info = texIDs.get(path);
			}
		}
		
		return info;
	}
	
	public void bindTextureID(GL20 gl, String path)
	{
		TextureInfo info = getTextureInfo(gl, path);
		// glType is GL_TEXTURE_2D or GL_TEXTURE_CUBE_MAP, so cube maps bind to their own target
		// through the same call.
		gl.glBindTexture(info.glType, info.glID);
	}
	
	public synchronized void unload(GL20 gl)
	{		
		// Keys are copied to an array first because unload(gl, path) removes entries from texIDs;
		// removing while iterating the live key set would throw ConcurrentModificationException.
		Object[] keys = texIDs.keySet().toArray();
		for(int i = 0; i < keys.length; i++)
			unload(gl, (String)keys[i]);
	}
	
	public synchronized boolean unload(GL20 gl, String path)
	{
		boolean result = false;
		
		if( !isLoaded(path) )
			Log.v("KF Engine", "TextureManager doesn't need to unload " + path);
		else
		{
			Log.v("KF Engine", "TextureManager unloading " + path);
			
			TextureInfo texture = texIDs.get(path);
			int texID = texture.glID;
			
			// glDeleteTextures reads names from a buffer, so the single id goes into a direct
			// native-order IntBuffer, rewound to position 0 so GL reads it from the start.
			ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
	        texIDBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
			
			texIDBuffer.put(texID);
			texIDBuffer.position(0);
			gl.glDeleteTextures(1, texIDBuffer);
			
			// The lookup cache is cleared too, so a later lookup by the same String reference
			// loads the texture again instead of returning the deleted id.
			texIDs.remove(path);
			lastPath = null;
			lastInfo = null;
			
			result = true;
		}
		
		return result;
	}
	
	//reads a texture into the texIDs
	public synchronized int loadTextureFromPath(GL20 gl, final String path)
	{
		// Defaults: no mipmaps and REPEAT wrapping.
		return loadTextureFromPath(gl, path, false, false);
	}
	public synchronized int loadTextureFromPath(GL20 gl, final String path, boolean useMipMaps)
	{
		return loadTextureFromPath(gl, path, useMipMaps, false);
	}
	
	/**
	 * Returns width over height. The size file holds the ratio of the downsampled image before
	 * power-of-two scaling, so a 3000x2000 source gives 1.5 even though its cached JPEG is
	 * 1024x512, which would give 2.0.
	 */
	public float getImageRatio(String path)
	{
		FileInputStream fis = null;
		try
		{
    		fis = context.openFileInput(path + SIZE_FILE_SUFFIX);
    		DataInputStream dis = new DataInputStream(fis);
    		
    		int sizeX = dis.readInt();
    		int sizeY = dis.readInt();
    		float f = dis.readFloat();
    		dis.close();
    		
    		Log.v("KF Engine", "Reading cached size data: " + sizeX + " x " + sizeY + " = " + f);
    		return f;
		}
    	catch(Exception e)
    	{
    		try
    		{
    			if(fis != null) fis.close();
    		}
    		catch(Exception e1) {}
    		
    		// With no size file, only the bounds are decoded: first from an internal-storage file
    		// of that name, then from path as a filesystem path.
    		BitmapFactory.Options options = new BitmapFactory.Options();
   			options.inJustDecodeBounds = true;
   			
   			try
   			{
   				fis = context.openFileInput(path);
   				BitmapFactory.decodeStream(fis, null, options);
   				fis.close();
   			}
   			catch(Exception e1)
   			{
   				BitmapFactory.decodeFile(path, options);
   			}
   			
   			return (float)options.outWidth / options.outHeight;
    	}
	}
	
	//setup cube map:
	public synchronized int loadCubeFromPath(GL20 gl, final String path)
	{
		// Cube faces come only from ETC1 raw resources named path + face suffix + "_etc1", such as
		// "sky_f_etc1" for the +Z face of "sky"; a missing or unreadable face gets the 8x8 default
		// image, so the cube always has six faces and is always recorded.
		int texID;
		
		if( !isLoaded(path) )
		{
			Log.v("KF Engine", "TextureManager reading cubemap " + path);
			
			//generate texture:
			ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
	        texIDBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
			// glGenTextures writes the new name into the buffer; get(0) reads it by absolute
			// index, so the buffer position does not matter.
			gl.glGenTextures(1, texIDBuffer);
	        texID = texIDBuffer.get(0);
	        
	        Resources r = context.getResources();
	        
			//setup cube map:
			
	        gl.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID);
	        
	        // Shared by all six faces, so the recorded size is the one written by the last face
	        // (-Y); faces of differing sizes are not checked.
	        int[] dimensions = new int[2];
	        
			for(int i = 0; i < 6; i++)
			{
				boolean result = false;
				
				int resID =  r.getIdentifier(path + extForCubeFace[i] + ETC1_EXT, "raw", packageName);
				
				if(resID != 0)
					result = loadETC1(gl, resID, glTypeForCubeFace[i], dimensions);
				
				if(result == false || resID == 0)
				{
					Log.v("KF Engine", " - failed to read " + path + extForCubeFace[i] + ", using default image");
					// Uploads to this face's target on the cube bound above.
					makeDefaultImage(gl, texID, glTypeForCubeFace[i], dimensions);
				}
			}
			
			// Set filtering
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			// Set wrapping mode
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GLES20.GL_TEXTURE_CUBE_MAP, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			
			//put the texture in the texIDs:
			texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_CUBE_MAP, dimensions[0], dimensions[1]));
		}
		else
		{
			Log.v("KF Engine", "TextureManager already loaded " + path); 
			//grab ID from textures:
			texID = getTextureID(gl, path);
		}
		
		return texID;
	}
	
	//loads a texture into the textures hash map, using a default image if it can't be read
	public synchronized int loadTextureFromPath(GL20 gl, final String path, boolean useMipMaps, boolean useClamp)
    {
		// Full loader that the shorter overloads delegate to. Parameters are set on the newly
		// bound name before any upload, so the upload helpers, which all write to the bound
		// texture, need no id.
		int texID;
		
		if( isLoaded(path) )
		{
			Log.v("KF Engine", "TextureManager already loaded " + path);
			//grab ID from textures:
			texID = getTextureID(gl, path);
		}
    	else
    	{
    		Log.v("KF Engine", "TextureManager reading " + path);
    		
    		Resources r = context.getResources();
    		
    		ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
	        texIDBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
			gl.glGenTextures(1, texIDBuffer);
	        texID = texIDBuffer.get(0);
	        
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, texID);
	        
	        // With useMipMaps the minifier samples mip levels, which only loadDrawable supplies;
	        // the check after the upload switches other sources back to LINEAR.
	        if(useMipMaps)
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
	        else
	        	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        
	        if(useClamp)
	        {
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        }
	        else
	        {
		        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	        }
			
			
			// getIdentifier returns 0 when no resource matches; every candidate is looked up
			// first, and the first nonzero id in the order below wins, so if both "stone_dds" and
			// drawable "stone" exist the DDS is used.
			int drawableID = r.getIdentifier(path, "drawable", packageName);
			int tgaID = r.getIdentifier(path, "raw", packageName);
			
			int etc1ID =  r.getIdentifier(path + ETC1_EXT, "raw", packageName);
			
			int ddsID =  r.getIdentifier(path + DDS_EXT, "raw", packageName);
			
			boolean result = false;
			
			int[] dimensions = new int[2];
			
			// Compressed DDS and ETC1 uploads set only level 0, so useMipMaps applies to the
			// drawable path alone; every other source falls back to LINEAR filtering below.
			if(ddsID != 0)
			{
				result = loadDDS(gl, ddsID, dimensions);
			}
			else if(etc1ID != 0)
			{
				result = loadETC1(gl, etc1ID, GLES20.GL_TEXTURE_2D, dimensions);
			}
			else if(drawableID != 0)
			{
				result = loadDrawable(gl, drawableID, dimensions, useMipMaps);
			}
			else if(tgaID != 0)
			{
				result = loadTGA(gl, tgaID, GLES20.GL_TEXTURE_2D, dimensions);
			}
			else
			{
				// With no matching resource, path is tried as an internal-storage file name, then
				// a filesystem path, then an asset named path + ".tga".
				result = loadCachedPath(gl, path, dimensions);
				
				if(result == false)
					result = loadRawPath(gl, path, dimensions);
				if(result == false)
					result = loadAssetsPath(gl, path, GLES20.GL_TEXTURE_2D, dimensions);
				
			}
			
			// Both branches store an entry, so a failed load still counts as loaded and later
			// calls return the placeholder's name instead of retrying; unloading the path allows a
			// retry.
			if(result)
			{			
				//put the texture in the textures:
				
				texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));		
			}
			else
			{
				Log.v("KF Engine", " - failed to read, using default image");
				
				makeDefaultImage(gl, texID, GLES20.GL_TEXTURE_2D, dimensions);
				
				texIDs.put(path, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
			}
			
			// Only a drawable that loaded has mip levels; level 0 alone is complete under LINEAR.
			if(useMipMaps && !(ddsID == 0 && etc1ID == 0 && drawableID != 0 && result))
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        
    	}
		
		return texID;
    }
	/**
	 * The id is only a map key; it shares the key space with resource paths, so an id equal to a
	 * path returns that path's texture.
	 */
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap)
	{
		return loadTextureFromBitmap(gl, id, bitmap, false, false);
	}
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap, boolean useMipMaps)
	{
		return loadTextureFromBitmap(gl, id, bitmap, useMipMaps, false);
	}
	/**
	 * Same parameter setup as the path loader, but the pixels come from the caller's bitmap;
	 * loadBitmap never recycles it, so the caller still owns it.
	 */
	public synchronized int loadTextureFromBitmap(GL20 gl, String id, Bitmap bitmap, boolean useMipMaps, boolean useClamp)
    {
		int texID;
		
		if( isLoaded(id) )
		{
			Log.v("KF Engine", "TextureManager already loaded Bitmap " + id);
			//grab ID from textures:
			texID = getTextureID(gl, id);
		}
    	else
    	{
    		Log.v("KF Engine", "TextureManager reading Bitmap " + id);
    		
    		ByteBuffer texIDBufferBytes = ByteBuffer.allocateDirect(4);
	        texIDBufferBytes.order(ByteOrder.nativeOrder());
			IntBuffer texIDBuffer = texIDBufferBytes.asIntBuffer();
			gl.glGenTextures(1, texIDBuffer);
	        texID = texIDBuffer.get(0);
	        
	        gl.glBindTexture(GLES20.GL_TEXTURE_2D, texID);
	        
	        if(useMipMaps)
	        	gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR_MIPMAP_NEAREST);
	        else
	        	gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        
	        if(useClamp)
	        {
		        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        }
	        else
	        {
		        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
				gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	        }
			
			int[] dimensions = new int[2];
			
			boolean result = loadBitmap(gl, bitmap, dimensions, useMipMaps);
			            
            if(result)
            {
            	texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
            }
            else
            {
            	Log.v("KF Engine", " - failed to read, using default image");
        		
        		makeDefaultImage(gl, texID, GLES20.GL_TEXTURE_2D, dimensions);
        		
        		texIDs.put(id, new TextureInfo(texID, GLES20.GL_TEXTURE_2D, dimensions[0], dimensions[1]));
            }
    	}
		return texID;
    }
	
	//8x8 RGB stripe pattern used when a texture can't be read
	private void makeDefaultImage(GL20 gl, int texID, int glInternalType, int[] dimensions)
	{
		// Row-major, 8 rows of 8 three-byte RGB texels, 192 bytes in all, matching the 8x8 GL_RGB
		// upload below.
		byte[] defaultImage = new byte[]
       	{
			127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,
			0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,
			0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,
			127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,
			127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,
			0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,
			0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,
			127,127,0,  127,0,0,  0,127,0,  0,0,127,  127,127,0,  127,0,0,  0,127,0,  0,0,127
       	};
		
		ByteBuffer defaultImageBuffer = ByteBuffer.allocateDirect(defaultImage.length);
		defaultImageBuffer.order(ByteOrder.nativeOrder());
		defaultImageBuffer.put(defaultImage);
		defaultImageBuffer.position(0);
		// Rows are 24 bytes wide, a multiple of GL's default unpack alignment of 4, so no row
		// padding is needed. The upload goes to the given target on whatever texture the caller
		// bound.
		gl.glTexImage2D(glInternalType, 0, GL10.GL_RGB, 8, 8, 0, GL10.GL_RGB,GLES20.GL_UNSIGNED_BYTE, defaultImageBuffer);
		
		dimensions[0] = 8;
		dimensions[1] = 8;
	}
	
	private boolean loadDrawable(GL20 gl, int drawableID, int[] dimensions, boolean useMipMaps)
	{
		// Opening a drawable id as a raw resource yields the drawable file's encoded bytes, which
		// BitmapFactory decodes itself.
		InputStream is = context.getResources().openRawResource(drawableID);
		Bitmap bitmap;
		
		try
        {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// decodeStream returns null on data it cannot decode; loadBitmap then reports false
			// and the caller uses the default image.
			bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(Exception e)
            {
            	Log.v("KF Engine", " - TextureManager failed at BitmapFactory.decodeStream!");
            }
        }

		boolean result = loadBitmap(gl, bitmap, dimensions, useMipMaps);									
                
        // Recycles the decoded bitmap; copies made inside loadBitmap are separate objects.
        if(bitmap != null)
        	bitmap.recycle();
        
		return result;
	}
	
	private boolean loadRawPath(GL20 gl, String path, int[] dimensions)
	{
		boolean result;
		
		// path is a filesystem path here; the file is downsampled so its longer side is at most
		// 1536 pixels.
		Bitmap bitmap = getSizedArbitraryBitmap(context, path);
		
		if(bitmap != null)
		{
			boolean sanity = bitmapSanityCheck(bitmap);
			// Sides that are not powers of two from 2 to 4096 are rescaled; forceToSanity recycles
			// the original, so only the returned bitmap is used after this.
			if(!sanity) bitmap = forceToSanity(bitmap);
			
			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();
			
			// Uploads to the 2D texture that loadTextureFromPath bound.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			bitmap.recycle();
			
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	private boolean loadCachedPath(GL20 gl,String path,int[] dimensions)
	{
		boolean result;
		
		Bitmap bitmap;
		
		try
		{
			// Reads a file from the app's internal storage by name, such as a JPEG written by
			// copyImageToCache; any exception, including a missing file, means false.
			FileInputStream fis = context.openFileInput(path);
	        // decodeStream returns null for a file that exists but is not an image.
	        bitmap = BitmapFactory.decodeStream(fis, null, null);
	        fis.close();
		}
		catch(Exception e)
		{
			return false;
		}
		
		if(bitmap == null)
			return false;
		
		boolean sanity = bitmapSanityCheck(bitmap);
		if(!sanity) bitmap = forceToSanity(bitmap);
		
		dimensions[0] = bitmap.getWidth();
		dimensions[1] = bitmap.getHeight();
		
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		
		bitmap.recycle();
		bitmap = null;
		
		result = true;
		
		return result;
	}

	private boolean loadAssetsPath(GL20 gl,String name, int glTextureType, int[] dimensions)
	{
		boolean result; 
		
		try
        {
			// Asset names get ".tga" appended, so "tex/stone" opens asset "tex/stone.tga"; a
			// missing asset throws and is reported as false.
			InputStream is = context.getResources().getAssets().open(name + ".tga");
			result = loadTGA(gl, is, glTextureType, dimensions);
        }
		catch(Exception e)
		{
			result = false;
		}
		
		return result;
	}

	private boolean loadTGA(GL20 gl, InputStream is, int glTextureType, int[] dimensions)
	{
		boolean result;
		
		try
        {
			//Read TGA
			TGALoader tgl = new TGALoader();
			TGALoader.TGA tga = tgl.loadTGA(is);
			//load TGA into OpenGL format
            if (tga.bpp == 8)
            {
                gl.glTexImage2D(glTextureType, 0, GLES20.GL_LUMINANCE, tga.width, tga.height, 0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }else if (tga.bpp == 24)
            {
                gl.glTexImage2D(glTextureType, 0, GLES20.GL_RGB, tga.width, tga.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }else
            {
                gl.glTexImage2D(glTextureType, 0, GLES20.GL_RGBA, tga.width, tga.height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, tga.imageData);
            }
            
            dimensions[0] = tga.width;
            dimensions[1] = tga.height;
            
            tga = null;
			
			result = true;
        }
		catch(Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	private boolean loadTGA(GL20 gl, int resourceID, int glTextureType, int[] dimensions)
	{
		boolean result;
		
		try
        {
			// For a raw resource id that loadTextureFromPath found by name; a failure is printed
			// and reported as false.
			InputStream is = context.getResources().openRawResource(resourceID);
			result = loadTGA(gl, is, glTextureType, dimensions);
        }
		catch(Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	private boolean loadETC1(GL20 gl, int resID, int glTextureType, int[] dimensions)
	{
		InputStream input = context.getResources().openRawResource(resID);
        
        try
        {
			// Below API level 8 the ETC1Util class in this package is used; from 8 on, the
			// platform's android.opengl.ETC1Util, whose GL_RGB and GL_UNSIGNED_BYTE arguments give
			// the format for decoding in software when the device lacks ETC1 support.
			if (Build.VERSION.SDK_INT < 8)
			{
			    ETC1Util.ETC1Texture texture = ETC1Util.createTexture(input);
			    ETC1Util.loadTexture(glTextureType, 0, 0, GL10.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
			    dimensions[0] = texture.getWidth();
			    dimensions[1] = texture.getHeight();
			}
			else
			{
				android.opengl.ETC1Util.ETC1Texture texture = android.opengl.ETC1Util.createTexture(input);
				android.opengl.ETC1Util.loadTexture(glTextureType, 0, 0, GL10.GL_RGB, GLES20.GL_UNSIGNED_BYTE, texture);
				dimensions[0] = texture.getWidth();
			    dimensions[1] = texture.getHeight();
			}
			
			// Only mip level 0 is written, and each call overwrites dimensions with its own size.
			return true;
		}
        catch (Exception exception)
        {
			exception.printStackTrace();
			
			return false;
		}
        finally
        {
            try
            {
                input.close();
            }
            catch(Exception e) {}
        }
	}
	
	private boolean loadDDS(GL20 gl, int resID, int[] dimensions)
	{
		InputStream input = context.getResources().openRawResource(resID);
		boolean result;
		
		// A null result from DDSLoader.load is reported as false, which makes loadTextureFromPath
		// use the default image.
		DDSLoader.DDS dds = DDSLoader.load(input);
		if(dds != null)
		{
			ByteBuffer pixelsBuffer = Utility.newByteBuffer(dds.pixels.length);
			pixelsBuffer.put(dds.pixels);
			pixelsBuffer.position(0);
			
			// The compressed format comes from getGLESFormat on the parsed file; the byte count
			// passed is the length of the whole pixels array.
			gl.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, dds.getGLESFormat(),
					dds.width, dds.height, 0, dds.pixels.length, pixelsBuffer);
			
			dimensions[0] = dds.width;
		    dimensions[1] = dds.height;
			
			result = true;
		}
		else
		{
			result = false;
		}
		
		return result;
	}
	
	//uploads the bitmap to GL_TEXTURE_2D, converting unsupported formats to RGBA
	//and optionally uploading halved copies as mipmap levels
	private boolean loadBitmap(GL20 gl, Bitmap bitmap, int[] dimensions, boolean useMipMaps)
	{
		boolean result = true;
		
		if(bitmap != null)
		{
			// getInternalFormat gives the GL format the bitmap's config maps to; when
			// RenderManager rejects it, the bitmap is replaced by an ARGB_8888 copy and uploaded
			// as RGBA.
			int format = GLUtils.getInternalFormat(bitmap);
			
			if(RenderManager.isTextureFormatSupported(format) == false)
			{
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
				Log.v("KF Engine", String.format(" - unsupported format (0x%x) converted to RGBA.", format));
			}
			
			dimensions[0] = bitmap.getWidth();
			dimensions[1] = bitmap.getHeight();
			
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			
			if(useMipMaps)
			{
				Log.v("KF Engine", "  - Using mipmaps");
				
				int level = 1;
				
				int curX = bitmap.getWidth();
				int curY = bitmap.getHeight();
				
			    // Halving goes on until both sides reach 1, and a side that is already 1 stays 1, so
			    // a 256x64 image yields levels 1 to 8, down to 1x1. Intermediate scaled bitmaps are
			    // not recycled.
			    while(curX > 1 || curY > 1)
			    {
			    	curX = Math.max(curX / 2, 1);
					curY = Math.max(curY / 2, 1);
					
					// Each level is scaled from the previous level, not from the original, with
					// filtering on.
					bitmap = Bitmap.createScaledBitmap(bitmap, curX, curY, true);
					
					//ARGB_8888 fallback
					if(format != GLUtils.getInternalFormat(bitmap))
						if(format == GLES20.GL_RGBA)
							bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
					
					// Levels count from 1 because level 0 was uploaded above; a mipmap filter
					// samples only when every level down to 1x1 is present.
					GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, bitmap, 0);
					
					level++;
			    }
			}
		}
		else
		{
			Log.v("KF Engine", " - bitmap was null!");
			result = false;
		}
		
		return result;
	}
	
	//returns the closest of 0 and the powers of two up to 1024
	private static int closestPowerOfTwo(int uNumber)
	{
	    // Starting at 0 means an input of 0 returns 0. Ties keep the smaller power because the
	    // test is strict: 768 is 256 from both 512 and 1024 and gives 512; 3 gives 2; anything
	    // above 1024 gives 1024.
	    int nClosestPower = 0;
	    int nCurrentPower = 1;
	    for(int i = 0; i <= 10; i++)
	    {
	        if(Math.abs(uNumber - nCurrentPower) < Math.abs(uNumber - nClosestPower))
	        {
	            nClosestPower = nCurrentPower;
	        }
	        nCurrentPower *= 2;
	    }
	    
	    return nClosestPower;
	}

	private static boolean bitmapSanityCheck(Bitmap bitmap)
	{
		final int width = bitmap.getWidth();
		final int height = bitmap.getHeight();
		
		boolean xok = false;
		boolean yok = false;

		// i runs 2, 4, ... 4096 over 12 steps, so a side of 1 or above 4096 fails: 512x300 fails
		// on its height, and 1x1 fails too.
		int i = 2;
		for(int j = 0; j < 12; j++)
		{
			if(width == i) xok = true;
			if(height == i) yok = true;
			
			i *= 2;
		}
		
		return (xok && yok);
	}
	
	private static Bitmap forceToSanity(Bitmap bitmap)
	{	
		final int ow = bitmap.getWidth();
		final int oh = bitmap.getHeight();
		
		int w;
		int h;
		
		// The longer side is snapped first, and the shorter is scaled by the same factor before
		// snapping, keeping roughly the aspect: 1000x600 gives w = 1024, then 600 * 1.024 = 614,
		// which snaps to 512, so 1024x512. Equal sides take the height branch.
		if(ow > oh)
		{
			w = closestPowerOfTwo(ow);
			float scale = (float)w / (float)ow;
			h = closestPowerOfTwo((int)(oh*scale));
		}
		else
		{
			h = closestPowerOfTwo(oh);
			float scale = (float)h / (float)oh;
			w = closestPowerOfTwo((int)(ow*scale));
		}
		
		Log.v("KF Engine", "  - scaling image to " + w + " x " + h);
		
		Bitmap oldBitmap = bitmap;
		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// The input is recycled, so callers must replace their reference with the returned bitmap.
		oldBitmap.recycle();
		
		return bitmap;
	}
	
	
	 //return true if t is a loaded texture OR a drawable, a file in /res/raw, a file on disk or in internal storage
	public boolean fileExistsOrIsLoaded(String t)
	{
		boolean result = false;
		
		if(t != null)
		{
			try
			{
				// A map hit returns at once; the checks below run only for strings not yet loaded.
				TextureInfo info = texIDs.get(t);
				
				if(info != null)
					return true;
			}
			catch(Exception e){}
			
			Resources r = context.getResources();
			
			if(!result)
			{			
				int drawableID = r.getIdentifier(t, "drawable", packageName);
				if(drawableID != 0) result = true;
			}
			
			if(!result)
			{
				int tgaID = r.getIdentifier(t, "raw", packageName);
				if(tgaID != 0) result = true;
			}
			
			if(!result)
			{
				int etcID =  r.getIdentifier(t + ETC1_EXT, "raw", packageName);
				if(etcID != 0) result = true;
			}
			
			if(!result)
			{
				// Otherwise a filesystem path is tried, then an internal-storage file, which is
				// opened and closed only to see that it exists.
				File f = new File(t);
				
				if(f.exists())
					result = true;
				else
				{
					try
					{
						FileInputStream fis = context.openFileInput(t);
						fis.close();
						result = true;
					}
					catch(Exception e){}
				}
			}
		}
		
		return result;
	}
	
	public static Bitmap getSizedArbitraryBitmap(Context c, String path)
	{
		// Upper bound on the longer decoded side.
		final int MAXSIZE = 1536;
		
		Bitmap result;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    // A bounds-only decode reads the header without allocating pixels.
	    BitmapFactory.decodeFile(path, options);
	    
	    int sample = 1;
		
		// sample doubles until the longer side fits: for 4000x3000, 4000 / 1 and 4000 / 2 exceed
		// 1536 but 4000 / 4 = 1000 does not, so sample is 4 and the result is about 1000x750.
		if(options.outWidth > options.outHeight)
		{
			while(options.outWidth/sample > MAXSIZE)
				sample *= 2;
		}
		else
		{
			while(options.outHeight/sample > MAXSIZE)
				sample *= 2;
		}
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		
		// Null when the file cannot be decoded.
		result = BitmapFactory.decodeFile(path, options);
		
		return result;
	}

	/**
	 * Stores a resized copy of an image file in internal storage under filename, for
	 * loadCachedPath to find later, plus filename + "_size" holding the width, height and ratio.
	 */
	public static boolean copyImageToCache(Context context, String sourcePath, String filename)
	{
		Log.v("KF Engine", "copyImageToCache: " + sourcePath + " --> " + filename);
		
		boolean result;
		
		int w;
		int h;
		
		float ratio;
		
		Bitmap b = getSizedArbitraryBitmap(context, sourcePath);
		
		if(b == null)
		{
			Log.v("KF Engine", "  - bitmap was null!");
			result = false;
		}
		else
		{
			w = b.getWidth();
			h = b.getHeight();
			
			// Ratio taken before power-of-two scaling, so it keeps the shape of the sampled
			// source: 3000x2000 is sampled to 1500x1000 and stored as 1.5, while the saved JPEG
			// becomes 1024x512.
			ratio = (float)w / (float)h;
			
			if(!bitmapSanityCheck(b))
				b = forceToSanity(b);
			
			FileOutputStream fos = null;
			try
	        {
				fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
				// JPEG at quality 95; JPEG has no alpha channel, so transparency is lost in the
				// cached copy.
				b.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				
				fos.close();
				
				Log.v("KF Engine", "  - bitmap copied");
				
				//write size data file:
				fos = context.openFileOutput(filename + SIZE_FILE_SUFFIX, Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.writeInt(w);
				dos.writeInt(h);
				dos.writeFloat(ratio);
				dos.close();
				
				Log.v("KF Engine", "  - bitmap size cached");
				
				Log.v("KF Engine", "  - success!");
				
				b.recycle();
				b = null;
				
				result = true;
			}
			catch(Exception ioe)
			{
				ioe.printStackTrace();
				Log.v("KF Engine", "  - Failed to copy image!");
				
				try
				{
					if(fos != null) fos.close();
				}
				catch(Exception e) {}
				
				b.recycle();
				b = null;
				
				result = false;
			}
		}
		
		
		return result;
	}
	
	
	/**
	 * Immutable record of one loaded texture: GL name, target and size. For a cube map the size is
	 * that of the last face read.
	 */
	public static final class TextureInfo
	{
		public final int glID;
		public final int glType;
		private final int width;
		private final int height;
		
		public TextureInfo(int id, int glTextureType, int w, int h)
		{
			glID = id;
			glType = glTextureType;
			width = w;
			height = h;
		}
		
		public int getWidth()
		{
			return width;
		}
		
		public int getHeight()
		{
			return height;
		}
		
		public float getRatio()
		{		
			// For the 8x8 default image this is 1.0.
			return (float)width / (float)height;
		}
	}
}

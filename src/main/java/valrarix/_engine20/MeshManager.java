/*
 * Loads meshes by name on demand and keeps them in a map. Each mesh is read from a raw resource or
 * else from an asset with the .model extension, and a one-triangle placeholder is stored when
 * neither opens. A one-entry cache of the last lookup short-cuts repeated requests, and unload
 * releases each mesh's GL resources and clears both the map and that cache.
 */
package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

public class MeshManager {

  private HashMap<String, Mesh> meshList;
  /**
   * getMeshByName compares this with ==, so the cache hits only for the very same String instance;
   * equal but distinct strings fall through to the map lookup.
   */
  private String lastName;
  private Mesh lastMesh;
  private Context context;
  private String packageName;

  public static final String MODEL_EXTENSION = ".model";

  public MeshManager(Context c) {
    meshList = new HashMap<String, Mesh>();
    lastName = null;
    lastMesh = null;
    context = c;
    packageName = c.getPackageName();
  }

  public void setContext(Context c) {
    context = c;
  }

  public boolean isLoaded(String name) {
    return meshList.containsKey(name);
  }

  public boolean fileExistsOrIsLoaded(String name) {
    Resources r = context.getResources();
    int rawID = r.getIdentifier(name, "raw", packageName);
    return (rawID != 0) || meshList.containsKey(name); // looks for a corresponding resource and if one doesn't exist, still return true if the object is already loaded. 
  }

  public synchronized void unload(GL20 gl) {
    Log.v("KF Engine", "MeshManager unloading all meshes");
    Set<String> keys = meshList.keySet();
    for (String key : keys) {
      Mesh mesh = meshList.get(key);
      mesh.unload(gl);
    }
    meshList.clear();
    lastName = null;
    lastMesh = null;
  }

  public synchronized void createMeshFromFile(GL20 gl, String name) {
    createMeshFromFile(gl, name, false, null);
  }

  public synchronized void createMeshFromFile(GL20 gl, String name, boolean generateTangents) {
    createMeshFromFile(gl, name, generateTangents, null);
  }

  /**
   * A name already in the map is left alone; when no data can be read, a placeholder is stored
   * under the requested name.
   */
  public synchronized void createMeshFromFile(GL20 gl, String name, boolean generateTangents, Mesh container) {
    if (isLoaded(name))
      Log.v("KF Engine", "MeshManager: Already loaded " + name);
    else {
      Mesh.Data meshData = readMeshData(name);
      if (meshData == null)
        createFakeMesh(gl, name);
      else
        createMeshFromData(gl, meshData, generateTangents, container);
    }
  }

  /**
   * A supplied container, such as a subclass with its own upload, is filled instead of a plain
   * Mesh. The entry is keyed by data.name, and nothing happens if that name is already loaded.
   */
  public synchronized void createMeshFromData(GL20 gl, Mesh.Data data, boolean generateTangents, Mesh container) {
    if (!isLoaded(data.name)) {
      Mesh m;
      if (container != null)
        m = container;
      else
        m = new Mesh();
      m.createFromData(gl, data, generateTangents);
      meshList.put(data.name, m);
    }
  }

  private synchronized void createFakeMesh(GL20 gl, String name) {

    float tri[] = new float[] { -1f, 0f, -1f, 0, 0, 1f, 1f, 0f, -1f };
    byte norm[] = new byte[] { 127, 0, 0, 127, 0, 0, 127, 0, 0 };
    float tc[] = new float[] { -1, -1, 0, 1, 1, -1 };
    // The second triangle repeats the first with reversed winding, so the placeholder shows from
    // both sides when back faces are culled.
    short index[] = new short[] { 0, 1, 2, 1, 0, 2 };

    Mesh.Data fakeData = new Mesh.Data(tri, norm, tc, null, index, 1);

    Mesh m = new Mesh();
    m.createFromData(gl, fakeData, false);
    meshList.put(name, m);
  }

  /**
   * A missing name is loaded through createMeshFromFile, and the result becomes the cached last
   * lookup even if it is still null.
   */
  public Mesh getMeshByName(GL20 gl, String name) {
    Mesh m;

    if (name == lastName)
      m = lastMesh;
    else {
      m = meshList.get(name);
      if (m == null) {
        Log.v("KF Engine", "MeshManager: Couldn't find " + name + ", attempting to load...");
        createMeshFromFile(gl, name);
        m = meshList.get(name);
      }

      lastName = name;
      lastMesh = m;
    }

    return m;
  }

  /**
   * Without a GL object nothing can be loaded, so a missing name returns null and is not cached.
   */
  public Mesh getMeshByName(String name) {
    Mesh m;

    if (name == lastName)
      m = lastMesh;
    else {
      m = meshList.get(name);
      if (m == null) {
        Log.v("KF Engine",
            "MeshManager: ERROR: Couldn't find " + name + ", cannot load on demand, returning null...");
      } else {
        lastName = name;
        lastMesh = m;
      }
    }

    return m;
  }

  /**
   * Any exception while locating or opening the stream returns null, which createMeshFromFile
   * turns into the placeholder; a failure to close afterwards is ignored.
   */
  public Mesh.Data readMeshData(String name) {
    InputStream stream;
    try {
      Resources r = context.getResources();
      int resourceID = r.getIdentifier(name, "raw", packageName);
      
      if (resourceID != 0)
        stream = r.openRawResource(resourceID);
      else
        stream = r.getAssets().open(name + MODEL_EXTENSION);
    } catch (Exception e) {
      Log.v("KF Engine", "MeshManager: ERROR opening " + name);
      return null;
    }

    Log.v("KF Engine", "MeshManager reading " + name);
    Mesh.Data data = Mesh.load(name, stream);

    try {
      stream.close();
    } catch (IOException e) {
    }

    return data;
  }

}

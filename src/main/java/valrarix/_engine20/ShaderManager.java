package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

public final class ShaderManager {
	private Context context;
	private String lastName = null;
	private ShaderProgram lastProgram = null;
	private HashMap<String, ShaderProgram> programList = new HashMap<String, ShaderProgram>();
	private HashMap<String, Integer> shaderIDs = new HashMap<String, Integer>();
	
	public ShaderManager( Context aContext ) {
		context = aContext;
	}
	
	/**
	 * Returns an existing program under the same name; if loading or compiling fails, the name is
	 * bound to a program built from simple_vs and default_ps, whose own failure is not caught.
	 */
	public ShaderProgram createProgram( GL20 gl, String name, String vs_path, String ps_path ) {
		ShaderProgram sp;
		if( programList.containsKey( name ) ) {
			Log.v( "KF Engine", "ShaderManager: Already have a program with name: " + name);
			sp = programList.get( name );
		} else {
			try {
				Log.v( "KF Engine", "ShaderManager reading " + vs_path + ", " + ps_path );
				int vsID = FindShader( gl, GLES20.GL_VERTEX_SHADER, vs_path );
				int psID = FindShader( gl, GLES20.GL_FRAGMENT_SHADER, ps_path );
				sp =  new ShaderProgram( gl, vsID, psID );
				programList.put( name, sp );
			} catch( Exception e ) {
				Log.v( "KF Engine", "CreateProgram: Error creating new ShaderProgram!" );
				e.printStackTrace();
				Log.v( "KF Engine", "CreateProgram: Creating default from simple_vs and default_ps!" );
				int vsID = FindShader( gl, GLES20.GL_VERTEX_SHADER, "simple_vs" );
				int psID = FindShader( gl, GLES20.GL_FRAGMENT_SHADER, "default_ps" );
				sp =  new ShaderProgram( gl, vsID, psID );
				programList.put( name, sp );
			}
		}
		return sp;
	}
	
	public ShaderProgram getProgram( String name ) {
		// check to see if we've already got it
		ShaderProgram sp;
		
		// else, find / retrieve what we need
		if( name == lastName && lastProgram != null ) {
			sp = lastProgram;
		} else {
			try {
				// An unknown name yields null from the map, not an exception; a cached null is
				// looked up again next time.
				sp = programList.get( name );
				lastProgram = sp;
				lastName = name;
			} catch( Exception e ) {
				Log.v( "KF Engine", "ERROR: couldn't find ShaderProgram: " + name );
				sp = null;
			}	
		}
		
		return sp;
	}
	
	public void unload( GL20 gl ) {
		Log.v( "KF Engine", "ShaderManager unloading all shaders");
		
		// delete all programs (which detaches and unlinks shaders)
		for( ShaderProgram prog : programList.values() ) {
    		// Programs are unloaded before their shaders are deleted, since shaders are shared by
    		// path between programs.
    		prog.unload( gl );
    	}
		programList.clear();
		lastProgram = null;
		
		// delete all shaders
		for( int id : shaderIDs.values() ) {
    		gl.glDeleteShader( id );
    	}
		shaderIDs.clear();
	}
	
	private int FindShader( GL20 gl, int shaderType, String path ) throws RuntimeException {
		// check to see if we've already got it
		Integer id = shaderIDs.get( path );
		
		// else, do what we need to get it
    	if( id == null ) {
        	// Shaders are cached by resource name, so a name used as both vertex and fragment
        	// shader returns the first compiled type.
        	String source = LoadTextFile( path );
        	id = CompileShader( gl, shaderType, source );
        	shaderIDs.put( path, id );
        }
        return id;
    }
	
	private int CompileShader( GL20 gl, int shaderType, String source ) {
		int id = gl.glCreateShader( shaderType );
		if( id == 0 ) {
			// error
        	throw new RuntimeException("creating the shader didn't work");
		}
		
		// load & compile it
        gl.glShaderSource( id, source );
        gl.glCompileShader( id );
        
        // check for compile success
        ByteBuffer resultBufferBytes = ByteBuffer.allocateDirect( 4 );
        
        // use a device's native byte order
        resultBufferBytes.order( ByteOrder.nativeOrder() );
        
        // create the view
        IntBuffer resultBuffer = resultBufferBytes.asIntBuffer();
        gl.glGetShaderiv( id, GLES20.GL_COMPILE_STATUS, resultBuffer );
        
        // did we succeed?
        if (resultBuffer.get(0) == 0) {
        	// error
        	Log.d( "GL2", "shader info: " + gl.glGetShaderInfoLog(id) );
        	gl.glDeleteShader( id );
        	throw new RuntimeException( "compiling the shader didn't work" );
        }

        return id;
	}

	// will try to find a text file ./res/raw/path_parameter and read the text into a string
    private String LoadTextFile( String path ) {
        int id;
        Resources res = context.getResources();
        String str = "";
        InputStream in_s;
        BufferedReader buffered;

        // get id
        id = res.getIdentifier( path, "raw", context.getPackageName() );
        if (id == 0) {
            Log.v( "KF Engine", "ERROR: Shader file doesn't exist: " + path );
            return str;
        }

        // try to read all the text into a String
        in_s = res.openRawResource( id );
        buffered = new BufferedReader( new InputStreamReader( in_s ), 4096 );
        try {
            while (true) {
                String new_str = buffered.readLine();
                if (new_str == null) break;
                str += new_str + "\n";
            }
            buffered.close();
        } catch(IOException e) {
            e.printStackTrace();
        }

        return str;
    }
}

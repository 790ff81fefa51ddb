/*
 * Draws an animated line scene over a three-stop vertical gradient, rebuilt from shared
 * preferences. The constructor registers as a preference listener and runs the change handler
 * once, so lines and background colours exist before the first frame. Each later change respawns
 * the lines through SceneSpawner and resets the gradient. Each frame advances the clock, eases the
 * camera toward the last horizontal offset, draws the background with blending off, then updates
 * and renders every Thing in the ThingManager. Touches go to each thing whose target name is
 * "line". Shader programs are built in onContextChanged, which must run before drawing.
 */
package valrarix.lines;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import valrarix._engine20.BaseRenderer;
import valrarix._engine20.GlobalTime;
import valrarix._engine20.Mesh;
import valrarix._engine20.ShaderProgram;
import valrarix._engine20.Thing;
import valrarix._engine20.ThingManager;
import valrarix._engine20.Utility;
import valrarix._engine20.Vector3;
import valrarix._engine20.Vector4;

import javax.microedition.khronos.opengles.GL10;

public final class IsolatedRenderer extends BaseRenderer implements SharedPreferences.OnSharedPreferenceChangeListener
{
   /**
    * As the offset goes from 0 to 1, camera x spans -10 to 10 and y spans -20 to 0; at offset 0.5
    * the camera sits at x 0, y -10.
    */
   private static final float CAMERA_X_RANGE = 10.0f;
   private static final float CAMERA_Y_RANGE = 20.0f;
   private static final float CAMERA_Z_POS = 1.0f;

   private boolean isPaused = false;

   //------------------------------------------
   private Thing lineScratch[] = new Thing[30];

   /**
    * These three gradient stops are written only by setupBackground and are uploaded as uniforms
    * on every frame.
    */
   Vector4 bgColor0 = new Vector4();
   Vector4 bgColor1 = new Vector4();
   Vector4 bgColor2 = new Vector4();

   //------------------------------------------
   private String pref_theme = WallpaperSettings.DEFAULT_THEME;
   private boolean pref_usepreset = false;
   /**
    * When presets are off, this object and the other custom colour fields are overwritten in place
    * by set(String, ...), then passed to spawnScreen and setupBackground.
    */
   private Vector4 pref_backgroundstartcolor =
      WallpaperSettings.DEFAULT_BACKGROUND_START_COLOR;

   private Vector4 pref_backgroundmidcolor =
      WallpaperSettings.DEFAULT_BACKGROUND_MID_COLOR;

   private Vector4 pref_backgroundendcolor =
      WallpaperSettings.DEFAULT_BACKGROUND_END_COLOR;

   private Vector4 pref_linestartcolor =
      WallpaperSettings.DEFAULT_LINE_START_COLOR;

   private Vector4 pref_lineendcolor =
      WallpaperSettings.DEFAULT_LINE_END_COLOR;

   private String pref_linetype;
   private int pref_linecount = WallpaperSettings.DEFAULT_LINE_COUNT;
   private boolean pref_enableglowtouch = true;
   private boolean pref_enablespringtouch = false;
   private int pref_linespringfrequency = WallpaperSettings.DEFAULT_LINE_SPRING_FREQUENCY;


   //------------------------------------------

   private final GlobalTime _time = new GlobalTime();

   /**
    * Starts at 0.5, the middle of the pan range, so the first frames show camera x 0 before any
    * offset arrives.
    */
   private float _cameraOffset = 0.5f;
   // Target camera offset for position lerping.
   private float _cameraOffsetDesired = _cameraOffset;

   // Current camera position xyz.
   private Vector3 _cameraPos = new Vector3();

   //------------------------------------------
   private ThingManager _thingManager = new ThingManager();

   //------------------------------------------
   public IsolatedRenderer(Context context)
   {
      super(context);

      // The file name must match the one used in onDestroy, or the listener registered here would
      // never be removed.
      final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
      prefs.registerOnSharedPreferenceChangeListener(this);

      // Manually trigger the first wave of callbacks to simulate a preference
      // change, which pumps the initial settings into the system.
      onSharedPreferenceChanged(prefs, "");
   }

   /**
    * The key is ignored; every preference is reread and the whole scene is respawned on any
    * change. Line count and spring frequency are parsed before anything is spawned, so a
    * non-numeric value throws before the scene or fields change.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
   {
      final Resources res = context.getResources();

      String thepref;

      String svalue;
      int ivalue;

      //-------------------------------------------------
      thepref = "pref_usepresettheme";
      boolean usepreset = prefs.getBoolean(thepref, false);

      //-------------------------------------------------
      thepref = "pref_linecount";
      svalue = prefs.getString(thepref, String.valueOf(WallpaperSettings.DEFAULT_LINE_COUNT));
      int linecount = Integer.parseInt(svalue);

      //-------------------------------------------------
      thepref = "pref_linetype";
      String linetype = prefs.getString(thepref, res.getString(R.string.pref_linetype_def));

      //-------------------------------------------------
      thepref = "pref_enableglowtouch";
      boolean enableglowtouch = prefs.getBoolean(thepref, true);

      //-------------------------------------------------
      thepref = "pref_enablespringtouch";
      boolean enablespringtouch = prefs.getBoolean(thepref, false);

      //-------------------------------------------------
      thepref = "pref_linespringfrequency";
      int springfrequency = Integer.parseInt(prefs.getString(thepref, String.valueOf(WallpaperSettings.DEFAULT_LINE_SPRING_FREQUENCY)));

      // Preset mode takes line and background colours from one numeric theme index; otherwise five
      // colour strings are read separately.
      if (usepreset)
      {
         //-----------------------------------------------
         thepref = "pref_theme";
         svalue = prefs.getString(thepref, WallpaperSettings.DEFAULT_THEME);
         pref_theme = svalue;
         // The theme string must parse to an integer that indexes SceneSpawner's gradient arrays;
         // an out-of-range value fails in setupBackground after the lines were already respawned.
         ivalue = Integer.parseInt(pref_theme);

         SceneSpawner.spawnScreen(_thingManager, linetype,
            ivalue, linecount, springfrequency, enableglowtouch, enablespringtouch, true);

         setupBackground(ivalue);
      }
      else
      {
         //-----------------------------------------------
         thepref = "pref_backgroundstartcolor";
         svalue = prefs.getString(thepref, res.getString(R.string.pref_backgroundstartcolor_def));
         pref_backgroundstartcolor.set(svalue, 0.f, 1.f);

         //-----------------------------------------------
         thepref = "pref_backgroundmidcolor";
         svalue = prefs.getString(thepref, res.getString(R.string.pref_backgroundmidcolor_def));
         pref_backgroundmidcolor.set(svalue, 0.f, 1.f);

         //-----------------------------------------------
         thepref = "pref_backgroundendcolor";
         svalue = prefs.getString(thepref, res.getString(R.string.pref_backgroundendcolor_def));
         pref_backgroundendcolor.set(svalue, 0.f, 1.f);

         //-----------------------------------------------
         thepref = "pref_linestartcolor";
         svalue = prefs.getString(thepref, res.getString(R.string.pref_linestartcolor_def));
         pref_linestartcolor.set(svalue, 0.f, 1.f);

         //-----------------------------------------------
         thepref = "pref_lineendcolor";
         svalue = prefs.getString(thepref, res.getString(R.string.pref_lineendcolor_def));
         pref_lineendcolor.set(svalue, 0.f, 1.f);

         SceneSpawner.spawnScreen(_thingManager, linetype,
            pref_linestartcolor, pref_lineendcolor,
            linecount, springfrequency, enableglowtouch, enablespringtouch, true);

         setupBackground(pref_backgroundstartcolor,
            pref_backgroundmidcolor,
            pref_backgroundendcolor);
      }

      //--------------------------------------
      // commit the changes.
      //--------------------------------------
      pref_usepreset = usepreset;
      // The fields are updated only after spawning and background setup succeed; pref_theme is an
      // exception, assigned earlier in the preset branch.
      pref_linetype = linetype;
      pref_linecount = linecount;
      pref_enableglowtouch = enableglowtouch;
      pref_enablespringtouch = enablespringtouch;
      pref_linespringfrequency = springfrequency;


   }

   @Override
   public void onDestroy()
   {
      final SharedPreferences prefs = context.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
      // Stops preference changes from respawning things on a renderer that is being torn down;
      // this happens before the base class cleanup.
      prefs.unregisterOnSharedPreferenceChangeListener(this);

      super.onDestroy();
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onOffsetsChanged(float xOffset, float yOffset)
   {
      super.onOffsetsChanged(xOffset, yOffset);

      // Only the target is stored; updateCameraPosition eases the real offset toward it each
      // frame, and yOffset is not used for the camera.
      _cameraOffsetDesired = xOffset;
   }

   public void onTouch(float xp, float yp)
   {
      float normalizeTouchX =  Utility.normalizeTouchX(xp, surfaceWidth());
      float normalizeTouchY =  Utility.normalizeTouchY(yp, surfaceHeight());

      // The scratch array is reused to avoid allocating on each touch; the loop stops at the first
      // null slot or after 30 entries, and each match is cast to ThingLine. The eased offset is
      // passed, not the target, so hit tests match what is on screen.
      _thingManager.getByTargetname(lineScratch, "line");
      for (int i = 0; i < lineScratch.length && lineScratch[i] != null; ++i)
      {
         final ThingLine line = (ThingLine)lineScratch[i];
         line.checkTouch(_cameraOffset, normalizeTouchX, normalizeTouchY);
      }
   }

   public void onDoubleTap()
   {

   }

   public void onOrientationChange(int orientation)
   {

   }

   /**
    * Cut framerate down to 30.
    */
   @Override
   public float getRenderFrequencyMax()
   {
      return 30.f;
   }

   @Override
   public void onDrawFrame()
   {
      // Must run before sTimeDelta is read, or the frame would use the previous delta.
      _time.updateTime();

      float timeDelta = _time.sTimeDelta;

      // Freeze the simulation while paused.
      if (isPaused)
      {
         timeDelta = 0.f;
      }

      rm.matModel.setIdentity();

      updateCameraPosition(timeDelta);

      //--------------------------------------------
      // Turn off alpha blending, otherwise drawing
      // the background causes Android to use alpha
      // for composting, wich is slow.
      //--------------------------------------------
      rm.gl.glDisable(GL10.GL_BLEND);
      // With GL_ONE, GL_ZERO the source overwrites the destination; this function stays in effect
      // after blending is re-enabled unless rendered things set their own.
      rm.gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ZERO);

      drawBackground();

      //--------------------------------------------
      // Turn back on for normal particle drawing.
      //--------------------------------------------
      rm.gl.glEnable(GL10.GL_BLEND);

      // Update and render use the same delta; a zero delta freezes motion while frames keep being
      // drawn.
      _thingManager.update(timeDelta);
      _thingManager.render(rm);
   }

   //-----------------------------------------------------------------------------------------

   private void drawBackground()
   {
      // The "bg" program is created in onContextChanged, so this lookup depends on that having run
      // for the current context.
      final ShaderProgram program = rm.shaderManager.getProgram("bg");
      final Mesh backgroundMesh =
         rm.meshManager.getMeshByName(rm.gl, "bg");

      rm.bind(program);

      // The three colour uniforms are the gradient stops, top to bottom, matching bgColor0 to
      // bgColor2.
      program.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR0, bgColor0);
      program.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR1, bgColor1);
      program.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR2, bgColor2);

      rm.matModel.setIdentity();
      // The background is placed relative to the camera, 18 units ahead along y and 3.5 up in z,
      // so it stays in view as the camera pans.
      rm.matModel.translate(_cameraPos.x, _cameraPos.y + 18.f, _cameraPos.z + 3.5f);
      rm.render(backgroundMesh);
   }

   private void updateCameraPosition(float timeDelta)
   {
      // With speed 7 and a delta of 1/30 s, each frame covers about 23% of the remaining gap: from
      // 0.5 toward 1.0 the offset moves to about 0.617. Once the delta exceeds 1/7 s the step
      // passes the target.
      float cameraLerpSpeed = 7.f;
      // Lerp the camera side-to-side.  Rather than stepping each frame along the
      // delta, we go some percentage of the way to the delta.
      float cameraDelta = cameraLerpSpeed * timeDelta * (_cameraOffsetDesired - _cameraOffset);
      _cameraOffset += cameraDelta;

      float xp = -CAMERA_X_RANGE + _cameraOffset * (CAMERA_X_RANGE * 2.f);
      float yp = -CAMERA_Y_RANGE + _cameraOffset * (CAMERA_Y_RANGE);

      rm.matCamera.setIdentity();
      // The eye is at (xp, yp, 1) looking toward (xp - 150, 1000, 1) with z up, so the view points
      // mostly along +y, angled toward -x.
      rm.matCamera.lookAt(xp, yp, CAMERA_Z_POS, (xp - 150.f), 1000.f, 1.f, 0.f, 0.f, 1.f);

      _cameraPos.set(xp, yp, CAMERA_Z_POS);

      // Projection matrix
      // - Field of view: 40 degrees.
      // - 75% of the frustum height lies above the view axis.
      float fovy = 40.f;
      float aspect = surfaceAspectRatio();
      float N = 2.f;
      float F = 500.f;
      // ymax = 2 * tan(20°) ≈ 0.728, giving a full height of about 1.456; top = 1.092 and bottom =
      // -0.364, so the window is shifted up rather than resized.
      float ymax = N * (float)Math.tan((float)Math.PI * fovy / 360.0f);
      // The horizontal extent stays symmetric and scales with the surface aspect ratio.
      float xmax = ymax * aspect;
      float top = 2.f * ymax * 0.75f;
      float bottom = -(2.f * ymax - top);
      rm.matProject.matrixFrustum(-xmax, xmax, bottom,
         top, N, F);
   }

   private void setupBackground(int theme)
   {
      // The theme is an index into three parallel SceneSpawner arrays, one per gradient stop.
      setupBackground(SceneSpawner.gradColorTop[theme],
         SceneSpawner.gradColorMiddle[theme],
         SceneSpawner.gradColorBottom[theme]);
   }

   private void setupBackground(Vector4 colorTop, Vector4 colorMiddle, Vector4 colorBottom)
   {
      // The bg fields keep their own objects, and drawBackground reads only these.
      bgColor0.set(colorTop);
      bgColor1.set(colorMiddle);
      bgColor2.set(colorBottom);
   }

   @Override
   public void onContextChanged()
   {
      // Runs when the GL context is (re)created; the programs and ThingLine assets have to be
      // rebuilt here because earlier GL objects are not available in the new context.
      super.onContextChanged();

      // Blending is toggled again on every frame in onDrawFrame, so this only sets the starting
      // state.
      rm.gl.glEnable(GL10.GL_BLEND);

      rm.shaderManager.createProgram(rm.gl, "bg", "bg_vs", "bg_ps");
      rm.shaderManager.createProgram(rm.gl, "line", "line_vs", "line_ps");

      ThingLine.precacheAssets(rm);
   }
}

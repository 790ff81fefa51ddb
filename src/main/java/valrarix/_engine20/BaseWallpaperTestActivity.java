/*
 * Runs a wallpaper renderer inside an ordinary activity so it can be tested without installing it
 * as a wallpaper. onCreate inflates the test layout and adds a GL20SurfaceView driven by the
 * renderer from createRenderer. It wires five buttons that fake home-screen page swipes and one
 * button that opens a settings activity. Pause, resume and destroy are forwarded to that renderer.
 * Subclasses supply the renderer and may supply the settings class.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public abstract class BaseWallpaperTestActivity extends Activity
{
	private BaseWallpaperRenderer renderer;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.testactivitylayout);

		ButtonHomeSimListener homeSim = new ButtonHomeSimListener();
		ButtonSettingsListener settings = new ButtonSettingsListener();

		Button btn1 = (Button) findViewById(R.id.button_1);
		btn1.setOnClickListener(homeSim);
		
		Button btn2 = (Button) findViewById(R.id.button_2);
		btn2.setOnClickListener(homeSim);
		
		Button btn3 = (Button) findViewById(R.id.button_3);
		btn3.setOnClickListener(homeSim);
		
		Button btn4 = (Button) findViewById(R.id.button_4);
		btn4.setOnClickListener(homeSim);
		
		Button btn5 = (Button) findViewById(R.id.button_5);
		btn5.setOnClickListener(homeSim);
		
		Button btnOptions = (Button) findViewById(R.id.button_settings);
		btnOptions.setOnClickListener(settings);
		
		GL20SurfaceView gamesurfaceview = new GL20SurfaceView(this);
		// The field must be set here, because onPause, onResume and onDestroy dereference it
		// without a null check.
		renderer = createRenderer();
		gamesurfaceview.setRenderer(renderer);

		LinearLayout surfaceLayout = (LinearLayout) findViewById(R.id.gamesurfaceview);
		surfaceLayout.addView(gamesurfaceview);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		renderer.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		renderer.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		renderer.onResume();
	}

	protected abstract BaseWallpaperRenderer createRenderer();
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				Log.v("KF Engine", "Test activity exiting!");
				finish();
				break;
			}

			default:
			{
				super.onKeyDown(keyCode, event);
				break;
			}
		}

		// Every key is reported as handled. For keys other than back, the value returned by super
		// is discarded.
		return (true);

	}
	
	private class ButtonHomeSimListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			
			if (id == R.id.button_1)
			{
				// The five x offsets are evenly spaced 0.225 apart, from 0.05 to 0.95, and y
				// always stays 0. This mimics scrolling across five home screens.
				renderer.onOffsetsChanged(0.05f, 0.0f);
			} 
			else if (id == R.id.button_2)
			{
				renderer.onOffsetsChanged(0.275f, 0.0f);
			}
			else if (id == R.id.button_3)
			{
				renderer.onOffsetsChanged(0.50f, 0.0f);
			}
			else if (id == R.id.button_4)
			{
				renderer.onOffsetsChanged(0.725f, 0.0f);
			}
			else if (id == R.id.button_5)
			{
				renderer.onOffsetsChanged(0.95f, 0.0f);
			}
		}
	}
	
	private class ButtonSettingsListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			Class<?> clazz = getSettingsClass();

			// With the default getSettingsClass the class is null, so the settings button does
			// nothing.
			if (clazz != null)
			{
				Intent launch = new Intent(BaseWallpaperTestActivity.this, clazz);
				BaseWallpaperTestActivity.this.startActivity(launch);
			}
		}
	}
	
	/**
	 * Override this to return the settings activity class. Returning null leaves the settings
	 * button inert.
	 */
	protected Class<?> getSettingsClass()
	{
		return null;
	}
}

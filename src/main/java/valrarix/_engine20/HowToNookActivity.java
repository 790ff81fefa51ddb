/*
 * Shows a help screen with three buttons. One closes the screen, one opens an activity addressed
 * by an action string built from the app's package name, and one sends an implicit intent with a
 * fixed action. Each button gets its own listener instance, and the listeners use the context
 * saved at the end of onCreate.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class HowToNookActivity extends Activity {

  ButtonCloseListener closeListener;
  ButtonSettingsListener settingsListener;
  ButtonTakeMeListener takeMeListener;
  Context context;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.howto_nook);

    Button b;
    b = (Button) findViewById(R.id.button_close);
    closeListener = new ButtonCloseListener();
    b.setOnClickListener(closeListener);

    b = (Button) findViewById(R.id.button_settings);
    settingsListener = new ButtonSettingsListener();
    b.setOnClickListener(settingsListener);

    b = (Button) findViewById(R.id.button_takeme);
    takeMeListener = new ButtonTakeMeListener();
    b.setOnClickListener(takeMeListener);

    // The settings listener reads this field only when clicked, so setting it at the end of
    // onCreate still happens before any click can arrive.
    context = getBaseContext();
  }

  private class ButtonCloseListener implements View.OnClickListener {
    public void onClick(View v) {
      finish();
    }
  }

  private class ButtonSettingsListener implements View.OnClickListener {
    public void onClick(View v) {
      String cl = context.getPackageName()+".WallpaperSettings";
      Intent i = new Intent(cl);
      startActivity(i);
    }
  }

  private class ButtonTakeMeListener implements View.OnClickListener {
    public void onClick(View v) {
      Intent i = new Intent();
      i.setAction("com.bn.nook.CHANGE_WALLPAPER");
      startActivity(i);
    }
  }
}

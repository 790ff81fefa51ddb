/*
 * Shows a how-to screen for setting a live wallpaper, or a not-supported screen when the device
 * lacks live wallpaper support. Subclasses set IS_FREE_VERSION, FULL_VERSION_PACKAGE and APP_NAME
 * before onCreate runs. Those fields choose the description text, whether the upgrade button
 * shows, and the toast wording. Each button gets an inner listener that closes the screen, opens a
 * market page, or starts the wallpaper chooser.
 */
package valrarix._engine20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class HowToActivity extends Activity {
	protected boolean IS_FREE_VERSION;			// Must be set
	protected String FULL_VERSION_PACKAGE;	// Must be set, if IS_FREE_VERSION is true
	protected int APP_NAME = R.string.howto_namedefault; // Default name if not overridden
	
	ButtonCloseListener closeListener;
	ButtonProductsListener productsListener;
	ButtonTakeMeListener takeMeListener;
	ButtonUpgradeListener upgradeListener;
	Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The feature flag alone can report false, so the chooser check on the next line can still
        // switch this to true.
        boolean lwpPresent = getPackageManager().hasSystemFeature("android.software.live_wallpaper");
        
        // Treat live wallpapers as supported if the wallpaper chooser can be resolved
        if(isIntentAvailable(this, "android.service.wallpaper.LIVE_WALLPAPER_CHOOSER")) lwpPresent=true;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(lwpPresent) {
	        // Hook the buttons
        	int orientation = getResources().getConfiguration().orientation;
        	// Only landscape gets its own layout; every other orientation, including undefined,
        	// uses the portrait layout.
        	if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		setContentView(R.layout.howto_landscape);
        	} else {
        		setContentView(R.layout.howto);
        	}
	        Button button1 = (Button) findViewById(R.id.button_close);
	        closeListener = new ButtonCloseListener();
	        button1.setOnClickListener(closeListener);	
	        Button button2 = (Button) findViewById(R.id.button_takeme);
	        takeMeListener = new ButtonTakeMeListener();
	        button2.setOnClickListener(takeMeListener);
	        Button button3 = (Button) findViewById(R.id.button_otherproducts);
	        productsListener = new ButtonProductsListener();
	        button3.setOnClickListener(productsListener);
	        Button button4 = (Button) findViewById(R.id.button_upgrade);
	        // IS_FREE_VERSION defaults to false if a subclass never sets it, which hides the
	        // upgrade button and shows the paid description.
	        if(IS_FREE_VERSION) {
	        	upgradeListener = new ButtonUpgradeListener();
	        	button4.setOnClickListener(upgradeListener);
	        } else {
	        	button4.setVisibility(View.GONE);
	        }
	        
	        TextView tv = (TextView) findViewById(R.id.howto_description);
	        if(IS_FREE_VERSION) tv.setText(R.string.howto_text1);
	        else tv.setText(R.string.howto_text1_paid);
	        
        } else {
        	// The unsupported layout is only looked up for the close button, so the other
        	// listeners stay null on this path.
        	setContentView(R.layout.howto_nosupport);
	        Button button1 = (Button) findViewById(R.id.button_close);
	        closeListener = new ButtonCloseListener();
	        button1.setOnClickListener(closeListener);	
        }

        // The take-me listener reads context, and it is assigned here at the end of onCreate,
        // before any button click can arrive.
        context = getBaseContext();
    }
    
    /** Test to see if an intent can be resolved */
    public static boolean isIntentAvailable(Context context, String action) {
    	// Returns true when at least one activity answers the action. MATCH_DEFAULT_ONLY limits
    	// the query to activities that accept CATEGORY_DEFAULT, which is what a plain
    	// startActivity would reach.
    	final PackageManager packageManager = context.getPackageManager();
    	final Intent intent = new Intent(action);
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	return list.size() > 0;
    }
    
    // Click handler for the close button
    private class ButtonCloseListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		finish();
    	}
    }
    
    // Click handler for the products button: launches market with developer info.
    private class ButtonProductsListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		String pName = "Sample Studio";
    		// The publisher name is appended to the query string as written, without URL encoding.
    		String URL = "http://market.android.com/developer?pub="+pName;
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
    		startActivity(intent);
    	}
    }
   
    // Click handler for the "take me" button
    private class ButtonTakeMeListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		Resources res = context.getResources();
    		// The toast reads as the first text, the app name, then the second text, joined with
    		// single spaces. APP_NAME falls back to the default name resource when a subclass does
    		// not override it.
    		String infoText = res.getString(R.string.howto_toast1)+
    			" "+res.getString(APP_NAME)+" "+
    			res.getString(R.string.howto_toast2);
    		
    		Toast msg = Toast.makeText(context, infoText, Toast.LENGTH_LONG);
    		// Centers the toast, halves its current horizontal offset, and shifts it 200 pixels
    		// down so it sits below the middle of the screen.
    		msg.setGravity(Gravity.CENTER, msg.getXOffset() / 2, 200);
    		msg.show();
    		
			Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
			startActivity(intent);
    	}
    }
    
    // Click handler for the upgrade button: launches market with link to full version.
    private class ButtonUpgradeListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// The market link is built from FULL_VERSION_PACKAGE. This listener is only attached
    		// when IS_FREE_VERSION is true, which is when that field has to be set.
    		String URL = "http://market.android.com/details?id="+FULL_VERSION_PACKAGE;
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
    		startActivity(intent);
    	}
    }
}

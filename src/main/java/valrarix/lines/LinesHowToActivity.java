package valrarix.lines;

import android.os.Bundle;

import valrarix._engine20.HowToActivity;

/**
 * The launcher's how-to screen, set up with this build's switches.
 */
public class LinesHowToActivity extends HowToActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		IS_FREE_VERSION = VersionDefinition.IS_FREE_VERSION;
		FULL_VERSION_PACKAGE = VersionDefinition.FULL_VERSION_PACKAGE;
		APP_NAME = R.string.app_name;
		// The fields are set first so they are in place when super.onCreate runs.
		super.onCreate(savedInstanceState);
	}
}

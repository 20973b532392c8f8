/*
 * Game activity that ties FlurryHelper to the Android lifecycle. onCreate builds a new helper in a
 * static field, onStart opens its session and onStop closes it. The static setPlayerState and
 * getPlayerState forward to that helper. Before the first onCreate they do nothing or return the
 * default. The splash screen launches only on the first onCreate in a process, because its flag is
 * static.
 */
package com.talriro.igalaxy;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import org.calranor.FacebookInterface;
import org.calranor.SoundManager;
import org.calranor.UbiAppStartUpNativeActivity;
import org.calranor.UbiDebug;
import org.calranor.splashScreenActivity;

public class iStarNativeActivity extends UbiAppStartUpNativeActivity
{
	//-----------------------------------------------------------------------
	// Debug
	//-----------------------------------------------------------------------
	private static final String TAG = "iStarNativeActivity";

	//-----------------------------------------------------------------------
	// Static members
	//----------------------------------------------------------------------- 
	private static Bundle createBundle = null;
	private static boolean isFirstTimeSplashScreen = true;
	/**
	 * Replaced on every onCreate, so the static accessors always reach the helper of the most
	 * recent instance.
	 */
	private static FlurryHelper flurryHelper;

	public iStarNativeActivity()
	{
		UbiDebug.i(TAG, "Creating iStarNativeActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		UbiDebug.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		createBundle = savedInstanceState;

		// Makes the hardware volume keys adjust music volume while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (isFirstTimeSplashScreen == true)
		{
			startActivity(new Intent(this, splashScreenActivity.class));
			// Cleared after the first launch, so recreating the activity does not show the splash
			// again.
			isFirstTimeSplashScreen = false;
		}


		// Initiate flurry
		flurryHelper = new FlurryHelper(this);
	}

	@Override
	public void onStart()
	{
		UbiDebug.i(TAG, " --onStart-- ");

		// Start Flurry session
		flurryHelper.startSession();

		// The statistics session opens before the superclass start runs, and closes before the
		// superclass stop in onStop.
		super.onStart();
	}

	public static void setPlayerState(String key, String value)
	{
		if(flurryHelper != null)
			flurryHelper.setPlayerState(key, value);
	}

	public static String getPlayerState(String key, final String defaultValue)
	{
		String value = defaultValue;
		if(flurryHelper != null)
			value = flurryHelper.getPlayerState(key, defaultValue);
		return value;
	}

	@Override
	public void onStop()
	{
		UbiDebug.i(TAG, " --onStop-- ");

		// End Flurry session
		flurryHelper.stopSession();

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		UbiDebug.i(TAG, " --onDestroy-- ");

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		// Note: this method is called before new Activity is resumed
		UbiDebug.i(TAG, " --onPause-- "); 
		SoundManager.getInstance().pauseMusic();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// Note: this method is called everytime when a transition occurs between
		// two Activities. 
		UbiDebug.i(TAG, " --onResume-- ");
		SoundManager.getInstance().resumeMusic();
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			UbiDebug.i(TAG, "volume up");
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			UbiDebug.i(TAG, "volume down");
		} else if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			UbiDebug.i(TAG, "Back key pressed");
			// onBackPressed is overridden to only log, so the back key is consumed without
			// finishing the activity.
			onBackPressed();
			
			// The return true consumes the back key event.
			return true;
		}

		// Volume and other keys are reported as unhandled and are not passed to the superclass.
		return false;
	}

	@Override
	public void onBackPressed()
	{
		UbiDebug.i(TAG, "onBackPressed Called");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restore UI state from the savedInstanceState.
		// This bundle has also been passed to onCreate.
		super.onRestoreInstanceState(savedInstanceState);
		UbiDebug.i(TAG, "onRestore: Bundle is = " + savedInstanceState);
		// The saved bundle is also handed to FacebookInterface so it can restore its own session;
		// onSaveInstanceState writes it there.
		FacebookInterface.onRestoreSession(this, savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		UbiDebug.i(TAG, " -- onWindowFocusChanged -- focus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		FacebookInterface.onSaveSession(savedInstanceState);
		UbiDebug.i(TAG, "Activity: Bundle is: " + savedInstanceState);
	}


    private static native void onNativeCreate(Class<?> ubiActivityClass, Bundle savedInstanceState);
}

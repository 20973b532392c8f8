/*
 * Connects a native-side object to the game activity. The static block passes the class to native
 * code when the class loads. Initialize records the host activity and key and subscribes to result
 * events. Deinitialize ends the session, unsubscribes and drops the activity.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

public class FlurryManager implements UbiNativeActivity.ActivityEventsListener
{
	private static final String TAG = "FlurryManager";
	private FlurryAgent m_flurry;
	private Activity m_hostActivity = null;
	private String m_key;

	static
	{
		onNativeInit(FlurryManager.class);
	}


	public void Initialize(String key)
	{
		m_hostActivity = UbiNativeActivity.s_gameActivity;
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_RESULT);
		m_key = key;
		UbiDebug.i(TAG, "Initializing");
	}

	public void Deinitialize()
	{
		m_flurry.onEndSession(m_hostActivity);
		UbiNativeActivity.UnregisterEventsListener(this);
		m_hostActivity = null;
	}

	@Override
	public boolean onHandleActivityEvent(int eventId, Activity activity, Intent intent, int requestCode, int resultCode)
	{
		// Always returns false, so no activity event is acted on here.
		return false;
	}

	private static native void onNativeInit(Class<?> _class);
}

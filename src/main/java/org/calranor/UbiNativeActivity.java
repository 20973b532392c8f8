/*
 * Hosts a native game activity and fans its lifecycle callbacks out to listeners kept in a static
 * map, each with a bit mask of the events it wants. Each lifecycle override calls super first,
 * then calls every listener whose mask has that event's bit. Start, stop, pause, resume and focus
 * events pass null data and -1 codes. Activity results stop at the first listener that reports
 * them handled, and fall back to super only when none does. The static fields hold the running
 * activity and a paused flag that pause and focus changes keep up to date.
 */
package org.calranor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

public class UbiNativeActivity extends NativeActivity {
    private static final String TAG = "UbiNativeActivity";
    public interface ActivityEventsListener {
        boolean onHandleActivityEvent(int event_id, Activity activity, Intent data, int requestCode, int resultCode);
    }

    //static members
    private static HashMap<ActivityEventsListener, Integer> s_ActivityEventsListener = new HashMap<ActivityEventsListener, Integer>();
    /**
     * Set in onCreate; SendFinishSignal and getAssetMgr use it, so they must not be called before
     * the activity is created.
     */
    public static Activity s_gameActivity = null;
    public static boolean s_gameAlreadyStarted = false;
    /**
     * Set true on pause and on focus loss, and cleared only when focus is gained, not in onResume.
     */
    public static boolean s_gamePaused = false;

    /**
     * The event ids are distinct powers of two so they can be OR-ed into one mask, e.g. START |
     * STOP = 3 asks for both start and stop.
     */
    public static final int ACTIVITY_EVENT_START = 1;
    public static final int ACTIVITY_EVENT_STOP = 2;
    public static final int ACTIVITY_EVENT_PAUSE = 4;
    public static final int ACTIVITY_EVENT_RESUME = 8;
    public static final int ACTIVITY_EVENT_RESULT = 16;
    public static final int ACTIVITY_EVENT_FOCUS_GAINED = 32;
    public static final int ACTIVITY_EVENT_FOCUS_LOST = 64;

    /**
     * A listener already in the map keeps its first mask, so to change its events it must be
     * unregistered and registered again.
     */
    public static void RegisterEventsListener(ActivityEventsListener listener, int events)
    {
        if (!s_ActivityEventsListener.containsKey(listener))
        {
            s_ActivityEventsListener.put(listener, events);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public static void UnregisterEventsListener(ActivityEventsListener listener)
    {
        if (s_ActivityEventsListener.containsKey(listener))
        {
            s_ActivityEventsListener.remove(listener);
        }
    }

    public UbiNativeActivity()
    {
        UbiDebug.i(TAG, "Creating UbiNativeActivity");
    }

    //native methods
    private static native void onNativeCreate(Class<?> cls,Bundle savedInstanceState);

    // Finishes the game activity and exits the process.
    public static void SendFinishSignal()
    {
        // The activity is finished first and the process is then ended with exit code 0, so no
        // later lifecycle dispatch can be relied on.
        s_gameActivity.finish();

        System.exit(0);
    }

    // Switches the decor view to immersive full screen mode (hidden navigation and status bars) on Kit Kat and above.
    @TargetApi(11)
    public static void HideSoftKeys(Activity activity)
    {
        // The current visibility is compared with the target value so it is only set when it
        // differs. Below API 19 nothing is changed.
        if (Build.VERSION.SDK_INT >= 19 && activity.getWindow().getDecorView().getSystemUiVisibility() != 5894) //Kit Kat
        {
            activity.getWindow().getDecorView().setSystemUiVisibility(5894);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        UbiDebug.v(TAG, "onCreate");
        // The static reference is stored before anything else so the static helpers can reach this
        // activity during the rest of creation.
        s_gameActivity = this;

        UbiNativeActivity.HideSoftKeys(this);

        // Soft keys are hidden and the keep-screen-on flag is added before super.onCreate hands
        // control to the native side.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    @Override
    protected void onStart() {

        super.onStart();
        if (s_ActivityEventsListener.size() > 0)
        {
            for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
            {
                // A listener whose mask lacks the event's bit is skipped, e.g. mask 16 receives
                // only results, not start.
                if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_START) > 0)
                    entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_START, this, null, -1, -1);
            }
        }

        UbiDebug.v(TAG, "onStart");
    }

    @Override
    protected void onStop() {

        super.onStop();
        if (s_ActivityEventsListener.size() > 0)
        {
            for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
            {
                if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_STOP) > 0)
                    entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_STOP, this, null, -1, -1);
            }
        }
        UbiDebug.v(TAG, "onStop");
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (s_ActivityEventsListener.size() > 0)
        {
            for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
            {
                if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_PAUSE) > 0)
                    entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_PAUSE, this, null, -1, -1);
            }
        }

        // The flag is set after the listeners have run, so pause handlers still see the previous
        // value.
        s_gamePaused = true;

        UbiDebug.v(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (s_ActivityEventsListener.size() > 0)
        {
            for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
            {
                if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_RESUME) > 0)
                    entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_RESUME, this, null, -1, -1);
            }
        }

        UbiDebug.v(TAG, "onResume");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus)
        {
            if (s_ActivityEventsListener.size() > 0)
            {
                for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
                {
                    if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_FOCUS_GAINED) > 0)
                        entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_FOCUS_GAINED, this, null, -1, -1);
                }
            }

            s_gamePaused = false;
            // Immersive mode is applied again each time focus comes back.
            UbiNativeActivity.HideSoftKeys(this);
        }
        else
        {
            if (s_ActivityEventsListener.size() > 0)
            {
                for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
                {
                    if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_FOCUS_LOST) > 0)
                        entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_FOCUS_LOST, this, null, -1, -1);
                }
            }

            s_gamePaused = true;
        }
    }

    @Override
    protected void onActivityResult (int requestCode,
                                     int resultCode,
                                     Intent data)
    {
        UbiDebug.v(TAG, "onActivityResult");
        boolean  bHandled = false;

        if (s_ActivityEventsListener.size() > 0)
        {
            for (Map.Entry<ActivityEventsListener, Integer> entry : s_ActivityEventsListener.entrySet())
            {
                if ((entry.getValue().intValue() & UbiNativeActivity.ACTIVITY_EVENT_RESULT) > 0)
                {
                    // The listeners are visited in HashMap order, not in registration order, so
                    // which listener gets a result first is not fixed.
                    bHandled = entry.getKey().onHandleActivityEvent(UbiNativeActivity.ACTIVITY_EVENT_RESULT, this, data, requestCode, resultCode);
                    // Only a listener that returns true ends the loop; one that returns false lets
                    // the next one try.
                    if (bHandled) break;
                }
            }
        }

        // Results no listener claims still go to the framework's default handling.
        if (!bHandled)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static AssetManager getAssetMgr() {
        // The assets come from the application context of the stored activity, so this fails until
        // onCreate has run.
        return s_gameActivity.getApplicationContext().getAssets();
    }
}

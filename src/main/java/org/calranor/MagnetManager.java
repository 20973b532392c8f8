/*
 * Sets up the cross-promotion library for the host activity and exposes its news dialogs, news
 * checks and info badge to native code, which receives the class through onNativeInit when the
 * class first loads. Initialize must run first: it records the activity, registers for activity
 * result events and starts the library. It logs and swallows any exception, so the game carries on
 * without the library. Deinitialize ends a Flurry session, unregisters the listener and drops the
 * activity. The remaining calls go straight to static library or WebNews methods.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.calranor.crosspromotion.CrossPromotionWrapper;
import com.calranor.crosspromotion.WebNews;

public class MagnetManager implements UbiNativeActivity.ActivityEventsListener
{
    private static final String TAG = "MagnetManager";

    private Activity mHostActivity = null;

    public MagnetManager()
    {

    }

    private static native void onNativeInit(Class managerClass);
    static
    {
        // Runs once during class initialization, before any instance is constructed.
        onNativeInit(MagnetManager.class);
    }

    public void Initialize(String p_platform, String p_lang, String p_family, String p_extraTag, String game, String extra)
    {
        UbiDebug.i(TAG, "Albet Initializing Magnet");
        mHostActivity = UbiNativeActivity.s_gameActivity;
        // Registered for result events only. Because onHandleActivityEvent returns false, this
        // class never claims a result.
        UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_RESULT);

        try
        {
          // Every library call sits inside this try, so a failure at any step skips the steps
          // after it.
          CrossPromotionWrapper magnet = CrossPromotionWrapper.getInstance();
          //publish the app activity to the Magnet API
          CrossPromotionWrapper.setCurrentActivity(mHostActivity);
          //initialize the Magnet API
          magnet.init();


          // The URL is set after init() and before the components are started.
          CrossPromotionWrapper.setURL(p_platform, p_lang, p_family, p_extraTag, game);
          //set the Magnet update time interval. It is necessary to call this method in order to update the API
          CrossPromotionWrapper.setUpdateTimeInterval(360000, 600000, 3600000);
          // Parameter show: showAboutDialog, showWebNewsDialog, showUrgentNewsDialog
          CrossPromotionWrapper.startComponents(true, true, true);
          // Call the method to start the InfoBadge logic
          CrossPromotionWrapper.setInfoBadgeParameters(3, 0, 0, 0, 0);
        }
        catch (Exception e)
        {
          UbiDebug.i(TAG, "Albet Initializing Magnet failed");
          e.printStackTrace();
        }
    }

    public void Deinitialize()
    {
        // No Flurry session is started anywhere in this class.
        FlurryAgent.onEndSession(mHostActivity);
        UbiNativeActivity.UnregisterEventsListener(this);
        mHostActivity = null;
    }


    public void ShowWebNewsDialog()
    {
        CrossPromotionWrapper.showWebNewsDialog();
    }

    public boolean ShowUrgentNewsDialog()
    {
        return CrossPromotionWrapper.showUrgentNewsDialog();
    }

    public void ShowInfoBadge()
    {
        CrossPromotionWrapper.showInfoBadge();
    }

    public void HideInfoBadge()
    {
        CrossPromotionWrapper.hideInfoBadge();
    }

    public boolean IsNewsAvailable()
    {
        return WebNews.getInstance().isNewsAvailable();
    }

    public boolean HasNewWebNews()
    {
        return WebNews.getInstance().hasNewWebNews();
    }

    @Override
    public boolean onHandleActivityEvent(int eventId, Activity activity, Intent data, int requestCode, int resultCode)
    {
        // Returning false leaves every event to the other registered listeners.
        return false;
    }
}

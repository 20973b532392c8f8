package org.calranor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    ///////////////////////////////////////////////////////////////////////////////
    /*
     Forwards the received message to the push notification intent service.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Explicitly specify that UbiPNGoogleIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(), UbiPNGoogleIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));

        // RESULT_OK reports the broadcast as handled. The started service must release the wake
        // lock held by startWakefulService.
        setResultCode(Activity.RESULT_OK);
    }
}

package org.calranor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UbiBroadcastReceiver extends BroadcastReceiver {

	// Constants
	private static final String TAG = "UbiBroadcastReceiver";
		
	public UbiBroadcastReceiver() {
	}
	
	/**
	 * Hands the broadcast, extras included, to UbiNotificationReceiverService, which acts on its
	 * "notType" extra.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		UbiDebug.v(TAG, "onReceive: [context=" + context.toString() + "] [intent=" + intent.toString() + "]");
		context.startService(intent.setClass(context, UbiNotificationReceiverService.class));
	}
}

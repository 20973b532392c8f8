// Stand-in for the GCM client helper (com.google.android.gcm.GCMRegistrar): keeps whether the app's server
// knows this device, in the app's preferences file "com.google.android.gcm" under "onServer".
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
	private GCMRegistrar() {
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putBoolean("onServer", flag).commit();
	}
}

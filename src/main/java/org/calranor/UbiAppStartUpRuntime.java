/*
 * Loads the native library named by the launching activity's "android.app.lib_name" manifest
 * meta-data. The other lifecycle hooks only log.
 */
package org.calranor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class UbiAppStartUpRuntime {

	// Constants
	private static final String TAG = "UbiAppStartUp";

	public static void onCreate(Activity activity, Bundle savedInstanceState) {
		UbiDebug.v(TAG, "onCreate");
		
		PackageManager pm = activity.getPackageManager();
		try {
			// Neither a missing activity entry nor a failed load is rethrown. Both are only
			// logged, and the caller goes on to its native call either way.
			ActivityInfo activityInfo = pm.getActivityInfo(activity.getIntent().getComponent(), PackageManager.GET_META_DATA);
			String libName = activityInfo.metaData.getString("android.app.lib_name");
			try {
				System.loadLibrary(libName);
			} catch (UnsatisfiedLinkError e) {
				UbiDebug.e(TAG, "Exception encountered loading native library: " + libName, e);
			}
		} catch (PackageManager.NameNotFoundException e) {
			UbiDebug.e(TAG, "Couldn't find activity info for: " + PackageManager.GET_META_DATA, e);
		}
	}
	
	public static void onDestroy(Activity activity) {
		UbiDebug.v(TAG, "onDestroy");
	}

	public static void onStart(Activity activity) {
		UbiDebug.v(TAG, "onStart");
	}
	
	public static void onStop(Activity activity) {
		UbiDebug.v(TAG, "onStop");
	}
	
}

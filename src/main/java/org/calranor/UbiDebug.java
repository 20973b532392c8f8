/*
 * Wraps android.util.Log so that every level logs only when UbiConstants._DEBUG is true. Callers
 * still build their message strings before the check.
 */
package org.calranor;

import android.util.Log;

public class UbiDebug {
	public static void d(String tag, String msg) {
		if (UbiConstants._DEBUG) {
			Log.d(tag, msg);
		}
	}
	
	public static void e(String tag, String msg, Throwable tr) {
		if (UbiConstants._DEBUG) {
			Log.e(tag, msg, tr);
		}
	}
	
	public static void i(String tag, String msg) {
		if (UbiConstants._DEBUG) {
			Log.i(tag, msg);
		}
	}
	
	public static void v(String tag, String msg) {
		if (UbiConstants._DEBUG) {
			Log.v(tag, msg);
		}
	}
	
	public static void w(String tag, String msg) {
		if (UbiConstants._DEBUG) {
			Log.w(tag, msg);
		}
	}
}

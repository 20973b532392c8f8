// Stand-in for Amazon GameCircle's AGResponseHandle (com.amazon.ags.api): a response made at the request,
// delivered to its callback on the main looper.
package com.amazon.ags.api;

import android.os.Handler;
import android.os.Looper;

public class AGResponseHandle<T> {
	private final T m_response;

	public AGResponseHandle(T response) {
		m_response = response;
	}

	public void setCallback(final AGResponseCallback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onComplete(m_response);
			}
		});
	}
}

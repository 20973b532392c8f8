// Stand-in for Amazon GameCircle's AGResponseCallback (com.amazon.ags.api): receives the response of a request.
package com.amazon.ags.api;

public interface AGResponseCallback<T> {
	void onComplete(T result);
}

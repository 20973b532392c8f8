// Stand-in for the Play games GameHelper (com.google.gpgs): signs the device's Google account in to Play
// services when started and tells its listener whether it did.
package com.google.gpgs;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	private final GoogleApiClient m_apiClient;
	private GameHelperListener m_listener = null;

	// Every API the stand-in has comes with the one client, whichever clients are asked for.
	public GameHelper(Activity activity, int clientsToUse) {
		m_apiClient = new GoogleApiClient(activity);
	}

	// The stand-in writes no debug log.
	public void enableDebugLog(boolean enabled) {
	}

	// Nothing the stand-in does depends on the Plus options.
	public void setPlusApiOptions(Plus.PlusOptions options) {
	}

	public void setup(GameHelperListener listener) {
		m_listener = listener;
	}

	// Signed in when Play services are installed and the device has a Google account (the first one is used).
	public void onStart(Activity activity) {
		if (m_apiClient.connect())
			m_listener.onSignInSucceeded();
		else
			m_listener.onSignInFailed();
	}

	public void onStop() {
		m_apiClient.disconnect();
	}

	public void signOut() {
		m_apiClient.disconnect();
	}

	public boolean isSignedIn() {
		return m_apiClient.isConnected();
	}

	public GoogleApiClient getApiClient() {
		return m_apiClient;
	}

	// The stand-in starts no screen for a result (no sign-in resolution), so no result is its to consume.
	public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
		return false;
	}
}

// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api): the connection of the
// device's Google account to Play services, made by the GameHelper stand-in.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {
	private final Context m_context;
	// The connected account's name; null while not connected.
	private String m_accountName = null;

	public GoogleApiClient(Context context) {
		m_context = context;
	}

	// Connects the device's first Google account when Play services are installed; tells whether it connected.
	public boolean connect() {
		m_accountName = null;
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_context) == ConnectionResult.SUCCESS) {
			Account[] accounts = AccountManager.get(m_context).getAccountsByType("com.google");
			if (accounts.length > 0)
				m_accountName = accounts[0].name;
		}
		return m_accountName != null;
	}

	public void disconnect() {
		m_accountName = null;
	}

	public boolean isConnected() {
		return m_accountName != null;
	}

	public String getAccountName() {
		return m_accountName;
	}
}

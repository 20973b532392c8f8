// Stand-in for Google Play services' GoogleAuthUtil (com.google.android.gms.auth): gives a token for a Google
// account of the device and a scope.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class GoogleAuthUtil {
	// The same account and scope always give the same token: the name-based UUID of "<account> <scope>".
	// An account that is not on the device gets none.
	public static String getToken(Context context, String accountName, String scope) {
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			if (account.name.equals(accountName))
				return UUID.nameUUIDFromBytes((accountName + " " + scope).getBytes(StandardCharsets.UTF_8)).toString();
		}
		throw new IllegalArgumentException("No Google account " + accountName + " on this device");
	}
}

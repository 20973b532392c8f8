// Stand-in for Google Play games' Players API (com.google.android.gms.games): the player of the account the
// client has connected.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Players {
	// Null while the client is not connected. The id is "g" and digits made from the account name (the same
	// account always gives the same id); the display name is the account name up to its '@'.
	public Player getCurrentPlayer(GoogleApiClient client) {
		String account = client.getAccountName();
		if (account == null)
			return null;
		long digits = UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE;
		int at = account.indexOf('@');
		return new Player("g" + digits, at >= 0 ? account.substring(0, at) : account);
	}
}

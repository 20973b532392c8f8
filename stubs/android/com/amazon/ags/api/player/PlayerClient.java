// Stand-in for Amazon GameCircle's PlayerClient (com.amazon.ags.api.player): the player of the device's Amazon
// account.
package com.amazon.ags.api.player;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PlayerClient {
	private final AmazonGamesClient m_client;

	public PlayerClient(AmazonGamesClient client) {
		m_client = client;
	}

	// An error while the client is not bound or the device has no Amazon account. The id is
	// "amzn1.account." and the name-based UUID of the account name; the alias is the account name up to its '@'.
	public AGResponseHandle<RequestPlayerResponse> getLocalPlayer() {
		String account = m_client.isBound() ? m_client.getLocalAccountName() : null;
		Player player = null;
		if (account != null) {
			int at = account.indexOf('@');
			player = new Player("amzn1.account." + UUID.nameUUIDFromBytes(account.getBytes(StandardCharsets.UTF_8)), at >= 0 ? account.substring(0, at) : account);
		}
		return new AGResponseHandle<RequestPlayerResponse>(new RequestPlayerResponse(player));
	}

	// Signed in while the device has an Amazon account, bound or not.
	public boolean isSignedIn() {
		return m_client.getLocalAccountName() != null;
	}
}

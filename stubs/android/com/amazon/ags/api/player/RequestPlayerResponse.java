// Stand-in for Amazon GameCircle's RequestPlayerResponse (com.amazon.ags.api.player): the local player, or an
// error when there is none.
package com.amazon.ags.api.player;

import com.amazon.ags.api.RequestResponse;

public class RequestPlayerResponse extends RequestResponse {
	private final Player m_player;

	RequestPlayerResponse(Player player) {
		super(player == null);
		m_player = player;
	}

	public Player getPlayer() {
		return m_player;
	}
}

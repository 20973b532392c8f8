// Stand-in for Google Play games' Player (com.google.android.gms.games): the id and display name of a player.
package com.google.android.gms.games;

public class Player {
	private final String m_playerId;
	private final String m_displayName;

	Player(String playerId, String displayName) {
		m_playerId = playerId;
		m_displayName = displayName;
	}

	public String getPlayerId() {
		return m_playerId;
	}

	public String getDisplayName() {
		return m_displayName;
	}
}

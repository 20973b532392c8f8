// Stand-in for Amazon GameCircle's Player (com.amazon.ags.api.player): a player's id and alias.
package com.amazon.ags.api.player;

public class Player {
	private final String m_playerId;
	private final String m_alias;

	Player(String playerId, String alias) {
		m_playerId = playerId;
		m_alias = alias;
	}

	public String getPlayerId() {
		return m_playerId;
	}

	public String getAlias() {
		return m_alias;
	}
}

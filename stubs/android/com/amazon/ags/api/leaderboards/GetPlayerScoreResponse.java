// Stand-in for Amazon GameCircle's GetPlayerScoreResponse (com.amazon.ags.api.leaderboards): the player's score
// and rank (-1 each when there is no score), or an error.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.RequestResponse;

public class GetPlayerScoreResponse extends RequestResponse {
	private final long m_scoreValue;
	private final int m_rank;

	GetPlayerScoreResponse(boolean error, long scoreValue, int rank) {
		super(error);
		m_scoreValue = scoreValue;
		m_rank = rank;
	}

	public long getScoreValue() {
		return m_scoreValue;
	}

	public int getRank() {
		return m_rank;
	}
}

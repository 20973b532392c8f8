// Stand-in for Google Play games' LeaderboardScore (com.google.android.gms.games.leaderboard): a player's score
// on a leaderboard and its rank.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final long m_rawScore;
	private final long m_rank;

	LeaderboardScore(long rawScore, long rank) {
		m_rawScore = rawScore;
		m_rank = rank;
	}

	public long getRawScore() {
		return m_rawScore;
	}

	public long getRank() {
		return m_rank;
	}
}

// Stand-in for Google Play games' Leaderboards API (com.google.android.gms.games.leaderboard): keeps each
// account's best score per leaderboard in memory (higher is better) and reads it back with its rank.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
	// Leaderboard id -> (account name -> best score). Only all-time public scores are kept.
	private static final Map<String, Map<String, Long>> s_bestScores = new HashMap<String, Map<String, Long>>();

	public static class LoadPlayerScoreResult {
		private final Status m_status;
		private final LeaderboardScore m_score;

		LoadPlayerScoreResult(Status status, LeaderboardScore score) {
			m_status = status;
			m_score = score;
		}

		public Status getStatus() {
			return m_status;
		}

		// Null when the player has no score on that leaderboard.
		public LeaderboardScore getScore() {
			return m_score;
		}
	}

	// The leaderboards screen of the Play Games app.
	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.play.games");
	}

	// Kept only when it beats the connected account's best on that leaderboard.
	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		if (!client.isConnected())
			return;
		Map<String, Long> scores = s_bestScores.get(leaderboardId);
		if (scores == null) {
			scores = new HashMap<String, Long>();
			s_bestScores.put(leaderboardId, scores);
		}
		Long best = scores.get(client.getAccountName());
		if (best == null || score > best)
			scores.put(client.getAccountName(), score);
	}

	// The rank is 1 plus the number of accounts with a higher best. Span and collection pick nothing here: only
	// all-time public scores are kept. Not connected: status 4 (sign-in required).
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
		if (!client.isConnected())
			return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(new Status(4), null));
		LeaderboardScore score = null;
		Map<String, Long> scores = s_bestScores.get(leaderboardId);
		Long best = scores != null ? scores.get(client.getAccountName()) : null;
		if (best != null) {
			long rank = 1;
			for (long other : scores.values()) {
				if (other > best)
					rank++;
			}
			score = new LeaderboardScore(best, rank);
		}
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(new Status(0), score));
	}
}

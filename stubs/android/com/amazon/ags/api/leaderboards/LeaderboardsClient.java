// Stand-in for Amazon GameCircle's LeaderboardsClient (com.amazon.ags.api.leaderboards): keeps each account's best
// score per leaderboard in memory (higher is better) and reads it back with its rank.
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
	// Leaderboard id -> (account name -> best score). Only global all-time scores are kept.
	private static final Map<String, Map<String, Long>> s_bestScores = new HashMap<String, Map<String, Long>>();

	private final AmazonGamesClient m_client;

	public LeaderboardsClient(AmazonGamesClient client) {
		m_client = client;
	}

	// Kept only when it beats the player's best on that leaderboard.
	public void submitScore(String leaderboardId, long score) {
		String account = signedInAccount();
		if (account == null)
			return;
		Map<String, Long> scores = s_bestScores.get(leaderboardId);
		if (scores == null) {
			scores = new HashMap<String, Long>();
			s_bestScores.put(leaderboardId, scores);
		}
		Long best = scores.get(account);
		if (best == null || score > best)
			scores.put(account, score);
	}

	// The rank is 1 plus the number of players with a higher best; -1 and -1 when the player has no score. The
	// filter picks nothing here: only global all-time scores are kept. An error while not bound or with no player.
	public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter) {
		String account = signedInAccount();
		if (account == null)
			return new AGResponseHandle<GetPlayerScoreResponse>(new GetPlayerScoreResponse(true, -1, -1));
		Map<String, Long> scores = s_bestScores.get(leaderboardId);
		Long best = scores != null ? scores.get(account) : null;
		if (best == null)
			return new AGResponseHandle<GetPlayerScoreResponse>(new GetPlayerScoreResponse(false, -1, -1));
		int rank = 1;
		for (long other : scores.values()) {
			if (other > best)
				rank++;
		}
		return new AGResponseHandle<GetPlayerScoreResponse>(new GetPlayerScoreResponse(false, best, rank));
	}

	public void showLeaderboardsOverlay() {
		m_client.showOverlay("com.amazon.ags.app.SHOW_LEADERBOARDS");
	}

	private String signedInAccount() {
		return m_client.isBound() ? m_client.getLocalAccountName() : null;
	}
}

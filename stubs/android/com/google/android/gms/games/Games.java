// Stand-in for Google Play games' Games entry point (com.google.android.gms.games): its players, leaderboards
// and achievements APIs and the connected account.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
	public static final Players Players = new Players();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Achievements Achievements = new Achievements();

	// Null while the client is not connected.
	public static String getCurrentAccountName(GoogleApiClient client) {
		return client.getAccountName();
	}
}

// Stand-in for Google Play games' LeaderboardVariant (com.google.android.gms.games.leaderboard): the time span
// and collection a score is asked for.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
	int TIME_SPAN_ALL_TIME = 2;
	int COLLECTION_PUBLIC = 0;
}

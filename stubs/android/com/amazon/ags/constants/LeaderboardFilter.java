// Stand-in for Amazon GameCircle's LeaderboardFilter (com.amazon.ags.constants): which scores a leaderboard
// request reads.
package com.amazon.ags.constants;

public enum LeaderboardFilter {
	GLOBAL_ALL_TIME
}

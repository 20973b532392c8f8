// Stand-in for Amazon GameCircle's AmazonGamesFeature (com.amazon.ags.api): the features a game asks for.
package com.amazon.ags.api;

public enum AmazonGamesFeature {
	Achievements,
	Leaderboards
}

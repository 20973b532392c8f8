// Stand-in for Amazon GameCircle's GetAchievementsResponse (com.amazon.ags.api.achievements): the game's
// achievements with the player's progress, or an error.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.RequestResponse;

import java.util.List;

public class GetAchievementsResponse extends RequestResponse {
	private final List<Achievement> m_achievements;

	// A null list is an error.
	GetAchievementsResponse(List<Achievement> achievements) {
		super(achievements == null);
		m_achievements = achievements;
	}

	public List<Achievement> getAchievementsList() {
		return m_achievements;
	}
}

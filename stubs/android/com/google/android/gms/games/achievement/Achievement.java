// Stand-in for Google Play games' Achievement (com.google.android.gms.games.achievement): one achievement as a
// player stands on it.
package com.google.android.gms.games.achievement;

/**
 * Unlike Play games, where the state is stored separately and can also be hidden, this stub
 * derives the state from the steps and never gives a hidden one.
 */
public class Achievement {
	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String m_achievementId;
	private final String m_description;
	private final int m_type;
	private final int m_currentSteps;
	private final int m_totalSteps;

	Achievement(String achievementId, String description, int type, int currentSteps, int totalSteps) {
		m_achievementId = achievementId;
		m_description = description;
		m_type = type;
		m_currentSteps = currentSteps;
		m_totalSteps = totalSteps;
	}

	public String getAchievementId() {
		return m_achievementId;
	}

	public String getDescription() {
		return m_description;
	}

	public int getType() {
		return m_type;
	}

	// Unlocked once every step is done.
	public int getState() {
		return m_currentSteps >= m_totalSteps ? STATE_UNLOCKED : STATE_REVEALED;
	}

	public int getCurrentSteps() {
		return m_currentSteps;
	}

	public int getTotalSteps() {
		return m_totalSteps;
	}
}

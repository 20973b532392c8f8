// Stand-in for Google Play games' AchievementBuffer (com.google.android.gms.games.achievement): the achievements
// of a load, until it is closed.
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
	private final List<Achievement> m_achievements;

	AchievementBuffer(List<Achievement> achievements) {
		m_achievements = new ArrayList<Achievement>(achievements);
	}

	public int getCount() {
		return m_achievements.size();
	}

	public Iterator<Achievement> iterator() {
		return m_achievements.iterator();
	}

	// Releases the achievements: the buffer is empty afterwards.
	public void close() {
		m_achievements.clear();
	}
}

// Stand-in for Amazon GameCircle's AchievementsClient (com.amazon.ags.api.achievements): the game's achievements
// (defined through define, the console's part) and each account's progress, kept in memory.
package com.amazon.ags.api.achievements;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.AmazonGamesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
	// Achievement id -> description, in the order defined.
	private static final Map<String, String> s_definitions = new LinkedHashMap<String, String>();
	// Account name -> (achievement id -> percent done).
	private static final Map<String, Map<String, Float>> s_progress = new HashMap<String, Map<String, Float>>();

	private final AmazonGamesClient m_client;

	public AchievementsClient(AmazonGamesClient client) {
		m_client = client;
	}

	// The console's part: defines (or defines again) one of the game's achievements, clearing every account's
	// progress on it.
	public static void define(String achievementId, String description) {
		s_definitions.put(achievementId, description);
		for (Map<String, Float> progress : s_progress.values())
			progress.remove(achievementId);
	}

	// Every defined achievement with the player's progress; an error while not bound or with no player.
	public AGResponseHandle<GetAchievementsResponse> getAchievements() {
		String account = signedInAccount();
		List<Achievement> achievements = null;
		if (account != null) {
			achievements = new ArrayList<Achievement>();
			for (Map.Entry<String, String> entry : s_definitions.entrySet())
				achievements.add(new Achievement(entry.getKey(), entry.getValue(), progressOf(account, entry.getKey())));
		}
		return new AGResponseHandle<GetAchievementsResponse>(new GetAchievementsResponse(achievements));
	}

	// Raises a defined achievement's progress to percentComplete (at most 100, which unlocks it); progress never
	// goes down.
	public void updateProgress(String achievementId, float percentComplete) {
		String account = signedInAccount();
		if (account == null || !s_definitions.containsKey(achievementId))
			return;
		float progress = Math.max(progressOf(account, achievementId), Math.min(100.0f, percentComplete));
		Map<String, Float> progresses = s_progress.get(account);
		if (progresses == null) {
			progresses = new HashMap<String, Float>();
			s_progress.put(account, progresses);
		}
		progresses.put(achievementId, progress);
	}

	public void showAchievementsOverlay() {
		m_client.showOverlay("com.amazon.ags.app.SHOW_ACHIEVEMENTS");
	}

	private String signedInAccount() {
		return m_client.isBound() ? m_client.getLocalAccountName() : null;
	}

	private static float progressOf(String account, String achievementId) {
		Map<String, Float> progresses = s_progress.get(account);
		Float progress = progresses != null ? progresses.get(achievementId) : null;
		return progress != null ? progress : 0.0f;
	}
}

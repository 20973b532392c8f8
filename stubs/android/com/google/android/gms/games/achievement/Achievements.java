// Stand-in for Google Play games' Achievements API (com.google.android.gms.games.achievement): the game's
// achievements (defined through define, the console's part) and each account's progress, kept in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {
	private static final class Definition {
		final String description;
		final int type;
		final int totalSteps;

		Definition(String description, int type, int totalSteps) {
			this.description = description;
			this.type = type;
			this.totalSteps = totalSteps;
		}
	}

	// Achievement id -> definition, in the order defined.
	private static final Map<String, Definition> s_definitions = new LinkedHashMap<String, Definition>();
	// Account name -> (achievement id -> steps done).
	private static final Map<String, Map<String, Integer>> s_steps = new HashMap<String, Map<String, Integer>>();

	public static class LoadAchievementsResult {
		private final Status m_status;
		private final AchievementBuffer m_achievements;

		LoadAchievementsResult(Status status, AchievementBuffer achievements) {
			m_status = status;
			m_achievements = achievements;
		}

		public Status getStatus() {
			return m_status;
		}

		public AchievementBuffer getAchievements() {
			return m_achievements;
		}
	}

	// The console's part: defines (or defines again) one of the game's achievements, clearing every account's
	// progress on it. An incremental one unlocks after totalSteps steps; a standard one is a single step.
	public static void define(String achievementId, String description, boolean incremental, int totalSteps) {
		s_definitions.put(achievementId, new Definition(description, incremental ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD, incremental ? totalSteps : 1));
		for (Map<String, Integer> steps : s_steps.values())
			steps.remove(achievementId);
	}

	// The achievements screen of the Play Games app.
	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.play.games");
	}

	// Every defined achievement with the connected account's steps; forceReload changes nothing, all is in
	// memory. Not connected: status 4 (sign-in required) and no achievements.
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		List<Achievement> achievements = new ArrayList<Achievement>();
		if (client.isConnected()) {
			for (Map.Entry<String, Definition> entry : s_definitions.entrySet()) {
				Definition definition = entry.getValue();
				achievements.add(new Achievement(entry.getKey(), definition.description, definition.type, stepsOf(client.getAccountName(), entry.getKey()), definition.totalSteps));
			}
		}
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new Status(client.isConnected() ? 0 : 4), new AchievementBuffer(achievements)));
	}

	// Sets every step of a defined achievement done.
	public void unlock(GoogleApiClient client, String id) {
		Definition definition = s_definitions.get(id);
		if (client.isConnected() && definition != null)
			setSteps(client.getAccountName(), id, definition.totalSteps);
	}

	// Adds steps to a defined incremental achievement, up to its total.
	public void increment(GoogleApiClient client, String id, int numSteps) {
		Definition definition = s_definitions.get(id);
		if (client.isConnected() && definition != null && definition.type == Achievement.TYPE_INCREMENTAL)
			setSteps(client.getAccountName(), id, Math.min(definition.totalSteps, stepsOf(client.getAccountName(), id) + numSteps));
	}

	private static int stepsOf(String account, String id) {
		Map<String, Integer> steps = s_steps.get(account);
		Integer done = steps != null ? steps.get(id) : null;
		return done != null ? done : 0;
	}

	private static void setSteps(String account, String id, int done) {
		Map<String, Integer> steps = s_steps.get(account);
		if (steps == null) {
			steps = new HashMap<String, Integer>();
			s_steps.put(account, steps);
		}
		steps.put(id, done);
	}
}

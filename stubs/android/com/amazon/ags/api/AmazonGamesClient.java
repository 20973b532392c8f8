// Stand-in for Amazon GameCircle's AmazonGamesClient (com.amazon.ags.api): binds to the GameCircle service app
// when it is installed; its clients sign in the device's Amazon account and keep scores and achievements in memory.
package com.amazon.ags.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.PlayerClient;

import java.util.EnumSet;

public class AmazonGamesClient {
	// The GameCircle service app, and the type of the device's Amazon account.
	static final String SERVICE_PACKAGE = "com.amazon.ags.app";
	static final String ACCOUNT_TYPE = "com.amazon.account";

	// The bound client; null until initialize binds one and after release or shutdown.
	private static AmazonGamesClient s_client = null;

	private final Activity m_activity;
	private final PlayerClient m_playerClient;
	private final AchievementsClient m_achievementsClient;
	private final LeaderboardsClient m_leaderboardsClient;

	private AmazonGamesClient(Activity activity) {
		m_activity = activity;
		m_playerClient = new PlayerClient(this);
		m_achievementsClient = new AchievementsClient(this);
		m_leaderboardsClient = new LeaderboardsClient(this);
	}

	// Binds a new client for the activity when the service app is installed, and tells the callback on the main
	// looper. Every feature is served, whichever are asked for.
	public static void initialize(Activity activity, final AmazonGamesCallback callback, EnumSet<AmazonGamesFeature> features) {
		boolean installed;
		try {
			activity.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		final AmazonGamesClient client = installed ? new AmazonGamesClient(activity) : null;
		s_client = client;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (client != null)
					callback.onServiceReady(client);
				else
					callback.onServiceNotReady(AmazonGamesStatus.CANNOT_BIND);
			}
		});
	}

	// Unbinds the client: its requests fail and its overlays no longer show.
	public static void release() {
		s_client = null;
	}

	// Unbinds the client for good; the stand-in keeps nothing bound that release does not drop.
	public static void shutdown() {
		release();
	}

	// The stand-in shows no pop-ups.
	public void setPopUpLocation(PopUpLocation location) {
	}

	public void showGameCircle() {
		showOverlay("com.amazon.ags.app.SHOW_GAMECIRCLE");
	}

	public PlayerClient getPlayerClient() {
		return m_playerClient;
	}

	public AchievementsClient getAchievementsClient() {
		return m_achievementsClient;
	}

	public LeaderboardsClient getLeaderboardsClient() {
		return m_leaderboardsClient;
	}

	// For the stand-in's clients: the device's Amazon account (the first one), or null when it has none.
	public String getLocalAccountName() {
		Account[] accounts = AccountManager.get(m_activity).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0].name : null;
	}

	// For the stand-in's clients: whether this client is the bound one.
	public boolean isBound() {
		return s_client == this;
	}

	// For the stand-in's clients: starts a screen of the service app while bound.
	public void showOverlay(String action) {
		if (isBound())
			m_activity.startActivity(new Intent(action).setPackage(SERVICE_PACKAGE));
	}
}

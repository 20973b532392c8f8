/*
 * Drives the Amazon GameCircle client on behalf of GameUtils. Authenticate starts client
 * initialization, which completes asynchronously through a callback. When the service is ready,
 * that callback stores the client and its player, achievements and leaderboards sub-clients, then
 * requests the local player. The player response reports the login to native code and sets the
 * shared authentication flag. Each request is dropped unless the client reference is set. Results
 * go back through the GameUtils native callbacks from the listener classes. Pause releases the
 * client and resume initializes it again. The state is static, so it is shared by every instance.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.Achievement;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementsResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.PlayerClient;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.EnumSet;
import java.util.ListIterator;

public class GameUtilsAmazonServices
{
	private static final String TAG = "GameUtilsAmazonServices";

	/**
	 * Static and overwritten by each constructor call, so the most recent activity is the one
	 * used.
	 */
	private static Activity s_hostActivity = null;

	// Amazon specifics
	private static AmazonGamesClient s_gameCenter = null;
	/**
	 * Kept so that a resume can initialize the client again with the same callback.
	 */
	private static AmazonGamesCallback s_gameCenterListener = null;
	private static PlayerClient s_AmazonPlayerClient = null;
	private static AchievementsClient s_AmazonAchievementsClient = null;
	private static LeaderboardsClient s_AmazonLeaderboardsClient = null;
	
	//Game Circle flags
	private EnumSet<AmazonGamesFeature> myGameFeatures;

	/**
	 * Only the achievements and leaderboards features are requested from the client.
	 */
	public GameUtilsAmazonServices(Activity hostActivity)
	{
		s_hostActivity = hostActivity;
		//Game Circle flags
		myGameFeatures = EnumSet.of(AmazonGamesFeature.Achievements, AmazonGamesFeature.Leaderboards);
	}

	// Gets the authentication state
	public boolean GetIsAuthenticatedOnGameServices()
	{
		// Reports false before the service is ready and after Unauthenticate or Deinitialize has
		// cleared the player client.
		return s_AmazonPlayerClient != null ? s_AmazonPlayerClient.isSignedIn() : false;
	}
	
	
	// Creates the listener and initializes the Amazon Games client; called from Authenticate.
	private void SetupInternal()
	{
		// A new callback is created on each call and passed to AmazonGamesClient.initialize just
		// below. The client then reports back through onServiceReady or onServiceNotReady.
		s_gameCenterListener = new AmazonGamesCallback() {
	        @Override
	        public void onServiceReady(final AmazonGamesClient amazonGamesClient) {
	            // The client is now initialized 
	        	s_gameCenter = amazonGamesClient;
	        	s_gameCenter.setPopUpLocation(PopUpLocation.TOP_CENTER);
	        	
	        	UbiDebug.i(TAG, "GAME CENTER - onSignInSucceeded");

	        	// The sub-clients are stored before the local player is requested, so the
	        	// authentication flag becomes true only when GetPlayerListener receives a
	        	// successful response.
	        	s_AmazonPlayerClient = amazonGamesClient.getPlayerClient();
	        	s_AmazonAchievementsClient = amazonGamesClient.getAchievementsClient();
	        	s_AmazonLeaderboardsClient = amazonGamesClient.getLeaderboardsClient();
	        	s_AmazonPlayerClient.getLocalPlayer().setCallback(new GetPlayerListener());
	        }
	        
	        @Override
	        public void onServiceNotReady(final AmazonGamesStatus status) {
	            // There was a problem initializing the client
	        	UbiDebug.i(TAG, "GAME CENTER - onSignInFailed");
				// A failure is reported with empty ids and a zero icon value.
				GameUtils.onLoginStatus(false, "", "", 0);
				GameUtils.s_bIsAuthenticatedOnGameServices = false;
	        }
	    };
	    
	    //Initializing AmazonGamesClient
	    AmazonGamesClient.initialize(s_hostActivity, s_gameCenterListener, myGameFeatures);
	}

	public void Deinitialize()
	{
		// The client is shut down and the sub-clients are cleared only if the service became
		// ready. The callback is cleared in every case.
		if(s_gameCenter != null)
		{
			// Shut down the client; no further API calls can be made until initialize is called again.
			AmazonGamesClient.shutdown();
			s_gameCenter = null;
			s_AmazonPlayerClient = null;
			s_AmazonAchievementsClient = null;
			s_AmazonLeaderboardsClient = null;
		}
		s_gameCenterListener = null;
	}
	

	// Authenticate
	public void Authenticate()
	{
		UbiDebug.i(TAG, "GAME CENTER - Authenticate");
		SetupInternal();
	}

	public void Unauthenticate()
	{
		UbiDebug.i(TAG, "GAME CENTER - Unauthenticate");
		
		// Follows the same clearing as Deinitialize but uses release instead of shutdown. The flag
		// is cleared unconditionally, and no login status is sent to native code.
		if (s_gameCenter != null) {
			// Release the client; no further API calls can be made until initialize is called again.
			AmazonGamesClient.release();
			s_gameCenter = null;
			s_AmazonPlayerClient = null;
			s_AmazonAchievementsClient = null;
			s_AmazonLeaderboardsClient = null;
		}
		s_gameCenterListener = null;
		GameUtils.s_bIsAuthenticatedOnGameServices = false;
	}
	
	
	// Show the leaderboards overlay
	public void ShowLeaderboard()
	{
		// The client and all three sub-clients are assigned together in onServiceReady, so a
		// non-null client implies that the sub-client is set.
		if (s_gameCenter != null)
		{
			s_AmazonLeaderboardsClient.showLeaderboardsOverlay();
		}
	}

	// Loads the local player's all-time score for a category; the result
	// comes back through onLoadLeaderboardScore
	public void LoadScoresForCategory(String category)
	{
		if (s_gameCenter != null)
		{     
			// Requests the global all-time score. The category is stored in the listener because
			// the response is matched to the request only through that listener.
			s_AmazonLeaderboardsClient.getLocalPlayerScore(category,LeaderboardFilter.GLOBAL_ALL_TIME)
			.setCallback(new LeaderBoardScoreLoadListener(category));
		}
	}

	// Report a score for a category on the server in this routine
	public void ReportScoreForCategory(String categoryId, int score)
	{
		if (s_gameCenter != null)
		{		
			s_AmazonLeaderboardsClient.submitScore(categoryId, score);
		}
	}

	// Loads up the game's achivements from the server
	public void LoadAchievements()
	{
		if (s_gameCenter != null)
		{
			s_AmazonAchievementsClient.getAchievements().setCallback(new AchievementLoadListener());
		}
	}

	// Resets the achivements on the server
	public void ResetAchievements()
	{
		if (s_gameCenter != null)
		{
			// Nothing is done for Amazon
		}
	}
	
	
	// Report a achivment completion to the server
	public void ReportAchievementIdentifier(String achivementId, float normalizedPercent, int resultAchievementMax)
	{
		if (s_gameCenter != null)
		{
			// The normalized percentage is forwarded unchanged as the achievement's progress
			// value.
			s_AmazonAchievementsClient.updateProgress(achivementId, normalizedPercent);
		}
	}

	// Show achievement UI
	public void ShowAchievements()
	{
		if (s_gameCenter != null)
		{			
			s_AmazonAchievementsClient.showAchievementsOverlay();
		}
	}
	
	
	// Make the GameCircle overlay appear
	public void OpenGameServices()
	{
		// Requires both a ready client and a signed-in player.
		if ((s_gameCenter != null ) && (GameUtils.s_bIsAuthenticatedOnGameServices))
		{
			s_gameCenter.showGameCircle();
		}
	}
	
	// Returns if the override UI for Game Services is available
	public boolean IsGameServicesAvailable()
	{
		// Availability is the shared authentication flag itself.
		return GameUtils.s_bIsAuthenticatedOnGameServices;
	}
	
	// ActivityEventsListener delegate
	public boolean onHandleActivityEvent(int eventId, Activity activity, Intent data,int requestCode, int resultCode)
	{
		switch (eventId)
		{
			case UbiNativeActivity.ACTIVITY_EVENT_PAUSE:
				UbiDebug.i(TAG, "onHandleActivityEvent ACTIVITY_EVENT_PAUSE");
				// The client is released only when the player is signed in. Only the client
				// reference is cleared, which makes every guarded request a no-op until the resume
				// path restores it.
				if (s_gameCenter != null && GameUtils.s_bIsAuthenticatedOnGameServices)
				{
					s_gameCenter.release();
					s_gameCenter = null;
				}
				break;

			case UbiNativeActivity.ACTIVITY_EVENT_RESUME:
				UbiDebug.i(TAG, "onHandleActivityEvent ACTIVITY_EVENT_RESUME");
				if (GameUtils.s_bIsAuthenticatedOnGameServices)
				{
					// Reuses the stored callback and features, so onServiceReady runs again, fills
					// the clients and requests the player once more.
					AmazonGamesClient.initialize(s_hostActivity, s_gameCenterListener, myGameFeatures);
				}
				break;
		}
		// Always returns false, whichever event arrives.
		return false;
	}
	

	class LeaderBoardScoreLoadListener implements AGResponseCallback<GetPlayerScoreResponse>{

		private String m_leaderboardLoadScoreCategory;

		public LeaderBoardScoreLoadListener(String category) {
			m_leaderboardLoadScoreCategory = category;
		}

		@Override
		public void onComplete(GetPlayerScoreResponse result) {
			// An error response sends no callback to native code.
			if(!result.isError())
			{

				int highScore = (int) result.getScoreValue();
				// A value of -1 is replaced with 0. Example: a player with no submitted score gets
				// score -1 and rank -1, which reach native code as 0 and 0.
				if(highScore == -1)
				{
					highScore = 0;
				}

				long rank = result.getRank();
				if(rank == -1)
				{
					rank = 0;
				}

				GameUtils.onLoadLeaderboardScore(m_leaderboardLoadScoreCategory, highScore, (int)rank);
			}
		}
	}
	class AchievementLoadListener implements AGResponseCallback<GetAchievementsResponse>{

		@Override
		public void onComplete(GetAchievementsResponse result) {
			if(!result.isError())
			{
				// The iterator makes it possible to tell when the current element is the last one.
				ListIterator<Achievement> lstAchievements = result.getAchievementsList().listIterator();
				while (lstAchievements.hasNext())
				{
					Achievement achievement = lstAchievements.next();
					float progress = achievement.getProgress();
					boolean unlocked = achievement.isUnlocked();
					// The description is what native code receives in its title parameter.
					String description = achievement.getDescription();
					// True only for the final element, so native code can tell when the list ends.
					// Example: three achievements send false, false, true. An empty list sends
					// nothing.
					boolean lastAchievement= !lstAchievements.hasNext();
					
					GameUtils.onLoadAchievement(achievement.getId(), progress, unlocked, description, lastAchievement);
				}
			}
		}
	}
	
	class GetPlayerListener implements AGResponseCallback<RequestPlayerResponse> {

        @Override
        public void onComplete(final RequestPlayerResponse result) {
            if (!result.isError()) {
                final Player player = result.getPlayer();
                final String ACTIVE_PLAYER_ID = player.getPlayerId();
                final String ACTIVE_PLAYER_ALIAS = player.getAlias();
                

        		UbiDebug.i(TAG, "GAME CENTER Player Info:"+"\n"+"  PlayerID: "+ACTIVE_PLAYER_ID+"\n"+"  PlayerName: "+ACTIVE_PLAYER_ALIAS);
        		// The player id and alias are reported, with 0 as the icon value.
        		GameUtils.onLoginStatus(true, ACTIVE_PLAYER_ID, ACTIVE_PLAYER_ALIAS, 0);
        		GameUtils.s_bIsAuthenticatedOnGameServices = true;
        		
            } else {
        		UbiDebug.i(TAG, "GAME CENTER - onSignInFailed");
        		GameUtils.onLoginStatus(false, "", "", 0);
        		GameUtils.s_bIsAuthenticatedOnGameServices = false;
            }
        }
    };
}

/*
 * Wraps the Google Play games client for the game. It checks that Play services are present,
 * builds a GameHelper on the UI thread, and reports sign-in, leaderboard scores and achievement
 * progress back through static GameUtils callbacks. Every field is static, so all instances share
 * one host activity, one helper and one achievement-type table. The leaderboard and achievement
 * calls do nothing until Authenticate has created the helper, because each returns quietly while
 * it is null. LoadAchievements fills the type table that ReportAchievementIdentifier reads, and
 * onHandleActivityEvent forwards activity start, stop and result events to the helper.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;
import com.google.gpgs.GameHelper;

import java.util.Hashtable;
import java.util.Iterator;

///////////////////////////////////////////////////////////////////////////////
public class GameUtilsGooglePlayServices
{
    private static final String TAG = "GameUtilsGooglePlayServices";
    // reference to the singleton Hashtable to get achievement type
    private static Hashtable<String, Integer> s_achivementTypes = new Hashtable<String, Integer>();
    // reference on the host activity
    private static Activity s_hostActivity                      = null;
    // reference to the users game helper.  Will only interact with Game Services through use of a 'Activities'
    private static GameHelper s_gameCenter                      = null;
    // listener managed by the game services api
    private static GameHelper.GameHelperListener s_gameCenterListener = null;

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Constructor Game Center Class.
     */
    public GameUtilsGooglePlayServices(Activity hostActivity)
    {
        // The field is static, so constructing a second instance points every instance at the new
        // activity.
        s_hostActivity = hostActivity;
    }

    /**
     * Returns true only when Play services report SUCCESS and a helper exists and is signed in. It
     * asks the helper itself rather than reading the GameUtils flag that the sign-in listener
     * sets.
     */
    public boolean GetIsAuthenticatedOnGameServices()
    {
        // Checked first, so a device without Play services answers false even if a helper was left
        // over.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_hostActivity) == ConnectionResult.SUCCESS)
        {
            return s_gameCenter != null && s_gameCenter.isSignedIn();
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Inits play game services. Called from Authenticate
     */
    private void SetupInternal()
    {
        //Setup done in UI thread
        UbiDebug.i(TAG, "Google Play Services - SetupInternal");
        // If SetupInternal is called on the UI thread, this Runnable runs at once. Otherwise it is
        // queued, and s_gameCenter keeps its previous value until the Runnable runs.
        s_hostActivity.runOnUiThread(new Runnable() {
            public void run() {
                UbiDebug.i(TAG, "Google Play Services - new GameHelper");
                // Create the Google API Client with the requested clients mask
                s_gameCenter = new GameHelper(s_hostActivity, 5);
                if (UbiConstants._DEBUG)
                {
                    s_gameCenter.enableDebugLog(true);
                }

                // Plus client options requesting the AddActivity type, applied to the helper ahead
                // of the setup(...) call at the end of this Runnable.
                Plus.PlusOptions options = new Plus.PlusOptions.Builder()
                                            .addActivityTypes("http://schemas.google.com/AddActivity")
                                            .build();
                s_gameCenter.setPlusApiOptions(options);

                UbiDebug.i(TAG, "Google Play Services - new GameHelper.GameHelperListener");
                // The game callback
                s_gameCenterListener = new GameHelper.GameHelperListener() {
                    ///////////////////////////////////////////////////////////////////////////
                    /**
                     Called when sign - in fails. As a result, a "Sign-In" button can be
                     shown to the user; when that button is clicked, call GameHelper's
                     beginUserInitiatedSignIn() method.
                     */

                    public void onSignInFailed() {
                        UbiDebug.i(TAG, "Google Play Services - onSignInFailed");
                        // On failure, reports an empty id and name with code 0, then clears the
                        // shared flag that onHandleActivityEvent checks before forwarding start
                        // and stop events.
                        GameUtils.onLoginStatus(false, "", "", 0);
                        GameUtils.s_bIsAuthenticatedOnGameServices = false;
                    }

                    ///////////////////////////////////////////////////////////////////////////
                    /**
                     Called when sign-in succeeds.
                     */

                    public void onSignInSucceeded() {
                        UbiDebug.i(TAG, "Google Play Services - onSignInSucceeded");
                        // Set User Name and Id
                        Player player = Games.Players.getCurrentPlayer(s_gameCenter.getApiClient());
                        String playerId = player.getPlayerId();
                        String playerName = player.getDisplayName();
                        UbiDebug.i(TAG, "Google Play Services - PlayerID: "+playerId+ ",  PlayerName: "+playerName);
                        // Passes the id and display name with code 0, then sets the flag so that
                        // later activity start and stop events reach the helper.
                        GameUtils.onLoginStatus(true, playerId, playerName, 0);
                        GameUtils.s_bIsAuthenticatedOnGameServices = true;
                    }
                };

                UbiDebug.i(TAG, "Google Play Services - s_gameCenter.setup");
                s_gameCenter.setup(s_gameCenterListener);

            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Stops and releases the game helper
     */
    public void Deinitialize()
    {
        // Stops the helper before dropping both references. Unlike Unauthenticate, this does not
        // sign out or touch the GameUtils authenticated flag.
        if (s_gameCenter != null)
        {
            s_gameCenter.onStop();
            s_gameCenter = null;
            s_gameCenterListener = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Connects to Game services API. Will start SetupInternal if Google Play Services are available
     */
    public void Authenticate()
    {
        UbiDebug.i(TAG, "Google Play Services - Authenticate");
        // Check for Google services availability
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_hostActivity);

        // On any code other than SUCCESS, the error string is logged and the raw code is passed to
        // onLoginStatus as its last argument, so the caller learns the reason.
        if (result == ConnectionResult.SUCCESS)
        {
            // Google Play Services are available
            UbiDebug.i(TAG, "Google Play Services - connection success");

            SetupInternal();

            // SetupInternal has already posted the helper creation, and this Runnable is posted
            // after it. The two therefore run in that order whether or not the caller is on the UI
            // thread. The null check covers a helper cleared in between by Unauthenticate or
            // Deinitialize.
            s_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (s_gameCenter != null) {
                        UbiDebug.i(TAG, "Google Play Services - s_gameCenter.onStart");
                        s_gameCenter.onStart(s_hostActivity);
                    }
                }
            });
        }
        else
        {
            // Google Play Services are not available - cannot authenticate
            UbiDebug.i(TAG, "Google Play Services Not available - Error : "+ GooglePlayServicesUtil.getErrorString(result));
            GameUtils.onLoginStatus(false, "", "", result);
        }
    }

    /**
     * Signs out if a helper exists, then drops the helper and listener and clears the shared flag.
     * Later leaderboard and achievement calls do nothing until Authenticate runs again.
     */
    public void Unauthenticate()
    {
        UbiDebug.i(TAG, "Google Play Services - Unauthenticate");
        if (s_gameCenter != null)
        {
            s_gameCenter.signOut();
        }
        s_gameCenterListener = null;
        s_gameCenter = null;
        GameUtils.s_bIsAuthenticatedOnGameServices = false;
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Display Leaderboard UI
     */
    public void ShowLeaderboard()
    {
        if (s_gameCenter != null)
        {
            // The screen's outcome comes back through onHandleActivityEvent under the leaderboard
            // request code.
            s_hostActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(s_gameCenter.getApiClient()), UbiConstants.ACTIVITY_RESULT_REQUESTCODE_LEADERBOARD);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Private class to retrieve player score.
     */
    final class LeaderBoardScoreLoadListener implements ResultCallback<Leaderboards.LoadPlayerScoreResult>
    {
        /**
         * Leaderboard id this load was made for, kept so the callback can tell GameUtils which
         * leaderboard the score belongs to.
         */
        private String m_leaderboardLoadScoreCategory = null;

        public LeaderBoardScoreLoadListener(String leaderboardLoadScoreCategory)
        {
            m_leaderboardLoadScoreCategory = leaderboardLoadScoreCategory;
        }

        @Override
        public void onResult(Leaderboards.LoadPlayerScoreResult scoreResult)
        {
            // A failed status sends nothing, so GameUtils gets no callback for that leaderboard.
            if (scoreResult.getStatus().isSuccess())
            {
                LeaderboardScore score = scoreResult.getScore();
                if (score != null)
                {
                    // Raw score and rank are narrowed from long to int, so a value above
                    // 2147483647 wraps to a negative number.
                    GameUtils.onLoadLeaderboardScore(m_leaderboardLoadScoreCategory, (int)score.getRawScore(), (int)score.getRank());
                }
                else
                {
                    // If no score has been reported for that leaderboard yet, score will be Null and rank will be 0. In that case we want to return score 0 and rank 0 by default.
                    UbiDebug.i(TAG, "Google Play Services - Retrieved Score for "+m_leaderboardLoadScoreCategory+" is NULL. No score was reported for this leaderboard. Returning score 0 and rank 0.");
                    GameUtils.onLoadLeaderboardScore(m_leaderboardLoadScoreCategory, 0, 0);
                }
            }
        }
    }

    public void LoadScoresForCategory(String leaderboardLoadScoreCategory)
    {
        if (s_gameCenter != null)
        {
            // Requests the signed-in player's all-time score on the public collection. The answer
            // arrives later on LeaderBoardScoreLoadListener.
            Games.Leaderboards.loadCurrentPlayerLeaderboardScore(s_gameCenter.getApiClient(), leaderboardLoadScoreCategory, com.google.android.gms.games.leaderboard.LeaderboardVariant.TIME_SPAN_ALL_TIME, com.google.android.gms.games.leaderboard.LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new LeaderBoardScoreLoadListener(leaderboardLoadScoreCategory));
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Report a score
     */
    public void ReportScoreForCategory(String leaderboardCategory, int score)
    {
        if (s_gameCenter != null)
        {
            // Submitted with no result callback, so the outcome is not reported back to GameUtils.
            Games.Leaderboards.submitScore(s_gameCenter.getApiClient(), leaderboardCategory, score);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /**
     Class used to load achievement status.
     Will notify result throug GameUtils.onLoadAchievement
     */
    class AchievementLoadListener implements ResultCallback<Achievements.LoadAchievementsResult>
    {
        public void onResult(final Achievements.LoadAchievementsResult result)
        {
            if (result.getStatus().isSuccess())
            {
                AchievementBuffer achievements = result.getAchievements();
                // The table is cleared before the refill, so ids missing from this load can no
                // longer be reported. On a failed status the old table is kept.
                s_achivementTypes.clear();
                // With no achievements, onLoadAchievement is never called, so GameUtils receives
                // no end-of-list marker.
                if (achievements.getCount() > 0)
                {
                    Iterator<Achievement> it = achievements.iterator();
                    Achievement achievement = null;
                    boolean completed = false;
                    float percent = 0.0f;
                    while (it.hasNext())
                    {
                        achievement = it.next();
                        completed = false;
                        percent = 0.0f;
                        // An unlocked achievement counts as complete at 100 percent whatever its
                        // type. A locked standard achievement stays at 0.
                        if (achievement.getState() == Achievement.STATE_UNLOCKED)
                        {
                            completed = true;
                            percent = 100.0f;
                        }
                        else
                        {
                            if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
                            {
                                // Float division: 3 of 8 steps gives 3 / 8 * 100 = 37.5.
                                percent = (float)achievement.getCurrentSteps() / achievement.getTotalSteps() * 100.0f;
                            }
                        }
                        // True only for the last item, so GameUtils can tell when the list is
                        // complete. For three achievements it is false, false, true.
                        boolean bAchievementtEnd = !it.hasNext();
                        s_achivementTypes.put(achievement.getAchievementId(), achievement.getType());
                        GameUtils.onLoadAchievement(achievement.getAchievementId(), percent, completed, achievement.getDescription() , bAchievementtEnd);
                    }
                }
                // The buffer is closed only on the success path, after every callback has run.
                achievements.close();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Load all achievements objects. We also fill a static table with types for each achievements id.
     */
    public void LoadAchievements()
    {
        if (s_gameCenter != null)
        {
            // The table is refilled when the load answers, so a report made while it is pending
            // uses the types of the previous load.
            Games.Achievements.load(s_gameCenter.getApiClient(), false).setResultCallback(new AchievementLoadListener());
        }
    }

    /**
     * Fetches an OAuth token for the current account's games scope and posts an empty body to the
     * achievements reset endpoint through UbiNetworkClient. GoogleAuthUtil.getToken blocks and is
     * refused on the main thread, so call this from a worker thread. Any exception, including an
     * auth failure, is only logged.
     */
    public void ResetAchievements()
    {
        if (s_gameCenter != null)
        {
            String accountName = Games.getCurrentAccountName(s_gameCenter.getApiClient());

            String scope = "oauth2:https://www.googleapis.com/auth/games";
            try {
                String token = GoogleAuthUtil.getToken(s_hostActivity,
                        accountName, scope);
                String url = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token;
                new UbiNetworkClient().uploadPacket("device", url, "", /*bUseGZip*/false, false/*bIsJSON*/);
            } catch (Exception e) {
                UbiDebug.i(TAG,  "Failed to reset: " + e.getMessage());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Report a achievements. The achievements types will be retrived from the table filled during 'LoadAchievements'
     */
    public void ReportAchievementIdentifier(String achievementId, float percent, int numSteps)
    {
        // A missing helper, a null id or an empty id are all ignored.
        if (s_gameCenter != null && achievementId != null && achievementId.length() > 0)
        {
            Integer achievementType = s_achivementTypes.get(achievementId);
            // An id absent from the table built by the last LoadAchievements is dropped without a
            // log line.
            if (achievementType != null)
            {
                UbiDebug.i(TAG,  "ReportAchievementIdentifier: "+achievementId+"   = "+achievementType);
                // Incremental achievements add numSteps and ignore percent. Any other type is
                // unlocked outright, ignoring both numbers.
                if (achievementType == Achievement.TYPE_INCREMENTAL)
                {
                    UbiDebug.i(TAG,  "ReportAchievementIdentifier: Achievement.TYPE_INCREMENTAL");
                    Games.Achievements.increment(s_gameCenter.getApiClient(), achievementId, numSteps);
                }
                else
                {
                    UbiDebug.i(TAG,  "ReportAchievementIdentifier: Achievement.TYPE_UNLOCK");
                    Games.Achievements.unlock(s_gameCenter.getApiClient(), achievementId);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Display achevement Google UI
     */
    public void ShowAchievements()
    {
        if (s_gameCenter != null)
        {
            s_hostActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(s_gameCenter.getApiClient()), UbiConstants.ACTIVITY_RESULT_REQUESTCODE_ACHIEVEMENTS);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Open Google Play Service
     */
    public void OpenGameServices()
    {
        // Launches the Play services package's launcher activity only when the availability check
        // passes.
        if (IsGameServicesAvailable())
        {
            Intent i = s_hostActivity.getPackageManager().getLaunchIntentForPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
            // Null when the package has no launcher activity
            if (i != null)
            {
                s_hostActivity.startActivity(i);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    /*
     Returns true if play services are available
     */
    public boolean IsGameServicesAvailable()
    {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_hostActivity);
        if (result == ConnectionResult.SUCCESS)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the helper consumed the result.
     */
    public boolean onHandleActivityEvent(int type, Activity activity, Intent data, int requestCode, int resultCode)
    {
        // Stays false unless the helper handles an activity result, so start and stop events
        // always return false.
        boolean bIntercepted = false;
        switch (type)
        {
            case UbiNativeActivity.ACTIVITY_EVENT_START:
                UbiDebug.i(TAG,  "onHandleActivityEvent ACTIVITY_EVENT_START");
                // Forwarded only after a successful sign-in has set the shared flag, so start and
                // stop events before that point leave the helper alone.
                if (s_gameCenter != null && GameUtils.s_bIsAuthenticatedOnGameServices)
                {
                    s_gameCenter.onStart(s_hostActivity);
                }
            break;
            case UbiNativeActivity.ACTIVITY_EVENT_STOP:
                UbiDebug.i(TAG,  "onHandleActivityEvent ACTIVITY_EVENT_STOP");
                if (s_gameCenter != null && GameUtils.s_bIsAuthenticatedOnGameServices)
                {
                    s_gameCenter.onStop();
                }
            break;
            case UbiNativeActivity.ACTIVITY_EVENT_RESULT:
                UbiDebug.i(TAG,  "onHandleActivityEvent ACTIVITY_EVENT_RESULT");

                if (requestCode == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_LEADERBOARD || requestCode == UbiConstants.ACTIVITY_RESULT_REQUESTCODE_ACHIEVEMENTS)
                {
                    // Unauthenticate signs the helper out and clears it. The check below then sees
                    // null, so this result is not passed on and false is returned.
                    if (resultCode == 10001)
                    {
                        // RESULT_RECONNECT_REQUIRED
                        Unauthenticate();
                    }
                }

                // Every result, not only the two request codes above, is offered to the helper,
                // which reports whether it consumed it.
                if (s_gameCenter != null && s_gameCenter.onActivityResult(requestCode, resultCode, data))
                {
                    bIntercepted = true;
                }
            break;
        }
        return bIntercepted;
    }
}

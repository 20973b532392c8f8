/*
 * Drives GameUtils through the calls the engine makes and checks what comes back to the engine.
 * Robolectric shadows replace GameUtils' static callbacks, and in one test
 * UbiNetworkClient.uploadPacket, so each call becomes a line of text in the shared calls list,
 * which the assertions compare exactly. setUp rebuilds a process-like start for every test,
 * launches the game activity, and clears the sign-in and achievement-definition statics before it
 * creates a GameUtils. Device state is set up through shadows (installed packages, accounts,
 * resolvable intents), and idling the main looper delivers posted results. The Amazon tests build
 * GameUtilsAmazonServices directly on the activity.
 */
package tests;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.achievement.Achievements;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.GameUtils;
import org.calranor.GameUtilsAmazonServices;
import org.calranor.GameUtilsGooglePlayServices;
import org.calranor.UbiNetworkClient;
import org.calranor.UbiNotification;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GameUtils as the engine drives it: Google Play games, and Amazon GameCircle's backend created as Amazon builds do. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameServicesTest.Engine.class)
public class GameServicesTest {
    /**
     * Shared by both shadows and by every test, and cleared at the start of setUp and before each
     * checked step. It is a copy-on-write list, so lines appended off the test thread can still be
     * read by the assertions.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(GameUtils.class)
    public static class Engine {
        /**
         * Arguments are joined with single spaces, so a failed login with an empty id and name
         * reads "login false   1", with three spaces.
         */
        @Implementation protected static void onLoginStatus(boolean in, String id, String name, int code) { calls.add("login " + in + " " + id + " " + name + " " + code); }
        @Implementation protected static void onLoadLeaderboardScore(String category, int score, int rank) { calls.add(category + " " + score + " " + rank); }
        /**
         * percent is a float, so 1 step of 4 prints as 25.0. The expected lists show last set to
         * true only on the final achievement of a load.
         */
        @Implementation protected static void onLoadAchievement(String id, float percent, boolean done, String title, boolean last) { calls.add(id + " " + percent + " " + done + " " + title + " " + last); }
        @Implementation protected static void onLoadLocaleSettings(String country, String language) { calls.add(country + " " + language); }
    }

    @Implements(UbiNetworkClient.class)
    public static class Requests {
        @Implementation protected void uploadPacket(String method, String url, String body, boolean encode, boolean decode) { calls.add(method + " " + url + " [" + body + "] " + encode + " " + decode); }
    }

    /**
     * Kept so that googleSignInFollowsTheAccountAndTheActivity can drive the activity through stop
     * and restart.
     */
    private ActivityController<iStarNativeActivity> controller;
    private Activity game;
    private GameUtils utils;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        // Must run before the activity is built, so the activity starts as it would on a fresh
        // launch, splash screen included.
        Host.newProcess();
        controller = Robolectric.buildActivity(iStarNativeActivity.class).setup();
        game = controller.get();
        shadowOf(game).getNextStartedActivity(); // the splash screen
        // Removes sign-in state left by an earlier test. Both s_gameCenter statics are set back to
        // null so that no backend object carries over.
        GameUtils.s_bIsAuthenticatedOnGameServices = false;
        Host.setStatic(GameUtilsGooglePlayServices.class, "s_gameCenter", null);
        Host.setStatic(GameUtilsAmazonServices.class, "s_gameCenter", null);
        // Empties the static maps that define() fills on both achievement classes, so each test
        // sees only the achievements it defines itself.
        for (Class<?> console : new Class<?>[]{Achievements.class, AchievementsClient.class}) {
            Field definitions = console.getDeclaredField("s_definitions");
            definitions.setAccessible(true);
            ((Map<?, ?>) definitions.get(null)).clear();
        }
        // Built only after every reset above, so Initialize sees the cleared state.
        utils = new GameUtils();
        utils.Initialize();
    }

    /**
     * Adds a package to the shadow package manager. The tests use it to make the Google or Amazon
     * service app present.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    /**
     * Adds an account of the given type. A successful sign-in in these tests needs both the
     * service package and an account of the matching type.
     */
    private void account(String type) {
        shadowOf(AccountManager.get(game)).addAccount(new Account("ann@example.com", type));
    }

    /**
     * Leaves the fixture signed in to Google: package, then account, then Authenticate, which
     * signInAndOut shows gives a successful login callback.
     */
    private void signIn() {
        install("com.google.android.gms");
        account("com.google");
        utils.Authenticate();
    }

    /**
     * Runs the tasks posted to the main looper. Load results and Amazon logins are recorded only
     * after this runs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signInAndOut() {
        signIn();
        // Expects an id of "g" followed by digits, the local part of the account name, and code 0.
        assertTrue(calls.get(0), calls.get(0).matches("login true g\\d+ ann 0"));
        assertTrue(utils.GetIsAuthenticatedOnGameServices());
        utils.Unauthenticate();
        assertFalse(utils.GetIsAuthenticatedOnGameServices());

        calls.clear();
        // With the Google package removed, the login fails at once with an empty id and name and
        // code 1. A missing account instead gives code 0.
        shadowOf(game.getPackageManager()).removePackage("com.google.android.gms");
        utils.Authenticate();
        assertEquals(List.of("login false   1"), calls);
    }

    @Test
    public void leaderboards() {
        signIn();
        calls.clear();
        // A reported score reads back with rank 1. A category that was never reported reads back
        // as score 0 and rank 0, and neither is recorded until idle().
        utils.ReportScoreForCategory("best", 500);
        utils.LoadScoresForCategory("best");
        utils.LoadScoresForCategory("none");
        idle();
        assertEquals(List.of("best 500 1", "none 0 0"), calls);
        utils.ShowLeaderboard();
        // ShowLeaderboard starts an activity for result. Both its action and its request code are
        // checked exactly.
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shown.intent.getAction());
        assertEquals(60126, shown.requestCode);
    }

    @Test
    @Config(shadows = Requests.class)
    public void achievements() {
        // "four" is incremental with 4 steps and the other two are not. Load results later come
        // back in definition order.
        Achievements.define("win", "Win once", false, 0);
        Achievements.define("four", "Win four", true, 4);
        Achievements.define("all", "Win all", false, 0);
        signIn();
        // This first load comes before any report, so the second load has to reflect the progress
        // reported in between.
        utils.LoadAchievements();
        idle();
        // Defined after the first load. In the second load it comes last, carries the last flag
        // and is still at 0.0.
        Achievements.define("late", "Late", false, 0);
        // One step of four gives 1 / 4 = 25.0 percent, not done. "win" reported with no steps
        // comes back at 100.0 and done.
        utils.ReportAchievementIdentifier("four", 0, 1);
        utils.ReportAchievementIdentifier("win", 0, 0);
        utils.ReportAchievementIdentifier("late", 0, 0);
        calls.clear();
        utils.LoadAchievements();
        idle();
        assertEquals(List.of("win 100.0 true Win once false", "four 25.0 false Win four false",
                "all 0.0 false Win all false", "late 0.0 false Late true"), calls);

        utils.ShowAchievements();
        ShadowActivity.IntentForResult shown = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shown.intent.getAction());
        // The achievements screen uses its own request code, distinct from the leaderboard's.
        assertEquals(44270, shown.requestCode);

        calls.clear();
        // The reset goes out through uploadPacket and is caught by Requests: method "device", the
        // reset endpoint with an access token, an empty body, and both flags false.
        utils.ResetAchievements();
        // Fetches the token for the same account and games scope, so the expected URL holds the
        // value the code appended.
        String token = GoogleAuthUtil.getToken(game, "ann@example.com", "oauth2:https://www.googleapis.com/auth/games");
        assertEquals(List.of("device https://www.googleapis.com/games/v1management/achievements/reset?access_token="
                + token + " [] false false"), calls);
    }

    @Test
    public void openGameServicesAndReconnectResult() {
        // Before sign-in the service counts as unavailable, and opening it starts nothing.
        assertFalse(utils.IsGameServicesAvailable());
        utils.OpenGameServices();
        assertNull(shadowOf(game).getNextStartedActivity());

        signIn();
        // Even when signed in, opening starts nothing while no launcher activity in the Google
        // package resolves.
        utils.OpenGameServices();
        assertNull(shadowOf(game).getNextStartedActivity());
        // Makes the package's launcher intent resolve to an activity. This is what turns
        // IsGameServicesAvailable true and lets OpenGameServices start that activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.google.android.gms");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.google.android.gms";
        app.activityInfo.name = "com.google.android.gms.app.Settings";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(launcher, app);
        assertTrue(utils.IsGameServicesAvailable());
        utils.OpenGameServices();
        assertEquals("com.google.android.gms", shadowOf(game).getNextStartedActivity().getComponent().getPackageName());

        utils.ShowLeaderboard();
        // A cancelled result from the leaderboard screen keeps the session. Result code 10001 from
        // the achievements screen signs the player out.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(utils.GetIsAuthenticatedOnGameServices());
        utils.ShowAchievements();
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, 10001, null);
        assertFalse(utils.GetIsAuthenticatedOnGameServices());
    }

    @Test
    public void localeTextMessageAndNotifications() {
        // The default locale belongs to the whole JVM, so it is restored in finally even if a call
        // throws.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            utils.LoadLocaleSettings();
            Locale.setDefault(Locale.FRENCH);
            utils.LoadLocaleSettings();
        } finally {
            Locale.setDefault(before);
        }
        // Locale.FRANCE gives country FR and language fr. Locale.FRENCH has no country, so the
        // first field is empty.
        assertEquals(List.of("FR fr", " fr"), calls);

        // Sent as ACTION_VIEW on an empty sms: URI, with the text in the sms_body extra.
        utils.SendTextMessage("join 42");
        Intent sms = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals(Uri.parse("sms:"), sms.getData());
        assertEquals("join 42", sms.getStringExtra("sms_body"));
        shadowOf(game.getApplication()).checkActivities(true); // no messaging app on this device
        // With activity checking on, starting an intent that nothing resolves fails.
        // SendTextMessage is expected to return without throwing and without starting anything.
        utils.SendTextMessage("join 42");
        assertNull(shadowOf(game).getNextStartedActivity());

        // The setter writes straight through to UbiNotification's static flag.
        GameUtils.SetNotificationSettingsEnabled(false);
        assertFalse(UbiNotification.s_settingsEnableNotifications);
        GameUtils.SetNotificationSettingsEnabled(true);
        assertTrue(UbiNotification.s_settingsEnableNotifications);
    }

    @Test
    public void amazon() {
        // The Amazon app package plus an account of its type, as signIn does for Google.
        install("com.amazon.ags.app");
        account("com.amazon.account");
        AchievementsClient.define("win", "Win once");
        AchievementsClient.define("half", "Half way");
        // Built directly on the activity. Its login goes through the same GameUtils callbacks and
        // the shared authenticated flag.
        GameUtilsAmazonServices amazon = new GameUtilsAmazonServices(game);
        amazon.Authenticate();
        idle();
        // The id is expected to be "amzn1.account." followed by 36 hex digits and dashes.
        assertTrue(calls.get(0), calls.get(0).matches("login true amzn1\\.account\\.[-0-9a-f]{36} ann 0"));
        assertTrue(GameUtils.s_bIsAuthenticatedOnGameServices);

        calls.clear();
        // Leaderboards follow the same rules as Google: a reported score ranks 1, and an unknown
        // category gives 0 0. Achievements come back in definition order (win before half)
        // whatever the report order, with last set on the final one.
        amazon.ReportScoreForCategory("best", 70);
        amazon.LoadScoresForCategory("best");
        amazon.LoadScoresForCategory("none");
        amazon.ReportAchievementIdentifier("half", 50f, 0);
        amazon.ReportAchievementIdentifier("win", 100f, 0);
        amazon.LoadAchievements();
        idle();
        assertEquals(List.of("best 70 1", "none 0 0", "win 100.0 true Win once false", "half 50.0 false Half way true"), calls);

        amazon.ShowLeaderboard();
        amazon.ShowAchievements();
        amazon.OpenGameServices();
        // The three intents are checked newest first, the reverse of the call order above.
        for (String screen : new String[]{"SHOW_GAMECIRCLE", "SHOW_ACHIEVEMENTS", "SHOW_LEADERBOARDS"})
            assertEquals("com.amazon.ags.app." + screen, shadowOf(game).getNextStartedActivity().getAction());

        // Unauthenticate also clears the shared GameUtils flag.
        amazon.Unauthenticate();
        assertFalse(GameUtils.s_bIsAuthenticatedOnGameServices);
    }

    @Test
    public void googleSignInFollowsTheAccountAndTheActivity() {
        install("com.google.android.gms");
        // With the package present but no account, the login fails at once with code 0.
        utils.Authenticate();
        assertEquals(List.of("login false   0"), calls);
        assertFalse(utils.GetIsAuthenticatedOnGameServices());

        account("com.google");
        utils.Authenticate();
        // calls is cleared after stop, so get(0) is the first callback of the return. The
        // successful login is expected to arrive during restart, start and resume.
        controller.pause().stop();
        calls.clear();
        controller.restart().start().resume();
        assertTrue(calls.get(0), calls.get(0).matches("login true g\\d+ ann 0"));
        assertTrue(utils.GetIsAuthenticatedOnGameServices());
    }

    @Test
    public void amazonNotReadyAndPauseResume() {
        // With neither the Amazon package nor an account, the login fails with code 0 once the
        // looper runs.
        GameUtilsAmazonServices amazon = new GameUtilsAmazonServices(game);
        amazon.Authenticate();
        idle();
        assertEquals(List.of("login false   0"), calls);

        install("com.amazon.ags.app");
        account("com.amazon.account");
        amazon.Authenticate();
        idle();
        // After activity event 4, ShowLeaderboard starts nothing. Event 8 brings a fresh
        // successful login, after which the leaderboard screen can be shown again.
        amazon.onHandleActivityEvent(4, game, null, -1, -1);
        amazon.ShowLeaderboard();
        assertNull(shadowOf(game).getNextStartedActivity());
        calls.clear();
        amazon.onHandleActivityEvent(8, game, null, -1, -1);
        idle();
        assertTrue(calls.get(0), calls.get(0).startsWith("login true amzn1.account."));
        amazon.ShowLeaderboard();
        assertEquals("com.amazon.ags.app.SHOW_LEADERBOARDS", shadowOf(game).getNextStartedActivity().getAction());
    }
}

/*
 * Runs the ad bridges inside a Robolectric game activity and checks what they do and which engine
 * callbacks they fire. Two shadows replace the static engine callbacks of AdColonyManager and
 * AppLovinManager, and each one appends a string to the shared calls list, so a test can assert
 * the exact order of callbacks. Each test resets that list and the AppLovin reward and fill
 * settings before the activity is built. It then creates a manager, calls Initialize, drives it as
 * the engine would, and compares the calls list with the expected sequence.
 */
package tests;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinIncentivizedInterstitial.RewardResult;
import com.applovin.adview.AppLovinInterstitialAd;
import com.chartboost.sdk.Chartboost;
import com.jirbo.adcolony.AdColony;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.AdColonyManager;
import org.calranor.AppLovinManager;
import org.calranor.ChartBoostManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

/** The ad bridges as the engine drives them once the game activity runs; the engine's callbacks are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AdsTest.AdColonyEngine.class, AdsTest.AppLovinEngine.class})
public class AdsTest {
    // Static because the shadow methods are static. Both shadows write the same "loaded" entry, so
    // a test tells them apart only by which manager it drives.
    static final List<String> calls = new ArrayList<>();

    @Implements(AdColonyManager.class)
    public static class AdColonyEngine {
        @Implementation protected static void OnAdVideoLoaded() { calls.add("loaded"); }
        @Implementation protected static void OnAdVideoFinished() { calls.add("finished"); }
    }

    // Unlike the AdColony callback, OnAdVideoFinished here takes the reward flag, which is
    // recorded in the entry, for example "finished true".
    @Implements(AppLovinManager.class)
    public static class AppLovinEngine {
        @Implementation protected static void OnAdVideoLoaded() { calls.add("loaded"); }
        @Implementation protected static void OnAdVideoFinished(boolean rewarded) { calls.add("finished " + rewarded); }
    }

    private ActivityController<iStarNativeActivity> game;

    @Before
    public void startGame() throws Exception {
        Host.newProcess();
        calls.clear();
        // These class-level settings persist between tests, and the tests change them, so each
        // test resets them to a successful reward with no parameters and an available fill.
        AppLovinIncentivizedInterstitial.setRewardSettings(RewardResult.SUCCESS, Collections.emptyMap());
        AppLovinIncentivizedInterstitial.setFill(true);
        // setup() takes the game activity through create, start and resume, so the managers find a
        // running activity.
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup();
    }

    @Test
    public void chartboostCachesAndShowsInterstitials() {
        ChartBoostManager manager = new ChartBoostManager();
        manager.Initialize("app", "signature");
        Chartboost chartboost = Chartboost.sharedChartboost();
        assertTrue(chartboost.hasCachedInterstitial());
        int shown = chartboost.getShownCount();
        // Showing succeeds only with a cached interstitial and raises the shown count by one; the
        // cache is expected to hold an interstitial again right afterwards.
        assertTrue(manager.ShowInterstitial());
        assertEquals(shown + 1, chartboost.getShownCount());
        assertTrue(chartboost.hasCachedInterstitial());

        chartboost.clearCache();
        // With the cache emptied, ShowInterstitial returns false and shows nothing, yet the next
        // assertion expects a new interstitial to be cached.
        assertFalse(manager.ShowInterstitial());
        assertEquals(shown + 1, chartboost.getShownCount());
        assertTrue(chartboost.hasCachedInterstitial());
    }

    @Test
    public void adColonyLoadsAndPlaysVideosAndFollowsTheActivity() throws Exception {
        AdColonyManager manager = new AdColonyManager();
        manager.Initialize("app", "zone");
        assertEquals("version:1.0,store:google", AdColony.getClientOptions());
        assertEquals(List.of("loaded"), calls);
        assertTrue(manager.IsLoadedVideoAd());

        manager.ShowVideoAd();
        // Playback finishes on another thread, so the test waits; the expected order puts the
        // second "loaded" before "finished".
        Host.waitFor(() -> calls.size() == 3);
        assertEquals(List.of("loaded", "loaded", "finished"), calls);
        assertTrue(manager.IsLoadedVideoAd());
        assertTrue(manager.IsAdVideoCompleted());

        // Pausing and resuming the game activity is expected to pause and resume AdColony.
        game.pause();
        assertTrue(AdColony.isPaused());
        game.resume();
        assertFalse(AdColony.isPaused());
    }

    @Test
    public void appLovinShowsInterstitialsAndRewardsVideos() {
        AppLovinManager manager = new AppLovinManager();
        manager.Initialize();
        assertTrue(manager.IsLoadedAd());
        int shown = AppLovinInterstitialAd.getShownCount();
        manager.ShowAd();
        assertEquals(shown + 1, AppLovinInterstitialAd.getShownCount());
        assertTrue(manager.IsLoadedAd());

        AppLovinIncentivizedInterstitial.setFill(false);
        manager.LoadVideoAd();
        // Without fill, no video is loaded and no "loaded" entry is recorded; the list holds only
        // the entry from the filled load that follows.
        assertFalse(manager.IsLoadedAdVideo());
        AppLovinIncentivizedInterstitial.setFill(true);
        manager.LoadVideoAd();
        assertEquals(List.of("loaded"), calls);
        manager.ShowVideoAd();
        assertTrue(manager.IsAdVideoCompleted());
        assertFalse(manager.IsLoadedAdVideo());
        assertEquals(List.of("loaded", "finished true"), calls);
        // With an empty reward map the amount is 1.
        assertEquals(1, manager.getRewardAmount());
    }

    @Test
    public void appLovinRewardVerificationOutcomes() {
        AppLovinManager manager = new AppLovinManager();
        manager.Initialize();
        AppLovinIncentivizedInterstitial.setRewardSettings(RewardResult.SUCCESS, Map.of("amount", "5.0", "currency", "coins"));
        manager.LoadVideoAd();
        manager.ShowVideoAd();
        // The amount "5.0" from the reward map becomes the integer 5.
        assertEquals(5, manager.getRewardAmount());

        for (RewardResult refused : new RewardResult[]{RewardResult.REJECTED, RewardResult.OVER_QUOTA}) {
            AppLovinIncentivizedInterstitial.setRewardSettings(refused, Collections.emptyMap());
            manager.LoadVideoAd();
            manager.ShowVideoAd();
        }
        // Each rejected or over-quota reward still reports a finish, but with false.
        assertEquals(List.of("loaded", "finished true", "loaded", "finished false", "loaded", "finished false"), calls);
        manager.ShowVideoAd();
        // A show with no new load adds no callback, so the count stays at six.
        assertEquals(6, calls.size());
    }
}

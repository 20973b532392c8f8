/*
 * Checks the Flurry session that the game activity opens on start and closes on stop, the
 * player-state values kept in the FlurryStats preferences, and FlurryManager's registration with
 * the activity. Each test starts from a reset FlurryAgent and a connected Wi-Fi network and builds
 * the activity without creating it. It then reads the recorded events and their parameters back
 * from FlurryAgent. Private fields are read or changed through reflection, either to shorten the
 * play time or to check what FlurryManager stored.
 */
package tests;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;
import com.talriro.igalaxy.FlurryHelper;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.FlurryManager;
import org.calranor.UbiNativeActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Flurry session as Android starts and stops the game activity, the player state, and FlurryManager. */
@RunWith(RobolectricTestRunner.class)
public class FlurryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences stats = app.getSharedPreferences("FlurryStats", Context.MODE_PRIVATE);
    private ActivityController<iStarNativeActivity> game;

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        // Empties the recorded events and the active session, so indexes into getEvents start at
        // 0.
        FlurryAgent.reset();
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Built only, so each test decides how far the lifecycle goes.
        game = Robolectric.buildActivity(iStarNativeActivity.class);
    }

    private void network(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Reads a declared field of type; owner is null for a static field.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void sessionFollowsTheActivitysStartAndStop() throws Exception {
        // The start below counts this up, so a stored 4 becomes a Session_nb of 5.
        stats.edit().putString("Session_nb", "4").commit();
        long before = System.currentTimeMillis();
        game.create().start();
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("YOUR_FLURRY_API_KEY_GOOGLE_PLAY", FlurryAgent.getApiKey());
        assertEquals("6F218D4E61BF006A87435274C8D79419", FlurryAgent.getUserId());
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        assertEquals("01_START_SESSION", events.get(0).getName());
        Map<String, String> start = events.get(0).getParameters();
        assertEquals("5", start.get("Session_nb"));
        assertEquals("Wifi", start.get("Connection_Type"));
        assertEquals("en", start.get("Game_Language"));
        // Local time to the minute, followed by a four-digit numeric offset.
        assertTrue(start.get("User_LocalTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d[+-]\\d{4}"));
        assertEquals(2, events.size());
        FlurryAgent.Event end = events.get(1);
        assertEquals("02_END_SESSION", end.getName());
        // The end event is timed and stays open until the activity stops.
        assertTrue(end.isTimed() && !end.isEnded());
        String first = stats.getString("First_Connection", null);
        // First_Connection holds the time of this first start in milliseconds, so it falls between
        // before and now.
        assertTrue(Long.parseLong(first) >= before && Long.parseLong(first) <= System.currentTimeMillis());

        FlurryHelper helper = (FlurryHelper) field(null, iStarNativeActivity.class, "flurryHelper");
        Field startTime = FlurryHelper.class.getDeclaredField("startTimeMs");
        startTime.setAccessible(true);
        // Moving the helper's start time back by 3600_000 ms, one hour, makes the stop below
        // record 3600 seconds of play.
        startTime.setLong(helper, startTime.getLong(helper) - 3600_000);
        game.stop();
        assertTrue(end.isEnded());
        assertFalse(FlurryAgent.isSessionActive());
        assertEquals("3600", stats.getString("Global_Playtime", null));

        // An existing First_Connection is kept on a later start, while Session_nb goes from 5 to
        // 6.
        stats.edit().putString("First_Connection", "1000").commit();
        game.restart();
        assertTrue(FlurryAgent.isSessionActive());
        assertEquals("1000", stats.getString("First_Connection", null));
        assertEquals("6", stats.getString("Session_nb", null));
        // The fourth event recorded carries the play time summed so far.
        assertEquals("3600", FlurryAgent.getEvents().get(3).getParameters().get("Global_Playtime"));
    }

    @Test
    public void offlineAmazonSessionLogsNoStartEvent() {
        // Offline and installed by this installer package, the other API key is used, no start
        // event is logged, and the end event's Session_nb is "0".
        network(null);
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        game.create().start();
        assertEquals("YOUR_FLURRY_API_KEY_AMAZON", FlurryAgent.getApiKey());
        assertEquals(1, FlurryAgent.getEvents().size());
        assertEquals("02_END_SESSION", FlurryAgent.getEvents().get(0).getName());
        assertEquals("0", FlurryAgent.getEvents().get(0).getParameters().get("Session_nb"));
    }

    @Test
    public void playerStateIsStoredAndAddedTo() {
        game.create();
        // A key starting with + adds to the stored number: 10 plus 5 gives 15, and +3 on a missing
        // Coins gives 3, stored under the name without the +.
        iStarNativeActivity.setPlayerState("XP", "10");
        iStarNativeActivity.setPlayerState("+XP", "5");
        iStarNativeActivity.setPlayerState("+Coins", "3");
        assertEquals("15", iStarNativeActivity.getPlayerState("XP", "0"));
        assertEquals("3", stats.getString("Coins", null));
        assertEquals("none", iStarNativeActivity.getPlayerState("Level", "none"));
    }

    @Test
    public void playerStateErrors() throws Exception {
        game.create();
        iStarNativeActivity.setPlayerState("XP", "10");
        // A value that is not a number leaves the stored 10 unchanged.
        iStarNativeActivity.setPlayerState("+XP", "many");
        assertEquals("10", iStarNativeActivity.getPlayerState("XP", "0"));
        // With no helper, a set is dropped and a get returns the default, while the preferences
        // still hold 10.
        Host.setStatic(iStarNativeActivity.class, "flurryHelper", null);
        iStarNativeActivity.setPlayerState("XP", "20");
        assertEquals("0", iStarNativeActivity.getPlayerState("XP", "0"));
        assertEquals("10", stats.getString("XP", null));
    }

    @Test
    public void flurryManagerRegistersForResultsAndEndsTheSession() throws Exception {
        game.setup();
        FlurryManager manager = new FlurryManager();
        // Initialize keeps the current game activity and the key, and registers the manager for
        // result events with mask 16.
        manager.Initialize("key");
        assertSame(game.get(), field(manager, FlurryManager.class, "m_hostActivity"));
        assertEquals("key", field(manager, FlurryManager.class, "m_key"));
        Map<?, ?> listeners = (Map<?, ?>) field(null, UbiNativeActivity.class, "s_ActivityEventsListener");
        assertEquals(16, listeners.get(manager));
        // Deinitialize ends the session and removes the manager from the listener map.
        manager.Deinitialize();
        assertFalse(FlurryAgent.isSessionActive());
        assertFalse(listeners.containsKey(manager));
    }
}

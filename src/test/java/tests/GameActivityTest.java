/*
 * Drives the game activity through Robolectric's lifecycle, window focus, keys and touch events,
 * and checks what reaches the engine as recorded in calls by the Engine shadow. It also covers
 * listener dispatch, the splash screen, the Facebook session kept in saved state, and music across
 * pause and resume. Listener records each event code it is given and returns its handles flag,
 * which decides whether result dispatch stops at it. touch builds multi-pointer MotionEvents with
 * advancing event times, so pinch and rotation values can be traced from pointer positions.
 */
package tests;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.Session;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.FacebookInterface;
import org.calranor.R;
import org.calranor.SoundManager;
import org.calranor.UbiAppStartUpNativeActivity;
import org.calranor.UbiNativeActivity;
import org.calranor.splashScreenActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import stubs.host.ShadowNativeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game activity as Android drives it; the engine's natives are recorded. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameActivityTest.Engine.class)
public class GameActivityTest {
    static final List<String> calls = new ArrayList<>();

    @Implements(UbiAppStartUpNativeActivity.class)
    public static class Engine extends ShadowNativeActivity {
        @Implementation protected static void nativeWindowFocusGot() { calls.add("got"); }
        @Implementation protected static void nativeWindowFocusLost() { calls.add("lost"); }
        @Implementation protected static void nativeHandlePinchGesture(float scale, float span) { calls.add("pinch " + scale + " " + span); }
        @Implementation protected static void nativeHandleRotationGesture(float degrees, boolean on) { calls.add("rotate " + degrees + " " + on); }
    }

    static class Listener implements UbiNativeActivity.ActivityEventsListener {
        final List<Integer> events = new ArrayList<>();
        boolean handles;
        /**
         * Records every event code it receives; the return value tells the dispatcher whether it
         * handled the event.
         */
        public boolean onHandleActivityEvent(int event, Activity activity, Intent data, int requestCode, int resultCode) {
            events.add(event);
            return handles;
        }
    }

    private ActivityController<iStarNativeActivity> controller;
    private iStarNativeActivity game;
    /**
     * Event time in ms used by touch, advanced by 10 for each event.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // Clears the SoundManager instance field, so a test does not inherit the previous test's
        // player.
        Host.setStatic(SoundManager.class, "s_instance", null);
        Session.setActiveSession(null);
        controller = Robolectric.buildActivity(iStarNativeActivity.class);
        game = controller.get();
    }

    @Test
    public void splashShowsItsArtThenReturnsToTheGame() {
        controller.setup();
        // The game's setup starts the splash activity, which is built here from that recorded
        // intent.
        Activity splash = Robolectric.buildActivity(splashScreenActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ImageView art = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(art.getDrawable()).getCreatedFromResId());
        assertFalse(splash.isFinishing());
        // The splash finishes only after 2000 ms of main-looper time.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void listenersGetTheEventsTheirMaskSharesBitsWith() {
        Listener a = new Listener(), b = new Listener(), c = new Listener();
        UbiNativeActivity.RegisterEventsListener(a, UbiNativeActivity.ACTIVITY_EVENT_START | UbiNativeActivity.ACTIVITY_EVENT_PAUSE);
        // Registering a again keeps its first mask: below, it receives no result events, only
        // start and pause.
        UbiNativeActivity.RegisterEventsListener(a, UbiNativeActivity.ACTIVITY_EVENT_RESULT);
        UbiNativeActivity.RegisterEventsListener(b, UbiNativeActivity.ACTIVITY_EVENT_RESULT | UbiNativeActivity.ACTIVITY_EVENT_FOCUS_GAINED | UbiNativeActivity.ACTIVITY_EVENT_FOCUS_LOST);
        UbiNativeActivity.RegisterEventsListener(c, UbiNativeActivity.ACTIVITY_EVENT_RESULT | UbiNativeActivity.ACTIVITY_EVENT_RESUME);
        // b gets focus gained and then focus lost as codes 32 and 64; c gets the resume as 8.
        controller.setup().windowFocusChanged(true).windowFocusChanged(false);
        assertEquals(List.of(32, 64), b.events);
        assertEquals(List.of(8), c.events);
        Intent request = new Intent("pick");
        game.startActivityForResult(request, 7);
        b.events.clear();
        c.events.clear();
        b.handles = c.handles = true;
        // With both listeners handling it, the result reaches only one of them, because dispatch
        // stops at the first listener that returns true.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(1, b.events.size() + c.events.size());
        b.events.clear();
        c.events.clear();
        b.handles = c.handles = false;
        // When no listener handles it, each listener with the result bit gets code 16.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(List.of(16), b.events);
        assertEquals(List.of(16), c.events);
        UbiNativeActivity.UnregisterEventsListener(b);
        // An unregistered listener gets nothing more.
        shadowOf(game).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(List.of(16), b.events);
        // a saw start as 1 during setup and pause as 4 here; once a is unregistered, the restart
        // adds nothing.
        controller.pause().stop();
        UbiNativeActivity.UnregisterEventsListener(a);
        controller.start();
        assertEquals(List.of(1, 4), a.events);
    }

    @Test
    public void focusReachesTheEngineAndThePausedFlag() {
        // After pause and resume the game stays paused until the window gains focus.
        controller.setup().pause().resume();
        assertTrue(UbiNativeActivity.s_gamePaused);
        game.getWindow().getDecorView().setSystemUiVisibility(0);
        controller.windowFocusChanged(true);
        assertFalse(UbiNativeActivity.s_gamePaused);
        // Gaining focus sets these system UI visibility flags on the decor view, replacing the 0
        // set above.
        assertEquals(5894, game.getWindow().getDecorView().getSystemUiVisibility());
        controller.windowFocusChanged(false);
        assertTrue(UbiNativeActivity.s_gamePaused);
        assertEquals(List.of("got", "lost"), calls);
    }

    @Test
    public void backIsConsumedAndVolumeKeysAreLeftToTheSystem() {
        controller.setup();
        // Back is consumed on key down, and the activity does not finish on key up.
        assertTrue(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(game.isFinishing());
        // Volume keys are not consumed, and they control the music stream.
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
    }

    @Test
    public void pinchAndTurnReachTheEngineAlsoFromARecreatedActivity() {
        controller.setup();
        pinchAndTurn(game);
        calls.clear();
        // A second activity built after the first also forwards gestures to the engine.
        pinchAndTurn(Robolectric.buildActivity(iStarNativeActivity.class).setup().get());
    }

    private void pinchAndTurn(Activity activity) {
        touch(activity, MotionEvent.ACTION_DOWN, 200, 500);
        // Pointer 1 lands 300 apart from pointer 0; the moves spread the pair to 350 and then 400.
        touch(activity, POINTER_1_DOWN, 200, 500, 500, 500);
        touch(activity, MotionEvent.ACTION_MOVE, 175, 500, 525, 500);
        touch(activity, MotionEvent.ACTION_MOVE, 150, 500, 550, 500);
        // Scale is the current span over the previous one, 400 / 350.
        assertTrue(calls.contains("pinch " + 400f / 350f + " 10.0"));
        // Moving pointer 1 down by 100 over a 400 span turns the line by atan(100 / 400) =
        // 14.036243 degrees from where the gesture began.
        touch(activity, MotionEvent.ACTION_MOVE, 150, 500, 550, 600);
        touch(activity, POINTER_1_UP, 150, 500, 550, 600);
        // Each move reports the turn since the gesture began with true, and lifting pointer 1
        // reports the last turn with false.
        assertEquals(List.of("rotate 0.0 true", "rotate 0.0 true", "rotate 14.036243 true", "rotate 14.036243 false"), turns());
    }

    @Test
    public void turnsAcrossTheHalfCircle() {
        controller.setup();
        touch(game, MotionEvent.ACTION_DOWN, 500, 500);
        touch(game, POINTER_1_DOWN, 500, 500, 200, 510);
        touch(game, MotionEvent.ACTION_MOVE, 500, 500, 200, 490);
        // The pair's direction goes from about 178.09 to about -178.09 degrees; the raw difference
        // is near 356, but the turn is reported the short way round, 2 * atan(10 / 300) = 3.818.
        assertEquals(3.818f, Float.parseFloat(turns().get(0).split(" ")[1]), 0.001f);
    }

    @Test
    public void instanceStateKeepsTheFacebookSession() {
        controller.setup();
        // Logging in through the interface opens a session once the main looper has run.
        FacebookInterface fb = new FacebookInterface();
        fb.Initialise();
        fb.LogIn(true);
        ShadowLooper.idleMainLooper();
        Session open = Session.getActiveSession();
        assertTrue(open.isOpened());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // With the active session and the token cache cleared, only the saved bundle can restore
        // the session.
        Session.setActiveSession(null);
        RuntimeEnvironment.getApplication().getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", 0).edit().clear().commit();
        Robolectric.buildActivity(iStarNativeActivity.class).setup(saved);
        Session restored = Session.getActiveSession();
        // The restored session is a new object that holds the same access token.
        assertNotSame(open, restored);
        assertTrue(restored.isOpened());
        assertEquals(open.getAccessToken(), restored.getAccessToken());
    }

    @Test
    public void musicPausedWithTheGameResumesWithIt() throws Exception {
        // Registers a 60-second track, so the player can be prepared and started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("music.ogg"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer music = new MediaPlayer();
        music.setDataSource("music.ogg");
        music.prepare();
        music.start();
        // Places the running player in the SoundManager instance that the activity pauses and
        // resumes.
        java.lang.reflect.Field player = SoundManager.class.getDeclaredField("m_musicPlayer");
        player.setAccessible(true);
        player.set(SoundManager.getInstance(), music);
        controller.setup().pause();
        assertFalse(music.isPlaying());
        controller.resume();
        assertTrue(music.isPlaying());
        // Music paused before the game pauses stays paused when the game resumes.
        music.pause();
        controller.pause().resume();
        assertFalse(music.isPlaying());
    }

    /**
     * Pointer-down action for the pointer at index 1, with the index shifted into the action's
     * index bits.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    private List<String> turns() {
        return calls.stream().filter(s -> s.startsWith("rotate")).collect(Collectors.toList());
    }

    /**
     * xy holds one x and y pair per pointer, with pointer ids counting up from 0; an odd trailing
     * value is ignored.
     */
    private void touch(Activity activity, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = coords[i].size = 1;
        }
        // Each event comes 10 ms after the last, so gesture timing moves forward, while the down
        // time stays 0.
        time += 10;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}

/*
 * Tests UbiTwitter's login, tweets and follow checks as the engine drives them, with twitter4j
 * pointed at a local Twitter API server that has the account alice. Login starts
 * TwitterWebviewActivity with an authorisation URL. The tests approve the request token on the
 * server, let the web view's client handle the callback URL, and hand the web activity's result
 * back to the game, after which the native login callback is recorded in calls. Each test starts
 * with a new process and a cleared static request token, and closes the server afterwards.
 */
package tests;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.TwitterWebviewActivity;
import org.calranor.UbiTwitter;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.host.TwitterApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** UbiTwitter as the engine calls it; twitter4j talks to the Twitter stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterTest.Engine.class)
public class TwitterTest {
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(UbiTwitter.class)
    public static class Engine {
        /**
         * Records "login" followed directly by both arguments, with no separators.
         */
        @Implementation protected static void onLoginComplete(String m, String id) { calls.add("login" + m + id); }
        @Implementation protected static void onLoginFailed() { calls.add("failed"); }
    }

    private TwitterApiServer server;
    private Activity game;
    private UbiTwitter twitter;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // Cleared because it is static and would otherwise outlive a test.
        Host.setStatic(UbiTwitter.class, "requestToken", null);
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup().get();
        shadowOf(game).clearNextStartedActivities(); // the splash screen
        server = new TwitterApiServer();
        server.pointTwitter4j();
        server.addAccount("alice");
        twitter = start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A new UbiTwitter per call, so the tests can check what a fresh instance restores after a
     * login or logout.
     */
    private static UbiTwitter start() {
        UbiTwitter twitter = new UbiTwitter();
        twitter.Initialise("ck", "cs");
        return twitter;
    }

    /**
     * Invokes a no-argument method by name through reflection, with access checks turned off.
     */
    private void call(String name) throws Exception {
        Method method = UbiTwitter.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(twitter);
    }

    private IntentForResult login() throws Exception {
        call("Login");
        return shadowOf(game).getNextStartedActivityForResult();
    }

    /**
     * Approves, as alice, the request token taken from the URL extra, and returns the callback URL
     * the server gives back.
     */
    private String approve(IntentForResult started) {
        return server.authorize(Uri.parse(started.intent.getStringExtra("URL")).getQueryParameter("oauth_token"), "alice");
    }

    /** The login page goes to url; its result returns to the game. */
    private void web(IntentForResult started, String url) throws Exception {
        Activity web = Robolectric.buildActivity(TwitterWebviewActivity.class, started.intent).setup().get();
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The client must take over the callback URL rather than load it. The web activity's
        // result code and intent are then handed back to the game as an activity result.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        shadowOf(game).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        Host.waitFor(() -> !calls.isEmpty());
    }

    private void loggedIn() throws Exception {
        IntentForResult started = login();
        web(started, approve(started));
    }

    @Test
    public void loginThroughTheWebPage() throws Exception {
        IntentForResult started = login();
        assertEquals(TwitterWebviewActivity.class.getName(), started.intent.getComponent().getClassName());
        // A denied callback records failed. An approved login records the login line, after which
        // Login starts no activity and a new instance can tweet.
        web(started, "callback:///?denied=x");
        assertEquals("[failed]", calls.toString());
        calls.clear();
        loggedIn();
        assertEquals("[login]", calls.toString());
        assertNull(login());
        assertTrue(start().Tweet("restored", "", ""));
        int posted = server.tweets().size();
        // After Logout, neither this instance nor a new one posts, and Login opens the web page
        // again.
        call("Logout");
        assertFalse(twitter.Tweet("after logout", "", ""));
        assertEquals(posted, server.tweets().size());
        assertFalse(start().Tweet("out", "", ""));
        assertNotNull(login());
    }

    @Test
    public void initialiseCompletesALoginFromTheLaunchingCallback() throws Exception {
        // Launching with the approved callback URL as the game's VIEW intent lets Initialise
        // finish the login, and the session survives after that intent is replaced.
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(approve(login()))));
        assertTrue(start().Tweet("hi", "", ""));
        game.setIntent(new Intent());
        assertTrue(start().Tweet("again", "", ""));
    }

    @Test
    public void tweetsPostAsTheLoggedInAccount() throws Exception {
        // Without a login, Tweet returns false and shows the Failed toast. After login, the media
        // variant uploads its bytes, which the server keeps with the second tweet.
        assertFalse(twitter.Tweet("nobody", "", ""));
        assertEquals("Failed", ShadowToast.getTextOfLatestToast());
        loggedIn();
        assertTrue(twitter.Tweet("hello", "", ""));
        assertEquals("Tweet sent", ShadowToast.getTextOfLatestToast());
        assertTrue(twitter.Tweet("picture", new byte[] {1, 2, 3}));
        TwitterApiServer.Tweet tweet = server.tweets().get(1);
        assertEquals("2 alice picture", server.tweets().size() + " " + tweet.screenName + " " + tweet.text);
        assertArrayEquals(new byte[] {1, 2, 3}, tweet.media);
    }

    @Test
    public void followOpensTheProfileAndAsksTheRelationship() throws Exception {
        server.addAccount("bob");
        // FollowUser opens the profile page as a view intent. IsFollowingUser is false before
        // login, and also for accounts that are not followed or do not exist.
        twitter.FollowUser("bob", false);
        assertEquals(Uri.parse("http://twitter.com/bob"), shadowOf(game).getNextStartedActivity().getData());
        server.addFollow("alice", "bob");
        assertFalse(twitter.IsFollowingUser("bob"));
        loggedIn();
        assertTrue(twitter.IsFollowingUser("bob"));
        server.addAccount("carol");
        assertFalse(twitter.IsFollowingUser("carol"));
        assertFalse(twitter.IsFollowingUser("dave"));
    }
}

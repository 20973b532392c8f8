/*
 * Exercises FacebookInterface under Robolectric, with the Engine shadow turning each callback the
 * interface makes to the engine into a string in calls. Host.waitFor holds a test until a
 * condition on that list is met. setUp seeds the local account that a login reports, so a login
 * shows up as "login 42 Ann". Helpers log in, obtain publish permission, and read or write graph
 * data through Request on the active session, so the tests can check what the interface posted or
 * read back. Login, publishing, reads, invitations and session restore are each checked in turn.
 */
package tests;

import android.os.Bundle;

import com.facebook.*;
import com.facebook.widget.WebDialog;
import com.talriro.igalaxy.iStarNativeActivity;

import org.calranor.FacebookInterface;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.facebook.HttpMethod.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** FacebookInterface as the engine calls it, on the Facebook stand-in's local account (id 42, Ann). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookTest.Engine.class)
public class FacebookTest {
    /**
     * Copy-on-write, so callbacks can append from other threads while a test reads the list.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implements(FacebookInterface.class)
    public static class Engine {
        @Implementation protected static void onLoginComplete(String id, String n) { calls.add("login " + id + " " + n); }
        @Implementation protected static void onLoginFailed() { calls.add("failed"); }
        @Implementation protected static void onLikesCompleted(String id, boolean b) { calls.add("likes " + id + " " + b); }
        @Implementation protected static void onPostsCompleted(String id, String p) { calls.add("posts " + id + " " + p); }
        @Implementation protected static void sendFriendsList(String f) { calls.add("friends " + f); }
        @Implementation protected static void onRequestPublishPermissionsComplete(boolean b) { calls.add("publish " + b); }
    }

    private ActivityController<iStarNativeActivity> game;
    private FacebookInterface fb;

    @Before
    public void setUp() throws Exception {
        calls.clear();
        Host.newProcess();
        // Clears any session an earlier test left as the active one.
        Session.setActiveSession(null);
        game = Robolectric.buildActivity(iStarNativeActivity.class).setup();
        // These are the values a login reports back, as in "login 42 Ann".
        game.get().getSharedPreferences("com.facebook.LocalAccount", 0).edit().putString("id", "42").putString("name", "Ann").commit();
        fb = new FacebookInterface();
        fb.Initialise();
    }

    private void login() throws Exception {
        fb.LogIn(true);
        Host.waitFor(() -> calls.contains("login 42 Ann"));
    }

    private void grant() throws Exception {
        // grant runs after login, so the three calls are the earlier login plus the two the
        // comment below names; clearing leaves calls empty for the caller.
        fb.RequestPublishPermissions();
        Host.waitFor(() -> calls.size() == 3); // publish true, and login again for the new token
        calls.clear();
    }

    /**
     * Fields come in key and value pairs, so an odd count throws; the request runs synchronously
     * on the active session and returns the "data" array, or null when the response has none.
     */
    private static JSONArray graph(String path, HttpMethod method, String... fields) {
        Bundle params = new Bundle();
        for (int i = 0; i < fields.length; i += 2) params.putString(fields[i], fields[i + 1]);
        return new Request(Session.getActiveSession(), path, params, method).executeAndWait().getGraphObject().getInnerJSONObject().optJSONArray("data");
    }

    /**
     * Reads key from the first entry of a GET on path, and throws when the data array is empty.
     */
    private static String first(String path, String key) throws Exception {
        return graph(path, GET).getJSONObject(0).getString(key);
    }

    private void feed() {
        // The first argument is empty; "Hello" is the message read back from me/feed later.
        fb.PublishFeed("", "Title", "Hello", "http://l", "http://p");
    }

    private static void toast(String text) throws Exception {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void logInOpensAFailedLoginRetriesAndLogOutClears() throws Exception {
        // LogIn(false) leaves the interface logged out here, and again after LogOut at the end.
        fb.LogIn(false);
        Host.waitFor(() -> true);
        assertFalse(fb.IsLoggedIn());
        fb.LogIn(true);
        // Delivers result code 0, RESULT_CANCELED, for the authorize request as event 16, the
        // result event, so the pending login reports "failed".
        fb.onHandleActivityEvent(16, game.get(), null, Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, 0);
        Host.waitFor(() -> calls.contains("failed"));
        assertFalse(fb.IsLoggedIn());
        login();
        assertTrue(fb.IsLoggedIn());
        fb.LogOut();
        // Three calls: the cancelled login's "failed", the successful login, and one more from
        // LogOut.
        Host.waitFor(() -> calls.size() == 3);
        assertFalse(fb.IsLoggedIn());
        fb.LogIn(false);
        Host.waitFor(() -> true);
        assertFalse(fb.IsLoggedIn());
    }

    @Test
    public void publishPermissionsAreGrantedOnRequest() throws Exception {
        login();
        assertFalse(fb.IsPublishPermissionsAllowed());
        fb.RequestPublishPermissions();
        Host.waitFor(() -> calls.contains("publish true"));
        assertTrue(fb.IsPublishPermissionsAllowed());
    }

    @Test
    public void publishFeedImageAndOpenGraph() throws Exception {
        // Without a session, publishing shows no toast at all.
        feed();
        Host.waitFor(() -> true);
        assertNull(ShadowToast.getLatestToast());
        login();
        // Logged in but without publish permission, the post fails and shows the error toast.
        feed();
        toast("Could not complete Facebook action. Please try later");
        grant();
        feed();
        toast("Message posted successfully");
        fb.PublishImage("Pic", new byte[] {1, 2, 3});
        toast("Image posted successfully");
        // The JSON's score becomes a field of the action, read back as 12 beside the feed's
        // "Hello" and the photo's "Pic".
        fb.PublishOpenGraph("level", "me/igalaxy:complete", "http://o/1", "{\"score\":12}");
        assertEquals("Hello Pic 12", first("me/feed", "message") + " " + first("me/photos", "message") + " "
                + first("me/igalaxy:complete", "score"));
    }

    @Test
    public void postsLikesAndFriendsAreRead() throws Exception {
        // Only two calls are recorded here: empty posts for 7 and no like for 7; the friends
        // request adds nothing.
        fb.RequestPosts("7"); // no session: errors
        fb.RequestLikes("7");
        fb.RequestFriendsList();
        Host.waitFor(() -> calls.size() == 2);
        assertEquals(List.of("posts 7 {\"data\":[]}", "likes 7 false"), calls);
        calls.clear();
        login();
        grant();
        graph("me/feed", POST, "message", "a");
        graph("me/photos", POST, "message", "b");
        // Posting to 7/likes makes the like check for 7 true, while 8 stays false.
        graph("7/likes", POST);
        graph("me/friends", POST, "name", "Bob");
        // Callbacks arrive in request order, so index 0 holds the posts for 42.
        fb.RequestPosts("42");
        fb.RequestPosts("7");
        fb.RequestLikes("7");
        fb.RequestLikes("8");
        Host.waitFor(() -> calls.size() == 4);
        assertEquals(List.of("posts 7 {\"data\":[]}", "likes 7 true", "likes 8 false"), calls.subList(1, 4));
        // substring(9) strips the 9-character prefix "posts 42 " to leave the JSON array, which
        // holds both earlier posts with the newest, "b", first.
        JSONArray posts = new JSONArray(calls.get(0).substring(9));
        assertEquals("2 b", posts.length() + " " + posts.getJSONObject(0).getString("message"));
        fb.RequestFriendsList();
        // The friends callback is already in calls when RequestFriendsList returns; substring(8)
        // drops "friends ".
        assertEquals("Bob", new JSONObject(calls.get(4).substring(8)).getJSONArray("friends").getJSONObject(0).getString("name"));
    }

    @Test
    public void sendInvitationShowsTheRequestsDialog() throws Exception {
        login();
        fb.SendInvitation("Join me");
        // The invitation opens a WebDialog whose message is the invitation text.
        WebDialog dialog = (WebDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Join me", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void theSessionSurvivesReCreation() throws Exception {
        login();
        Bundle saved = new Bundle();
        game.saveInstanceState(saved);
        // Clearing the active session and the token cache leaves the saved bundle as the only
        // source the session can come from.
        Session.setActiveSession(null);
        game.get().getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY", 0).edit().clear().commit();
        ActivityController<iStarNativeActivity> again = Robolectric.buildActivity(iStarNativeActivity.class).setup(saved);
        assertTrue(fb.IsLoggedIn());
        // After a pause and resume, the restored session can still be logged out, which reports
        // "failed".
        again.pause().resume();
        calls.clear();
        fb.LogOut();
        Host.waitFor(() -> calls.contains("failed"));
    }
}

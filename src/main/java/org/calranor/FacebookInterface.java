/*
 * Connects native game code to the Facebook SDK's Session and Request APIs and reports the
 * outcomes back through the native callbacks it declares. Initialise must run first. It stores the
 * host activity and registers for result, resume and pause events; those events hand authorize
 * results to the active session and attach or detach the shared session delegate. When a session
 * opens, that delegate fetches the current user and reports login success or failure to native
 * code. Feed and photo posts run as async tasks started on the UI thread, while Open Graph,
 * friends, likes and posts requests block their calling thread, the last two on a background
 * AsyncTask. The static save and restore methods carry the session through an activity state
 * Bundle.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookInterface implements UbiNativeActivity.ActivityEventsListener {
    private static native void onNativeInit(Class<?> clazz);

    /**
     * The native methods below receive the results of the login, likes, posts, friends and
     * permission flows, and are called from the callbacks that handle those results.
     */
    private static native void onLoginComplete(String userId, String userName);

    private static native void onLikesCompleted(String appId, boolean hasLiked);

    private static native void onPostsCompleted(String pageId, String posts);

    private static native void onLoginFailed();

    private static native void sendFriendsList(String toSend);

    private static native void onRequestPublishPermissionsComplete(boolean result);

    /**
     * Reset to "" by Initialise and replaced by SetDownloadLink; PublishImage logs it.
     */
    private String m_downloadLink;

    /**
     * Static and shared by all instances. It is null until Initialise runs, and UI-thread posting,
     * toasts and new sessions all depend on it.
     */
    private static Activity s_hostActivity = null;

    /**
     * A single delegate instance, so the callback that resume adds and pause removes is the same
     * object LogIn passes to openActiveSession.
     */
    private static FacebookSessionDelegate m_facebookSessionDelegate;

    private static final String TAG = "FacebookInterface";

    static {
        onNativeInit(FacebookInterface.class);
        // Assigned during class initialization, so the application ID is set before LogIn or
        // onRestoreSession can create a Session.
        Session.APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";
        m_facebookSessionDelegate = new FacebookSessionDelegate();
    }

    public FacebookInterface() {

    }

    public void Initialise() {
        m_downloadLink = "";
        s_hostActivity = UbiNativeActivity.s_gameActivity;

        // Resume and pause attach and detach the session callback
        UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_RESULT | UbiNativeActivity.ACTIVITY_EVENT_RESUME | UbiNativeActivity.ACTIVITY_EVENT_PAUSE);
        // As we are requesting access tokens
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
    }

    public void Deinitialise() {
        UbiNativeActivity.UnregisterEventsListener(this);
    }

    /**
     * LogIn
     * <p/>
     * Ask the user to log in with Facebook.
     * Calling this will check if the user is logged in.
     * If the session is not open yet, it is opened with the session delegate as callback.
     *
     * @param createSession - passed on to Session.openActiveSession as allowLoginUI.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    public void LogIn(boolean createSession) {
        Session session = Session.getActiveSession();

        // A missing session, or one whose last login failed, is replaced by a new Session bound to
        // the host activity.
        if ((session == null) || (session.getState() == SessionState.CLOSED_LOGIN_FAILED)) {
            UbiDebug.i(TAG, "Facebook: LogIn - GetActiveSession returned null");
            session = new Session(s_hostActivity);
        }
        Session.setActiveSession(session);

        // An already open session is left as it is and triggers no callback, so native code gets
        // no new onLoginComplete in that case.
        if (!session.isOpened()) {
            UbiDebug.i(TAG, "Facebook: LogIn - open active session!!");
            // createSession is the allowLoginUI flag. With false, no login UI is shown. Either
            // way, the outcome arrives in FacebookSessionDelegate.call.
            Session.openActiveSession(s_hostActivity, createSession, m_facebookSessionDelegate);
        }
    }

    /**
     * Logout
     * <p/>
     * Logs out the user from Facebook.
     * The Session is closed and token information cleared.
     */
    public void LogOut() {
        Session currentSession = Session.getActiveSession();
        if (currentSession == null) {
            UbiDebug.i(TAG, "Facebook: No active session to logout from");
        } else {
            // The cached token is cleared along with the session, so a later LogIn must authorize
            // again.
            currentSession.closeAndClearTokenInformation();
            // With no active session, IsLoggedIn returns false and the next LogIn builds a new
            // Session.
            Session.setActiveSession(null);
        }
    }

    /**
     * IsLoggedIn
     * If Session is not null, get the State currently associated to the same. If the state is not Open, the user is not logged in or the session has not been initialized.
     */
    public boolean IsLoggedIn() {

        boolean state = false;
        Session session = Session.getActiveSession();
        if (session == null) {
        } else {
            // Only the open state counts; a session that is created, opening or closed reports
            // false.
            state = session.isOpened();
        }
        return state;
    }

    public boolean IsPublishPermissionsAllowed() {
        UbiDebug.i(TAG, "Facebook: Querying permissions");
        Session session = Session.getActiveSession();

        boolean result = false;

        if (session == null) {
            UbiDebug.i(TAG, "Facebook: Querying permissions -> no active session");
        } else {
            List<String> permissions = session.getPermissions();
            String permsString = "Facebook: Permissions are: [";
            // Builds a log line such as "[publish_actions,basic_info,]", with a trailing comma
            // before the bracket.
            for (int i = 0; i < permissions.size(); i++) {
                permsString += permissions.get(i) + ",";
            }
            permsString += "]";
            UbiDebug.i(TAG, permsString);

            // True only when every entry of PERMISSIONS (here just publish_actions) is among the
            // granted permissions.
            result = permissions.containsAll(PERMISSIONS);

        }

        return result;
    }

    public void RequestPublishPermissions() {
        UbiDebug.i(TAG, "Facebook: Requesting new permissions");
        Session session = Session.getActiveSession();

        if (session == null) {
            UbiDebug.i(TAG, "Facebook: Requesting new permissions -> no active session");
        } else {

            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                    s_hostActivity, PERMISSIONS);

            // The anonymous callback reports the result to native code on the session's next
            // status change.
            newPermissionsRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Recomputes the answer from the active session's permissions instead of
                    // inspecting state, so a cancelled or failed request reports whatever is
                    // granted now. The callback then removes itself, so later status changes do
                    // not report again.
                    onRequestPublishPermissionsComplete(IsPublishPermissionsAllowed());
                    session.removeCallback(this);
                }
            });

            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    /**
     * setDownloadLink
     *
     * @param link - the download link of the game
     */
    public void SetDownloadLink(String link) {
        m_downloadLink = link;
    }

    /**
     * publishFeed
     * <p/>
     * Posts a message in a specific Facebook profile.
     * First it initializes a parameter object which stores the information that will be posted,
     * then posts it asynchronously if there is an active session.
     *
     * @param text        - unused
     * @param link_title  - title of the link
     * @param description - message description
     * @param linkURL     - URL to make external
     * @param picURL      - image url
     */
    public void PublishFeed(String text, String link_title, String description, String linkURL, String picURL) {
        UbiDebug.i(TAG, "Facebook: Publish post");

        final Session session = Session.getActiveSession();

        // With no active session, nothing is posted, and neither a toast nor a native callback
        // follows.
        if (session == null) {

        } else
        {// If there is an active session.
            Bundle params = new Bundle();
            // description goes to "message" and link_title to "caption"; text is not put in the
            // bundle.
            params.putString("message", description);
            params.putString("caption", link_title);
            params.putString("link", linkURL);
            params.putString("picture", picURL);
            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    UbiDebug.i(TAG, "Facebook: feed response ->" + response.getError() + " " + response.toString());
                    if (response.getError() == null) {
                        makeToast("Message posted successfully");
                    } else {
                        FacebookRequestError error = response.getError();
                        treatFacebookError(error);
                    }
                }
            };

            final Request request = new Request(session, "me/feed", params,
                    HttpMethod.POST, callback);

            // The task is created here, but its execute call is posted to the UI thread, because
            // AsyncTask must be started from the main thread.
            final RequestAsyncTask task = new RequestAsyncTask(request);
            s_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    task.execute();
                }
            });

        }
    }

    /**
     * Posts to the given graph path with objectName stored under the key named by param, plus any
     * entries from cparams. executeAndWait blocks the calling thread until the response and its
     * callback have run. Errors are only logged.
     */
    public void PublishOpenGraph(String param, String url, String objectName, String cparams) {
        Request.Callback callback = new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                if (null != error) {
                    UbiDebug.i(TAG,
                            "Facebook Open graph error: " + error.getErrorMessage());
                }
            }
        };

        Bundle postParams = new Bundle();
        postParams.putString(param, objectName);

        UbiDebug.i(TAG, "Facebook cparams: " + cparams);

        // A null or unparsable cparams adds nothing beyond the single param entry, and the request
        // is still sent.
        if (null != cparams) {
            try {
                JSONObject json = new JSONObject(cparams);
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    // Each value is converted to text: {"level":3,"won":true} adds "level"="3" and
                    // "won"="true", and a nested object is added as its JSON text.
                    String value = json.get(key).toString();

                    UbiDebug.i(TAG, "Facebook key: " + key);
                    UbiDebug.i(TAG, "Facebook Value:" + value);

                    postParams.putString(key, value);
                }
            } catch (Exception e) {
            }
        }
        Request request =
                new Request(Session.getActiveSession(), url, postParams, HttpMethod.POST);
        request.setCallback(callback);
        request.executeAndWait();
    }

    /**
     * PublishImage
     * <p/>
     * Allows the user to make a post with an image.
     * First initializes a parameter object and populates it with the parameters needed (message and photo)
     * Requires an active Session
     * The actual photo request is made asynchronously
     */
    public void PublishImage(String message, byte[] pictureData) {
        UbiDebug.i(TAG, "Facebook: Publish image");

        Session session = Session.getActiveSession();

        if (session == null) {// No active session
            UbiDebug.i(TAG, "Facebook: There's not an active session. Doing nothing");
        } else {
            Bundle params = new Bundle();
            UbiDebug.i(TAG, "Facebook: Debug - Picture size = " + pictureData.length);
            UbiDebug.i(TAG, "Facebook: Debug - Picture [2] = " + pictureData[2]);

            params.putString("message", message);
            // The image travels in the bundle as raw bytes, next to the caption message.
            params.putByteArray("picture", pictureData);

            UbiDebug.i(TAG, "Facebook: Publish image download link is: " + m_downloadLink);

            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    UbiDebug.i(TAG, "Facebook: feed response ->" + response.getError() + " " + response.toString());
                    if (response.getError() == null) {
                        makeToast("Image posted successfully");
                    } else {
                        FacebookRequestError error = response.getError();
                        treatFacebookError(error);
                    }
                }
            };

            final Request request = new Request(session, "me/photos", params,
                    HttpMethod.POST, callback);

            final RequestAsyncTask task = new RequestAsyncTask(request);
            s_hostActivity.runOnUiThread(new Runnable() {
                public void run() {
                    task.execute();
                }
            });
        }
    }

    /**
     * Shows the error's user title if the user should be notified, otherwise a generic message
     *
     * @param error - Facebook error that we are treating
     */
    private void treatFacebookError(FacebookRequestError error) {
        // Shows the SDK's user-facing title when the error asks to notify the user; otherwise it
        // shows a generic retry message.
        if (error.shouldNotifyUser()) {
            makeToast(error.getErrorUserTitle());
        } else {
            makeToast("Could not complete Facebook action. Please try later");
        }
    }

    /**
     * Checks each element of subset with contains on superset. An empty subset returns true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only for an authorize activity result. Every other result, and all resume and
     * pause events, return false.
     */
    public boolean onHandleActivityEvent(int eventType, Activity activity, Intent data, int requestCode, int resultCode) {

        UbiDebug.i(TAG, "eventType : " + eventType + " - activity : " + activity + " - data : " + data
                + " - requestCode : " + requestCode + " - resultCode : " + resultCode);
        switch (eventType) {
            case UbiNativeActivity.ACTIVITY_EVENT_RESULT:
                // The result is forwarded so the session can finish its login. A cancelled result
                // also clears the active session, so the next LogIn starts with a new Session.
                if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
                    Session currentSession = Session.getActiveSession();
                    if (currentSession != null) {
                        currentSession.onActivityResult(activity, requestCode, resultCode, data);
                        if (resultCode == Activity.RESULT_CANCELED) {
                            Session.setActiveSession(null);
                        }
                    }
                    return true;
                }
                break;
            case UbiNativeActivity.ACTIVITY_EVENT_RESUME:
                // Attaching on resume and detaching on pause means the shared delegate gets no
                // status changes while the activity is paused.
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().addCallback(m_facebookSessionDelegate);
                }
                break;
            case UbiNativeActivity.ACTIVITY_EVENT_PAUSE:
                if (Session.getActiveSession() != null) {
                    Session.getActiveSession().removeCallback(m_facebookSessionDelegate);
                }
                break;

            default:
                break;
        }
        return false;
    }


    private static class FacebookSessionDelegate implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            UbiDebug.i(TAG, "Facebook: Callback called!!");

            // When the Me request fails, the error is only logged, and native code receives
            // neither onLoginComplete nor onLoginFailed.
            if (session.isOpened()) {// If the session is open, request information about the user.
                UbiDebug.i(TAG, "Facebook: Session is opened!!");
                Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (response.getError() != null) {
                            UbiDebug.i(TAG, "Facebook: ME request completed - response: "
                                    + ((response.getError() != null) ? response.getError().getErrorMessage() : "") + " - user: " + user);
                        } else {
                            UbiDebug.i(TAG, "Facebook: ME request completed - went OK - user: " + user);
                            onLoginComplete(user.getId(), user.getName());
                        }
                    }
                });

            } else if (state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED) {
                // If the session is closed
                UbiDebug.i(TAG, "Facebook: Session is NOT opened!!");
                onLoginFailed();

            }
            // Check for errors.
            if (exception != null) {
                // Print the error.
                exception.printStackTrace();
            }
        }
    }

    /**
     * data[0] selects the command and data[1] carries the id; an unknown command does nothing.
     * Each graph request blocks in doInBackground, so its callback runs on the background thread
     * before the task finishes.
     */
    class executeGraphPathRequest extends AsyncTask<String, Void, Void> {
        public static final String REQUEST_LIKES = "LIKES";
        public static final String REQUEST_POSTS = "POSTS";

        protected Void doInBackground(String... data) {
            String command = data[0];
            String id = data[1];
            if (command.equals(REQUEST_LIKES)) {
                asyncRequestLikes(id);
            } else if (command.equals(REQUEST_POSTS)) {
                asyncRequestPosts(id);
            }
            return null;
        }

        public void asyncRequestLikes(final String appId) {
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    boolean hasLiked = false;
                    if (null != error) {
                        UbiDebug.i(TAG, "Facebook request likes error: " + error.getErrorMessage());
                    } else {
                        GraphObject graphObject = response.getGraphObject();
                        JSONObject innerJSON = graphObject.getInnerJSONObject();
                        UbiDebug.i(TAG, "Facebook getLikes returned = " + innerJSON.toString());

                        //should have an array called data which contains the like
                        JSONArray array = innerJSON.optJSONArray("data");
                        // Any non-empty data array counts as a like. An error or a missing or
                        // empty array still reports false for the same appId.
                        if ((null != array) && (array.length() > 0)) {
                            hasLiked = true;
                        }
                    }
                    onLikesCompleted(appId, hasLiked);
                }
            };

            // For appId "123", the path is "me/likes/123".
            String path = "me/likes/" + appId;
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), path, callback);
            request.executeAndWait();
        }

        public void asyncRequestPosts(final String pageId) {
            Request.Callback callback = new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
                    FacebookRequestError error = response.getError();
                    // This default is sent on error or when there are no posts. On success with
                    // posts, the bare array text, such as [{...}], is sent instead, so native code
                    // gets two different shapes.
                    String completeJson = "{\"data\":[]}";
                    if (null != error) {
                        UbiDebug.i(TAG, "Facebook request posts error: " + error.getErrorMessage());
                    } else {
                        GraphObject graphObject = response.getGraphObject();
                        JSONObject innerJSON = graphObject.getInnerJSONObject();
                        UbiDebug.i(TAG, "Facebook getPosts returned = " + innerJSON.toString());

                        //should have an array called data which contains the posts
                        JSONArray array = innerJSON.optJSONArray("data");
                        if ((null != array) && (array.length() > 0)) {
                            completeJson = array.toString();
                        }


                    }
                    onPostsCompleted(pageId, completeJson);
                }
            };

            // For pageId "42", the path is "42/posts".
            String path = pageId + "/posts";
            Request request = Request.newGraphPathRequest(Session.getActiveSession(), path, callback);
            request.executeAndWait();
        }
    }

    public void RequestFriendsList() {
        // Blocks the calling thread until the friends list arrives. On error, nothing is sent to
        // native code.
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {

            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                FacebookRequestError error = response.getError();
                if (null != error) {
                    UbiDebug.i(TAG, "Facebook request friends error: " + error.getErrorMessage());
                } else {
                    // build the JSON string
                    String result = "{\"friends\":[";
                    Iterator<GraphUser> iter = users.iterator();
                    while (iter.hasNext()) {
                        GraphUser user = iter.next();
                        // Null entries add nothing to the result string.
                        if (null != user) {
                            // Users are joined in the friends array. For example, two users
                            // give {"friends":[{...},{...}]}.
                            result += user.getInnerJSONObject().toString();
                            if (iter.hasNext() == true) {
                                result += ",";
                            }
                        }
                    }
                    result += "]}";
                    UbiDebug.i(TAG, "Facebook request getFriends resulting string is = " + result);

                    sendFriendsList(result);
                }
            }
        }).executeAndWait();
    }

    /**
     * Builds the requests dialog on the UI thread, because a WebDialog is a view. Errors are
     * logged, and completion values are not used.
     */
    private void showDialogWithoutNotificationBar(String action, final Bundle params) {
        s_hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new WebDialog.RequestsDialogBuilder(s_hostActivity, Session.getActiveSession(), params)
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                if (error != null) {
                                    UbiDebug.e(TAG,
                                            "Facebook send dialog threw an error", error);
                                }
                            }
                        })
                        .build()
                        .show();
            }
        });
    }

    public void SendInvitation(String message) {
        UbiDebug.i(TAG, "Sending game invites!");
        Bundle params = new Bundle();
        params.putString("message", message);
        // The message becomes the text shown in the requests dialog.
        showDialogWithoutNotificationBar("apprequests", params);
    }

    public void RequestLikes(String id) {
        // A new task is built on each call, because an AsyncTask instance can be executed only
        // once.
        new executeGraphPathRequest().execute(executeGraphPathRequest.REQUEST_LIKES, id);
    }

    public void RequestPosts(String id) {
        new executeGraphPathRequest().execute(executeGraphPathRequest.REQUEST_POSTS, id);
    }

    public static void onRestoreSession(Activity activity, Bundle bundle) {
        Session.APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";
        // Simple test to see if receiving a Bundle tries to restore it.
        UbiDebug.i(TAG, "Facebook - Bundle is: " + bundle);

        SessionRestoreStatusCallback callback = new SessionRestoreStatusCallback();
        // A null result leads to a new Session below; otherwise the restored session becomes the
        // active one.
        Session restoredSession = Session.restoreSession(activity, null, callback, bundle);

        UbiDebug.i(TAG, "Facebook restored session is: " + restoredSession);
        if (restoredSession == null) {

            Session session = new Session(activity);
            Session.setActiveSession(session);
            // An open session is reopened with the login UI allowed. Otherwise the cache is tried,
            // and then a no-UI open with the restore callback, so neither path shows the login
            // screen.
            if (session.isOpened()) {
                UbiDebug.i(TAG, "Facebook: open active session!!");
                Session.openActiveSession(activity, true, m_facebookSessionDelegate);
            } else {
                Session cachedSession = Session.openActiveSessionFromCache(activity);
                UbiDebug.i(TAG, "Session from cache is : " + cachedSession + " and is open is: " + (cachedSession != null ? cachedSession.isOpened() : false));
                Session sessionWithoutUI = Session.openActiveSession(activity, false, callback);
                UbiDebug.i(TAG, "Session from openActiveSession is : " + sessionWithoutUI + " and is open is: " + (sessionWithoutUI != null ? sessionWithoutUI.isOpened() : false));
            }
        } else {
            Session.setActiveSession(restoredSession);
        }
    }

    public static void onSaveSession(Bundle bundle) {
        Session session = Session.getActiveSession();
        UbiDebug.i(TAG, "Facebook saving session is: " + session);
        if (session != null) {
            // Writes the session state into the bundle. With no active session, the bundle is left
            // untouched.
            Session.saveSession(session, bundle);
        }
    }

    private static class SessionRestoreStatusCallback implements Session.StatusCallback {
        public void call(Session session, SessionState state, Exception exception) {
            UbiDebug.i(TAG, "Session restored is: " + session + "\nAnd state is: " + state);
            // Only logs: OPENED is reported as restored, and any other state just prints its
            // exception, if there is one.
            if (state == SessionState.OPENED) {
                UbiDebug.i(TAG, "Session Restored!");
            } else {
                if (exception != null) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private void makeToast(final String stringToDisplay) {
        // The toast is posted to the UI thread, since callers may be on background threads, and it
        // uses the application context.
        s_hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(s_hostActivity.getApplicationContext(), stringToDisplay, Toast.LENGTH_SHORT).show();
            }
        });
    }
}

/*
 * Connects native game code to Twitter through twitter4j, keeping the OAuth login in shared
 * preferences. Initialise builds a client from the consumer values and either restores a stored
 * access token or finishes an OAuth callback found in the launching intent. Login fetches a
 * request token and opens TwitterWebviewActivity for a result. That result comes back through
 * onHandleActivityEvent, whose background task swaps the verifier for an access token, stores it
 * and calls onLoginComplete or onLoginFailed. Initialise must run first, because the other methods
 * use the host activity, client and preferences it sets.
 */
package org.calranor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import twitter4j.Relationship;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class UbiTwitter implements UbiNativeActivity.ActivityEventsListener
{
	private static final String TAG = "UbiTwitter";

	// Twitter oauth urls
	static final String URL_TWITTER_AUTH = "auth_url";
	/**
	 * Key of the verifier, read both as a query parameter of the callback URI and as an extra in
	 * the web view's result.
	 */
	static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	static final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";

	// Preference Constants
	static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
	/**
	 * Token, secret and flag are written together after a successful exchange; IsLoggedIn reads
	 * only the flag.
	 */
	static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	static String PREFERENCE_NAME = "twitter_oauth";

	static
	{
		// Runs once when the class loads, before any instance exists, passing the class to the
		// native side.
		onNativeInit(UbiTwitter.class);
	}

	// Twitter related
	private Activity 	m_hostActivity 			= null;
	private Twitter 	m_twitterClient 		= null;
	/**
	 * Static so that the request token stored by Login is still there when Initialise or
	 * AsyncThreadGetAccessToken exchange it for an access token.
	 */
	private static RequestToken requestToken 	= null;
	/**
	 * Assigned only in Initialise when both consumer values are non-blank; IsLoggedIn, Logout and
	 * the token exchange all read it.
	 */
	private static SharedPreferences mSharedPreferences;

	/**
	 * Request code given to startActivityForResult in Login and matched in onHandleActivityEvent
	 * to recognise the web view's result.
	 */
	private int REQUEST_AUTHORIZATION = 3947;

	public UbiTwitter()
	{
	}

	/**
	 * Reads the consumer values current at call time, so SetConsumerKeys must run before any
	 * client is built; each call builds a new configuration.
	 */
	private Configuration getConfiguration()
	{
		return new ConfigurationBuilder()
				.setOAuthConsumerKey(UbiTwitterConstants.GetConsumerToken())
				.setOAuthConsumerSecret(UbiTwitterConstants.GetConsumerTokenSecret()).build();
	}

	/**
	 *	Initialise Twitter with consumerKey, consumerSecret
	 */
	@SuppressWarnings("deprecation")
	public void Initialise(String consumerKey, String consumerSecret)
	{
		UbiDebug.i(TAG,"Initialise UbiTwitter");

		m_hostActivity = UbiNativeActivity.s_gameActivity;
		UbiTwitterConstants.SetConsumerKeys(consumerKey, consumerSecret);

		// Bitmask of wanted events; onHandleActivityEvent acts only on RESULT events.
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_RESUME | UbiNativeActivity.ACTIVITY_EVENT_RESULT);

		// The client is built before the blank check, so it exists even when the preferences are
		// never opened.
		m_twitterClient = new TwitterFactory(getConfiguration()).getInstance();

		// Trimming makes whitespace count as empty, so "  " gives length 0; preferences are then
		// not opened and mSharedPreferences keeps its earlier value.
		if(UbiTwitterConstants.GetConsumerToken().trim().length() == 0 || UbiTwitterConstants.GetConsumerTokenSecret().trim().length() == 0)
		{
			UbiDebug.i(TAG,"Twitter oAuth tokens - Please set your twitter oauth tokens first!");
		}
		else
		{
			// Shared Preferences
			mSharedPreferences = m_hostActivity.getApplicationContext().getSharedPreferences(
					"MyPref", Context.MODE_PRIVATE);

			if (!IsLoggedIn())
			{
				Uri uri = m_hostActivity.getIntent().getData();
				// Only an intent whose data starts with the callback URL carries the verifier from
				// the OAuth redirect.
				if (uri != null && uri.toString().startsWith(UbiTwitterConstants.OAUTH_CALLBACK_URL)) 
				{
					UbiDebug.i(TAG,"UbiTwitter: not logged in. getIntent().getData(): " + uri.toString());

					String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);

					try 
					{
						// Any failure is only logged, nothing is stored, and the user stays logged
						// out.
						AccessToken accessToken = m_twitterClient.getOAuthAccessToken(requestToken, verifier);

						SharedPreferences.Editor e = mSharedPreferences.edit();

						e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
						e.putString(PREF_KEY_OAUTH_SECRET,
								accessToken.getTokenSecret());
						e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
						// commit writes synchronously, so IsLoggedIn returns true as soon as this
						// returns.
						e.commit();

						UbiDebug.i(TAG,"> access token stored");
					}
					catch (Exception e)
					{
						UbiDebug.i(TAG,"> " + e.getMessage());
					}
				}
				else
				{
					// Also reached when uri is null, which logs the text "null".
					UbiDebug.i(TAG,"UbiTwitter: not logged in. wrong uri: " + uri);
				}
			}
			else
			{
				// Falls back to "" if a key is missing even though the login flag is set.
				String token 	= mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
				String secret 	= mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");

				UbiDebug.i(TAG,"UbiTwitter: Setting stored access token");
				// Attaching the stored token authorises later calls without a new login.
				m_twitterClient.setOAuthAccessToken(new AccessToken(token, secret));
			}
		}
	}

	/**
	 *	Opens an Intent ACTION_VIEW with URI http://twitter.com/username
	 */
	public void FollowUser(String userName, boolean tryForceRefresh)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://twitter.com/" + userName));
		m_hostActivity.startActivity(intent);
	}

	public boolean IsFollowingUser(String userName)
	{
		boolean bIsFollowing = false;
		try 
		{
			// Needs an authorised client; any exception, including a missing token, makes the
			// method return false.
			String srcUser = m_twitterClient.getScreenName();
			UbiDebug.i(TAG,"UbiTwitter::IsFollowing user " + srcUser + " to " + userName);

			// The authenticated user is the source and userName the target.
			Relationship relationship = m_twitterClient.showFriendship(srcUser, userName);

			bIsFollowing = relationship.isSourceFollowingTarget();
		} 
		catch (Exception e) 
		{
			UbiDebug.i(TAG,"UbiTwitter:: is following user fails: " + e.getMessage());
			e.printStackTrace();
			bIsFollowing = false;
		}
		return bIsFollowing;
	}

	/**
	 *	Optional. The cleanup function, called from onDestroy
	 */
	public void Deinitialise()
	{
		UbiNativeActivity.UnregisterEventsListener(this);

		// After this, any method that uses the host activity or client throws a
		// NullPointerException until Initialise runs again.
		m_hostActivity = null;
		m_twitterClient = null;
	}

	/**
	 *	Sends UbiTwitter post ( just text ) 
	 */
	public boolean Tweet(String msg, String consumerKey, String accessToken)
	{
		try
		{
			// A blocking network call made on the caller's thread.
			m_twitterClient.updateStatus(msg);
			makeToast("Tweet sent");
		}
		catch(Exception e)
		{
			UbiDebug.i(TAG,"Tweet failed");
			e.printStackTrace();
			makeToast("Failed");
			return false;
		}
		UbiDebug.i(TAG,"Tweet successful");
		return true;
	}

	/**
	 *	Sends UbiTwitter post ( image + text ) 
	 */
	public boolean Tweet(String text, byte[] image)
	{
		try 
		{
			// A null image throws inside this try, so the method shows "Failed" and returns false.
			InputStream is = new ByteArrayInputStream(image);
			StatusUpdate su = new StatusUpdate(text);
			// The bytes are attached as media named "picture" and sent with the status text in a
			// single update.
			su.setMedia("picture", is);
			m_twitterClient.updateStatus(su);
			makeToast("Tweet sent");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			makeToast("Failed");
			return false;
		}
		return true;
	}

	/**
	 *	Function to make a Toast with the provide string. Runs on the UI thread.
	 */
	private void makeToast(final String toast)
	{
		// Toasts must be shown on the UI thread; posting there lets background callers such as
		// AsyncThreadGetAccessToken use this method.
		m_hostActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(m_hostActivity.getApplicationContext(), toast, Toast.LENGTH_SHORT).show();					
			}
		});
	}

	@Override
	public boolean onHandleActivityEvent(int eventType, Activity activity, Intent intent, int requestCode, int resultCode)
	{
		UbiDebug.i(TAG, "UbiTwitter - eventType: " + eventType + " - requestCode: " + requestCode + " - resultCode: " + resultCode);		

		boolean bHandledEvent = false;

		switch (eventType)
		{
		case UbiNativeActivity.ACTIVITY_EVENT_RESULT:
		{
			// Other request codes, and result codes other than OK and CANCELED, are reported as
			// not handled.
			if (requestCode == REQUEST_AUTHORIZATION)
			{
				if (resultCode == Activity.RESULT_OK) 
				{
					// The token exchange runs off the UI thread because it makes network calls.
					new AsyncThreadGetAccessToken().execute(intent);
					bHandledEvent = true;
				}
				else if (resultCode == Activity.RESULT_CANCELED)
				{
					// A cancelled web view is reported to native code as a failed login.
					onLoginFailed();
					bHandledEvent = true;
				}
			}
			break;
		}
		
		}

		return bHandledEvent;
	}
	
	private class AsyncThreadGetAccessToken extends AsyncTask<Intent, Void, Void>
	{
		@Override
		protected Void doInBackground(Intent... params)
		{
			UbiDebug.i(TAG,"UbiTwitter: starting set of accessToken");
			try
			{
				Intent intent = params[0];
				// If the result intent has no extras, getExtras returns null and the resulting
				// exception ends in onLoginFailed.
				UbiDebug.i(TAG,"UbiTwitter: getting access token - data: " +  intent.getExtras().toString());
				
				for (String str : intent.getExtras().keySet())
					UbiDebug.i(TAG,"UbiTwitter: getting access token - Bundle key: " + str + " value: " + intent.getExtras().get(str));

				// oAuth verifier
				if (intent.getExtras().get(URL_TWITTER_OAUTH_VERIFIER) == null)
				{
					// Without a verifier the login flow starts again: a new request token and web
					// view.
					Login();
				}
				else
				{
					// Get the access token
					String verifier = intent.getExtras().get(URL_TWITTER_OAUTH_VERIFIER).toString();
					
					// Does the same exchange as Initialise, but here success is also reported to
					// native code.
					AccessToken accessToken = m_twitterClient.getOAuthAccessToken(requestToken, verifier);

					// Shared Preferences
					SharedPreferences.Editor e = mSharedPreferences.edit();

					// After getting access token, access token secret
					// store them in application preferences
					e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
					e.putString(PREF_KEY_OAUTH_SECRET,accessToken.getTokenSecret());
					// Store login status - true
					e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
					e.commit(); // save changes

					UbiDebug.i(TAG,"UbiTwitter: accessToken stored");

					// Both arguments are passed as empty strings.
					onLoginComplete("","");
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				UbiDebug.i(TAG,"UbiTwitter getting access token failed");
				// Any failure here, such as missing extras or a rejected verifier, is reported as
				// a failed login.
				onLoginFailed();
			}
			return null;
		}
	}

	// Login stuff
	private void Login()
	{
		if (!IsLoggedIn())
		{
			try
			{
				// A fresh client carries no access token from an earlier session when it asks for
				// the request token.
				m_twitterClient  = new TwitterFactory(getConfiguration()).getInstance();
				// Passing the callback URL makes the provider redirect to that URI once the user
				// authorises.
				requestToken = m_twitterClient.getOAuthRequestToken(UbiTwitterConstants.OAUTH_CALLBACK_URL);

				Intent intent = new Intent(m_hostActivity, TwitterWebviewActivity.class);
				// The web view receives the authentication URL in the "URL" extra; its result
				// returns through onHandleActivityEvent.
				intent.putExtra("URL", requestToken.getAuthenticationURL());
				m_hostActivity.startActivityForResult(intent, REQUEST_AUTHORIZATION);
			}
			catch (TwitterException e)
			{
				// A failed request-token fetch is reported to native code as a failed login.
				e.printStackTrace();
				onLoginFailed();
			}
		}
		else
		{
			// user already logged into twitter
			makeToast("Already Logged into twitter");
		}
	}

	/**
	 * Logout From twitter
	 * */
	private void Logout()
	{
		// Clear the shared preferences
		SharedPreferences.Editor e = mSharedPreferences.edit();
		// Clearing all three keys makes IsLoggedIn false, and a fresh client holds no access token.
		e.remove(PREF_KEY_OAUTH_TOKEN);
		e.remove(PREF_KEY_OAUTH_SECRET);
		e.remove(PREF_KEY_TWITTER_LOGIN);
		e.commit();
		m_twitterClient = new TwitterFactory(getConfiguration()).getInstance();

	}

	private boolean IsLoggedIn()
	{
		// Reads only the flag, and needs mSharedPreferences to have been set by Initialise.
		return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
	}

	// Native callback
	private static native void onLoginComplete(String message, String userId);
	/**
	 * Native callbacks that report the login outcome to game code.
	 */
	private static native void onLoginFailed();

	private static native void onNativeInit(Class<?> twitter);
}

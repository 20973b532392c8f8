// Stand-in for the Facebook SDK 3 (com.facebook.Session): a session of the device's local account that opens when
// the login UI is allowed or a token is cached (SharedPreferences), is granted the permissions it asks for, and saves
// to and restores from a Bundle. State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Session {
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public static String APPLICATION_ID;

	private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";
	private static final String STATE_KEY = "state";
	private static final String APPLICATION_ID_KEY = "applicationId";
	private static final String PENDING_KEY = "pendingPermissions";

	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		// The local account grants without a login activity, so the activity is not kept.
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public final NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	final Context context;
	private final String applicationId;
	private final TokenCachingStrategy tokenCache;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state;
	private String token = "";
	private List<String> permissions = new ArrayList<String>();
	// The permissions an authorization in progress asks for, all of them once granted.
	private ArrayList<String> pendingPermissions;

	public Session(Context currentContext) {
		this(currentContext, null, null);
	}

	private Session(Context currentContext, TokenCachingStrategy cachingStrategy, Bundle saved) {
		context = currentContext.getApplicationContext();
		tokenCache = (cachingStrategy != null) ? cachingStrategy : new SharedPreferencesTokenCache(context);
		if (saved != null) {
			applicationId = saved.getString(APPLICATION_ID_KEY);
			state = SessionState.valueOf(saved.getString(STATE_KEY));
			token = saved.getString(TokenCachingStrategy.TOKEN_KEY);
			permissions = saved.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
			ArrayList<String> pending = saved.getStringArrayList(PENDING_KEY);
			if (pending != null) {
				// A session saved during an authorization posts the grant again on restore, so it
				// still completes on the main thread without any activity result.
				authorize(pending);
			}
		} else {
			applicationId = APPLICATION_ID;
			Bundle cached = tokenCache.load();
			String cachedToken = (cached != null) ? cached.getString(TokenCachingStrategy.TOKEN_KEY) : null;
			if (cachedToken != null) {
				token = cachedToken;
				List<String> cachedPermissions = cached.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
				if (cachedPermissions != null) {
					permissions = cachedPermissions;
				}
				state = SessionState.CREATED_TOKEN_LOADED;
			} else {
				state = SessionState.CREATED;
			}
		}
	}

	public static final synchronized Session getActiveSession() {
		return activeSession;
	}

	public static final synchronized void setActiveSession(Session session) {
		activeSession = session;
	}

	// Opens a new session and makes it active when a token is cached or the login UI is allowed; else null.
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return openActiveSession((Context) activity, allowLoginUI, callback);
	}

	public static Session openActiveSessionFromCache(Context context) {
		return openActiveSession(context, false, null);
	}

	private static Session openActiveSession(Context context, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(context);
		if ((session.getState() != SessionState.CREATED_TOKEN_LOADED) && !allowLoginUI) {
			return null;
		}
		setActiveSession(session);
		session.addCallback(callback);
		session.open();
		return session;
	}

	private synchronized void open() {
		if (state == SessionState.CREATED_TOKEN_LOADED) {
			setState(SessionState.OPENED, null);
		} else {
			setState(SessionState.OPENING, null);
			// A first open asks for no permissions, so the session opens with an empty granted
			// list, and no login screen is shown.
			authorize(new ArrayList<String>());
		}
	}

	// The login UI's part: the local account grants what is asked once the main thread gets to it, unless a
	// result for DEFAULT_AUTHORIZE_ACTIVITY_CODE reaches onActivityResult first.
	private void authorize(final ArrayList<String> requested) {
		pendingPermissions = requested;
		handler.post(new Runnable() {
			public void run() {
				synchronized (Session.this) {
					// Identity check: closeAndClearTokenInformation or an earlier onActivityResult
					// clears pendingPermissions, and this posted grant then does nothing.
					if (pendingPermissions == requested) {
						finishAuthorization(true);
					}
				}
			}
		});
	}

	private void finishAuthorization(boolean granted) {
		List<String> requested = pendingPermissions;
		pendingPermissions = null;
		if (!granted) {
			FacebookException aborted = new FacebookException("Log in attempt aborted.");
			if (state == SessionState.OPENING) {
				setState(SessionState.CLOSED_LOGIN_FAILED, aborted);
			} else {
				postCallbacks(state, aborted);
			}
			return;
		}
		// The token is made locally as a random UUID without its dashes, giving 32 hex characters
		// rather than a token issued by Facebook.
		token = UUID.randomUUID().toString().replace("-", "");
		// Every requested permission is granted exactly as asked; nothing is refused or added.
		permissions = requested;
		Bundle cached = new Bundle();
		cached.putString(TokenCachingStrategy.TOKEN_KEY, token);
		cached.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, new ArrayList<String>(permissions));
		tokenCache.save(cached);
		// A grant on a session that is already open, as after requestNewPublishPermissions,
		// reports OPENED_TOKEN_UPDATED instead of OPENED.
		setState((state == SessionState.OPENING) ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
	}

	// RESULT_OK completes the authorization in progress, any other result aborts it.
	public final synchronized boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if ((requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE) || (pendingPermissions == null)) {
			return false;
		}
		finishAuthorization(resultCode == Activity.RESULT_OK);
		return true;
	}

	public final synchronized void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		if (pendingPermissions != null) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that has a pending request.");
		}
		if (!isOpened()) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that is not currently open.");
		}
		addCallback(newPermissionsRequest.callback);
		ArrayList<String> requested = new ArrayList<String>(permissions);
		for (String permission : newPermissionsRequest.permissions) {
			if (!requested.contains(permission)) {
				requested.add(permission);
			}
		}
		authorize(requested);
	}

	public final synchronized void closeAndClearTokenInformation() {
		tokenCache.clear();
		token = "";
		permissions = new ArrayList<String>();
		pendingPermissions = null;
		if (state == SessionState.OPENING) {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt aborted."));
		} else if ((state != SessionState.CLOSED) && (state != SessionState.CLOSED_LOGIN_FAILED)) {
			setState(SessionState.CLOSED, null);
		}
	}

	public final synchronized SessionState getState() {
		return state;
	}

	public final synchronized boolean isOpened() {
		return (state == SessionState.OPENED) || (state == SessionState.OPENED_TOKEN_UPDATED);
	}

	public final synchronized String getAccessToken() {
		return token;
	}

	public final synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	public final synchronized void addCallback(StatusCallback callback) {
		if ((callback != null) && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public final synchronized void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		postCallbacks(newState, exception);
	}

	private void postCallbacks(final SessionState newState, final Exception exception) {
		final List<StatusCallback> listeners = new ArrayList<StatusCallback>(callbacks);
		handler.post(new Runnable() {
			public void run() {
				for (StatusCallback listener : listeners) {
					listener.call(Session.this, newState, exception);
				}
			}
		});
	}

	public static final void saveSession(Session session, Bundle bundle) {
		if ((session != null) && (bundle != null)) {
			bundle.putBundle(SAVE_KEY, session.save());
		}
	}

	private synchronized Bundle save() {
		Bundle saved = new Bundle();
		saved.putString(APPLICATION_ID_KEY, applicationId);
		saved.putString(STATE_KEY, state.name());
		saved.putString(TokenCachingStrategy.TOKEN_KEY, token);
		saved.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, new ArrayList<String>(permissions));
		saved.putStringArrayList(PENDING_KEY, pendingPermissions);
		return saved;
	}

	// The session saved in the bundle, or null. It is not made active.
	public static final Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		Bundle saved = (bundle != null) ? bundle.getBundle(SAVE_KEY) : null;
		if (saved == null) {
			return null;
		}
		Session session = new Session(context, cachingStrategy, saved);
		session.addCallback(callback);
		return session;
	}

	@Override
	public synchronized String toString() {
		String shownToken = Settings.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)
				? token : "ACCESS_TOKEN_REMOVED";
		return "{Session state:" + state + ", token:{AccessToken token:" + shownToken + " permissions:" + permissions
				+ "}, appId:" + applicationId + "}";
	}

	// The token cache a session uses when given none.
	private static final class SharedPreferencesTokenCache extends TokenCachingStrategy {
		private final SharedPreferences preferences;

		SharedPreferencesTokenCache(Context context) {
			preferences = context.getSharedPreferences("com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY",
					Context.MODE_PRIVATE);
		}

		@Override
		public Bundle load() {
			Bundle cached = new Bundle();
			cached.putString(TOKEN_KEY, preferences.getString(TOKEN_KEY, null));
			// A string set keeps neither order nor duplicates, so permissions loaded from this
			// cache may come back in a different order from the one in which they were granted.
			Set<String> cachedPermissions = preferences.getStringSet(PERMISSIONS_KEY, null);
			if (cachedPermissions != null) {
				cached.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(cachedPermissions));
			}
			return cached;
		}

		@Override
		public void save(Bundle bundle) {
			preferences.edit()
					.putString(TOKEN_KEY, bundle.getString(TOKEN_KEY))
					.putStringSet(PERMISSIONS_KEY, new HashSet<String>(bundle.getStringArrayList(PERMISSIONS_KEY)))
					.apply();
		}

		@Override
		public void clear() {
			preferences.edit().clear().apply();
		}
	}
}

// Stand-in for the Flurry Analytics SDK (com.flurry.android): keeps the session and the events in memory, for tests
// to read, and logs each call with android.util.Log (tag "FlurryAgent") so that a run can read them.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike the Flurry SDK, which sends sessions and events to Flurry's servers, this stub keeps them
 * in static memory and adds read-back methods and reset for tests; nothing is uploaded and no
 * session is needed before events are kept.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	public static final class Event
	{
		private final String mName;
		private final Map<String, String> mParameters;
		private final boolean mTimed;
		private boolean mEnded;

		Event(String name, Map<String, String> parameters, boolean timed)
		{
			mName = name;
			mParameters = Collections.unmodifiableMap(parameters);
			mTimed = timed;
		}

		public String getName()
		{
			return mName;
		}

		public Map<String, String> getParameters()
		{
			return mParameters;
		}

		public boolean isTimed()
		{
			return mTimed;
		}

		public boolean isEnded()
		{
			return mEnded;
		}
	}

	private static boolean sSessionActive = false;
	private static String sApiKey;
	private static String sUserId;
	private static boolean sLogEvents = true;
	private static boolean sLogEnabled = true;
	private static final List<Event> sEvents = new ArrayList<Event>();

	private FlurryAgent()
	{
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		log("onStartSession key=" + apiKey);
		sSessionActive = true;
		sApiKey = apiKey;
	}

	public static synchronized void onEndSession(Context context)
	{
		log("onEndSession" + (sSessionActive ? "" : " (no session active)"));
		sSessionActive = false;
	}

	public static synchronized void setLogEvents(boolean logEvents)
	{
		log("setLogEvents " + logEvents);
		sLogEvents = logEvents;
	}

	public static synchronized void setLogEnabled(boolean logEnabled)
	{
		sLogEnabled = logEnabled;
		log("setLogEnabled " + logEnabled);
	}

	public static synchronized void setUserId(String userId)
	{
		log("setUserId " + userId);
		sUserId = userId;
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		logEvent(eventName, parameters, false);
	}

	/**
	 * Parameters are copied into a sorted TreeMap, so a later change to the caller's map does not
	 * reach the kept event, and a null map becomes an empty one.
	 */
	public static synchronized void logEvent(String eventName, Map<String, String> parameters, boolean timed)
	{
		Map<String, String> copy = new TreeMap<String, String>();
		if (parameters != null)
		{
			copy.putAll(parameters);
		}
		log("logEvent " + eventName + (timed ? " (timed) " : " ") + copy + (sLogEvents ? "" : " (event logging off)"));
		if (sLogEvents)
		{
			sEvents.add(new Event(eventName, copy, timed));
		}
	}

	/**
	 * No duration is measured here: only the newest timed event of that name that is not yet ended
	 * is marked ended, and an unknown name changes nothing.
	 */
	public static synchronized void endTimedEvent(String eventName)
	{
		log("endTimedEvent " + eventName);
		for (int i = sEvents.size() - 1; i >= 0; i--)
		{
			Event event = sEvents.get(i);
			if (event.mTimed && !event.mEnded && event.mName.equals(eventName))
			{
				event.mEnded = true;
				return;
			}
		}
	}

	// State for tests to read

	public static synchronized boolean isSessionActive()
	{
		return sSessionActive;
	}

	public static synchronized String getApiKey()
	{
		return sApiKey;
	}

	public static synchronized String getUserId()
	{
		return sUserId;
	}

	public static synchronized List<Event> getEvents()
	{
		return new ArrayList<Event>(sEvents);
	}

	// Forgets everything, as a new process would (static state outlives a test)
	public static synchronized void reset()
	{
		sSessionActive = false;
		sApiKey = null;
		sUserId = null;
		sLogEvents = true;
		sLogEnabled = true;
		sEvents.clear();
	}

	private static void log(String message)
	{
		if (sLogEnabled)
		{
			Log.i(TAG, message);
		}
	}
}

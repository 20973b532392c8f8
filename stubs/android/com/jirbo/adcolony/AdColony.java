// Stand-in for the AdColony SDK (com.jirbo.adcolony): configured zones are available at once and reported to the
// availability listeners; keeps the client options and whether it is paused, for tests to read.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Zones become available as soon as configure names them, unlike AdColony, which first fetches ads
 * from its servers and reports availability later.
 */
public class AdColony
{
	private static String sClientOptions;
	private static String sAppId;
	private static boolean sPaused = false;
	private static final Set<String> sZones = new LinkedHashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> sListeners = new ArrayList<AdColonyAdAvailabilityListener>();

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
	{
		sClientOptions = clientOptions;
		sAppId = appId;
		for (String zoneId : zoneIds)
		{
			if (sZones.add(zoneId))
			{
				for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(sListeners))
				{
					listener.onAdColonyAdAvailabilityChange(true, zoneId);
				}
			}
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		sListeners.add(listener);
		for (String zoneId : new ArrayList<String>(sZones))
		{
			listener.onAdColonyAdAvailabilityChange(true, zoneId);
		}
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		sListeners.remove(listener);
	}

	public static void pause()
	{
		sPaused = true;
	}

	public static void resume(Activity activity)
	{
		sPaused = false;
	}

	static boolean isZoneAvailable(String zoneId)
	{
		return sAppId != null && sZones.contains(zoneId);
	}

	public static String getClientOptions()
	{
		return sClientOptions;
	}

	public static boolean isPaused()
	{
		return sPaused;
	}
}

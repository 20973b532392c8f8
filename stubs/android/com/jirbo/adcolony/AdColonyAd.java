// Stand-in for the AdColony SDK (com.jirbo.adcolony): an ad of a zone.
package com.jirbo.adcolony;

public abstract class AdColonyAd
{
	final String mZoneId;
	boolean mShown = false;

	AdColonyAd(String zoneId)
	{
		mZoneId = zoneId;
	}

	// Whether the ad played
	public boolean shown()
	{
		return mShown;
	}
}

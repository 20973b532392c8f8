// Stand-in for the AdColony SDK (com.jirbo.adcolony): told when a zone's ads become available or not.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}

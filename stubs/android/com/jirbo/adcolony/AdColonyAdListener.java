// Stand-in for the AdColony SDK (com.jirbo.adcolony): told when an ad starts and when its attempt to show finishes.
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
	void onAdColonyAdStarted(AdColonyAd ad);
	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}

// Stand-in for the AppLovin SDK (com.applovin.sdk): loads an ad at once.
package com.applovin.sdk;

public class AppLovinAdService
{
	AppLovinAdService()
	{
	}

	public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener)
	{
		// Every size is served by a regular (not incentivized) ad
		listener.adReceived(new AppLovinAd(AppLovinAdType.REGULAR));
	}
}

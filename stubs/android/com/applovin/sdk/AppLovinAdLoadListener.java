// Stand-in for the AppLovin SDK (com.applovin.sdk): told when an ad is loaded or fails to load.
package com.applovin.sdk;

public interface AppLovinAdLoadListener
{
	void adReceived(AppLovinAd ad);
	void failedToReceiveAd(int errorCode);
}

// Stand-in for the AppLovin SDK (com.applovin.sdk): the size of an ad.
package com.applovin.sdk;

public enum AppLovinAdSize
{
	INTERSTITIAL
}

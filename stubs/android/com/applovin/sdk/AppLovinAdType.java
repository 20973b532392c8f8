// Stand-in for the AppLovin SDK (com.applovin.sdk): the type of an ad.
package com.applovin.sdk;

public enum AppLovinAdType
{
	REGULAR,
	INCENTIVIZED
}

// Stand-in for the AppLovin SDK (com.applovin.sdk): a loaded ad of a type.
package com.applovin.sdk;

public class AppLovinAd
{
	private final AppLovinAdType mType;

	public AppLovinAd(AppLovinAdType type)
	{
		mType = type;
	}

	public AppLovinAdType getType()
	{
		return mType;
	}
}

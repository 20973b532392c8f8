// Stand-in for the AppLovin SDK (com.applovin.sdk): one SDK instance for the application, with its ad service.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk
{
	private static AppLovinSdk sInstance;

	private final AppLovinAdService mAdService = new AppLovinAdService();

	private AppLovinSdk()
	{
	}

	public static void initializeSdk(Context context)
	{
		getInstance(context);
	}

	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new AppLovinSdk();
		}
		return sInstance;
	}

	public AppLovinAdService getAdService()
	{
		return mAdService;
	}
}

// Stand-in for the Chartboost SDK (com.chartboost.sdk): interstitials are cached at once when the delegate allows
// the request, and showing one (without a screen) reports it shown, closed and dismissed, in that order.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
	private static final String DEFAULT_LOCATION = "Default";
	private static Chartboost sShared;

	private String mAppId;
	private String mAppSignature;
	private ChartboostDelegate mDelegate;
	private Activity mActivity;
	private int mSessionCount = 0;
	private int mShownCount = 0;
	private final Set<String> mCachedLocations = new HashSet<String>();

	public static synchronized Chartboost sharedChartboost()
	{
		if (sShared == null)
		{
			sShared = new Chartboost();
		}
		return sShared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate)
	{
		mActivity = activity;
		mAppId = appId;
		mAppSignature = appSignature;
		mDelegate = delegate;
	}

	public void onStart(Activity activity)
	{
		mActivity = activity;
	}

	public void onStop(Activity activity)
	{
		if (mActivity == activity)
		{
			mActivity = null;
		}
	}

	public void onDestroy(Activity activity)
	{
		onStop(activity);
		mDelegate = null;
		mCachedLocations.clear();
	}

	public void startSession()
	{
		mSessionCount++;
	}

	public void setImpressionsUseActivities(boolean impressionsUseActivities)
	{
		// Impressions have no screen here, in an activity or not
	}

	public void cacheInterstitial()
	{
		String location = DEFAULT_LOCATION;
		if (mDelegate == null)
		{
			return;
		}
		if (mSessionCount <= 1 && !mDelegate.shouldRequestInterstitialsInFirstSession())
		{
			return;
		}
		if (!mDelegate.shouldRequestInterstitial(location))
		{
			return;
		}
		if (mAppId == null || mAppSignature == null)
		{
			mDelegate.didFailToLoadInterstitial(location);
			return;
		}
		mCachedLocations.add(location);
		mDelegate.didCacheInterstitial(location);
	}

	public boolean hasCachedInterstitial()
	{
		return mCachedLocations.contains(DEFAULT_LOCATION);
	}

	public void showInterstitial()
	{
		String location = DEFAULT_LOCATION;
		if (mDelegate == null || mActivity == null || !hasCachedInterstitial() || !mDelegate.shouldDisplayInterstitial(location))
		{
			return;
		}
		// A shown interstitial is no longer cached
		mCachedLocations.remove(location);
		mShownCount++;
		mDelegate.didShowInterstitial(location);
		mDelegate.didCloseInterstitial(location);
		mDelegate.didDismissInterstitial(location);
	}

	// For tests: how many interstitials were shown
	public int getShownCount()
	{
		return mShownCount;
	}

	public void clearCache()
	{
		mCachedLocations.clear();
	}

	public void clearImageCache()
	{
		// A cached interstitial cannot show without its images
		mCachedLocations.clear();
	}
}

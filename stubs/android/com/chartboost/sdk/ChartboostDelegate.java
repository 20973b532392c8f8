// Stand-in for the Chartboost SDK (com.chartboost.sdk): the callbacks Chartboost asks and reports to.
package com.chartboost.sdk;

public interface ChartboostDelegate
{
	boolean shouldRequestInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	void didShowInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);
	boolean shouldRequestMoreApps();
	boolean shouldDisplayMoreApps();
	void didShowMoreApps();
	void didCloseMoreApps();
	void didClickMoreApps();
	void didFailToLoadInterstitial(String location);
	void didFailToLoadMoreApps();
	void didFailToLoadUrl(String url);
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldDisplayLoadingViewForMoreApps();
	void didCacheInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCacheMoreApps();
	void didDismissMoreApps();
}

/*
 * Drives the Chartboost SDK for native game code: interstitials are cached ahead of time and shown
 * on request. Initialize records the host activity, then on the UI thread gets the shared
 * Chartboost instance, runs its create and start steps with the delegate, starts a session and
 * caches a first interstitial. ShowInterstitial shows the cached ad or, when none is ready,
 * requests one. The delegate also re-caches after every show, so a new ad is on its way.
 * Deinitialize stops and destroys the SDK for the host activity and removes the listener.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class ChartBoostManager implements UbiNativeActivity.ActivityEventsListener
{
	private static final String TAG = "ChartBoostManager";
	/**
	 * Taken from the game activity in Initialize and passed to every SDK lifecycle call.
	 */
	private Activity mHostActivity = null;
	private String mAppId;
	private String mAppSignature;
	private Chartboost mChartBoost;

	// Allows every request and display; re-caches an interstitial once one is shown
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() 
	{
		@Override
		public boolean shouldRequestInterstitial(String location) 
		{
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) 
		{
			return true;
		}

		@Override
		public void didShowInterstitial(String location) 
		{
			UbiDebug.i(TAG, "Ad did show: " + location);
			// A new ad is requested as soon as one appears, so it can load while the current one
			// is on screen.
			CacheInterstitial();
		}

		@Override
		public void didCloseInterstitial(String location) 
		{

		}

		@Override
		public void didClickInterstitial(String location) 
		{

		}

		@Override
		public boolean shouldRequestMoreApps() 
		{
			return true;
		}

		@Override
		public boolean shouldDisplayMoreApps() 
		{
			return true;
		}

		@Override
		public void didShowMoreApps() 
		{

		}

		@Override
		public void didCloseMoreApps() 
		{

		}

		@Override
		public void didClickMoreApps() 
		{

		}

		@Override
		public void didFailToLoadInterstitial(String location) 
		{
			UbiDebug.i(TAG, "Ad Fail to load: " + location);
		}

		@Override
		public void didFailToLoadMoreApps() 
		{
			UbiDebug.i(TAG, "More apps fail to load");
		}

		@Override
		public void didFailToLoadUrl(String url) 
		{
					
		}

		@Override
		public boolean shouldRequestInterstitialsInFirstSession() 
		{
			return true;
		}

		@Override
		public boolean shouldDisplayLoadingViewForMoreApps() 
		{
			return true;
		}

		@Override
		public void didCacheInterstitial(String location) 
		{
			UbiDebug.i(TAG, "ad has been loaded");
		}

		@Override
		public void didDismissInterstitial(String location) 
		{
			UbiDebug.i(TAG, "Ad dismissed: " + location);
		}

		@Override
		public void didCacheMoreApps() 
		{

		}

		@Override
		public void didDismissMoreApps() 
		{
			
		}

		
	};

	private static native void onNativeInit(Class<?> managerClass);

	static
	{
		onNativeInit(ChartBoostManager.class);
	}

	public void Initialize(String appId, String appSignature)
	{
		mHostActivity = UbiNativeActivity.s_gameActivity;
		// Registered for activity results, although onHandleActivityEvent does nothing with them.
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_RESULT);
		
		mAppId = appId;
		mAppSignature = appSignature;
		
		UbiDebug.i(TAG, "Initializing");
		
		// mChartBoost is assigned only inside this runnable, so ShowInterstitial,
		// CacheInterstitial and Deinitialize depend on it having run.
		mHostActivity.runOnUiThread( new Runnable(){
			@Override
			public void run()
			{
				mChartBoost = Chartboost.sharedChartboost();
				mChartBoost.onCreate(mHostActivity, mAppId, mAppSignature, chartBoostDelegate);
				mChartBoost.onStart(mHostActivity);
				mChartBoost.startSession();
				mChartBoost.setImpressionsUseActivities(true);
				
				CacheInterstitial();

				UbiDebug.i(TAG, "Sesison started");
			}
		});
	}

	public void Deinitialize() 
	{
		// onStop and onDestroy undo onStart and onCreate in reverse order.
		mChartBoost.onStop(mHostActivity);
		mChartBoost.onDestroy(mHostActivity);
		UbiNativeActivity.UnregisterEventsListener(this);
		mHostActivity = null;
	}

	public boolean ShowInterstitial() 
	{
		UbiDebug.i(TAG, "Try to show ad");
		boolean res = false;
		// When no ad is cached, nothing is shown and false is returned; a load starts so a later
		// call can succeed.
		if (mChartBoost.hasCachedInterstitial())
		{
			UbiDebug.i(TAG, "showing ad");
			try
			{
				mChartBoost.showInterstitial();
				// res becomes true only if showInterstitial returned without throwing.
				res = true;
			}
			catch (Exception e)
			{
				UbiDebug.i(TAG, "Exception thrown");
				e.printStackTrace();
			}
		}
		else
		{
			UbiDebug.i(TAG, "Can't be shown");
			CacheInterstitial();
		}
		return res;
	}

	public void CacheInterstitial() 
	{
		UbiDebug.i(TAG, "Loading interstitial");
		// Both caches are emptied before every new request, so any previously cached ad is dropped
		// even if it was never shown.
		mChartBoost.clearCache();
		mChartBoost.clearImageCache();
		mChartBoost.cacheInterstitial();
	}

	@Override
	public boolean onHandleActivityEvent(int eventId, Activity activity, Intent intent, int requestCode, int resultCode)
	{
		// keep processing event
		return false;
	}
}

/*
 * Connects native game code to the AdColony SDK for rewarded video in a single zone. Native code
 * calls Initialize first, which records the host activity, subscribes to its pause and resume
 * events and configures the SDK on the UI thread. LoadVideoAd then prepares an ad in mNextAd, and
 * ShowVideoAd moves that ad into mAd and plays it. The SDK callbacks request the next ad and
 * report results back through the two native static methods. Native code polls the loaded and
 * completed flags between these calls.
 */
package org.calranor;

import android.app.Activity;
import android.content.Intent;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

public class AdColonyManager implements UbiNativeActivity.ActivityEventsListener, AdColonyAdListener, AdColonyAdAvailabilityListener
{
	private static final String TAG = "AdColonyManager";

	/**
	 * Static, so it is shared by every instance and is cleared by Deinitialize.
	 */
	private static Activity mHostActivity = null;

	/**
	 * True only while mNextAd reported itself ready, and cleared when that ad is shown.
	 */
	private boolean mAdColonyVideoAdLoaded;

	private boolean mAdVideoCompleted = false;
	/**
	 * Never assigned in this class, so getRewardAmount returns 0.
	 */
	private int     mRewardAmount = 0;
	private String  mAppId;
	private String  mZoneId;

	private AdColonyVideoAd				mAd;
	private AdColonyVideoAd				mNextAd;

	public static native void OnAdVideoLoaded();
	public static native void OnAdVideoFinished();

	static
	{
		// Runs once, when the class is first loaded, so the class object is handed to native code
		// before any instance exists.
		onNativeInit(AdColonyManager.class);
		mHostActivity = null;
	}

	//===============================================================
	// Methods declared native in game code
	//===============================================================
	private static native void onNativeInit(Class<?> managerClass);

	//===============================================================
	// Java wrap methods called from native code
	//===============================================================
	public void Initialize(String appId, String zoneId)
	{
		mHostActivity = UbiNativeActivity.s_gameActivity;

		mAppId = appId;
		mZoneId = zoneId;

		mAd = null;
		mNextAd = null;

		// The SDK must see pause and resume so it can suspend and restore alongside the activity.
		UbiNativeActivity.RegisterEventsListener(this, UbiNativeActivity.ACTIVITY_EVENT_PAUSE | UbiNativeActivity.ACTIVITY_EVENT_RESUME);

		final AdColonyManager me = this;
		// Configuration is posted to the UI thread, so it may still be pending when Initialize
		// returns.
		mHostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Share store info
				if (UbiConstants.MARKET_PROVIDER == UbiConstants.MarketProvider.MARKET_AMAZON)
				{
					AdColony.configure(mHostActivity, "version:1.0,store:amazon", mAppId, mZoneId);
				}
				else if (UbiConstants.MARKET_PROVIDER == UbiConstants.MarketProvider.MARKET_GOOGLE_PLAY)
				{
					AdColony.configure(mHostActivity, "version:1.0,store:google", mAppId, mZoneId);
				}

				// The listener is registered even when neither configure branch ran, which is the
				// case for market providers other than Amazon and Google Play.
				AdColony.addAdAvailabilityListener(me);

				UbiDebug.i(TAG, "Sesison started");
			}			
		});
	}

	public void Deinitialize()
	{
		UbiNativeActivity.UnregisterEventsListener(this);
		AdColony.removeAdAvailabilityListener(this);
		mHostActivity = null;
	}

	public void LoadVideoAd()
	{
		// A request is made only when no ad is pending or the pending ad was not ready, so
		// repeated calls while an ad is ready do nothing.
		if (mNextAd == null || !mAdColonyVideoAdLoaded)
		{
			UbiDebug.i(TAG, "Request video ad");
			// Prepare the next ad without showing it
			mNextAd = new AdColonyVideoAd(mZoneId).withListener(this);
			// Readiness is checked at once; if the ad is not ready, the availability callback
			// calls this method again when the zone has ads.
			mAdColonyVideoAdLoaded = mNextAd.isReady();
			mAdVideoCompleted = false;
			if (mAdColonyVideoAdLoaded)
				OnAdVideoLoaded();
		}
	}

	public void ShowVideoAd()
	{
		if (mNextAd != null )
		{
			mAd = mNextAd;
			mAd.show();
			mNextAd = null;
			// The flag is cleared together with mNextAd so the next LoadVideoAd call requests a
			// fresh ad.
			mAdColonyVideoAdLoaded = false;
		}
	}

	public boolean IsLoadedVideoAd()
	{
		return mAdColonyVideoAdLoaded;
	}

	public boolean IsAdVideoCompleted()
	{
		return mAdVideoCompleted;
	}


	//===============================================================
	// AdColony specific implementation
	//===============================================================
	@Override
	public void onAdColonyAdStarted(AdColonyAd ad)
	{
		// unused
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad)
	{
		mAd = null;
		// The next ad is requested before reporting, so native code may already see it as loaded
		// when it handles the finish notice.
		LoadVideoAd();
		// This line must follow LoadVideoAd, which resets mAdVideoCompleted to false whenever it
		// makes a request; in the reverse order, the result of the finished ad would be wiped out.
		mAdVideoCompleted = ad.shown();
		OnAdVideoFinished();
	}

	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id)
	{
		// An "unavailable" notice is ignored, and the loaded flag keeps its value until the next
		// request.
		if( available )
		{
			LoadVideoAd();
		}
	}

	public int getRewardAmount()
	{
		return mRewardAmount;
	}

	// ------------------------------------------------------------
	// UbiNativeActivity event callbacks
	// ------------------------------------------------------------
	@Override
	public boolean onHandleActivityEvent(int eventId, Activity activity, Intent intent, int requestCode, int resultCode)
	{
		// Only the event kinds in the mask given at registration arrive here.
		switch (eventId)
		{
		case UbiNativeActivity.ACTIVITY_EVENT_PAUSE:
			AdColony.pause();
			break;

		case UbiNativeActivity.ACTIVITY_EVENT_RESUME:
			AdColony.resume(activity);
			break;
		}

		// keep processing event
		return false;
	}
}

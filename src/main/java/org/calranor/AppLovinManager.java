/*
 * Wraps the AppLovin SDK for native game code, handling both a plain interstitial and an
 * incentivized video. Initialize must run first: it binds the SDK to the host activity, creates
 * the ad service and the incentivized helper, and requests the first interstitial. One object acts
 * as load, click, display, reward and playback listener, so the SDK callbacks set the flags and
 * reward amount that native code polls. Video loading and the reward outcome are pushed to native
 * code through the two native static methods.
 */
package org.calranor;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Map;

public class AppLovinManager implements AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener
{
	private static final String TAG = "AppLovinManager";

	/**
	 * Set when an interstitial arrives, and cleared once it is displayed, clicked or hidden.
	 */
	private boolean        mAdLoaded      = false;
	private boolean        mAdVideoLoaded = false;
	private boolean        mAdVideoCompleted = false;
	private int		       mRewardAmount   = 0;
	private Activity       mHostActivity  = null;
	private AppLovinAdService mAdService;
	private AppLovinIncentivizedInterstitial mIncentInter;
	private AppLovinSdk mSdk;
	/**
	 * The last interstitial received; ShowAd renders this one.
	 */
	private AppLovinAd  mCachedAd;

	public static native void OnAdVideoLoaded();
	public static native void OnAdVideoFinished(boolean rewarded);

	static
	{
		onNativeInit(AppLovinManager.class);
	}

	public void Initialize()
	{
		UbiDebug.i(TAG, "Initialize AppLovin");

		mHostActivity = UbiNativeActivity.s_gameActivity;

		AppLovinSdk.initializeSdk(mHostActivity);
		mSdk = AppLovinSdk.getInstance(mHostActivity.getApplicationContext());

		mAdService = mSdk.getAdService();
		mIncentInter = AppLovinIncentivizedInterstitial.create(mHostActivity.getApplicationContext());

		mAdLoaded      = false;
		mAdVideoLoaded = false;

		LoadAd();
	}

	public void Deinitialize()
	{
		mHostActivity = null;
	}

	public void LoadAd()
	{
		if (mAdLoaded == false)
		{
			UbiDebug.i(TAG, "Request Interstitial ad");
			// The result comes back to this object in adReceived or failedToReceiveAd.
			mAdService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
		}
	}

	public void ShowAd()
	{
		UbiDebug.i(TAG, "Show Ad");
		try
		{
			// A new dialog is built for each show, and any exception is only logged, so ShowAd
			// gives native code no failure signal.
			AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create( mSdk, mHostActivity );
			adDialog.setAdDisplayListener(this);
			adDialog.showAndRender(mCachedAd);
		}
		catch(Exception e)
		{
			UbiDebug.i(TAG, "Show ad Failed");
			e.printStackTrace();
		}

	}

	public void LoadVideoAd()
	{
		if (mAdVideoLoaded == false )
		{
			UbiDebug.i(TAG, "Request video ad");
			// The preload result also arrives in adReceived, which tells it apart from an
			// interstitial by its ad type.
			mIncentInter.preload( this );
		}
	}

	public void ShowVideoAd()
	{
		if (mAdVideoLoaded==true)
		{
			// This object is passed for both listener arguments, so reward and playback events
			// come back here.
			mIncentInter.show( mHostActivity, this, this );
		}
	}

	public boolean IsLoadedAd()
	{
		return mAdLoaded;
	}

	public boolean IsLoadedAdVideo()
	{
		return mAdVideoLoaded;
	}

	private static native void onNativeInit(Class<?> managerClass);

	//========================
	@Override
	public void adReceived(AppLovinAd ad) 
	{
		// Incentivized ads are not stored here because the helper keeps its own preloaded ad; only
		// the flag and the native notice are needed.
		if ( ad.getType() == AppLovinAdType.INCENTIVIZED )
		{
			mAdVideoLoaded = true;
			OnAdVideoLoaded();
			UbiDebug.i(TAG, "Video Loaded");

		}
		else
		{
			mAdLoaded = true;
			mCachedAd = ad;
			UbiDebug.i(TAG, "Ad Loaded");
		}
	}

	@Override
	public void failedToReceiveAd(int errorCode) 
	{
		UbiDebug.i(TAG, "Ad not loaded: Error: " + errorCode);
	}

	@Override
	public void adClicked(AppLovinAd ad)
	{
		UbiDebug.i(TAG, "Ad Clicked");
		mAdLoaded = false;
	}

	@Override
	public void adDisplayed(AppLovinAd ad)
	{
		UbiDebug.i(TAG, "Ad displayed");
		mAdLoaded = false;
	}

	@Override
	public void adHidden(AppLovinAd ad)
	{
		UbiDebug.i(TAG, "Ad hidden");
		mAdLoaded = false;
		// mAdLoaded was just cleared, so LoadAd always sends a new request here, queuing the next
		// interstitial as soon as one closes.
		LoadAd();
	}

	@Override
	public void userRewardVerified(AppLovinAd ad, Map response) 
	{
		if ( !response.isEmpty())
		{
			// The amount arrives as a decimal string and is truncated toward zero; for example
			// "2.5" becomes 2.
			mRewardAmount = (int)Float.parseFloat((String)response.get("amount"));
		}
		else
		{
			// An empty response still grants a reward of 1.
			mRewardAmount = 1;
		}

		OnAdVideoFinished(true);
	}

	@Override
	public void userOverQuota(AppLovinAd ad, Map response)
	{
		// Over-quota and rejected rewards both report false and leave mRewardAmount at its
		// previous value.
		OnAdVideoFinished(false);
	}

	@Override
	public void userRewardRejected(AppLovinAd ad, Map response) 
	{
		OnAdVideoFinished(false);
	}

	/**
	 * Declining and validation failure send nothing to native code.
	 */
	@Override
	public void userDeclinedToViewAd(AppLovinAd ad) 
	{
	}

	@Override
	public void validationRequestFailed(AppLovinAd ad, int responseCode) 
	{
	}

	@Override
	public void videoPlaybackBegan(AppLovinAd ad)
	{
		mAdVideoCompleted = false;
	}

	@Override
	public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) 
	{
		mAdVideoCompleted = fullyWatched;
		// Clearing the flag makes ShowVideoAd refuse to play until a new preload reaches
		// adReceived, the only place that sets it again.
		mAdVideoLoaded = false;
	}

	public boolean IsAdVideoCompleted()
	{
		return mAdVideoCompleted;
	}

	public int getRewardAmount()
	{
		return mRewardAmount;
	}
}

// Stand-in for the AppLovin SDK (com.applovin.adview): preloads an incentivized ad at once (or, when tests turn the
// fill off, fails with no fill); showing it plays the video fully (without a screen), then verifies the reward with
// the response of the reward settings tests can set.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdType;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial
{
	public enum RewardResult
	{
		SUCCESS,
		REJECTED,
		OVER_QUOTA
	}

	// AppLovin's error code for no ad to serve
	private static final int NO_FILL = 204;

	private static RewardResult sRewardResult = RewardResult.SUCCESS;
	private static Map<String, String> sRewardResponse = new HashMap<String, String>();

	private static boolean sFill = true;

	private AppLovinAd mPreloadedAd;

	private AppLovinIncentivizedInterstitial()
	{
	}

	// Reward settings: what the reward verification answers, with which response (SUCCESS and an empty response
	// until a test sets them)
	public static void setRewardSettings(RewardResult result, Map<String, String> response)
	{
		sRewardResult = result;
		sRewardResponse = new HashMap<String, String>(response);
	}

	// Whether a preload gets an ad (true until a test sets it)
	public static void setFill(boolean fill)
	{
		sFill = fill;
	}

	public static AppLovinIncentivizedInterstitial create(Context context)
	{
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(AppLovinAdLoadListener listener)
	{
		mPreloadedAd = sFill ? new AppLovinAd(AppLovinAdType.INCENTIVIZED) : null;
		if (listener != null)
		{
			if (mPreloadedAd != null)
				listener.adReceived(mPreloadedAd);
			else
				listener.failedToReceiveAd(NO_FILL);
		}
	}

	public void show(Activity activity, AppLovinAdRewardListener rewardListener, AppLovinAdVideoPlaybackListener videoListener)
	{
		AppLovinAd ad = mPreloadedAd;
		if (ad == null)
		{
			return;
		}
		// A shown ad is used up
		mPreloadedAd = null;

		if (videoListener != null)
		{
			videoListener.videoPlaybackBegan(ad);
			videoListener.videoPlaybackEnded(ad, 100.0, true);
		}
		if (rewardListener != null)
		{
			Map<String, String> response = new HashMap<String, String>(sRewardResponse);
			switch (sRewardResult)
			{
			case SUCCESS:
				rewardListener.userRewardVerified(ad, response);
				break;
			case REJECTED:
				rewardListener.userRewardRejected(ad, response);
				break;
			case OVER_QUOTA:
				rewardListener.userOverQuota(ad, response);
				break;
			}
		}
	}
}
